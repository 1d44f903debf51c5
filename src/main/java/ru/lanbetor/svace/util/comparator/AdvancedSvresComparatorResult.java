/*
 * Collects comparison outcomes per checker name, creating one AdvancedSvresComparatorCheckerResult
 * the first time a new warning's class name is seen. Old warnings are queued by class name through
 * registerOld. register hands a new warning and its matched old warning to that checker's result
 * and drops the old warning from the queue. fillExtra then moves each non-empty leftover class set
 * into the given base checker's result and empties the queue, so it belongs after the register
 * calls of a batch. Iteration yields the checker results ordered by checker name.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.WarningRecord;

public class AdvancedSvresComparatorResult implements Iterable<AdvancedSvresComparatorCheckerResult> {
	private final Map<String, AdvancedSvresComparatorCheckerResult> checkerResults = new HashMap<String, AdvancedSvresComparatorCheckerResult>();
	/**
	 * Old warnings keyed by warning class name that no register call has yet matched; fillExtra
	 * drains this and attributes the leftovers.
	 */
	private final Multimap<String, WarningRecord> oldByCheckers = Multimap.createInstance();
	
	public void register(WarningRecord wr, WarningRecord oldwr, MATCH_TYPE isPrimaryWinner) {
		String newChecker = wr.getWarningClass().getName();
		AdvancedSvresComparatorCheckerResult receiver = getCheckerResult(newChecker);

		receiver.registerWinner(wr, oldwr, isPrimaryWinner);
		
		if (oldwr != null) {
			String oldType = oldwr.getWarningClass().getName();
			// Removing the matched old warning here keeps it out of the leftovers that fillExtra
			// later reports as extra.
			oldByCheckers.remove(oldType, oldwr);
		}
	}

	/**
	 * Get-or-create: an unseen checker name gets a fresh empty result stored in the map, so later
	 * calls with the same name reuse it.
	 */
	private AdvancedSvresComparatorCheckerResult getCheckerResult(String newChecker) {
		AdvancedSvresComparatorCheckerResult receiver = getCheckerResults().get(newChecker);
		
		if (receiver == null) {
			receiver = new AdvancedSvresComparatorCheckerResult(newChecker);
			getCheckerResults().put(newChecker, receiver);
		}
		return receiver;
	}

	public void addExtra(String correlatingNewChecker, String extraWarningsClass, Set<WarningRecord> remainingExtra) {
		getCheckerResult(correlatingNewChecker).putExtra(extraWarningsClass, remainingExtra);
	}

	public void registerOld(WarningRecord oldwr) {
		String type = oldwr.getWarningClass().getName();
		
		oldByCheckers.put(type, oldwr);
	}
	
	public void fillExtra(String baseChecker) {
		// With a null base checker the leftovers are not attributed anywhere, yet the queue is
		// still cleared below.
		if (baseChecker != null) {
			for (String extraWarningsClass : oldByCheckers.keySet()) {
				Set<WarningRecord> remainingExtra = oldByCheckers.getValueSet(extraWarningsClass);
				if (!remainingExtra.isEmpty()) {
					addExtra(baseChecker, extraWarningsClass, remainingExtra);
				}
			}
		}
		
		// Clearing unconditionally lets the next batch of registerOld calls start from an empty
		// queue.
		oldByCheckers.clear();
	}

	@Override
	public Iterator<AdvancedSvresComparatorCheckerResult> iterator() {
		// Sorting a copied list leaves the map untouched; the returned iterator walks this
		// snapshot, ordered by the checker field's natural String order.
		List<AdvancedSvresComparatorCheckerResult> sorted = new ArrayList<AdvancedSvresComparatorCheckerResult>(getCheckerResults().values());
		Collections.sort(sorted, new Comparator<AdvancedSvresComparatorCheckerResult>() {
			@Override
			public int compare(AdvancedSvresComparatorCheckerResult o1, AdvancedSvresComparatorCheckerResult o2) {
				return o1.checker.compareTo(o2.checker);
			}
		});
		
		return sorted.iterator();
	}
	
	public void printCommon() {
		Set<String> checkers = getCheckerResults().keySet();
		
		for (String checker : checkers) {
			// The key comes from the map itself, so getCheckerResult only finds the existing entry
			// and never inserts while the key set is being iterated.
			AdvancedSvresComparatorCheckerResult receiver = getCheckerResult(checker);
			receiver.printCommon();
		}
		
	}

	public void printRevCommon() {
		Set<String> checkers = getCheckerResults().keySet();
		
		for (String checker : checkers) {
			AdvancedSvresComparatorCheckerResult receiver = getCheckerResult(checker);
			receiver.printRevCommon();
		}
		
	}


	public void printExtra() {
		Set<String> checkers = getCheckerResults().keySet();
		
		for (String checker : checkers) {
			AdvancedSvresComparatorCheckerResult receiver = getCheckerResult(checker);
			receiver.printExtra();
		}
		
	}

	public Map<String, AdvancedSvresComparatorCheckerResult> getCheckerResults() {
		return checkerResults;
	}
}
