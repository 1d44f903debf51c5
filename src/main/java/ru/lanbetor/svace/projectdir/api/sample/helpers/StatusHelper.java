package ru.lanbetor.svace.projectdir.api.sample.helpers;

import java.util.Map;

import ru.lanbetor.svace.util.containers.DualMap;
import ru.lanbetor.svace.warning.EvalWarningStatus;

/**
 * Static wrapper class which keeps warning status enum and IDs
 */
public class StatusHelper {
	/** Map of warning statuses and their identifiers. Status identifiers are 0-based */
	private final static DualMap<String, Integer> statusMap = DualMap.createInstance();
	static {
		// IDs follow the declaration order of EvalWarningStatus, so reordering or inserting
		// statuses changes every status ID.
		int id = 0;
		for (EvalWarningStatus status : EvalWarningStatus.values()) {
			statusMap.put(status.getDisplayName(), id++);
		}
	}

	public static Iterable<Map.Entry<String, Integer>> getValuesWithIDs() {
		return statusMap.entryset();
	}

	public static int getID(String warnStatus) {
		Integer val = statusMap.getForward(warnStatus);
		if (val != null)
			return val;
		// Unrecognised names fall back to 0, which is also the ID of the first status.
		return 0;
	}
	
	public static String getByID(Integer classification_id) {
		return statusMap.getBackward(classification_id);
	}
}
