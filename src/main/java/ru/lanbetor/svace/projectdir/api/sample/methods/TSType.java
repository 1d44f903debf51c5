/*
 * Describes one triaged status value, registered as TRIAGED_STATUS, with a name, a numeric ID and
 * a boolean enabled flag. Per its description, enabled decides whether warnings with this status
 * are returned when triaged status filtering is not turned on.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class TSType extends FieldType {
	public TSType () {
		super("TRIAGED_STATUS", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("name", "Name of this Triaged status value.", STRING));
		result.add(new NamedResponseField("id", "ID of this Triaged status value.", NUMBER));
		result.add(new NamedResponseField("enabled", "If warnings with this triaged status will be returned or not if triaged status filtering will not be enabled..", BOOLEAN));
		return result;
	}

}
