/*
 * Describes an update applied to one warning, registered as WARNING_UPDATE: the warning's string
 * ID plus an attributes object. attributes nests AttributeCumulativeModifications, so it carries
 * the net changes, with unchanged attributes left out.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class WarningUpdate extends FieldType {
	public WarningUpdate () {
		super("WARNING_UPDATE", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("warning_id", "ID of warning this update is applied to.", STRING));
		result.add(new NamedResponseField("attributes", "Cumulative updates of this warning attributes.", new AttributeCumulativeModifications()));
		return result;
	}

}
