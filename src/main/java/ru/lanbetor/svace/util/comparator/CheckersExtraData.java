/*
 * Holds the warnings of one checker that were left without a match, counting Goal statuses as true
 * positives and Bug statuses as false positives.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import ru.lanbetor.svace.warning.WarningRecord;

public class CheckersExtraData {
	public final String checker;
	public final Collection<WarningRecord> warns = new ArrayList<WarningRecord>();
	
	public int truePositive = 0;
	public int falsePositive = 0;
	public int total = 0;
	
	public CheckersExtraData(String checker)
	{
		this.checker = checker;
	}

	public void registerExtra(WarningRecord misswr) {
		warns.add(misswr);
		total++;
		
		// Any other status raises only total, so truePositive plus falsePositive can be less than
		// total.
		switch (misswr.getEvalWarningStatus())
		{
		case Goal:
			truePositive++;
			break;
		case Bug:
			falsePositive++;
			break;
		default:
		}
	}

	/**
	 * Each element goes through registerExtra, so the counters stay in step with warns.
	 */
	public void addAll(Set<WarningRecord> remainingExtra) {
		for (WarningRecord wr : remainingExtra) {
			registerExtra(wr);
		}		
	}
}
