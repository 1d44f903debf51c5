/*
 * Matches the warnings of two analysis results. Warnings are bucketed by the prefix of their class
 * name, then within a bucket by primary location, and at each location present on the second side
 * they are paired as SAME or RENAME. Every warning that ends up in no pair remains in onlyFirst or
 * onlySecond. performComparison treats svres2 as the compared side, "first" in the result, and
 * svres1 as the base.
 */
package ru.lanbetor.svace.util.comparator;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.AsyncSvresLoader;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.WarningRecord;

public class Svace2SvaceComparator {
	public enum Svace2SvaceCompareKind{
		SAME, RENAME	
	}
	
	/**
	 * One match; kind is SAME when the two records are equal or share a full warning class name,
	 * RENAME otherwise.
	 */
	public static class Svace2SvaceComparePair{
		public Svace2SvaceCompareKind kind;
		public WarningRecord firstWr;
		public WarningRecord secondWr;
		public Svace2SvaceComparePair(WarningRecord first, WarningRecord second, Svace2SvaceCompareKind kind){
			this.firstWr = first;
			this.secondWr = second;
			this.kind = kind;
		}
	}
	public static class Svace2SvaceCompareResult{
		//"first" is the compared analysis, "second" is the base analysis
		public Set<Svace2SvaceComparePair> pairs = new HashSet<Svace2SvaceComparePair>();
		public Set<WarningRecord> onlyFirst = new HashSet<WarningRecord>();
		public Set<WarningRecord> onlySecond = new HashSet<WarningRecord>();
		
		public void matched(WarningRecord first, WarningRecord second, boolean isSame){
			Svace2SvaceCompareKind kind = isSame ? Svace2SvaceCompareKind.SAME : Svace2SvaceCompareKind.RENAME;
			pairs.add(new Svace2SvaceComparePair(first, second, kind));
		}
		
		/**
		 * Only meaningful after onlyFirst and onlySecond hold all warnings; it subtracts every
		 * paired record, relying on WarningRecord equality.
		 */
		public void removeSimilarFromUnique(){
			for (Svace2SvaceComparePair pair : pairs) {
				onlyFirst.remove(pair.firstWr);
				onlySecond.remove(pair.secondWr);
			}
		}
	}
	
	public Svace2SvaceCompareResult performComparison(File svres1, File svres2) throws IOException {
		try {
			System.out.print("Loading first svres...");
			AsyncSvresLoader firstResult = SvResFormatHelper.loadAsync(svres1);
			System.out.print("Done" + "\n");
			System.out.print("Loading second svres...");
			ProjectAnalysisResults secondResult = SvResFormatHelper.load1(svres2);
			System.out.println("Done");
			try {
				// The arguments are swapped here: svres2's results become compareRes, the "first"
				// side, and svres1's results the base.
				return compare(secondResult, firstResult.getSingle());
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		} catch (ClassNotFoundException e) {
			// A ClassNotFoundException raised while loading is rethrown as an
			// InternalSvaceProjectException with its message.
			throw new InternalSvaceProjectException("Svace generated invalid temporary svres: " + e.getMessage());
		}
	}
	
	public Svace2SvaceCompareResult compare(ProjectAnalysisResults compareRes, ProjectAnalysisResults baseRes){
		Set<WarningRecord> firstWarnings = compareRes.getWarningSet();
		Set<WarningRecord> secondWarnings = baseRes.getWarningSet();
		return compare(firstWarnings, secondWarnings);
	}
	
	public Svace2SvaceCompareResult compare(Set<WarningRecord> firstWarnings, Set<WarningRecord> secondWarnings){
		Multimap<String, WarningRecord> firstResults = fillByMainWarnType(firstWarnings);
		Multimap<String, WarningRecord> secondResults = fillByMainWarnType(secondWarnings);
		Svace2SvaceCompareResult result = new Svace2SvaceCompareResult();
		// Buckets found on only one side are never compared, so all their warnings stay unique.
		for(String group : firstResults.keySet()){
			if(!secondResults.containsKey(group)){
				continue;
			}
			Svace2SvaceCompareResult cur = compareGroup(group, firstResults, secondResults);
			result.pairs.addAll(cur.pairs);
		}
		// Both unique sets start with every warning and have the paired ones removed afterwards.
		result.onlyFirst.addAll(firstWarnings);
		result.onlySecond.addAll(secondWarnings);
		result.removeSimilarFromUnique();
		return result;
	}
	
	private static Svace2SvaceCompareResult compareGroup(String group, Multimap<String, WarningRecord> firstResults, Multimap<String, WarningRecord> secondResults) {
			Set<WarningRecord> firstForGroup = firstResults.getValueSet(group);
			Set<WarningRecord> secondForGroup = secondResults.getValueSet(group);
			return compareOneGroup(firstForGroup, secondForGroup);
	}

	private static Svace2SvaceCompareResult compareOneGroup(Set<WarningRecord> firstForGroup, Set<WarningRecord> secondForGroup){
		Multimap<SourceLocation, WarningRecord> location2firstWarnings = createLocation2wr(firstForGroup);
		Multimap<SourceLocation, WarningRecord> location2secondWarnings = createLocation2wr(secondForGroup);
		
		Svace2SvaceCompareResult curRes = new Svace2SvaceCompareResult();
		for(SourceLocation loc : location2secondWarnings.keySet()){
			Set<WarningRecord> firstWarningsForLoc = location2firstWarnings.getValueSet(loc);
			Set<WarningRecord> secondWarningsForLoc = location2secondWarnings.getValueSet(loc);
			compareOneGroupOneLoc(curRes, firstWarningsForLoc, secondWarningsForLoc);
		}
		return curRes;
	}
	/*equal warnings are matched first, then warnings of the same class, and the rest are paired as renames*/
	private static void compareOneGroupOneLoc(Svace2SvaceCompareResult curRes, Set<WarningRecord> firstWarningsForLoc, Set<WarningRecord> secondWarningsForLoc){
		// Holds matched records from both sides; in the first pass only firstWarn is added, and
		// the equal secondWarn is still excluded later because contains uses equals.
		Set<WarningRecord> sameSet = new HashSet<WarningRecord>();
		for(WarningRecord secondWarn : secondWarningsForLoc){
			for(WarningRecord firstWarn : firstWarningsForLoc){
				if(firstWarn.equals(secondWarn)){
					curRes.matched(firstWarn, secondWarn, true);
					sameSet.add(firstWarn);
				}
			}
		}
		// The second pass pairs each remaining second warning with remaining first warnings of the
		// same full class name as SAME.
		for(WarningRecord wr : secondWarningsForLoc){
			if(sameSet.contains(wr)){
				continue;
			}
			for(WarningRecord firstWrWithTheSamePL : firstWarningsForLoc){
				if(sameSet.contains(firstWrWithTheSamePL)){
					continue;
				}
				Svace2SvaceCompareKind kind = getKind(firstWrWithTheSamePL, wr);
				if (kind.equals(Svace2SvaceCompareKind.SAME)) {
					curRes.matched(firstWrWithTheSamePL, wr, true);
					sameSet.add(firstWrWithTheSamePL);
					sameSet.add(wr);
				}
			}
		}
		
		// Whatever is still unmatched is paired pairwise as RENAME; for example two leftover
		// second warnings and three leftover first warnings produce six pairs.
		for(WarningRecord wr : secondWarningsForLoc){
			if(sameSet.contains(wr)){
				continue;
			}
			for(WarningRecord firstWrWithTheSamePL : firstWarningsForLoc){
				if(sameSet.contains(firstWrWithTheSamePL)){
					continue;
				}
				curRes.matched(firstWrWithTheSamePL, wr, false);
			}
		}
	}
	
	/**
	 * Warnings sharing a primary location end up under one key, which gives compareOneGroup one
	 * set per location.
	 */
	private static Multimap<SourceLocation, WarningRecord> createLocation2wr(Collection<WarningRecord> warnings){
		Multimap<SourceLocation, WarningRecord> location2wr = Multimap.createEconomizeInstance();
		for(WarningRecord wr : warnings){
			SourceLocation sloc = wr.getPrimaryLocation();
			location2wr.put(sloc, wr);
		}
		return location2wr;
	}
	
	/**
	 * Only the full class names are compared; any other fields of the records are ignored.
	 */
	private static Svace2SvaceCompareKind getKind(WarningRecord first, WarningRecord second){
		return first.getWarningClass().getName().equals(second.getWarningClass().getName()) ? Svace2SvaceCompareKind.SAME : Svace2SvaceCompareKind.RENAME;
	}
	
	
	private Multimap<String, WarningRecord> fillByMainWarnType(Collection<WarningRecord> warnings){
		Multimap<String, WarningRecord> results = Multimap.createInstance();
		for(WarningRecord wr : warnings){
			String warningClass = wr.getWarningClass().getName();
			// group by the part of the warning class name before the first dot
			int index = warningClass.indexOf(".");
			// A name such as "X.Y.Z" becomes "X", while a name without a dot is kept whole as its
			// own bucket.
			if(index != -1){
				warningClass = warningClass.substring(0, index);
			}
			results.put(warningClass, wr);
		}
		return results;
	}
}
