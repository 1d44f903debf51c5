/*
 * Describes one classification value as a string name and a numeric ID, registered as
 * CLASSIFICATION; the id is typed as a number, like the classification_id fields of the attribute
 * types.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class ClassificationType extends FieldType {
	public ClassificationType () {
		super("CLASSIFICATION", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("name", "Name of this Classification value.", STRING));
		result.add(new NamedResponseField("id", "ID of this Classification value.", NUMBER));
		return result;
	}

}
