/*
 * Caps how many warnings of each limited class the set accepts: submitWarnings and mergeWith pass
 * records through a per-class counter, and records that arrive after their class reaches its limit
 * are dropped instead of stored. Counts persist across calls until clearBuffer resets them.
 */
package ru.lanbetor.svace.warning;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;

class WarningsSetWithLimit extends WarningsSet {

	private final Map<WarningClass, Integer> limits;
	/**
	 * Accepted records per limited class; shared by reference with the temporary set built in
	 * mergeWith, so merged warnings advance these same counters.
	 */
	private final Map<WarningClass, Integer> numbers;

	protected WarningsSetWithLimit(Map<WarningClass, Integer> limits, Set<WarningRecord> warns) {
		this(limits, CollectionUtils.createHashMap2(), warns);
	}

	private WarningsSetWithLimit(Map<WarningClass, Integer> limits,  Map<WarningClass, Integer> numbers, Set<WarningRecord> warns) {
		super(warns);
		this.limits = limits;
		this.numbers = numbers;
	}

	private Collection<WarningRecord> process(Collection<WarningRecord> warnings) {
		// Batches with no limited class are passed through without copying.
		if (!hasLimitedWarnings(warnings)) return warnings;
		Collection<WarningRecord> resSet = CollectionUtils.createArrayList();
		for (WarningRecord rec : warnings) {
			WarningClass warnClass = rec.getWarningClass();
			if (checkLimit(warnClass)) {
				resSet.add(rec);
			}
		}
		return resSet;
	}

	private boolean hasLimitedWarnings(Collection<WarningRecord> warnings) {
		return warnings.parallelStream().map(WarningRecord::getWarningClass).filter(cl -> limits.containsKey(cl)).findAny().isPresent();
	}

	private boolean checkLimit(WarningClass warnClass) {
		Integer limit = limits.get(warnClass);
		if (limit != null) {
			Integer num = numbers.get(warnClass);
			int number = (num == null ? 0 : num.intValue());
			// Example: with a limit of 100 and a count of 98, a batch of five such warnings keeps
			// two and leaves the count at 100.
			if (number >= limit) {
				return false;
			}
			++ number;
			numbers.put(warnClass, number);
		}
		return true;
	}

	@Override
	public synchronized void submitWarnings(Collection<WarningRecord> newWarnSet) {
		super.submitWarnings(process(newWarnSet));
	}

	@Override
	public synchronized void mergeWith(WarningsSet other) {
		// Because numbers is passed by reference, counts already reached here apply, and
		// suppressed records submitted first claim free slots before active ones.
		WarningsSet filtered = new WarningsSetWithLimit(limits, numbers, Collections.emptySet());
		// the other set's suppressed warnings are counted against the limits too
		filtered.submitWarnings(other.getSuppressedWarningsSet());
		// and stay suppressed after merging
		filtered.suppress(rec -> false);
		filtered.submitWarnings(other.getWarningSet());
		super.mergeWith(filtered);
	}

	@Override
	public synchronized void clearBuffer() {
		// Resetting the counters lets a cleared set accept a full quota again.
		numbers.clear();
		super.clearBuffer();
	}

}
