/*
 * Describes the attribute changes made by a single review, for the API's response documentation;
 * HistoryEvent uses it as its attributes field. getDependencies returns the same six field names
 * as the cumulative variant, with descriptions scoped to one review, and each field except susd is
 * documented as present only when that review changed it.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.UserAttributeCumulativeModifications;

@SuppressWarnings("unused")
class AttributeModifications extends FieldType {
	public AttributeModifications () {
		super("ATTRIBUTE_MODIFICATION", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("susd", "This field is used for some internal optimizations. It has no explicit sense at all.", STRING));
		result.add(new NamedResponseField("comment", "New comment set by this review. If comment was not changed by review, this field will be missing.", STRING));
		result.add(new NamedResponseField("classification_id", "ID of classification item set to warning by this review. If classification was not changed by review, this field will be missing.", NUMBER));
		result.add(new NamedResponseField("severity_id", "ID of severity item set to warning by this review. If severity was not changed by review, this field will be missing.", NUMBER));
		result.add(new NamedResponseField("action_id", "ID of action item set to warning by this review. If action was not changed by review, this field will be missing.", NUMBER));
		// user_attributes reuses the cumulative nested type and its description, so the per-review
		// and cumulative entries for user attributes are documented identically.
		result.add(new NamedResponseField("user_attributes", "User attributes set to this warning. If they have not been changed, this field will be missing.", new UserAttributeCumulativeModifications()));
		return result;
	}

}
