/*
 * Collects per-checker comparison outcomes as public counters and lists that callers read
 * directly. registerWinner files each base warning either as matched, into the BothData of its
 * match type and the common lists, or as missed. putExtra accumulates unmatched compare warnings
 * by warning class. The print methods sort their lists by primary location and write them to
 * standard error.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.warning.WarningRecord;

public class AdvancedSvresComparatorCheckerResult
{
	public final String checker;
	
	/**
	 * Filled only for base warnings with no match; missingTotal counts all of them, while the two
	 * sub-counts cover only Goal and Bug statuses.
	 */
	public int missingTruePositive  = 0;
	public int missingFalsePositive = 0;
	public int missingTotal         = 0;
	
	/**
	 * common holds the matched compare warnings and revCommon the base warnings they matched,
	 * added in the same order.
	 */
	public final ArrayList<WarningRecord> missed     = new ArrayList<>();
	public final ArrayList<WarningRecord> common     = new ArrayList<>();
	public final ArrayList<WarningRecord> revCommon  = new ArrayList<>();
	
	/**
	 * Maps each matched base warning to its compare warning; LinkedHashMap keeps registration
	 * order. A base warning registered twice keeps only its last winner.
	 */
	public final Map<WarningRecord, WarningRecord> correspondence = new LinkedHashMap<>(); 
	
	public final BothData optimisticData = new BothData();
	public final BothData middleData     = new BothData();
	public final BothData pessimisticData= new BothData();
	
	public int extraTotal = 0;
	
	/**
	 * Keyed by warning class name; created on demand by putExtra.
	 */
	public final Map<String, CheckersExtraData> extra = new HashMap<>();

	
	public AdvancedSvresComparatorCheckerResult(String checker)
	{
		this.checker = checker;
	}
	
	private BothData getContainer(MATCH_TYPE type)
	{
		switch (type)
		{
		case PESSIMISTIC:
			return pessimisticData;
		case MIDDLE:
			return middleData;
		case OPTIMISTIC:
			return optimisticData;
		default:
			return null;
		}
	}

	public void printCommon()
	{
		// Sorts the list in place, so the stored order of common changes after printing.
		Collections.sort(common, new WarningComparator());
		for(WarningRecord warn : common)
			System.err.println(warn);
	}
	
	public void printRevCommon()
	{
		Collections.sort(revCommon, new WarningComparator());
		for(WarningRecord warn : revCommon)
			System.err.println(warn);
	}
	
	public void printExtra()
	{
		ArrayList<WarningRecord> extraWarns = new ArrayList<WarningRecord>();
		
		for(String key : extra.keySet())
		{
			CheckersExtraData extraData = extra.get(key);
			extraWarns.addAll(extraData.warns);
		}
		
		// Warnings from all classes are merged and sorted once, so the output is not grouped by
		// class.
		Collections.sort(extraWarns, new WarningComparator());
		for(WarningRecord warn : extraWarns)
			System.err.println(warn);
	}
	
	/**
	 * isPrimaryWinner is the match type and selects which BothData receives the pair. Goal
	 * statuses count toward bothTruePositive, Bug toward bothFalsePositive, and any other status
	 * only toward bothTotal.
	 */
	public void registerWinner(WarningRecord basewr, WarningRecord winner, MATCH_TYPE isPrimaryWinner)
	{
		String winnerType = null;
		
		if(winner != null)
		{
			common.add(winner);
			revCommon.add(basewr);
			correspondence.put(basewr, winner);
			winnerType = winner.getWarningClass().getName();
			BothData data = getContainer(isPrimaryWinner);
			CheckerBothData collector = data.getForChecker(winnerType);
			collector.registerBoth(basewr, winner);
			data.bothTotal++;
			
			switch(basewr.getEvalWarningStatus())
			{
			case Goal:
				data.bothTruePositive++;
				break;
			case Bug:
				data.bothFalsePositive++;
				break;
			default:
				break;
			}
		}
		else
		{
			missed.add(basewr);
			missingTotal++;
			
			switch(basewr.getEvalWarningStatus())
			{
			case Goal:
				missingTruePositive++;
				break;
			case Bug:
				missingFalsePositive++;
				break;
			default:
				break;
			}
		}
	}
	
	public void putExtra(String extraWarningsClass, Set<WarningRecord> remainingExtra)
	{
		CheckersExtraData data = extra.get(extraWarningsClass);
		if(data == null)
		{
			data = new CheckersExtraData(extraWarningsClass);
			extra.put(extraWarningsClass, data);
		}
		
		data.addAll(remainingExtra);
		// extraTotal adds the size of each set passed in, summed over all calls.
		extraTotal += remainingExtra.size();
	}
	
	/**
	 * Orders by the string form of the primary location, so the ordering is textual rather than
	 * numeric.
	 */
	private static class WarningComparator implements Comparator<WarningRecord>
	{
		@Override
		public int compare(WarningRecord o1, WarningRecord o2)
		{
			String file1 = o1.getPrimaryLocation().toString();
			String file2 = o2.getPrimaryLocation().toString();
			
			return file1.compareTo(file2);
		}
	}
}
