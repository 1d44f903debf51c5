/*
 * Describes a checker group in API responses as a numeric ID, a name and a checkers list. The list
 * wraps a new CheckerType in FieldTypeArray, so each array element is documented with the full
 * checker field description.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class CheckerGroupType extends FieldType {
	public CheckerGroupType () {
		super("CHECKER_GROUP", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("checker_group_id", "Numerical ID of this group of checkers.", NUMBER));
		result.add(new NamedResponseField("checker_group_name", "Name of this group of checkers.", STRING));
		result.add(new NamedResponseField("checkers", "List of checkers in this group of checkers.", new FieldTypeArray(new CheckerType())));
		return result;
	}
}
