/*
 * Describes the current attribute values of a warning, registered as ATTRIBUTES. Unlike the
 * modification types, no field here is documented as missing when unchanged, and it adds
 * triaged_status_id, which refers to the active snapshot. user_attributes nests the UserAttributes
 * description, whose single wildcard entry stands for any number of named string attributes.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class Attributes extends FieldType {
	public Attributes () {
		super("ATTRIBUTES", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("comment", "Comment set for this warning.", STRING));
		result.add(new NamedResponseField("classification_id", "ID of classification item set for this warning.", NUMBER));
		result.add(new NamedResponseField("severity_id", "ID of severity item set for this warning.", NUMBER));
		result.add(new NamedResponseField("action_id", "ID of action item set for this warning.", NUMBER));
		result.add(new NamedResponseField("triaged_status_id", "ID of triaged status item of this warning on an active snapshot.", NUMBER));
		result.add(new NamedResponseField("user_attributes", "User-defined attributes for this warning", new UserAttributes()));
		return result;
	}

}
