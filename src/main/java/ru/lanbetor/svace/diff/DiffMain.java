/*
 * Matches the warnings of an old analysis run to those of a new run and sorts them into new-only,
 * matched and old-only groups collected in DiffResults. convertToMap indexes each run's warnings
 * under one or more WarningLocation keys: the primary location, line numbers named in the message
 * and class-specific extra spots. For each new warning, compare collects every old warning that
 * shares any of its keys, optionally keeps only those of the same class, and narrows ties through
 * resolveAmbiguity by roles, message and primary location. Old warnings are not consumed by a
 * match, so one old record may pair with several new ones. Any old record matched by none is
 * reported as old.
 */
package ru.lanbetor.svace.diff;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

public class DiffMain {

    private static class ResultsComparator {

        /**
         * Keeps old records of the same class whose location lists have equal length and agree
         * position by position on file and line. A position where either side has no location is
         * skipped rather than counted as a mismatch.
         */
        private static Set<WarningRecord> getSimilarByRoles(WarningRecord newRec, Set<WarningRecord> oldWarnSet) {
            final Set<WarningRecord> sameRoles = CollectionUtils.createLinkedHashSet();

            for (WarningRecord oldRec : oldWarnSet) {
                final String newClass = newRec.getWarningClass().getName();
                final String oldClass = oldRec.getWarningClass().getName();
                if (!newClass.equals(oldClass)) {
                    continue;
                }

                final List<RoleLocationPair> newLoc = newRec.getAllLocations();
                final List<RoleLocationPair> oldLoc = oldRec.getAllLocations();

                if (newLoc.size() != oldLoc.size()) {
                    continue;
                }

                boolean allEqual = true;
                for (int i = 0; i < newLoc.size(); i++) {
                    final SourceLocation newSrcLoc = newLoc.get(i).getLocation();
                    if (newSrcLoc == null) {
                        continue;
                    }
                    final WarningLocation newWarnLoc = new WarningLocation(newSrcLoc.getSourceFile(), newSrcLoc.getSourceLine());

                    final SourceLocation oldSrcLoc = oldLoc.get(i).getLocation();
                    if (oldSrcLoc == null) {
                        continue;
                    }
                    final WarningLocation oldWarnLoc = new WarningLocation(oldSrcLoc.getSourceFile(), oldSrcLoc.getSourceLine());

                    if (newWarnLoc.equals(oldWarnLoc)) {
                        continue;
                    }
                    allEqual = false;
                    break;
                }

                if (allEqual) {
                    sameRoles.add(oldRec);
                }
            }
            return sameRoles;
        }

        /**
         * Keeps old records of the same class whose message text matches exactly.
         */
        private static Set<WarningRecord> getSimilarByMessage(WarningRecord newRec, Set<WarningRecord> oldWarnSet) {
            final Set<WarningRecord> sameMessages = CollectionUtils.createLinkedHashSet();

            for (WarningRecord oldRec : oldWarnSet) {
                final String newClass = newRec.getWarningClass().getName();
                final String oldClass = oldRec.getWarningClass().getName();
                if (!newClass.equals(oldClass)) {
                    continue;
                }

                final String newMessage = newRec.getMessage();
                final String oldMessage = oldRec.getMessage();

                if (!newMessage.equals(oldMessage)) {
                    continue;
                }
                sameMessages.add(oldRec);
            }
            return sameMessages;
        }

        /**
         * Keeps old records of the same class whose primary location gives an equal
         * WarningLocation.
         */
        private static Set<WarningRecord> getSimilarByMainLocation(WarningRecord newRec, Set<WarningRecord> oldWarnSet) {
            final Set<WarningRecord> sameMessages = CollectionUtils.createLinkedHashSet();

            for (WarningRecord oldRec : oldWarnSet) {
                final String newClass = newRec.getWarningClass().getName();
                final String oldClass = oldRec.getWarningClass().getName();
                if (!newClass.equals(oldClass)) {
                    continue;
                }

                final WarningLocation newLoc = new WarningLocation(newRec.getPrimaryLocation());
                final WarningLocation oldLoc = new WarningLocation(oldRec.getPrimaryLocation());
                if (!newLoc.equals(oldLoc)) {
                    continue;
                }
                sameMessages.add(oldRec);
            }
            return sameMessages;
        }

        /**
         * Narrows the candidates in three stages and stops as soon as fewer than two remain. A
         * stage that matches nothing leaves the set unchanged, so narrowing never empties a
         * non-empty set. Example: of three candidates, two agree on roles and none on message, so
         * those two pass on and the primary-location stage may cut them to one.
         */
        private static Set<WarningRecord> resolveAmbiguity(WarningRecord newRec, Set<WarningRecord> oldWarnSet) {
            Set<WarningRecord> curSet = oldWarnSet;
            if (curSet.size() < 2) {
                return curSet;
            }

            final Set<WarningRecord> roleSimilar = getSimilarByRoles(newRec, curSet);
            if (!roleSimilar.isEmpty()) {
                curSet = roleSimilar;
            }
            if (curSet.size() < 2) {
                return curSet;
            }

            final Set<WarningRecord> messageSimilar = getSimilarByMessage(newRec, curSet);
            if (!messageSimilar.isEmpty()) {
                curSet = messageSimilar;
            }
            if (curSet.size() < 2) {
                return curSet;
            }

            final Set<WarningRecord> locSimilar = getSimilarByMainLocation(newRec, curSet);
            if (!locSimilar.isEmpty()) {
                curSet = locSimilar;
            }
            return curSet;
        }

        /**
         * The reverse map lets each new warning be processed once with all its keys, however many
         * locations index it.
         */
        private DiffResults compare(ProjectAnalysisResults oldAnalysisResults, ProjectAnalysisResults newAnalysisResults, boolean compareWarnClass) {
            final DiffResults diffResults = new DiffResults();

            final Multimap<WarningLocation, WarningRecord> oldMapRes = convertToMap(oldAnalysisResults, /*filter=*/false);
            final Multimap<WarningLocation, WarningRecord> newMapRes = convertToMap(newAnalysisResults, /*filter=*/false);
            final Multimap<WarningRecord, WarningLocation> newMapResIndex = Multimap.createReverseMap(newMapRes);

            final Set<WarningRecord> reproducedSet = CollectionUtils.createHashSet();
            for (WarningRecord newWarn : newMapResIndex.keySet()) {
                // The linked set keeps old candidates in discovery order and drops duplicates
                // reached through several shared keys.
                final Set<WarningRecord> similarLocationOldWarnSet = CollectionUtils.createLinkedHashSet();
                for (WarningLocation loc : newMapResIndex.getValueSet(newWarn)) {
                    similarLocationOldWarnSet.addAll(oldMapRes.getValueSet(loc));
                }

                final Set<WarningRecord> notMatchedOldWarnSet = CollectionUtils.createLinkedHashSet(similarLocationOldWarnSet);

                Set<WarningRecord> similarWarnSet = CollectionUtils.createLinkedHashSet();
                for (WarningRecord oldWarn : similarLocationOldWarnSet) {
                    // With compareWarnClass off, any old warning sharing a key is a candidate,
                    // though the narrowing stages still prefer records of the same class when
                    // there are any.
                    final boolean isSimilar = !compareWarnClass
                            || oldWarn.getWarningClass().getName().equals(newWarn.getWarningClass().getName());
                    if (isSimilar) {
                        similarWarnSet.add(oldWarn);
                    }
                }
                similarWarnSet = resolveAmbiguity(newWarn, similarWarnSet);

                // Every remaining candidate counts as reproduced, not just one of them.
                for (WarningRecord oldWarn : similarWarnSet) {
                    reproducedSet.add(oldWarn);
                    notMatchedOldWarnSet.remove(oldWarn);
                }
                if (similarWarnSet.isEmpty()) {
                    diffResults.addNewWarning(newWarn);
                } else {
                    diffResults.addBothWarnings(newWarn, similarWarnSet);
                }
            }

            // An old record indexed under several keys is still reported once, because DiffResults
            // keeps old warnings in a set.
            for (WarningLocation oldLoc : oldMapRes.keySet()) {
                for (WarningRecord oldWarn : oldMapRes.getValueSet(oldLoc)) {
                    final boolean isReproduced = reproducedSet.contains(oldWarn);
                    if (!isReproduced) {
                        diffResults.addOldWarning(oldWarn);
                    }
                }
            }
            return diffResults;
        }
    }

    public static DiffResults compare(ProjectAnalysisResults oldAnalysisResults, ProjectAnalysisResults newAnalysisResults, boolean compareWarnClass) {
        final ResultsComparator comparator = new ResultsComparator();
        return comparator.compare(oldAnalysisResults, newAnalysisResults, compareWarnClass);
    }

    /**
     * Gates the extra keys taken from line numbers in warning messages.
     */
    private static boolean addLocationsFromWarningMessage = true;

    /**
     * With filter false, every kept warning is indexed at least under its primary location. With
     * filter true, only the class-specific keys are added, so a warning may get no key at all.
     * Classes whose names start with TEST. are never indexed.
     */
    private static Multimap<WarningLocation, WarningRecord> convertToMap(
            ProjectAnalysisResults results, boolean filter
    ) {
        final Multimap<WarningLocation, WarningRecord> mapRes = Multimap.createInstance();
        for (WarningRecord warnRecord : results.getWarningSet()) {
            final String warnClass = warnRecord.getWarningClass().getName();
            if (warnClass.startsWith("TEST.")) {
                continue;
            }
            final SourceLocation sourceLocation = warnRecord.getPrimaryLocation();
            if (warnClass.equals("MEMORY_LEAK") || warnClass.equals("MEMORY_LEAK.STRUCT") ||
                    warnClass.equals("MEMORY_LEAK.STRDUP") || warnClass.equals("HANDLE_LEAK")) {
                // Leak warnings with exactly two locations are also keyed by the second one; any
                // other count adds no extra key.
                if (warnRecord.getAllLocations().size() == 2) {
                    final RoleLocationPair pair = warnRecord.getAllLocations().get(1);
                    final SourceLocation createLocation = pair.getLocation();
                    mapRes.put(new WarningLocation(createLocation), warnRecord);
                }
            } else if (warnClass.equals("RESOURCE_LEAK")) {
                // Resource leaks are also keyed one line below the primary line and at the first
                // location whose role name starts with Called allocation function.
                mapRes.put(new WarningLocation(sourceLocation.getSourceFile(), sourceLocation.getSourceLine() + 1), warnRecord);
                for (RoleLocationPair pair : warnRecord.getAllLocations()) {
                    if (pair.getRole().getName().startsWith("Called allocation function")) {
                        final SourceLocation createLocation = pair.getLocation();
                        final WarningLocation warnLocation = new WarningLocation(createLocation);
                        mapRes.put(warnLocation, warnRecord);
                        break;
                    }
                }
            } else if (warnClass.equals("VARARGS") || warnClass.equals("NO_VA_END")) {
                if (warnClass.equals("VARARGS")) {
                    // VARARGS also gets a key one line above the primary line. Both classes are
                    // keyed at the first location whose role mentions va_list or va_start.
                    mapRes.put(new WarningLocation(sourceLocation.getSourceFile(), sourceLocation.getSourceLine() - 1), warnRecord);
                }
                for (RoleLocationPair pair : warnRecord.getAllLocations()) {
                    if (pair.getRole().getName().contains("va_list") || pair.getRole().getName().contains("va_start")) {
                        final WarningLocation warnLocation = new WarningLocation(pair.getLocation());
                        mapRes.put(warnLocation, warnRecord);
                        break;
                    }
                }
            }

            if (!filter) {
                final WarningLocation warnLocation = new WarningLocation(sourceLocation);
                mapRes.put(warnLocation, warnRecord);

                if (addLocationsFromWarningMessage && !CommonStaticScope.getSuppressionSettings().isKeyKnown(warnClass)) {
                    for (Integer line : getLineNumbers(warnRecord.getMessage())) {
                        final WarningLocation curLocation = new WarningLocation(sourceLocation.getSourceFile(), line);
                        mapRes.put(curLocation, warnRecord);
                    }
                }

                final String returnValueNoCheckStat = CommonStaticScope.getSuppressionSettings().UNCHECKED_FUNC_RES__STAT.toString();
                // For this class every location whose role is exactly other example becomes a key,
                // not just the first.
                if (warnClass.equals(returnValueNoCheckStat)) {
                    for (RoleLocationPair pair : warnRecord.getAllLocations()) {
                        if (pair.getRole().getName().equals("other example")) {
                            final SourceLocation otherLoc = pair.getLocation();
                            final WarningLocation otherWarnLoc = new WarningLocation(otherLoc.getSourceFile(), otherLoc.getSourceLine());
                            mapRes.put(otherWarnLoc, warnRecord);
                        }
                    }
                }
            }
        }

        return mapRes;
    }

    public static Set<Integer> getLineNumbers(String warningMessage) {
        final Set<Integer> lineSet = CollectionUtils.createLinkedHashSet();
        for (String lineStr : getAllPatternMatches("line ([0-9]+)", warningMessage)) {
            lineSet.add(Integer.valueOf(lineStr));
        }
        for (String linesListStr : getAllPatternMatches("line\\(s\\) ([0-9]+(?:, [0-9]+)*)", warningMessage)) {
            for (String lineStr : getAllPatternMatches("([0-9]+)", linesListStr)) {
                lineSet.add(Integer.valueOf(lineStr));
            }
        }
        return lineSet;
    }

    /**
     * Returns the distinct first-group captures in match order; the pattern is compiled on each
     * call.
     */
    private static Set<String> getAllPatternMatches(String pattern, String warningMessage) {
        final Set<String> matchSet = CollectionUtils.createLinkedHashSet();
        final Matcher m = Pattern.compile(pattern).matcher(warningMessage);
        while (m.find()) {
            matchSet.add(m.group(1));
        }
        return matchSet;
    }
}
