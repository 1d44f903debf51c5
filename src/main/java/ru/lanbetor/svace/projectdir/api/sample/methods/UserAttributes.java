/*
 * Describes a warning's user-defined attributes, registered as USER_ATTRIBUTES. The single entry
 * uses the placeholder name *any_user_attribute_name* to stand for any number of string-valued
 * keys whose names users choose.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class UserAttributes extends FieldType {
	public UserAttributes () {
		super("USER_ATTRIBUTES", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("*any_user_attribute_name*", "Multiple entries of this kind do define some user-defined and user-set attributes of the warning.", STRING));
		return result;
	}

}
