/*
 * Merges several Svace result files into one target file, which is always the last argument. main
 * reads the leading options, loads each source file with SvResFormatHelper, and puts every project
 * result both into a flat list and into a multimap keyed by project name, renamed first if
 * --same-project is given. With --combine-duplicates, results that share a name are folded
 * pairwise through SVResComparator and their warnings renumbered. The results are then either kept
 * as separate projects or flattened by mergeForOneProject. Without that flag the loaded projects
 * are kept as they are or flattened the same way.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SVResComparator;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

public class MergeSvres {

	private static final String COMBINE_DUPLICATES = "--combine-duplicates";
	private static final String MULTIPROJECT_FLAG = "--multi-project";

	private static void printUsage(PrintStream out) {
		out.println("Usage: merge-svres [--multi-project] [--combine-duplicates [--same-project=<name>]] [<src-file>...] <target-file>");
		out.println("Merge multiple Svace results files <src-file> into a single <target-file>.");
		out.println("By default this tool just combines results from two input files");
		out.println("without detecting duplicates. When --multi-project option is given");
		out.println("each source result file gets own section in the target result file.");
		out.println("To merge analysis results for the same project from multiple files");
		out.println("(i.e. to transfer review statuses from previous analysis results onto new");
		out.println("analysis results) you may use --combine-duplicates flag.");
		out.println("When option --same-project=<name> is also given results from all files");
		out.println("are combined together as if they were from the same project with");
		out.println("the provided name.");
		out.println();
		out.println("Example:");
		out.println(" svace merge-svres proj1.svres proj2.svres proj3.svres all-results.svres");
	}

    /**
     * Returns the largest warning ID in the set, but never less than 1. For IDs {3, 7, 5} it
     * returns 7; for {0}, null or an empty set it returns 1.
     */
    private static long retrievLastWarningId(Set<WarningRecord> warningRecords)
    {
        if (warningRecords == null || warningRecords.isEmpty())
        {
            return 1L;
        }

        long lastWarningId = 1L;

        for (WarningRecord warningRecord:warningRecords)
        {
            if (warningRecord.getId() > lastWarningId)
            {
                lastWarningId = warningRecord.getId();
            }
        }

        return lastWarningId;
    }

    /**
     * Flattens every project into the first list entry, whose object is changed in place and
     * returned wrapped. Later records are appended with fresh IDs above the first project's
     * maximum. The list must hold at least one entry, because get(0) fails on an empty list.
     */
    private static MultiProjectsAnalysisResults mergeForOneProject(List<ProjectAnalysisResults> aggregateList)
    {
        ProjectAnalysisResults resPrj = aggregateList.get(0);
        // A TreeSet keeps only the first of any records that the comparator ranks equal.
        Set<WarningRecord> warningRecordSet =  new TreeSet<>(new WarningIdAscendingComparator());
        warningRecordSet.addAll(resPrj.getWarningSet());
        // Appended records are numbered on from the first project's maximum ID. If that maximum is
        // 7, the first appended record gets 8.
        long newWarningId = retrievLastWarningId(resPrj.getWarningSet());
        boolean allowUnicode = CommonStaticScope.getSettings().ALLOW_UNICODE_IN_RESULTS.isOn();

        for (int i=1; i<aggregateList.size(); ++i) {
            Set<WarningRecord> destWarningRecords = aggregateList.get(i).getWarningSet();

            for (WarningRecord warningRecord: destWarningRecords)
            {
                // Null records are skipped without using up an ID.
                if (warningRecord == null)
                {
                    continue;
                }

                ++newWarningId;
                // The record is converted so that a copy can be built with only the ID changed;
                // every other constructor argument is taken from the original.
                Warning originalWarning = warningRecord.convertToWarning(allowUnicode);

                Warning newWarning = new Warning(newWarningId,
                        originalWarning.getWarnClass(), originalWarning.getTags(),
                        originalWarning.getMessageTemplateId(), originalWarning.getTool(),
                        originalWarning.getLang(), originalWarning.getLine(),
                        originalWarning.getFile(), originalWarning.getFunction(),
                        originalWarning.getMsg(), originalWarning.getStatus(),
                        originalWarning.getDetails(), originalWarning.getFlags(),
                        originalWarning.getComment());

                // The constructor does not take the z-rate, traces and user attributes, so they
                // are copied here through extend.
                newWarning.extend(warningRecord.getZRate(),
                        originalWarning.getTraces(), originalWarning.getUserAttributes());

                warningRecordSet.add(new WarningRecord(newWarning));
            }
        }

        // Replaces the first project's warnings, so the caller's first list entry now holds the
        // merged set.
        resPrj.setWarningSet(warningRecordSet);

        return new MultiProjectsAnalysisResults(resPrj);
    }

	public static void main(String args[]) throws IOException, ClassNotFoundException {
		// Scan options
		boolean useNewEngine = false;
        boolean useMultiProject = false;
		String commonProjectName = null;
		// Counts the leading option arguments. Scanning stops at the first argument that is not a
		// recognised option, so options placed after a file name are read as file names.
		int srcFileArgStartIndex = 0;

		for (String arg:args) {
			// --help is honoured only among the leading options. It prints the usage text and
			// exits with status 0.
			if (arg.equals("--help")) {
				printUsage(System.out);
				System.exit(0);
				return;
			}

			if (arg.equals(COMBINE_DUPLICATES))
            {
                useNewEngine = true;
            }
            else if (arg.equals(MULTIPROJECT_FLAG))
            {
                useMultiProject = true;
            }
			else if (arg.startsWith("--same-project="))
            {
                commonProjectName = arg.substring("--same-project=".length());
            }
			else
            {
				break;
			}

			++srcFileArgStartIndex;
		}

		// At least one source file and one target must follow the options. For "--multi-project
		// a.svres out.svres" the start index is 1 and two arguments remain, so the check passes.
		if (args.length - srcFileArgStartIndex < 2) {
			System.err.println("Error: incorrect number of arguments.");
			System.err.println("Try 'merge-svres --help' for more information.");
			System.exit(1);
			return;
		}

		// Records the file each project name was last seen in, so the duplicate error can name
		// both files.
		Map<String, File> name2srcFile = CollectionUtils.createLinkedHashMap();

		Multimap<String, ProjectAnalysisResults> aggregateMultiMap = Multimap.createInstance();
		List<ProjectAnalysisResults> aggregateList = CollectionUtils.createArrayList();

        // Here we are processing result files
		for (int i = srcFileArgStartIndex; i < args.length - 1; i++) {
			File srcFile = new File(args[i]);

			System.out.print("Loading " + srcFile + "... ");
			// isFile is false for directories as well as for missing paths, so both end the run
			// with status 1.
			if (!srcFile.isFile()) {
				System.err.println("Error: given file does not exist.");
				System.exit(1);
				return;
			}

			MultiProjectsAnalysisResults srcResults = SvResFormatHelper.load(srcFile);
			System.out.println("DONE");

			for (ProjectAnalysisResults res : srcResults.resultList()) {
				String name = res.getProjectName();
				// Duplicate names are rejected only in multi-project mode without
				// --combine-duplicates. The check uses the original name, before any
				// --same-project rename.
				if ((useMultiProject) && (!useNewEngine) && (name2srcFile.get(name) != null)) {
					System.err.println("Error: duplicate project name.");
					System.err.println("Analysis results for project '" + name + "' are present");
					System.err.println("in the following files:");
					System.err.println(" " + name2srcFile.get(name));
					System.err.println(" " + srcFile);
					System.exit(1);
					return;
				}
				name2srcFile.put(name, srcFile);

				// Renaming the loaded result itself puts every project under the one multimap key,
				// so --combine-duplicates then folds them all together.
				if (commonProjectName != null) {
					res.setProjectName(commonProjectName);
					name = commonProjectName;
				}

				aggregateList.add(res);
				aggregateMultiMap.put(name, res);
			}
		}

		MultiProjectsAnalysisResults res = null;

		if (useNewEngine)
        {
            List<ProjectAnalysisResults> resultsList = CollectionUtils.createArrayList();

            for (String projectName: aggregateMultiMap.keySet())
            {
                ProjectAnalysisResults baseResults = null;

                for (ProjectAnalysisResults nextResults: aggregateMultiMap.getValueSet(projectName))
                {
                    // The first result for a name becomes the base, and each later result is
                    // compared against the base accumulated so far.
                    if (baseResults == null)
                    {
                        baseResults = nextResults;

                        continue;
                    }

                    // Simple merging: the current status or comment is taken from the other one if it is empty.

                    try {
                        // Records from getMissedRecords and getNewRecords are kept unchanged. Only
                        // the pairs from getRemainingRecords have their fields merged.
                        SVResComparator comparator = new SVResComparator(nextResults, baseResults);

                        Set<WarningRecord> newRecs = CollectionUtils.createLinkedHashSet();
                        newRecs.addAll(comparator.getMissedRecords());
                        newRecs.addAll(comparator.getNewRecords());

                        for (Pair<WarningRecord, WarningRecord> pair: comparator.getRemainingRecords())
                        {
                            WarningRecord oldRec = pair.second();
                            WarningRecord newRec = pair.first();

                            // The second record of each pair is the one kept. It takes the first
                            // record's status only when its own is Default, and the comment only
                            // when its own is empty, so values already set on it win.
                            if (oldRec.getEvalWarningStatus() == EvalWarningStatus.Default)
                                oldRec.setEvalWarningStatus(newRec.getEvalWarningStatus());

                            if (oldRec.getUserComment().isEmpty())
                                oldRec.setUserComment(newRec.getUserComment());

                            newRecs.add(oldRec);
                        }

                        // Create result ProjectAnalysisResults in base
                        baseResults = new ProjectAnalysisResults(
                                baseResults.getProjectName(),
                                baseResults.getProjectSrcDir(),
                                newRecs);

                    } catch (SvaceProjectException e)
                    {
                        // If a comparison fails, the tool stops with an error and saves nothing.
                        System.err.println("Error occurred: " + e.toString());
                        System.exit(1);
                        return;
                    }
                }

                // Set warning
                if (baseResults != null)
                {
                    // Copying into a new set lets the records be renumbered. setId changes the
                    // record objects themselves, which are the same objects that were loaded.
                    Set<WarningRecord> newSet = CollectionUtils.createHashSet(baseResults.getWarningSet());

                    // Reassign warning IDs
                    long newId = 1000;
                    // IDs are given in the set's iteration order starting at 1000, so three
                    // records get 1000, 1001 and 1002.
                    for (WarningRecord record: newSet)
                    {
                        record.setId(newId);
                        newId++;
                    }

                    baseResults.setWarningSet(newSet);

                    resultsList.add(baseResults);
                }
            }

            if (useMultiProject)
            {
                res = new MultiProjectsAnalysisResults(resultsList);
            } else {
                // In single-project mode the combined per-name results are flattened as well. The
                // first keeps IDs from 1000, and the others are appended above its maximum.
                res = mergeForOneProject(resultsList);
            }
        } else if (useMultiProject) {
            // Plain multi-project mode keeps every loaded project and its warning IDs as they
            // were.
            res = new MultiProjectsAnalysisResults(aggregateList);
        }
        else
        {
            res = mergeForOneProject(aggregateList);
        }

		File dstFile = new File(args[args.length - 1]);
		SvResFormatHelper.save(dstFile, res);
		System.out.println("Saved " + dstFile);
	}

}
