/*
 * Describes the fields of a warning's cumulative attribute changes for the API's response
 * documentation. The constructor registers the type as ATTRIBUTE_CUMULATIVE_MODIFICATION, and
 * getDependencies lists each field's name, description and value type. Every field except susd is
 * documented as missing when that attribute did not change, and user_attributes nests a
 * UserAttributeCumulativeModifications description. WarningUpdate embeds this type as its
 * attributes field.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.UserAttributeCumulativeModifications;

@SuppressWarnings("unused")
class AttributeCumulativeModifications extends FieldType {
	public AttributeCumulativeModifications () {
		super("ATTRIBUTE_CUMULATIVE_MODIFICATION", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		// Each call builds a new TreeSet, which orders and deduplicates entries by
		// NamedResponseField's comparison, so two entries that compare equal would leave only the
		// first one added.
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("susd", "This field is used for some internal optimizations. It has no explicit sense at all.", STRING));
		result.add(new NamedResponseField("comment", "New comment set to this warning. If comment was not changed, this field will be missing.", STRING));
		result.add(new NamedResponseField("classification_id", "ID of classification item set to this warning. If classification was not changed, this field will be missing.", NUMBER));
		result.add(new NamedResponseField("severity_id", "ID of severity item set to this warning. If severity was not changed, this field will be missing.", NUMBER));
		result.add(new NamedResponseField("action_id", "ID of action item set to this warning. If action was not changed, this field will be missing.", NUMBER));
		result.add(new NamedResponseField("user_attributes", "User attributes set to this warning. If they have not been changed, this field will be missing.", new UserAttributeCumulativeModifications()));
		return result;
	}

}
