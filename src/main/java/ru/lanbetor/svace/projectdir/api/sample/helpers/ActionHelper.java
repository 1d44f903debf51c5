package ru.lanbetor.svace.projectdir.api.sample.helpers;

import java.util.Map;

import ru.lanbetor.svace.util.containers.DualMap;
import ru.lanbetor.svace.warning.UserFields;

/**
 * Static wrapper class which keeps warning action enum and IDs
 */
public class ActionHelper {
	/** Map of warning actions and their identifiers. Action identifiers are 0-based */
	private final static DualMap<String, Integer> actionMap = DualMap.createInstance();
	static {
		// IDs follow the declaration order of UserFields.Action, so reordering or inserting
		// actions changes every action ID.
		int id = 0;
		for (UserFields.Action action : UserFields.Action.values()) {
			actionMap.put(action.getDisplayName(), id++);
		}
	}

	public static Iterable<Map.Entry<String, Integer>> getValuesWithIDs() {
		return actionMap.entryset();
	}

	public static int getID(String warnAction) {
		Integer val = actionMap.getForward(warnAction);
		if (val != null)
			return val;
		// Unrecognised names fall back to 0, which is also the ID of the first action.
		return 0;
	}
	
	public static String getByID(Integer action_id) {
		return actionMap.getBackward(action_id);
	}
}
