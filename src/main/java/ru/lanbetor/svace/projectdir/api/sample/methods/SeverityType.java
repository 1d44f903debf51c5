/*
 * Describes one severity value as a string name and a numeric ID, registered as SEVERITY; it has
 * the same two fields as ClassificationType and differs only in the registered name and
 * descriptions.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class SeverityType extends FieldType {
	public SeverityType () {
		super("SEVERITY", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("name", "Name of this Severity value.", STRING));
		result.add(new NamedResponseField("id", "ID of this Severity value.", NUMBER));
		return result;
	}

}
