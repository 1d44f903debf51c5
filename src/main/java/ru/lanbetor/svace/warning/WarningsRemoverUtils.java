/*
 * Filters a collection of analyzer warnings by marking redundant ones through a
 * CommonWarningsRemover. The filters are independent static entry points. One suppresses a warning
 * when a preferred type is reported on the same line, using a multimap built from ordered
 * preference chains. Others suppress repeated macro warnings with identical line text, cut down
 * files holding too large a share of a checker's warnings, and collapse warnings that share class
 * and location. Every decision goes through remover.suppress with a SuppressMethod and a reason
 * text, and the removal counts come from the local loops.
 */
package ru.lanbetor.svace.warning;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.location.SourceOnlyLocation;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.NonNullPair;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Holds only static helpers and no state of its own; settings are read from CommonStaticScope on
 * each call.
 */
public class WarningsRemoverUtils {

    /**
     * Suppresses warnings on the same source line for which a preferred warning type is also reported there.
     */
    public static void suppressDuplicatesInDiffWarningClasses(CommonWarningsRemover remover, Collection<WarningRecord> allWarnings, final Multimap<WarnTypePropI, WarnTypePropI> preferredWarnMap) {
        SuppressionSettings warnings = CommonStaticScope.getSuppressionSettings();

        // Only classes that appear somewhere in the preference map, on either side, are grouped; a
        // warning of any other class can never be suppressed here, so it is skipped.
        Set<WarnTypePropI> interestingWarningClasses = CollectionUtils.createHashSet();
        interestingWarningClasses.addAll(preferredWarnMap.keySet());
        interestingWarningClasses.addAll(preferredWarnMap.allValueSet());

        Multimap<SourceLocation, WarningRecord> warningsByLoc = Multimap.createInstance();
        for (WarningRecord warn : allWarnings) {
            WarnTypePropI warnClass = remover.getWarnClass(warnings, warn);
            if (!interestingWarningClasses.contains(warnClass))
                continue;

            // Grouping ignores the column, so warnings at different columns of the same file and
            // line land in one group.
            SourceLocation loc = stripCol(warn.getPrimaryLocation());
            warningsByLoc.put(loc, warn);
        }

        for (SourceLocation loc : warningsByLoc.keySet()) {
            Set<WarningRecord> warns = warningsByLoc.getValueSet(loc);
            // A single warning at a location has nothing to compete with and is always kept.
            if (warns.size() <= 1)
                continue;

            // The set of classes present on the line is built before any suppression, so a warning
            // that is itself suppressed still counts as present. With chain {A, B, C} all on one
            // line, both B and C are suppressed; with only B and C, C is suppressed because of B.
            Set<WarnTypePropI> types = CollectionUtils.createHashSet();
            for (WarningRecord warn : warns) {
                WarnTypePropI warnClass = remover.getWarnClass(warnings, warn);
                types.add(warnClass);
            }

            for (WarningRecord warn : warns) {
                WarnTypePropI warnClass = remover.getWarnClass(warnings, warn);
                // The values are the classes preferred over warnClass, meaning those placed
                // earlier in a shared chain.
                Set<WarnTypePropI> betterTypes = preferredWarnMap.getValueSet(warnClass);
                if (!betterTypes.isEmpty()) {
                    for (WarnTypePropI betterType : betterTypes) {
                        if (types.contains(betterType)) {
                            remover.suppress(warn, SuppressMethod.PreferedChain, "Similar warning " + betterType.getName());
                            // One matching preferred class is enough; the reason text names the
                            // first one found in iteration order.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the "less preferred → more preferred" multimap that
     * suppressDuplicatesInDiffWarningClasses consumes, by feeding ordered chains to
     * fillPreferredChain. Within each array an earlier entry is preferred over every later one. A
     * class may appear in several chains, and its preferred set is then the union over those
     * chains.
     */
    public static Multimap<WarnTypePropI, WarnTypePropI> createPreferredWarnMap() {
        Multimap<WarnTypePropI, WarnTypePropI> map = Multimap.createInstance();
        SuppressionSettings warnings = CommonStaticScope.getSuppressionSettings();

        // DEREFERENCE
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.DEREF_OF_NULL, warnings.DEREF_AFTER_NULL,
                warnings.DEREF_OF_NULL__CONST, warnings.DEREF_OF_NULL__ASSIGN,
                warnings.DEREF_AFTER_NULL__LOOP, warnings.DEREF_AFTER_NULL__MIGHT, warnings.DEREF_AFTER_NULL__EX, warnings.DEREF_AFTER_NULL__COND, warnings.DEREF_AFTER_NULL__EX__COND, warnings.DEREF_OF_NULL__EX, warnings.DEREF_OF_NULL__EX__COND, warnings.DEREF_OF_NULL__COND, warnings.DEREF_AFTER_NULL__MACRO, warnings.DEREF_OF_NULL__STRICT});

        // USE_AFTER_RELEASE, DOUBLE_CLOSE
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.DOUBLE_CLOSE, warnings.DOUBLE_CLOSE__PROC, warnings.PASSED_TO_PROC_AFTER_RELEASE,
                warnings.USE_AFTER_RELEASE
        });

        // DEREF_AFTER_FREE, DOUBLE_FREE
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.DOUBLE_FREE__EX, warnings.DEREF_AFTER_FREE,
                warnings.PASSED_TO_PROC_AFTER_FREE__EX,
                warnings.USE_AFTER_FREE,
                warnings.DOUBLE_FREE__STRICT, warnings.DEREF_AFTER_FREE__STRICT, warnings.PASSED_TO_PROC_AFTER_FREE__STRICT
        });

        // Negative Code Error
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.NEGATIVE_CODE_ERROR__EX, warnings.PASS_TO_PROC_AFTER_CHECK, warnings.NEGATIVE_CODE_ERROR, warnings.NEGATIVE_CODE_ERROR__UNSIGNED
        });

        // DIVISION_BY_ZERO
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.DIVISION_BY_ZERO, warnings.DIVISION_BY_ZERO__UNDER_CHECK, warnings.DIVISION_BY_ZERO__EX
        });

        // Free Nonheap Memory
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.FREE_NONHEAP_MEMORY, warnings.FREE_NONHEAP_MEMORY__EX
        });

        // NO_LOCK
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.NO_LOCK__STAT__EX, warnings.NO_LOCK__STAT
        });

        // MemoryLeak HandleLeak
        fillPreferredChain(map, new WarnTypePropI[]{
                // Memory
                warnings.MEMORY_LEAK__STRDUP, warnings.MEMORY_LEAK, warnings.MEMORY_LEAK__STRDUP__STRUCT, warnings.MEMORY_LEAK__STRUCT, warnings.MEMORY_LEAK__GLOBAL,
                warnings.MEMORY_LEAK__EXCEPTION, warnings.MEMORY_LEAK__EX, warnings.MEMORY_LEAK__EX__EXCEPTION
        });
        // Handle leaks form a chain separate from memory leaks, so a memory leak and a handle leak
        // on one line do not suppress each other.
        fillPreferredChain(map, new WarnTypePropI[]{
                // Handle
                warnings.HANDLE_LEAK, warnings.HANDLE_LEAK__EXCEPTION, warnings.HANDLE_LEAK__FRUGAL, warnings.HANDLE_LEAK__EX, warnings.HANDLE_LEAK__EX__EXCEPTION
        });

        // Non-terminated string
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.NONTERMINATED_STRING__STYLE, warnings.NONTERMINATED_STRING, warnings.NONTERMINATED_STRING__MINOR, warnings.NONTERMINATED_STRING__STRICT, warnings.NONTERMINATED_STRING__STRICT__MINOR
        });

        // Unreachable code, redundant comparison
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.UNREACHABLE_CODE, warnings.REDUNDANT_COMPARISON, warnings.REDUNDANT_COMPARISON__ALWAYS_FALSE
        });

        // OVERFLOW/POTENTIAL OVERFLOW AFTER/BEFORE CHECK
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.OVERFLOW_UNDER_CHECK__PROC, warnings.STATIC_OVERFLOW__LOCAL
        });
        // OVERFLOW_UNDER_CHECK__PROC and STATIC_OVERFLOW__LOCAL also appear in the chain just
        // above, in the same relative order, so that pair is added twice with the same direction.
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.OVERFLOW_UNDER_CHECK, warnings.BUFFER_OVERFLOW__EX, warnings.BUFFER_OVERFLOW__LIB__EX, warnings.OVERFLOW_AFTER_CHECK__EX, warnings.OVERFLOW_AFTER_CHECK, warnings.OVERFLOW_UNDER_CHECK__PROC,
                warnings.OVERFLOW_UNDER_CHECK__LIB, warnings.OVERFLOW_UNDER_CHECK__LIB__MEMCPY,
                warnings.BUFFER_OVERFLOW__PROC,
                warnings.STATIC_OVERFLOW__LOCAL, warnings.STATIC_OVERFLOW,
                (WarnTypePropI) warnings.getKeyByNameSafe("STATIC_OVERFLOW.PROC.EX")
        });
        // Every chain array must hold at least two distinct entries, or fillPreferredChain's
        // checks fire.
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.DYNAMIC_OVERFLOW, warnings.DYNAMIC_OVERFLOW__EX
        });
        // Tainted Array Index
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.TAINTED_ARRAY_INDEX, warnings.TAINTED_ARRAY_INDEX__EX
        });

        // Uninitialized local variable
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.UNINIT__LOCAL_VAR__SELF, warnings.UNINIT__LOCAL_VAR__VOLATILE,
                warnings.UNINIT__LOCAL_VAR, warnings.OLD__UNINIT__LOCAL_VAR
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                // function result is not checked
                warnings.UNCHECKED_FUNC_RES__LIB__STRICT, warnings.UNCHECKED_FUNC_RES__STAT
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.NO_BASE_CALL__LIB, warnings.NO_BASE_CALL__STAT
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                // possible uncaught exception
                warnings.NO_CATCH, warnings.NO_CATCH__LIBRARY, warnings.NO_CATCH__STRICT, warnings.NO_CATCH__LIBRARY__PEDANTIC
        });

        // UNREACHABLE_CODE also heads the chain with REDUNDANT_COMPARISON, so its two preferred
        // relations come from separate chains.
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.UNREACHABLE_CODE, warnings.UNREACHABLE_CODE__EX, (WarnTypePropI) warnings.getKeyByNameSafe("UNREACHABLE_CODE.NO_PATH")
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                (WarnTypePropI) warnings.getKeyByNameSafe("INVARIANT_RESULT"), warnings.INVARIANT_RESULT__EX
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                // Memset Size Mismatch
                // Sizeof Pointer Type
                // Bad Sizeof
                (WarnTypePropI) warnings.getKeyByNameSafe("MEMSET_SIZE_MISMATCH"),
                (WarnTypePropI) warnings.getKeyByNameSafe("SIZEOF_POINTER_TYPE"),
                (WarnTypePropI) warnings.getKeyByNameSafe("BAD_SIZEOF"), (WarnTypePropI) warnings.getKeyByNameSafe("BAD_SIZEOF.MACRO")
        });
        // SIZEOF_POINTER_TYPE is a later entry in the chain above and the head here, so it is both
        // suppressed by MEMSET_SIZE_MISMATCH and preferred over its own variants.
        fillPreferredChain(map, new WarnTypePropI[]{
                // Sizeof Pointer Type
                (WarnTypePropI) warnings.getKeyByNameSafe("SIZEOF_POINTER_TYPE"), (WarnTypePropI) warnings.getKeyByNameSafe("SIZEOF_POINTER_TYPE.CHAR"), (WarnTypePropI) warnings.getKeyByNameSafe("SIZEOF_POINTER_TYPE.STRICT")
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.INT_OVERFLOW__LOOP, warnings.INT_OVERFLOW__LOOP__STRICT, warnings.INT_OVERFLOW__COND
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.INT_OVERFLOW__LIB, warnings.INT_OVERFLOW__ZERO__WRAP
        });
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.INT_OVERFLOW__TRUNC__UNDER_BITMASK, warnings.INT_OVERFLOW__TRUNC__UNDER_BITMASK__LONG
        });

        // Heap Incompatible Release
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.HEAP_INCOMPATIBLE__FREE, warnings.LIB__FUNC_INCOMPATIBLE
        });
        // Heap Incompatible Release (arr)
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.HEAP_INCOMPATIBLE__ARRAY, warnings.LIB__FUNC_INCOMPATIBLE
        });

        // Sensitive Information Leak
        fillPreferredChain(map, new WarnTypePropI[]{
                warnings.SENSITIVE_LEAK,
                warnings.SENSITIVE_LEAK__STR,
                warnings.SENSITIVE_LEAK__CLEAR
        });

        return map;
    }

    /**
     * Adds every ordered pair (later entry → earlier entry) from the chain, which means a
     * transitive ordering rather than only adjacent links. For {A, B, C} it adds B→A, C→A and C→B,
     * so a chain of n entries adds n(n-1)/2 pairs.
     */
    private static void fillPreferredChain(Multimap<WarnTypePropI, WarnTypePropI> preferredWarnMap, WarnTypePropI[] chain) {
        int size = chain.length;
        // A chain of one entry would add no pairs, so it is rejected.
        ShorthandUtils.require(size > 1);
        Set<WarnTypePropI> types = CollectionUtils.createHashSet();
        for (int i = 0; i < size; i++) {
            WarnTypePropI type1 = chain[i];
            // The set exists only to detect a class listed twice in one chain, which would
            // otherwise make a class preferred over itself.
            boolean isNotDuplicate = types.add(type1);
            ShorthandUtils.checkStrict(isNotDuplicate);

            // The last entry is preferred over nothing, so it adds no pairs; the inner loop bound
            // already covers this case.
            if (i < size - 1) {
                for (int j = i + 1; j < size; j++) {
                    WarnTypePropI type2 = chain[j];
                    preferredWarnMap.put(type2, type1);
                }
            }
        }
    }

    /**
     * Keeps file, line and the specification flag but drops the column, giving the
     * line-granularity key used for grouping.
     */
    private static SourceLocation stripCol(SourceLocation loc) {
        return SourceOnlyLocation.createFor(loc.getSourceFile(), loc.getSourceLine(), loc.isSpecification());
    }

    /**
     * Applies the per-file limit separately to each checker's group, so the percentage is measured
     * against that checker's own total and not all warnings.
     */
    public static void suppressByNumberInTheFile(CommonWarningsRemover remover, Multimap<String, WarningRecord> warningsByClass) {
        for (String checker : warningsByClass.keySet()) {
            suppressByNumberInTheFile(remover, warningsByClass.getValueSet(checker));
        }
    }

    /**
     * For each key of the multimap, groups that key's macro-emitted warnings by the exact text of
     * their source line. When more than threshold warnings share the same text, all but one are
     * suppressed.
     */
    public static void suppressByContentOfSourceLine(CommonWarningsRemover remover, Multimap<String, WarningRecord> warningsByClass) {
        int removed = 0;

        int threshold = CommonStaticScope.getSettings().SUPPRESS_SIMILAR_WARNINGS_TRESHOLD.getVal();
        for (String type : warningsByClass.keySet()) {
            Multimap<String, WarningRecord> fromMacro = Multimap.createInstance();
            for (WarningRecord warn : warningsByClass.getValueSet(type)) {
                // Only warnings emitted for macros are considered, and those without source line
                // text are left alone.
                if (warn.isEmittedForMacro()) {
                    Optional<String> line = warn.getSourceLine();
                    if (line.isPresent()) {
                        fromMacro.put(line.get(), warn);
                    }
                }
            }

            for (String line : fromMacro.keySet()) {
                List<WarningRecord> warns = CollectionUtils.createArrayList(fromMacro.getValueSet(line));
                // The count must strictly exceed the threshold; with threshold 3, four identical
                // lines trigger suppression and three do not.
                if (warns.size() > threshold) {
                    // After sorting by WarningRecord's natural order, the first record is the one
                    // kept and every later record is suppressed, so with five records four are
                    // suppressed.
                    Collections.sort(warns);
                    Iterator<WarningRecord> it = warns.iterator();
                    it.next();
                    while (it.hasNext()) {
                        removed++;
                        remover.suppress(it.next(), SuppressMethod.SimilarLineContent, "similar macro: '" + removeTail(line, 60) + "'");
                    }
                }
            }
        }

        // The console summary is printed only when something was suppressed, and it counts across
        // all keys together.
        if (removed > 0) {
            SvLog.console.println();
            SvLog.console.println("Number of suppressed similar warnings in macros: " + removed + ".");
        }
    }

    /**
     * Shortens text for reason messages: a 75-character line becomes its first 60 characters
     * followed by "...", and text of 60 or fewer characters is returned unchanged.
     */
    private static String removeTail(String str, int len) {
        if (str.length() <= len)
            return str;

        return str.substring(0, len) + "...";
    }

    /**
     * Keeps a single warning per file when that file has at least NUM_LIMIT warnings and holds at
     * least PERCENT_LIMIT percent of the given set.
     */
    private static void suppressByNumberInTheFile(CommonWarningsRemover remover, Set<WarningRecord> warnings) {
        final int NUM_LIMIT = CommonStaticScope.getSettings().NUMBER_OF_WARNINGS_IN_FILE_LIMIT.getVal();
        final int PERCENT_LIMIT = CommonStaticScope.getSettings().PERCENT_OF_WARNINGS_IN_FILE_LIMIT.getVal();

        // A limit of zero or less turns the whole filter off.
        if (NUM_LIMIT <= 0 || PERCENT_LIMIT <= 0)
            return;

        Multimap<String, WarningRecord> warnsByFile = Multimap.createInstance();
        for (WarningRecord warn : warnings) {
            warnsByFile.put(warn.getPrimaryLocation().getSourceFile(), warn);
        }

        // totalSize is never zero once the loop below runs, because any file key implies at least
        // one warning, so the division is defined.
        final int totalSize = warnings.size();

        for (String fileName : warnsByFile.keySet()) {
            Set<WarningRecord> warnsInFile = warnsByFile.getValueSet(fileName);
            final int size = warnsByFile.getValueSet(fileName).size();
            // The count threshold is inclusive: a file with exactly NUM_LIMIT warnings goes on to
            // the percent check.
            if (size < NUM_LIMIT)
                continue;

            // PERCENT
            int percent = size * 100 / totalSize;
            if (percent < PERCENT_LIMIT)
                continue;

            {
                // keep the warning with the lowest line (ties broken by record order)
                WarningRecord best = null;
                // bestLine starts at 0 but is not read for the first record, because best == null
                // takes that record unconditionally.
                int bestLine = 0;
                for (WarningRecord rec : warnsInFile) {
                    int line = rec.getPrimaryLocation().getSourceLine();
                    // A strictly lower line always wins; on equal lines the record that compares
                    // lower wins, so the result does not depend on set iteration order.
                    if (best == null || line < bestLine) {
                        // take this record
                    } else {
                        if (line == bestLine) {
                            if (rec.compareTo(best) < 0) {
                                // take this record
                            } else
                                continue;
                        } else
                            continue;
                    }

                    best = rec;
                    bestLine = line;
                }

                // Every other record in the file is suppressed, and the message reports the file's
                // total count.
                for (WarningRecord rec : warnsInFile) {
                    if (rec != best)
                        remover.suppress(rec, SuppressMethod.FileLimit, "Emitted '" + size + "' warnings for the same file.");
                }
            }
        } // for files
    }

    /**
     * Groups warnings by their WarningClass and exact primary location, column included unlike
     * stripCol, and keeps statistic classes in a separate map. Regular groups then go through
     * suppressSimilar with trace checks enabled, and statistic groups through suppressSimilarStat.
     */
    public static void suppressBySourceLocation(CommonWarningsRemover remover,Collection<WarningRecord> allWarnings) {
        Set<WarnTypePropI> escapedForRemoveBySourceLocation = CollectionUtils.createHashSet();
        SuppressionSettings warnings = CommonStaticScope.getSuppressionSettings();

        // Warnings whose class resolves to DEADLOCK are excluded, so several deadlocks at one
        // location all survive this filter.
        escapedForRemoveBySourceLocation.add(warnings.DEADLOCK);
        Map<NonNullPair<WarningClass, SourceLocation>, LinkedList<WarningRecord>> warnsByTypeLoc = CollectionUtils.createHashMap();
        Map<NonNullPair<WarningClass, SourceLocation>, LinkedList<WarningRecord>> statWarnsByTypeLoc = CollectionUtils.createHashMap();
        for (WarningRecord warn : allWarnings) {
            WarningClass warnClass = warn.getWarningClass();
            // The exclusion test uses the class from remover.getWarnClass, while the grouping key
            // below uses warn.getWarningClass().
            if (escapedForRemoveBySourceLocation.contains(remover.getWarnClass(warnings, warn)))
                continue;

            SourceLocation loc = warn.getPrimaryLocation();
            NonNullPair<WarningClass, SourceLocation> key = NonNullPair.valueOf(warnClass, loc);

            Map<NonNullPair<WarningClass, SourceLocation>, LinkedList<WarningRecord>> map;
            // Statistic warnings never share a group with regular ones, even with equal class and
            // location.
            if (warnClass.isStatistic()) {
                map = statWarnsByTypeLoc;
            } else {
                map = warnsByTypeLoc;
            }
            // Each list keeps the iteration order of allWarnings, and no list in either map is
            // ever empty.
            LinkedList<WarningRecord> prev = map.get(key);
            if (prev == null) {
                prev = CollectionUtils.createLinkedList();
                map.put(key, prev);
            }
            prev.add(warn);
        }

        int limit = CommonStaticScope.getSettings().SUPPRESS_SIMILAR_WARNINGS_TRESHOLD.getVal();
        suppressSimilar(remover, warnsByTypeLoc, true, limit);
        suppressSimilarStat(remover, statWarnsByTypeLoc);
    }

    /**
     * @param suppressByTrace for groups not above the threshold, also suppress warnings with equal traces or equal details
     */
    public static <Key> int suppressSimilar(CommonWarningsRemover remover, Map<Key, LinkedList<WarningRecord>> warnsByType, boolean suppressByTrace, int threshold) {
        // Returns the number of records suppressed, including those suppressed by the trace and
        // details passes.
        int removed = 0;
        for (LinkedList<WarningRecord> similarList : warnsByType.values()) {
            // Groups above the threshold keep exactly one record, so removed grows by size - 1.
            if (similarList.size() > threshold) {
                LinkedList<WarningRecord> junkFree = CollectionUtils.createLinkedList();
                for (WarningRecord rec : similarList) {
                    if (!rec.getMessage().contains("UNKNOWN") && !rec.getMessage().contains("TODO"))
                        junkFree.add(rec);
                }
                // When every record carries a marker, the whole group is used, and the sort below
                // then reorders similarList itself.
                if (junkFree.isEmpty())
                    junkFree = similarList;

                Collections.sort(junkFree);
                // The winner is the greatest record by natural order, the opposite end from the
                // record kept in suppressByContentOfSourceLine.
                WarningRecord winner = junkFree.getLast();

                for (WarningRecord rec : similarList) {
                    if (rec != winner)
                        remover.suppress(rec, SuppressMethod.SameLine, "similar");
                }
                removed += similarList.size() - 1;
            } else if (suppressByTrace && similarList.size() > 1) {
                // process wrong / similar traces
                LinkedList<WarningRecord> uniqTraces = CollectionUtils.createLinkedList();
                // Each sibling is compared with the representatives found so far; on equal traces,
                // the greater record by natural order stays as representative and the lesser is
                // suppressed.
                for (WarningRecord sibling : similarList) {
                    // i tracks the position of possible so that set can replace the representative
                    // in place.
                    int i = 0;
                    boolean found = false;
                    for (WarningRecord possible : uniqTraces) {
                        if (equalTraces(possible, sibling)) {
                            // sort returns the greater record first, and on a tie keeps the record
                            // already in uniqTraces.
                            Pair<WarningRecord, WarningRecord> sorted = sort(possible, sibling);
                            uniqTraces.set(i, sorted.first());
                            remover.suppress(sorted.second(), SuppressMethod.SimilarTrace, "similar");

                            removed++;
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if (!found) {
                        // A sibling whose trace matches no representative becomes a new one.
                        uniqTraces.add(sibling);
                    }
                }

                // process suspicious warnings
                LinkedList<WarningRecord> remaining = new LinkedList<>();
                // w/o lines, which are already "suppressed similar"
                for (WarningRecord sibling : similarList) {
                    // The second pass works only on records for which isSuppressedButNotRenamed is
                    // false.
                    if (!sibling.isSuppressedButNotRenamed()) {
                        remaining.add(sibling);
                    }
                }
                if (remaining.size() > 1) {
                    // Within the remaining records, those with an identical details string are
                    // collapsed to one record chosen by the comparator below.
                    Multimap<String, WarningRecord> byDetails = Multimap.createEconomizeInstance();
                    for (WarningRecord w : remaining) {
                        byDetails.put(w.getDetails(), w);
                    }
                    for (Map.Entry<String, Set<WarningRecord>> detailsSet : byDetails.entrySet()) {
                        if (detailsSet.getValue().size() > 1) {
                            LinkedList<WarningRecord> records = new LinkedList<WarningRecord>(detailsSet.getValue());
                            Collections.sort(records, new Comparator<WarningRecord>() {
                                @Override
                                public int compare(WarningRecord w1, WarningRecord w2) {
                                    // Orders by total trace length summed over all locations, then
                                    // by number of locations. For two records with two locations
                                    // each, a pair in one file comes before a pair split across
                                    // files, and two same-file pairs order by line distance. All
                                    // other cases count as equal.
                                    int sizeFirst = 0;
                                    int sizeSecond = 0;
                                    LinkedList<SourceLocation> firstLocations = new LinkedList<>();
                                    LinkedList<SourceLocation> secondLocations = new LinkedList<>();

                                    for (RoleLocationPair loc : w1.getAllLocations()) {
                                        firstLocations.add(loc.getLocation());
                                        IAttributeTrace trace = loc.getTrace();
                                        // The length of a trace is the number of steps followed
                                        // through getPrevious until null, so a location without a
                                        // trace adds 0.
                                        while (trace != null) {
                                            sizeFirst++;
                                            trace = trace.getPrevious();
                                        }
                                    }
                                    for (RoleLocationPair loc : w2.getAllLocations()) {
                                        secondLocations.add(loc.getLocation());
                                        IAttributeTrace trace = loc.getTrace();
                                        while (trace != null) {
                                            sizeSecond++;
                                            trace = trace.getPrevious();
                                        }
                                    }
                                    if (sizeFirst != sizeSecond) {
                                        // Shorter total traces sort first. For example, traces of
                                        // 2 and 1 steps (total 3) sort before a single 4-step
                                        // trace.
                                        return sizeFirst - sizeSecond;
                                    } else if (firstLocations.size() != secondLocations.size())
                                        return firstLocations.size() - secondLocations.size();
                                    else if (firstLocations.size() == 2 && secondLocations.size() == 2) {
                                        SourceLocation loc11 = firstLocations.poll();
                                        SourceLocation loc12 = firstLocations.poll();
                                        SourceLocation loc21 = secondLocations.poll();
                                        SourceLocation loc22 = secondLocations.poll();

                                        if (loc11.getSourceFile().equals(loc12.getSourceFile())) {
                                            if (loc21.getSourceFile().equals(loc22.getSourceFile())) {
                                                return Math.abs(loc11.getSourceLine() - loc12.getSourceLine()) - Math.abs(loc21.getSourceLine() - loc22.getSourceLine());
                                            } else {
                                                // Only the first record keeps both locations in one
                                                // file, so it sorts first.
                                                return -1;
                                            }
                                        } else {
                                            if (loc21.getSourceFile().equals(loc22.getSourceFile())) {
                                                return 1;
                                            }
                                        }
                                    } else if ((firstLocations.size() > 2 || secondLocations.size() > 2) && CommonStaticScope.isDebugMode()) {
                                        // The message is printed only in debug mode, and such
                                        // records still compare as equal.
                                        SvLog.error.println("Some warnings have traces of more than two chains; some internal algorithms do not support this scenario.");
                                    }
                                    return 0;
                                }
                            });
                            // The first record in sorted order is kept, and the rest are
                            // suppressed from the end of the list.
                            while (records.size() > 1) {
                                remover.suppress(records.pollLast(), SuppressMethod.SameLine, "similar");
                                removed++;
                            }
                        }
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Within each location group, statistic warnings with identical details are collapsed to the
     * single one with the highest credibility, and the number suppressed is returned.
     */
    private static <Key> int suppressSimilarStat(CommonWarningsRemover remover, Map<Key, LinkedList<WarningRecord>> warnsByType) {
        int removed = 0;
        for (LinkedList<WarningRecord> similar : warnsByType.values()) {
            // A lone warning is skipped; lists built by suppressBySourceLocation are never empty.
            if (similar.size() == 1) {
                continue;
            }
            Multimap<String, WarningRecord> byDetails = Multimap.<String, WarningRecord>createEconomizeInstance();
            for (WarningRecord w : similar) {
                byDetails.put(w.getDetails(), w);
            }
            for (Map.Entry<String, Set<WarningRecord>> byDetailEntry : byDetails.entrySet()) {
                Set<WarningRecord> eqByDetailsWarns = byDetailEntry.getValue();
                // A details group of one record has that record as its maximum, so it loses
                // nothing.
                WarningRecord bestWarning = Collections.max(eqByDetailsWarns, new Comparator<WarningRecord>() {
                    @Override
                    public int compare(WarningRecord w1, WarningRecord w2) {
                        // Only the sign of the difference is used, so the comparator returns -1, 0
                        // or 1 whatever the size of the gap. Among equal credibilities,
                        // Collections.max keeps the first one met in the set's iteration order.
                        return (int) Math.signum(w1.getCredibility() - w2.getCredibility());
                    }
                });
                for (WarningRecord w : eqByDetailsWarns) {
                    if (w != bestWarning) {
                        remover.suppress(w, SuppressMethod.Statistics, "similar statistic");
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Two records have equal traces only when they have the same number of locations and, at each
     * index, both trace chains have the same length with matching toCompleteString locations step
     * by step.
     */
    private static boolean equalTraces(WarningRecord a, WarningRecord b) {
        if (a.getAllLocations().size() != b.getAllLocations().size()) {
            return false;
        }
        for (int i = 0; i < a.getAllLocations().size(); i++) {
            IAttributeTrace first = a.getAllLocations().get(i).getTrace();
            IAttributeTrace second = b.getAllLocations().get(i).getTrace();
            // The walk stops as soon as either chain ends; the check after the loop then rejects
            // chains of different length.
            while (first != null && second != null) {
                if (first.getLocation() != null && second.getLocation() != null) {
                    String firstLoc = first.getLocation().toCompleteString();
                    String secondLoc = second.getLocation().toCompleteString();
                    if (!firstLoc.equals(secondLoc)) {
                        return false;
                    } else {
                        first = first.getPrevious();
                        second = second.getPrevious();
                    }
                } else {
                    SvLog.error.println("ERROR occurred during suppression similar warnings: trace location is null!");
                    return false;
                }
            }
            // Two locations that both have no trace count as equal at that index.
            if (first != null || second != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns (greater, lesser) by natural order, with ties giving (a, b), so the first element is
     * the one kept in suppressSimilar.
     */
    private static Pair<WarningRecord, WarningRecord> sort(WarningRecord a, WarningRecord b) {
        int compare = a.compareTo(b);
        if (compare < 0) {
            return new Pair<>(b, a);
        } else {
            return new Pair<>(a, b);
        }
    }

}
