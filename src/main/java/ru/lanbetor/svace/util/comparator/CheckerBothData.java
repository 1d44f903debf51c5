/*
 * Records, for one checker, pairs of a new warning and the warning chosen as its winner, and
 * tallies the winner's evaluation status into separate counters.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.ArrayList;
import java.util.Collection;

import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.warning.WarningRecord;

public class CheckerBothData {
	public final String checker;
	public final Collection<Pair<WarningRecord, WarningRecord>> pairs = new ArrayList<Pair<WarningRecord, WarningRecord>>();
	
	private int trueNum = 0;
	private int scopeNum = 0;
	private int falseNum = 0;
	private int unclearNum = 0;
	private int total = 0;
	
	public CheckerBothData(String checker)
	{
		this.checker = checker;
	}

	public int getTrueNumber() {
		return trueNum;
	}

	public int getScopeNumber() {
		return scopeNum;
	}

	public int getFalseNumber() {
		return falseNum;
	}
	
	public int getUnclearNumber() {
		return unclearNum;
	}
	
	public int getTotalNumber() {
		return total;
	}

	/**
	 * Each call appends a pair and raises total; only the Goal, Scope, Bug and Unclear statuses
	 * raise a category counter, so with any other status total grows alone and can exceed the sum
	 * of the four counters.
	 */
	public void registerBoth(WarningRecord newRecord, WarningRecord winner) {
		pairs.add(new Pair<WarningRecord, WarningRecord>(newRecord, winner));
		total++;
		
		// The status is read from the winner, not from the new record, so the tallies describe the
		// matched side.
		switch(winner.getEvalWarningStatus())
		{
		case Goal:
			trueNum++;
			break;
		case Scope:
			scopeNum++;
			break;
		case Bug:
			falseNum++;
			break;
		case Unclear:
			unclearNum++;
			break;
		default:
		}
	}
}
