package ru.lanbetor.svace.projectdir.api.sample.helpers;

import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.util.containers.DualMap;

/**
 * Helper class which keeps warning triaged statuses
 */
public class TriagedHelper {
	/** Map of triaged status representations and the statuses they stand for */
	private final static DualMap<String, TriagedStatus> triagedMap = DualMap.createInstance();
	static {
		for (TriagedStatus status : TriagedStatus.values()) {
			triagedMap.put(status.representation, status);
		}
	}

	/**
	 * This returns the statuses themselves rather than name and ID pairs.
	 */
	public static Iterable<TriagedStatus> getValuesWithIDs() {
		return triagedMap.getBackwardKeySet();
	}

	public static TriagedStatus getByRepresentation(String warnTS) {
		return triagedMap.getForward(warnTS);
	}

	/**
	 * Unknown representations yield 0. Known ones use the ID from TriagedStatus, not declaration
	 * order.
	 */
	public static int getID(String warnTS) {
		TriagedStatus val = getByRepresentation(warnTS);
		if (val != null)
			return val.toID();
		return 0;
	}

}
