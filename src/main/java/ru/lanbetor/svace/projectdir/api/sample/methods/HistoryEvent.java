/*
 * Describes one entry of a warning's change history, registered as HISTORY_EVENT. Each event names
 * its review and the previous review it was applied on, so entries can be chained through
 * review_id and previous_review_id; it also carries the reviewer's name as stored text, a
 * generated message and the time as a string. attributes nests AttributeModifications, which lists
 * only what that one review changed, unlike the cumulative variant used by WarningUpdate.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class HistoryEvent extends FieldType {
	public HistoryEvent () {
		super("HISTORY_EVENT", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("review_time", "String representation of the time when this modification occurred.", STRING));
		result.add(new NamedResponseField("reviewer_name", "Name of user who initiated this change to this warning. Note, that svace contains only name of user, so user with this name may already be deleted, or in case of network synchronization user with this name may hahe never existed on this server.", STRING));
		result.add(new NamedResponseField("review_id", "Unique ID of this review.", STRING));
		result.add(new NamedResponseField("previous_review_id", "ID of the review which this review was applied on top on.", STRING));
		result.add(new NamedResponseField("event", "Svace-generated message, describing what exactly has happened to this warning at this moment.", STRING));
		result.add(new NamedResponseField("attributes", "List of attribute modifications produced with this review.", new AttributeModifications()));
		return result;
	}

}
