/*
 * Renders one active-session record as a JSON object and, as a FieldType, describes that object's
 * fields for the API documentation. serialize writes the fields in a fixed order, while
 * getDependencies lists the same fields' names and types.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.SvaceActiveUserSessionData;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;

class ActiveUserSerializer extends FieldType implements ItemSerializer<SvaceActiveUserSessionData> {
	public ActiveUserSerializer() {
		super("ACTIVE_USER", false);
	}

	@Override
	public void serialize(SvaceActiveUserSessionData item, StringBuilder builder) {
		// Numeric fields are appended unquoted, so a user inactive for 30 with 2 sessions gives
		// {"inactive_for":30,"session_number":2,"user_name":...}. The name is written by
		// WebAPI.jsonise.
		builder.append("{\"inactive_for\":");
		builder.append(item.inactiveFor);
		builder.append(",\"session_number\":");
		builder.append(item.numberOfSessions);
		builder.append(",\"user_name\":");
		WebAPI.jsonise(item.user, builder);
		builder.append("}");
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		// A TreeSet orders the entries by NamedResponseField's own ordering rather than by
		// insertion, and it drops any entries that compare equal.
		TreeSet<NamedResponseField> result = new TreeSet<NamedResponseField>();

		result.add(new NamedResponseField("user_name", "Unique login name of this user", FieldType.STRING));
		result.add(new NamedResponseField("inactive_for", "How many seconds ago user performed his last action.", FieldType.NUMBER));
		result.add(new NamedResponseField("session_number", "Number of sessions this username is logged in.", FieldType.NUMBER));

		return result;
	}
}
