/*
 * Builds lookup tables once, at class load, from the settings' categorized warning type list: each
 * checker gets a CheckerData placed under its section group and indexed by name and by id. A name
 * missing from that list becomes a DEPRECATED checker with Unknown severity and reliability on
 * first lookup, and it is cached so later lookups of that name give the same id. getGroupCheckers
 * and getDeprecatedCheckers turn these tables into section-to-checker multimaps.
 */
package ru.lanbetor.svace.projectdir.api.sample.helpers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnSectionI;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Static wrapper class which keeps names and IDs of known checkers.
 */
public class CheckersHelper {
	private final static Map<String, CheckerSectionData> warningToGroup;
	private final static Map<Integer, CheckerData> checkersByID;
	private final static Map<String, CheckerData> checkersByName;
	
	/**
	 * Filled lazily after class load by possibly concurrent requests, hence concurrent maps; the
	 * by-id map feeds the listing of deprecated checkers.
	 */
	private final static Map<Integer, CheckerData> checkersByID_deprecated = new ConcurrentHashMap<>();
	private final static Map<String, CheckerData> checkersByName_deprecated = new ConcurrentHashMap<>();
	
	private final static Multimap<CheckerSectionData, CheckerData> allCheckers;
	private final static CheckerSectionData unsupportedGroup = new CheckerSectionData("DEPRECATED");
	
	static {
		SuppressionSettings data = new SuppressionSettings();
		allCheckers = Multimap.createInstance();
		warningToGroup = CollectionUtils.createHashMap();
		checkersByID = CollectionUtils.createTreeMap();
		checkersByName = CollectionUtils.createHashMap();
		for(Map.Entry<WarnSectionI, Set<WarnTypePropI>> grouplist : data.getCategorizedWarningTypeList().entrySet()) {
			CheckerSectionData group = new CheckerSectionData(grouplist.getKey());
			for(WarnTypePropI rawchecker : grouplist.getValue()) {
				String checkerName = rawchecker.getName();
				CheckerData checker = new CheckerData(rawchecker);
				allCheckers.put(group, checker);
				warningToGroup.put(checkerName, group);
				checkersByID.put(checker.id, checker);
				checkersByName.put(checkerName, checker);
			}
		}
	}

	/**
	 * With a null set the shared allCheckers multimap is returned as is; otherwise each name goes
	 * under its known group, or under DEPRECATED with a cached deprecated checker.
	 */
	public static Multimap<CheckerSectionData, CheckerData> getGroupCheckers(Set<String> checkers, boolean includeDeprecated) {
		Multimap<CheckerSectionData, CheckerData> result = Multimap.createInstance();
		if(checkers != null) {
			for(String checkerName : checkers) {
				CheckerSectionData group = warningToGroup.get(checkerName);
				if(group == null)
					group = unsupportedGroup;
				CheckerData checker = checkersByName.get(checkerName);
				if(checker == null)
					checker = makeDeprecatedChecker(checkerName);
				result.put(group, checker);
			}
		} else {
			result = allCheckers;
		}
		if(includeDeprecated) {
			// Copied first so that appending deprecated checkers never changes the shared
			// allCheckers.
			result = result.copy();
			result.putAll(unsupportedGroup, checkersByID_deprecated.values());
		}
		return result;
	}

	public static Multimap<CheckerSectionData, CheckerData> getDeprecatedCheckers() {
		Multimap<CheckerSectionData, CheckerData> result = Multimap.createInstance();
		result.putAll(unsupportedGroup, checkersByID_deprecated.values());
		return result;
	}
	
	private static CheckerData makeDeprecatedChecker(String checkerName) {
		CheckerData result = checkersByName_deprecated.get(checkerName);
		if(result == null) {
			// Locks only on a miss and looks again inside the lock, so two threads racing on one
			// new name end up with a single instance and id.
			synchronized(checkersByName_deprecated) {
				result = checkersByName_deprecated.get(checkerName);
				if(result == null) {
					result = new CheckerData(checkerName, "Unknown", "Unknown");
					checkersByName_deprecated.put(checkerName, result);
					checkersByID_deprecated.put(result.id, result);
				}
			}
		}
		return result;
	}
	
	public static int getCheckerID(String warnClass) {
		CheckerData result = checkersByName.get(warnClass);
		// Unknown names still get an id, drawn from the same counter as known checkers, so it
		// never collides with theirs.
		if(result == null)
			result = makeDeprecatedChecker(warnClass);
		return result.id;
	}
}
