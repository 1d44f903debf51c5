/*
 * Matches warnings from a base analysis result against warnings from a compare result and records
 * each base warning as matched or missed. Each warning is turned into "file:line" keys, and the
 * compare warnings are indexed by these keys. Compare keys also cover the neighbouring lines,
 * while base file names are first mapped through a LocationOracle built from the compare warnings.
 * With a config that defines groups, only the listed checkers on each side are matched against
 * each other, group by group; otherwise all warnings form a single group. Matches are graded
 * PESSIMISTIC, MIDDLE or OPTIMISTIC by how closely the locations agree, and are collected in an
 * AdvancedSvresComparatorResult.
 */
package ru.lanbetor.svace.util.comparator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

public class AdvancedSvresComparator
{
	private static final int    TRACE_LINE_VARIATION = 1;
	private static final boolean  ABSOLUTE_VARIANCE  = false;
	/**
	 * Set at the start of compare(); getLocationFile reads it when adapting base file names.
	 */
	private LocationOracle lo;
	
	enum SOURCE  {BASE, COMPARE};
	enum ENTRIES {PRIMARY, ALL};
	
	private boolean printCommon  = false;
	private boolean printPCommon = false;
	private boolean printExtra   = false;

	/**
	 * Printing happens only after all groups are compared, so these must be set before
	 * performComparison is called.
	 */
	public void setPrintWarningOptions(boolean com, boolean pcom, boolean ext)
	{
		printCommon  = com;
		printPCommon = pcom;
		printExtra   = ext;
	}
	
	/**
	 * Note the argument order: compare file first, base file second. A null settings file yields
	 * the default config from ComparisonConfig(null).
	 */
	public AdvancedSvresComparatorResult performComparison(File compareResultsFile, File baseResultsFile, File fileWithSettings) throws IOException, InternalSvaceProjectException
	{
		try
		{
			ComparisonConfig cfg;
			if(fileWithSettings != null)
			{
				System.err.print("Loading config...");
				cfg = new ComparisonConfig(fileWithSettings);
				System.err.println("Done");
			}
			else
			{
				cfg = new ComparisonConfig(null);
			}
			
			System.err.print("Loading first svres...");
			ProjectAnalysisResults baseRes = SvResFormatHelper.load1(baseResultsFile);
			System.err.print("Done\nLoading second svres...");
			ProjectAnalysisResults compareRes = SvResFormatHelper.load1(compareResultsFile);
			System.err.println("Done");

			try
			{
				return compare(compareRes, baseRes, cfg);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				// The stack trace is printed here and the exception is still thrown on to the
				// caller.
				throw e;
			}
		}
		catch(ClassNotFoundException e)
		{
			// ClassNotFoundException raised while loading a results file is reported as an
			// internal project error.
			throw new InternalSvaceProjectException("Svace generated invalid temporary svres: " + e.getMessage());
		}
	}
	
	/**
	 * With filters, each config group pairs the warnings of its "from" checkers in the base with
	 * those of its "to" checkers in the compare result. Without filters, one group holds
	 * everything and its checker lists are null; they are only read later when hasFilters is set.
	 */
	private Collection<GroupToCompare> groups(ProjectAnalysisResults compareResults, ProjectAnalysisResults baseResults, ComparisonConfig cfg)
	{
		Collection<GroupToCompare> result = new LinkedList<>();
		if(cfg.hasFilters)
		{
			Multimap<String, WarningRecord> baseWarnings = Multimap.createInstance();
			Multimap<String, WarningRecord> compareWarnings = Multimap.createInstance();
			for(WarningRecord rcd : baseResults.getWarningSet())
				baseWarnings.put(rcd.getWarningClass().getName(), rcd);
			for(WarningRecord rcd : compareResults.getWarningSet())
				compareWarnings.put(rcd.getWarningClass().getName(), rcd);
			for(ComparisonConfigWarningGroup group : cfg.getGroups())
			{
				Set<WarningRecord> newPairBase = new HashSet<>();
				Set<WarningRecord> newPairCompare = new HashSet<>();
				
				for(String baseChecker : group.from)
				{
					newPairBase.addAll(baseWarnings.getValueSet(baseChecker));
				}
				for(String compareChecker : group.to)
				{
					newPairCompare.addAll(compareWarnings.getValueSet(compareChecker));
				}
				GroupToCompare groupToCompare = new GroupToCompare(group.from, group.to, newPairBase, newPairCompare);
				result.add(groupToCompare);
			}
		}
		else
		{
			result.add(new GroupToCompare(null, null, baseResults.getWarningSet(), compareResults.getWarningSet()));
		}
		return result;
	}

	private AdvancedSvresComparatorResult compare(ProjectAnalysisResults compareResults, ProjectAnalysisResults baseResults, ComparisonConfig cfg)
	{
		AdvancedSvresComparatorResult result = new AdvancedSvresComparatorResult();
		
		// The oracle is built from every compare warning, not only those in the current group.
		this.lo = new LocationOracle(compareResults.getWarningSet());
		
		for(GroupToCompare group : groups(compareResults, baseResults, cfg))
		{
			Multimap<String, WarningRecord> compareByPrimaryLocations = Multimap.createInstance();
			Multimap<String, WarningRecord> compareByAllLocations = Multimap.createInstance();
			
			for(WarningRecord compwr : group.compareWarnings)
			{
				for(String location : generateWarningTraceLocations(compwr, SOURCE.COMPARE, ENTRIES.PRIMARY))
				{
					compareByPrimaryLocations.put(location, compwr);
				}

				for(String location : generateWarningTraceLocations(compwr, SOURCE.COMPARE, ENTRIES.ALL))
				{
					compareByAllLocations.put(location, compwr);
				}
				
				// Every compare warning in the group is registered, whether or not it is matched
				// later.
				result.registerOld(compwr);
			}

			for(WarningRecord basewr : group.baseWarnings) // for each base warning
			{
				// collecting all warnings with same primary location
				Set<WarningRecord> primaryCandidates = new HashSet<>();
				// Base keys are not widened by line, so the ±1 tolerance comes only from the
				// compare-side index.
				for(String primaryLocation : generateWarningTraceLocations(basewr, SOURCE.BASE, ENTRIES.PRIMARY))
				{
					primaryCandidates.addAll(compareByPrimaryLocations.getValueSet(primaryLocation));
				}
	
				WarningRecord winner = null;
				MATCH_TYPE matchType;
				// Exactly one warning at the same primary location is taken outright. With zero or
				// several, candidates are scored by how many trace locations they share with the
				// base warning.
				if(primaryCandidates.size() != 1)
				{
					Map<WarningRecord, AtomicInteger> winners = new HashMap<>(); // candidate -> number of shared trace locations
					for(String location : generateWarningTraceLocations(basewr, SOURCE.BASE, ENTRIES.ALL))
					{
						for(WarningRecord candidate : compareByAllLocations.getValueSet(location))
						{
							// When several primary candidates exist, only they are scored; when
							// none exist, any compare warning that shares a trace location is
							// scored.
							if(!primaryCandidates.isEmpty() && !primaryCandidates.contains(candidate))
							{
								continue;
							}
							AtomicInteger collector = winners.get(candidate);
							if(collector == null)
							{
								collector = new AtomicInteger(0);
								winners.put(candidate, collector);
							}
							collector.incrementAndGet();
						}
					}
					winner = null;
					int maxStrength = -1;
					int baseWrLoc = basewr.getPrimaryLocation().getSourceLine();
					for(Map.Entry<WarningRecord, AtomicInteger> entry : winners.entrySet())
					{
						int loc = entry.getKey().getPrimaryLocation().getSourceLine();
						// maxStrength starts at -1, so the first entry always wins at first. A
						// later entry replaces it if it has more shared locations, or the same
						// count and the same primary source line as the base warning. For example,
						// with A=3 and B=3 where only B is on the base line, B wins in either
						// iteration order.
						if((entry.getValue().get() > maxStrength) || (baseWrLoc == loc) && (entry.getValue().get() == maxStrength))
						{
							maxStrength = entry.getValue().get();
							winner = entry.getKey();
						}
					}
					
					// Several primary candidates mean the primary locations agree, so the result
					// is PESSIMISTIC even though the winner was chosen by score.
					if(!primaryCandidates.isEmpty())
					{
						matchType = MATCH_TYPE.PESSIMISTIC;
					}
					else if(winner != null)
					{
						matchType = distinguishPessimistic(winner, basewr);
					}
					else
					{
						// No compare warning shares any location, so winner and matchType are both
						// null and the base warning is registered as unmatched.
						matchType = null;
					}
				}
				else
				{
					matchType = MATCH_TYPE.PESSIMISTIC;
					winner = primaryCandidates.iterator().next();
				}
	
				result.register(basewr, winner, matchType);
			}
			if(cfg.hasFilters)
			{
				String baseChecker = null;
				if(!group.baseCheckers.isEmpty())
				{
					baseChecker = group.baseCheckers.iterator().next();
				}
				// Extra warnings are attributed to the group's first base checker, or to null if
				// the group has none.
				result.fillExtra(baseChecker);
			}
		}
		
		if(printCommon)  result.printCommon();
		if(printPCommon) result.printRevCommon();
		if(printExtra)   result.printExtra();

		return result;
	}

	/**
	 * MIDDLE means the primary location of one warning shows up somewhere in the trace of the
	 * other, checked in both directions. OPTIMISTIC means the two share only non-primary trace
	 * locations.
	 */
	private MATCH_TYPE distinguishPessimistic(WarningRecord compareWR, WarningRecord baseWR)
	{
		Collection<String> comparePrimaryLocations = generateWarningTraceLocations(compareWR, SOURCE.COMPARE, ENTRIES.PRIMARY);
		Collection<String> baseAllLocations        = generateWarningTraceLocations(baseWR, SOURCE.BASE, ENTRIES.ALL);
		
		for(String baseLocation : baseAllLocations)
			if(comparePrimaryLocations.contains(baseLocation))
				return MATCH_TYPE.MIDDLE;
		
		Collection<String> basePrimaryLocations = generateWarningTraceLocations(baseWR, SOURCE.BASE, ENTRIES.PRIMARY);
		Collection<String> compareAllLocations  = generateWarningTraceLocations(compareWR, SOURCE.COMPARE, ENTRIES.ALL);
		
		for(String compareLocation : compareAllLocations)
			if(basePrimaryLocations.contains(compareLocation))
				return MATCH_TYPE.MIDDLE;
		
		return MATCH_TYPE.OPTIMISTIC;
	}
	
	/**
	 * ALL walks each role's trace back through getPrevious until null and unions all the keys;
	 * PRIMARY uses only the primary location. Because a Set is used, duplicate keys appear once.
	 */
	private Collection<String> generateWarningTraceLocations(WarningRecord warning, SOURCE source, ENTRIES type)
	{
		Set<String> result = new HashSet<>(); 
		
		if(type != ENTRIES.PRIMARY)
		{
			for(RoleLocationPair role : warning.getAllLocations())
			{
				for(IAttributeTrace elem = role.getTrace(); elem != null; elem = elem.getPrevious())
				{
					result.addAll(locationToStrings(elem.getLocation(), source));
				}
			}
		}
		else
		{
			result.addAll(locationToStrings(warning.getPrimaryLocation(), source));
		}
		
		return result;
	}
	
	private Collection<String> locationToStrings(SourceLocation location, SOURCE source)
	{
		final boolean enableVariation  = source == SOURCE.COMPARE;
		final boolean enableAdaptation = source == SOURCE.BASE;

		ArrayList<String> result = new ArrayList<>();
		result.add(locationToString(location, 0, enableAdaptation));

		if(enableVariation)
		{
			for(int i=1;i<=TRACE_LINE_VARIATION;i++)
			{
				result.add(locationToString(location, i, enableAdaptation));
				result.add(locationToString(location, -i, enableAdaptation));
			}
			
			return result;
		}
		
		return result;
	}
	
	private String getLocationFile(SourceLocation location, boolean adapt)
	{
		String result = location.getSourceFile();
		if(adapt)
		{
			// If the oracle has no guess (null), the original file name is kept.
			String newResult = lo.guess(result);
			if(newResult != null)
			{
				result = newResult;
			}
		}
		// Lower-casing lets paths that differ only in letter case match.
		return result.toLowerCase();
	}
	
	private String locationToString(SourceLocation location, int delta, boolean adapt)
	{
		return getLocationFile(location, adapt) + ":" + (location.getSourceLine() + delta);
	}
}
