/*
 * Describes one checker in API responses, registered as CHECKER: a numeric ID plus name, severity
 * and reliability, the last two typed as strings rather than as numeric item IDs. CheckerGroupType
 * embeds it as the element type of its checkers array.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class CheckerType extends FieldType {
	public CheckerType () {
		super("CHECKER", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("checker_id", "Numerical ID of this checker.", NUMBER));
		result.add(new NamedResponseField("checker_name", "Name of this checker.", STRING));
		result.add(new NamedResponseField("checker_severity", "Severity of this checker.", STRING));
		result.add(new NamedResponseField("checker_reliability", "Reliability of this checker.", STRING));
		return result;
	}

}
