/*
 * Bundles the base and compared checker names of one group with the warnings chosen for each side;
 * the sets are stored as given, without copying.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.Set;

import ru.lanbetor.svace.warning.WarningRecord;

public class GroupToCompare {
	public final Set<String> baseCheckers;
	public final Set<String> compareCheckers;
	public final Set<WarningRecord> baseWarnings;
	public final Set<WarningRecord> compareWarnings;
	
	public GroupToCompare(Set<String> baseCheckers, Set<String> compareCheckers, Set<WarningRecord> baseWarnings, Set<WarningRecord> compareWarnings) {
		this.baseCheckers = baseCheckers;
		this.compareCheckers = compareCheckers;
		this.baseWarnings = baseWarnings;
		this.compareWarnings = compareWarnings;
	}
	
}
