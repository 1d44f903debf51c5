package ru.lanbetor.svace.projectdir.api.sample.helpers;

import java.util.Map;

import ru.lanbetor.svace.util.containers.DualMap;
import ru.lanbetor.svace.warning.UserFields;

/**
 * Static wrapper class which keeps warning severities and IDs
 */
public class SeverityHelper {
	/** Map of warning severities and their identifiers. Severity identifiers are 0-based */
	private final static DualMap<String, Integer> severityMap = DualMap.createInstance();
	static {
		// IDs follow the declaration order of UserFields.Severity, so reordering or inserting
		// severities changes every severity ID.
		int id = 0;
		for (UserFields.Severity sev : UserFields.Severity.values()) {
			severityMap.put(sev.getDisplayName(), id++);
		}
	}

	public static Iterable<Map.Entry<String, Integer>> getValuesWithIDs() {
		return severityMap.entryset();
	}

	public static int getID(String warnSeverity) {
		Integer val = severityMap.getForward(warnSeverity);
		if (val != null)
			return val;
		// Unrecognised names fall back to 0, which is also the ID of the first severity.
		return 0;
	}

	public static String getByID(Integer severity_id) {
		return severityMap.getBackward(severity_id);
	}
}
