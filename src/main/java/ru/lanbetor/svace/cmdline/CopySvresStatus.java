/*
 * Copies review results between two svres files: main loads a source and a destination file,
 * mvInfoFromOldToNew pairs their projects by name and diffs the warnings of each pair, and the
 * destination is then saved in the current format. Projects are paired through ProjectName, which
 * derives short names by stripping version-like tails and dash-separated suffixes, and through
 * MultyProjectsAnalysisResults, which indexes results under all those names. When a matched
 * warning's status equality is Inherited, the new warning takes the old status and user comment in
 * place. The static doWorkWithPlugin flag, cleared by main before copying, turns on the difference
 * counts and the summary logged at the end.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.diff.DiffMain;
import ru.lanbetor.svace.diff.DiffResults;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.AnalysisResultsData;
import ru.lanbetor.svace.projectdir.SVResUSaver;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Tool for copying status from one file to another.
 * Statuses and comments are copied for matched warnings whose status equality
 * (DiffResults.statusEquality) is Inherited; Conflicted matches are reported.
 */
public class CopySvresStatus {
	
	/**
	 * Shared between main and mvInfoFromOldToNew: while it is true the unmatched-warning counts
	 * stay zero and no summary is logged; main sets it to false before copying so the summary
	 * appears.
	 */
	private static boolean doWorkWithPlugin = true;
	
	public static void main(String [] args) throws IOException, ClassNotFoundException {
		
		// The first argument is the status source and the second is the destination, which is
		// overwritten with the copied statuses.
		if( args.length != 2 ) {
			System.err.println("Usage: CopySvresStatus src.svres dst.svres");
			System.exit(1);
		}
		
		System.err.println("Load src svres file");
		// The loader takes an array of files, and its failed-load map is keyed by file, so the
		// single element is used both to load and to look up the error.
		File [] fsrc = {new File(args[0])};
		AnalysisResultsData srcSvres = AnalysisResultsData.loadAnalysisResults(fsrc);
		// Any failed load stops the tool before anything is copied or written.
		if( !srcSvres.getFailedLoads().isEmpty() ) {
			System.err.println("Can't load " + fsrc[0] + ": " + srcSvres.getFailedLoads().get(fsrc[0]));
			System.exit(1);
		}
		
		System.err.println("Load dst svres file");
		File [] fdst = {new File(args[1])};
		AnalysisResultsData dstSvres = AnalysisResultsData.loadAnalysisResults(fdst);
		if( !dstSvres.getFailedLoads().isEmpty() ) {
			System.err.println("Can't load " + fdst[0] + ": " + dstSvres.getFailedLoads().get(fdst[0]));
			System.exit(1);
		}
		
		doWorkWithPlugin = false;
		
		System.err.println("Copy status information.");
		mvInfoFromOldToNew(srcSvres, dstSvres);

		// The destination is rewritten in the current svres version, whatever version it was
		// loaded from.
		SvResFormatHelper.save(fdst[0], SVResUSaver.convert(dstSvres, SvResVersion.curVersion()));
		System.err.println("Saved " + fdst[0]);
	}

	/**
	 * Holds a project's full name plus the set of short names used to pair projects across files
	 * when their names differ only by version or suffix.
	 */
	public static class ProjectName {

		private final String fullName;
		/**
		 * The insertion order is kept: the classic short name first, then each prefix ending
		 * before a '-', longest first, and the full name last; getResultsEx relies on this order.
		 */
		private final Set<String> shortNames = CollectionUtils.createLinkedHashSet();
		/**
		 * Characters stripped from the end of a name as part of a version: separators and digits.
		 */
		private static final Set<Character> versionSimbols = CollectionUtils.createLinkedHashSet();

		static {
			versionSimbols.add('-');
			versionSimbols.add('.');
			versionSimbols.add('~');
			versionSimbols.add('+');
			versionSimbols.add('0');
			versionSimbols.add('1');
			versionSimbols.add('2');
			versionSimbols.add('3');
			versionSimbols.add('4');
			versionSimbols.add('5');
			versionSimbols.add('6');
			versionSimbols.add('7');
			versionSimbols.add('8');
			versionSimbols.add('9');
		}

		/**
		 * Example: "libfoo-1.2.3" has no tilde, so the trailing '3','.','2','.','1','-' are
		 * stripped, giving "libfoo"; "abcdefg~1" is cut at the tilde at index 7, giving "abcdefg".
		 * An empty name gives an empty result.
		 */
		private String calculateClassicShortName (final String fullName_) {
			final int tildaIndex = fullName_.indexOf('~');
			final String mediumName;
			// A tilde at index 5 or earlier is ignored, so "ab~c" is not cut, though its trailing
			// characters may still be stripped.
			if( tildaIndex > 5 ) {
				//  cut at the tilde only when it is past the first few characters
				mediumName = fullName_.substring(0, tildaIndex);
			} else {
				mediumName = fullName_;
			}
			//  strip trailing version characters
			int lastIndex = mediumName.length() - 1;
			// Stopping at index 0 keeps at least the first character, so "1.2" becomes "1", not an
			// empty string.
			while( lastIndex > 0 && versionSimbols.contains(mediumName.charAt(lastIndex)) ) {
				--lastIndex;
			}
			return mediumName.substring(0, lastIndex + 1);
		}

		/**
		 * Example: "foo-bar-1.0" gives the classic name "foo-bar", then dash prefixes "foo-bar"
		 * (already present) and "foo", then the full name, so the set is [foo-bar, foo,
		 * foo-bar-1.0]. A '-' at index 0 is never used as a cut point.
		 */
		public ProjectName(final String fullName_) {
			fullName = fullName_;
			shortNames.add(calculateClassicShortName(fullName_));
			for( int i = fullName_.length() - 1; i > 0; --i ) {
				if( fullName_.charAt(i) == '-' ) {
					shortNames.add(fullName_.substring(0, i));
				}
			}
			shortNames.add(fullName_);
		}

		/**
		 * Because every set also holds the full name, two names with the same full name always
		 * match, as do "foo-1" and "foo-2" through "foo".
		 */
		public boolean hasTheSameShortName(final ProjectName otherProjectName) {
			for( String otherShortName: shortNames ) {
				if( otherProjectName.shortNames.contains(otherShortName) ) {
					return true;
				}
			}
			return false;
		}

		public String getFullName() {
			return fullName;
		}
		
		public Iterable<String> getShortNames() {
			return shortNames;
		}

		/**
		 * The set always holds the full name, so a size of one means it is the only entry, e.g.
		 * "foo" is simple but "foo-1" is not.
		 */
		public boolean isSimple() {
			if( shortNames.size() > 1 ) {
				return false;
			}
			return fullName.equals(shortNames.iterator().next());
		}

		/**
		 * Equality and hashing use only the full name, so sets of ProjectName ignore differences
		 * in short names.
		 */
		@Override
		public int hashCode() {
			return fullName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if( this == obj ) {
				return true;
			}
			if( !(obj instanceof ProjectName) ) {
				return false;
			}
			return ((ProjectName) obj).fullName.equals(fullName);
		}

		@Override
		public String toString() {
			return "Pr'" + fullName;
		}
	}
	
	/**
	 * Results are indexed by full name and, for non-simple names, by every short name. A later
	 * project overwrites short-name keys it shares with an earlier one, except keys that are
	 * another project's full name.
	 */
	public static class MultyProjectsAnalysisResults {
		
		private final Set<ProjectName> projects =  CollectionUtils.createLinkedHashSet();
		/**
		 * Keys are plain strings that mix full names and short names, so one results object can
		 * sit under several keys.
		 */
		private final Map<String, ProjectAnalysisResults> projectNameToResults = CollectionUtils.createHashMap();

		/**
		 * Example: adding "foo-1" then "foo-2" maps "foo" first to foo-1 and then to foo-2; if a
		 * project named "foo" was added earlier, the key "foo" stays with it. A repeated full name
		 * replaces the stored results, while the set keeps the first equal ProjectName.
		 */
		public void addProject(ProjectAnalysisResults res) {
			final ProjectName projName = new ProjectName(res.getProjectName());
			projects.add(projName);
			projectNameToResults.put(projName.getFullName(), res);
			if( !projName.isSimple() ) {
				for( String shortName: projName.getShortNames() ) {
					// The project being added is already in the set, so its own full name is
					// skipped here; it was stored just above.
					if( !projects.contains(new ProjectName(shortName)) ) {
						projectNameToResults.put(shortName, res);
					}
				}
			}
		}
		
		/**
		 * Without an exact full-name match, only the first project in insertion order that shares
		 * a short name is removed. In every case the keys derived from projName itself are removed
		 * too, even where one of them currently maps to another project.
		 */
		public void removeProject(ProjectName projName) {
			if( !projects.remove(projName) ) {
				//  no exact match, remove a project sharing a short name
				ProjectName forRemove = null;
				for( ProjectName p: projects ) {
					if( p.hasTheSameShortName(projName) ) {
						forRemove = p;
						break;
					}
				}
				if( forRemove != null ) {
					projects.remove(forRemove);
					removeProjectName(forRemove);
				}
			}
			removeProjectName(projName);
		}

		private void removeProjectName(ProjectName projName) {
			projectNameToResults.remove(projName.getFullName());
			if( !projName.isSimple() ) {
				for( String shortName: projName.getShortNames() ) {
					projectNameToResults.remove(shortName);
				}
			}
		}

		public Set<ProjectName> getProjects() {
			return projects;
		}

		/**
		 * Only the full name is looked up, but that key may be another project's short name: an
		 * old project "foo" finds the new "foo-1" this way, while old "foo-1" does not find new
		 * "foo-2".
		 */
		public ProjectAnalysisResults getResults(ProjectName projName) {
			return projectNameToResults.get(projName.getFullName());
		}

		/**
		 * Falls back to the short names in set order, so the classic short name wins over longer
		 * dash prefixes; returns null when no key matches.
		 */
		public ProjectAnalysisResults getResultsEx(ProjectName projName) {
			ProjectAnalysisResults res = projectNameToResults.get(projName.getFullName());
			if( res != null ) {
				return res;
			}
			for( String shortName: projName.getShortNames() ) {
				ProjectAnalysisResults res2 = projectNameToResults.get(shortName);
				if( res2 != null ) {
					return res2;
				}
			}
			return null;
		}
	}

    /**
     * Projects are added in the order the data returns them, so for a shared short-name key the
     * last project added wins.
     */
    public static MultyProjectsAnalysisResults createNameMapForResults(AnalysisResultsData resData) {
        final MultyProjectsAnalysisResults multyRes = new MultyProjectsAnalysisResults();
        for( ProjectAnalysisResults res: resData.getAnalysisResults() ) {
            multyRes.addProject(res);
        }
        return multyRes;
    }

    /**
     * Updates warnings of analysisData in place and writes nothing; the caller saves. If either
     * argument is null, nothing happens.
     */
    public static void mvInfoFromOldToNew(AnalysisResultsData oldAnalysisData, AnalysisResultsData analysisData) {
        if( analysisData == null || oldAnalysisData == null ) {
            return;
        }
        
        final MultyProjectsAnalysisResults oldResultsMap = createNameMapForResults(oldAnalysisData);
        final MultyProjectsAnalysisResults newResultsMap = createNameMapForResults(analysisData);

        boolean conflicted = false;
        
        int onlyNewWarn = 0;
        int onlyOldWarn = 0;
        // Slots count old-only warnings by status text: 0 Goal, 1 Scope, 2 Bug, 3 Unclear.
        int[] onlyOldStatusWarn = new int[4]; //for diffrence status of old warning
        
        // Old projects are visited in insertion order; new-only projects are never visited, and
        // old projects with no counterpart are skipped.
        for( ProjectName oldProjName: oldResultsMap.getProjects() ) {
            ProjectAnalysisResults oldAnalysRes = oldResultsMap.getResults(oldProjName);
            ProjectAnalysisResults newAnalysRes = newResultsMap.getResults(oldProjName);
            if( newAnalysRes == null ) {
                continue;
            }

            DiffResults diffRes = DiffMain.compare(oldAnalysRes, newAnalysRes, true);
            
            // newWarns and oldWarns are the unmatched warnings on each side; they are only counted
            // when the flag is cleared.
            if(!doWorkWithPlugin) {
            	onlyNewWarn += diffRes.newWarns().size();
            	onlyOldWarn += diffRes.oldWarns().size();
            }
            // onlyOldWarn is a running total, so once an earlier project had old-only warnings
            // this tally runs for every later project. Statuses are compared by their text form.
            if(onlyOldWarn != 0) {
                for(WarningRecord oldWarn: diffRes.oldWarns()) {
                    if(EvalWarningStatus.toString(oldWarn.getEvalWarningStatus()).equals("Goal"))
                        onlyOldStatusWarn[0]++;
                    if(EvalWarningStatus.toString(oldWarn.getEvalWarningStatus()).equals("Scope"))
                        onlyOldStatusWarn[1]++;
                    if(EvalWarningStatus.toString(oldWarn.getEvalWarningStatus()).equals("Bug"))
                        onlyOldStatusWarn[2]++;
                    if(EvalWarningStatus.toString(oldWarn.getEvalWarningStatus()).equals("Unclear"))
                        onlyOldStatusWarn[3]++;
                }
            }
            // Each new warning is a key whose value set holds the old warnings it was matched
            // with.
            Multimap<WarningRecord, WarningRecord> bothWarnsMap = diffRes.bothWarns();
            for( WarningRecord newWarn: bothWarnsMap.keySet() ) {
                Set<WarningRecord> oldWarnSet = bothWarnsMap.getValueSet(newWarn);     
                // Status and comment come from the first old record the set yields; the new
                // warning is changed only when the equality is Inherited.
                if (DiffResults.statusEquality(newWarn, oldWarnSet).equals(DiffResults.StatusEquality.Inherited)) {
                    WarningRecord sampleOldRecord = oldWarnSet.iterator().next();
                    EvalWarningStatus oldStatus = sampleOldRecord.getEvalWarningStatus();
                    newWarn.setEvalWarningStatus(oldStatus);

                    final String oldComment = sampleOldRecord.getUserComment();
                    newWarn.setUserComment(oldComment);
                }
                // This is evaluated after the copy above, so it sees the already updated status; a
                // conflict only sets the flag and leaves the warning unchanged.
                if(DiffResults.statusEquality(newWarn, oldWarnSet).equals(DiffResults.StatusEquality.Conflicted))
                    conflicted |= true;
            }
        }

        if(!doWorkWithPlugin) {
	        // Equality is judged only by the unmatched counts; copied statuses and conflicts do
	        // not affect it.
	        if(onlyNewWarn == 0 && onlyOldWarn == 0) { //results is equal
	        	SvLog.error.println("The results is equal");
	        }
	        else {
	        	SvLog.error.println("The results is NOT equal!");
	        	SvLog.error.println(onlyNewWarn + " new warnings are appear");
	        	SvLog.error.println( onlyOldWarn + " old warnings are disappear");
	        	if(onlyOldStatusWarn[0] != 0)
	        		SvLog.error.println("  " + onlyOldStatusWarn[0] + " Goal warnings are disappear");
	        	if(onlyOldStatusWarn[1] != 0)
	        		SvLog.error.println("  " + onlyOldStatusWarn[1] + " Scope warnings are disappear");
	        	if(onlyOldStatusWarn[2] != 0)
	        		SvLog.error.println("  " + onlyOldStatusWarn[2] + " Bug warnings are disappear");
	        	if(onlyOldStatusWarn[3] != 0)
	        		SvLog.error.println("  " + onlyOldStatusWarn[3] + " Unclear warnings are disappear");
	        	// A zero total means none of the old-only warnings had one of the four tallied
	        	// statuses.
	        	if(onlyOldStatusWarn[0]+onlyOldStatusWarn[1]+onlyOldStatusWarn[2]+onlyOldStatusWarn[3] == 0)
	        		SvLog.error.println("  all warnings with status are reproduced");
	        }
	        // The conflict notice is logged whether or not the results are equal.
	        if( conflicted ) { //results is conflicted
	        	SvLog.error.println("While copying statuses conflicts are occurred");
	        }
    	}
    }
}
