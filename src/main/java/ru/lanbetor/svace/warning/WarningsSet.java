package ru.lanbetor.svace.warning;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.result.ResultFormat;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.warning.warnprinters.WarnPrinter;
import ru.lanbetor.svace.warning.warnprinters.WarnPrinterFactory;

/**
 * Represents warning records (set) the warning messages sent by the tool
 */
public class WarningsSet implements Serializable {

	private static final long serialVersionUID = -9040143492862013640L;
	/** A set of warnings */
	private final Set<WarningRecord> warnSet = CollectionUtils.createTreeSet();
	/** Warnings rejected by suppression since the last clearing */
	private final Set<WarningRecord> suppressedWarnSet = CollectionUtils.createTreeSet();

	protected WarningsSet(Set<WarningRecord> warns) {
		warnSet.addAll(warns);
	}

	/**
	 * At most 100 records of the INFO__SVACE_EXCEPTION class are accepted, counted over
	 * submitWarnings and mergeWith.
	 */
	public static WarningsSet create() {
		return createWithLimit(createLimits());
	}

	private static Map<WarningClass, Integer> createLimits() {
		SuppressionSettings suppSettings = CommonStaticScope.getSuppressionSettings();
		Map<WarningClass, Integer> limits = CollectionUtils.createHashMap2();
		limits.put(
			new SimpleWarningClass(suppSettings.INFO__SVACE_EXCEPTION.getName()),
			100
		);
		return limits;
	}

	public static WarningsSet createWithLimit(Map<WarningClass, Integer> limits) {
		return new WarningsSetWithLimit(limits, Collections.emptySet());
	}

	public static WarningsSet create(Set<WarningRecord> warns) {
		return new WarningsSet(warns);
	}

	/**
	 * Create warning buffer, which is a reference to this WarningsSet,
	 * used in procedure analysis
	 * @return WarningBuffer
	 */
	public WarningBuffer createRefForProcAnalysis() {
		return new WarningBuffer(this);
	}

	public synchronized void clearBuffer() {
		warnSet.clear();
		suppressedWarnSet.clear();
	}

	public synchronized void clearSuppressedWarnings() {
		suppressedWarnSet.clear();
	}

	public synchronized void submitWarnings(Collection<WarningRecord> newWarnSet) {
		warnSet.addAll(newWarnSet);
	}

	public static interface IFilter {
		boolean accept(WarningRecord rec);
	}

	/** Suppress warnings which do not satisfy the predicate */
	public void suppress(IFilter filter) {
		final boolean collectSuppressionStats = true;
		suppressImpl(collectSuppressionStats, filter);
	}

	/** Remove warnings which do not satisfy the predicate */
	public void remove(IFilter filter) {
		final boolean collectSuppressionStats = false;
		suppressImpl(collectSuppressionStats, filter);
	}

	/** Remove warnings which do not satisfy the predicate */
	private synchronized void suppressImpl(boolean collectSuppressedWarnings, IFilter filter) {
		Iterator<WarningRecord> it = warnSet.iterator();
		while (it.hasNext()) {
			WarningRecord rec = it.next();
			if (!filter.accept(rec)) {
				if (collectSuppressedWarnings) {
					suppressedWarnSet.add(rec);
				}
				it.remove();
			}
		}
	}

	/** Get actual warnings */
	public synchronized Set<WarningRecord> getWarningSet() {
		// This returns the internal set itself. Changes made through it skip any limits applied by
		// submitWarnings.
		return warnSet;
	}

	/** Get suppressed warnings */
	public synchronized Set<WarningRecord> getSuppressedWarningsSet() {
		return suppressedWarnSet;
	}

	/** Prints warnings into {@code out} */
	public void printWarnings(PrintStream out, ResultFormat format) {
		printWarnings(WarnPrinterFactory.create(format), out);
	}

	/** Prints warnings into {@code out} */
	public synchronized void printWarnings(WarnPrinter warnPrinter, PrintStream out) {
		if (warnSet.isEmpty()) return;
		List<WarningRecord> warnList = CollectionUtils.createArrayList(warnSet);
		// Sorting a copy keeps warnSet untouched. The output follows WarningRecord's own ordering.
		Collections.sort(warnList);
		for (WarningRecord warn : warnList) {
			warnPrinter.print(warn, out);
		}

	}

	public synchronized void mergeWith(WarningsSet other) {
		// The sets decide duplicates, so a record already present is kept once.
		warnSet.addAll(other.warnSet);
		suppressedWarnSet.addAll(other.suppressedWarnSet);
	}

	static int id = 0;
	/**
	 * Instances are numbered in creation order; the number is used only by toString.
	 */
	int cur = id++;

	@Override
	public String toString() {
		return "" + cur + ":" + warnSet.toString();
	}



}
