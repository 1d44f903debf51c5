/*
 * Marks warnings in a WarningsSet as suppressed by a series of heuristics and later removes them
 * from it. The constructor loads the known warning classes from the suppression settings;
 * suppressSimilar, suppressIgnoredPaths and suppressBySourceLanguage each walk the buffer and call
 * suppress, which writes the warning and its reason to the suppressed-warnings log and hands it to
 * the suppressor. removeSuppressedWarnings finishes the job through WarningUtils and prints the
 * suppressor's statistics, while removeWarningsFromOtherFiles suppresses and removes in one call.
 * The suppress* methods return this so calls can be chained, and most heuristics are switched on
 * or off by global settings read from CommonStaticScope.
 */
package ru.lanbetor.svace.warning;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.StdLogs;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.settings.Extension;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.CppUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.pathfilter.PathFilter;

public class CommonWarningsRemover
{
    /**
     * The warnings being filtered; every heuristic reads the warnings it judges from here.
     */
    protected final WarningsSet buffer;
    /**
     * Receives every suppression made through suppress and reports the totals in
     * removeSuppressedWarnings.
     */
    protected final IWarnSuppressor warnSuppresser = WarningUtils.createWarningSuppressor();

    /**
     * Stream for removed warnings info
     */
    private PrintStream removedWarningsLogStream = null;

    /**
     * Opened lazily on the first suppression, so the explanatory header is written once and only
     * when something is actually suppressed.
     */
    private PrintStream getLog()
    {
        if (null == removedWarningsLogStream)
        {
            removedWarningsLogStream = StdLogs.SuppressedWarningsLog.getLogStream();

            removedWarningsLogStream.println(
                "Following warning were suppressed by some internal heuristics because "
                    + "they looked too similar to some other warnings.");
        }

        return removedWarningsLogStream;
    }


    /**
     * Maps a warning class name to its class object; filled from the settings in the constructor
     * and extended on demand by getWarningClassByName.
     */
    private final Map<String, WarningClass> warnings = CollectionUtils.createHashMap();

    /**
     * Set to true here and not assigned anywhere else in this class; while it is true,
     * suppressBySimilarOriginOfPrimaryTrace returns without doing anything.
     */
    private boolean doNotGroup = true;

    /**
     * The suppression settings in CommonStaticScope must already be available, because
     * fillWarningClasses reads them here.
     */
    public CommonWarningsRemover(WarningsSet buffer)
    {
        this.buffer = buffer;
        fillWarningClasses();
    }

    /**
     * Runs only when both the general suppression switch and the similar-warnings switch are on;
     * otherwise nothing is touched.
     */
    public CommonWarningsRemover suppressSimilar()
    {
        if (   CommonStaticScope.getSettings().ENABLE_WARNING_SUPPRESSION.isOff()
            || CommonStaticScope.getSettings().SUPPRESS_SIMILAR_WARNINGS.isOff())
        {
            return this;
        }

        List<WarningRecord> allWarnings =
            CollectionUtils.createArrayList(buffer.getWarningSet());
        // Sorting by the records' natural order makes every later pass see the warnings in a
        // stable order, so which of several similar warnings is kept does not depend on the set's
        // iteration order.
        Collections.sort(allWarnings);

        WarningsRemoverUtils.suppressDuplicatesInDiffWarningClasses(this, allWarnings,
            WarningsRemoverUtils.createPreferredWarnMap());

        WarningsRemoverUtils.suppressBySourceLocation(this, allWarnings);

        // Sort warnings per warning types
        Multimap<String, WarningRecord> warningsByClass =
            sortByWarningClass(allWarnings);

        suppressSimilarStaticOverflowProc(warningsByClass);
        suppressSimilarBufferOverflowEx(warningsByClass);
        suppressSimilarNonVirtualDtor(warningsByClass);
        supressUnlikelyDerefOfNullRetStat(warningsByClass);

        WarningsRemoverUtils.suppressByContentOfSourceLine(this, warningsByClass);
        WarningsRemoverUtils.suppressByNumberInTheFile(this, warningsByClass);

        // Hiding too similar warnings
        if (CommonStaticScope.getSettings().SUPPRESS_WARNINGS_BY_SIMILAR_SOURCE.isOn())
        {
            suppressBySimilarOriginOfPrimaryTrace(warningsByClass);
        }

        return this;
    }

    /**
     * Remove suppressed warnings
     */
    public void removeSuppressedWarnings()
    {
        WarningUtils.suppressWarnings(buffer, true, false, false);
        warnSuppresser.printSuppressStat();
    }

    /**
     * Remove warnings from other files
     */
    public void removeWarningsFromOtherFiles(Set<String> newFiles)
    {
        // Suppresses every warning whose primary file is not in newFiles and then removes them;
        // matching is exact string equality, so the paths in newFiles must be written the same way
        // as in the warnings.
        for (WarningRecord warn : buffer.getWarningSet())
        {
           SourceLocation loc = warn.getPrimaryLocation();

           if (!newFiles.contains(loc.getSourceFile()))
           {
               suppress(warn, SuppressMethod.Other, "other file");
           }
        }

        WarningUtils.removeWarnings(buffer, true, false, false);
    }


    /**
     * Suppress warnings related to ignored path filter
     */
    public CommonWarningsRemover suppressIgnoredPaths(PathFilter filter)
    {
        for (WarningRecord warn : buffer.getWarningSet())
        {
           SourceLocation loc = warn.getPrimaryLocation();

           // A filter result of true means the path is ignored and its warning is suppressed.
           if (filter.filter(loc.getSourceFile()))
           {
               suppress(warn, SuppressMethod.IgnoredPath, "path matches ignore filter");
           }
        }

        return this;
    }


    /**
     * Suppresses warnings reported in a source language that their warning type does not declare.
     * Paths are lowercased first, so "Foo.JAVA" counts as Java. Paths that look like STL headers
     * and types allowing all extensions are skipped, and files with other endings such as ".c" or
     * ".h" are never suppressed here. Example: a warning whose type allows only C++ extensions,
     * reported in "A.java", is suppressed with the Lang method.
     */
    public CommonWarningsRemover suppressBySourceLanguage()
    {
        if (   !CommonStaticScope.getSettings()
                    .SUPPRESS_WARNINGS_WITH_WRONG_LANGUAGE.isOn())
        {
            return this;
        }

        SuppressionSettings suppSettings = CommonStaticScope.getSuppressionSettings();

        for (final WarningRecord warn : buffer.getWarningSet())
        {
            WarningClass warnClass = getWarningClassByName(warn.getWarningClass().getName());

            WarnTypePropI warnProp = suppSettings.getWarningProperty(warnClass.getName());
            // A type missing from the settings gets Extension.ALL, so such warnings are never
            // suppressed by language.
            Extension ext = (warnProp != null) ? warnProp.getExtension() : Extension.ALL;

            String loc = warn.getPrimaryLocation().getSourceFile().toLowerCase();

            if (CppUtils.isLikelyStlPath(loc) || ext.hasExtension(Extension.ALL))
            {
                continue;
            }
            else if (loc.endsWith(".java"))
            {
                if (!ext.hasExtension(Extension.JAVA))
                {
                    suppress(warn, SuppressMethod.Lang, "unexpected warning in Java source file");
                }

                continue;
            }
            else if (loc.endsWith(".cs"))
            {
                // C# sources are not checked
                continue;
            }
            else if (loc.endsWith(".cpp") ||
                     loc.endsWith(".cc" ) ||
                     loc.endsWith(".hpp") ||
                     loc.endsWith(".hxx") ||
                     loc.endsWith(".hh" ))
            {
                if (!ext.hasExtension(Extension.CPP))
                {
                    suppress(warn, SuppressMethod.Lang, "unexpected warning in C++ source file");
                }

                continue;
            }
            else if (loc.endsWith(".go"))
            {
                if (!ext.hasExtension(Extension.GO))
                {
                    suppress(warn, SuppressMethod.Lang, "unexpected warning in Go source file");
                }

                continue;
            }
            else if (loc.endsWith(".kt"))
            {
                if (!ext.hasExtension(Extension.KOTLIN))
                {
                    suppress(warn, SuppressMethod.Lang, "unexpected warning in Kotlin source file");
                }

                continue;
            }
        }

        return this;
    }

    /**
     * Registers one class per warning type listed in the suppression settings, keyed by its name.
     */
    private void fillWarningClasses()
    {
        for (WarnTypePropI warnProp : CommonStaticScope.getSuppressionSettings().getWarningTypeList())
        {
            warnings.put(warnProp.getName(), new SimpleWarningClass(warnProp));
        }
    }

    /**
     * Returns the cached class for a name, or creates a SimpleWarningClass for a name not in the
     * settings and caches it, so later lookups of that name return the same instance.
     */
    private WarningClass getWarningClassByName(String name)
    {
        WarningClass existingWarn = warnings.get(name);

        if (existingWarn != null)
        {
            return existingWarn;
        }

        WarningClass newWarn = new SimpleWarningClass(name);
        warnings.put(name, newWarn);

        return newWarn;
    }


    /**
     * Records one suppression: the reason must be non-empty, the warning and its reason go to the
     * log, and the warning is then passed to the suppressor with the given method.
     */
    public void suppress(WarningRecord warn, SuppressMethod method, String reason)
    {
        ShorthandUtils.require (!reason.isEmpty());

        PrintStream log = getLog();
        // In verbose mode a stack trace is logged so the heuristic that called suppress can be
        // identified.
        if (CommonStaticScope.getSettings().VERBOSE.isOn())
        {
            log.println("-------------------------------");
            new Throwable().printStackTrace(getLog());
        }

        warn.print(log);
        log.println("Reason: " + reason + '\n');

        warnSuppresser.suppress(warn, method, null, reason);
    }

    /**
     * Groups warnings by class name, so each heuristic can fetch just the warning types it
     * handles.
     */
    protected Multimap<String, WarningRecord> sortByWarningClass(
        Collection<WarningRecord> allWarnings)
    {
        Multimap<String, WarningRecord> sorted =
            Multimap.<String, WarningRecord>createInstance();

        for (WarningRecord warn : allWarnings)
        {
            String warnClassName = warn.getWarningClass().getName();
            sorted.put(warnClassName, warn);
        }

        return sorted;
    }

    /**
     * Works in two passes over warnings that have a location with the given role. The first pass
     * records the origin of that role's trace for every warning of the main types. The second pass
     * suppresses a warning of the suppressed types when one of its origins was already recorded,
     * either by a main warning or by an earlier warning of the suppressed types, since add also
     * records new origins. Example: with no main types, two warnings sharing one origin keep the
     * first and suppress the second.
     */
    private void suppressSimilarByRoleLocation(
        Multimap<String, WarningRecord> allWarnings,
        Collection<String> mainWarnTypes,
        Collection<String> suppressedWarnTypes,
        WarningClassRole role,
        String message)
    {
        Set<SourceLocation> visitedLocation =
            CollectionUtils.createHashSet();

        for (String mainType : mainWarnTypes)
        {
            for (WarningRecord warn : allWarnings.getValueSet(mainType))
            {
                for (RoleLocationPair pair : warn.getAllLocations())
                {
                    if (pair.getRole().equals(role))
                    {
                        SourceLocation loc = getOrigLoc(pair.getTrace());
                        visitedLocation.add(loc);
                    }
                }
            }
        }

        for (String supprType : suppressedWarnTypes)
        {
            for (WarningRecord warn : allWarnings.getValueSet(supprType))
            {
                for (RoleLocationPair pair : warn.getAllLocations())
                {
                    if (pair.getRole().equals(role))
                    {
                        SourceLocation loc = getOrigLoc(pair.getTrace());
                        boolean isNew = visitedLocation.add(loc);

                        if (!isNew)
                        {
                            suppress(warn, SuppressMethod.Similar, message);
                        }
                    }
                }
            }
        }
    }

    private void suppressSimilarStaticOverflowProc(
        Multimap<String, WarningRecord> allWarnings)
    {
        // "Must" overflow warnings, both the plain and the EX variant, suppress "might" warnings
        // that overflow the same buffer origin.
        String mustName = CommonStaticScope.getSuppressionSettings()
            .STATIC_OVERFLOW__PROC.getName();

        String mustNameEx = ((WarnTypePropI) CommonStaticScope.getSuppressionSettings()
            .getKeyByNameSafe("STATIC_OVERFLOW.PROC.EX"))
            .getName();

        String mightName = CommonStaticScope.getSuppressionSettings()
            .STATIC_OVERFLOW__PROC__MIGHT.getName();

        List<String> mustWarnTypes = List.<String>of(mustName, mustNameEx);
        List<String> mightNames = Collections.<String>singletonList(mightName);

        suppressSimilarByRoleLocation(
            allWarnings, mustWarnTypes, mightNames,
            NamedRole.BUFFER_OVERFLOW,
            "STATIC_OVERFLOW__PROC heuristic");
    }

    private void suppressSimilarBufferOverflowEx(
        Multimap<String, WarningRecord> allWarnings)
    {
        // With an empty list of main types, only BUFFER_OVERFLOW__EX warnings sharing a
        // buffer-access origin with an earlier one of the same type are suppressed.
        List<String> boex = Collections.<String>singletonList(
            CommonStaticScope.getSuppressionSettings().BUFFER_OVERFLOW__EX.getName());

        suppressSimilarByRoleLocation(
            allWarnings,
            CollectionUtils.<String>createArrayList(),
            boex, NamedRole.BUFFER_ACCESS,
            "BUFFER_OVERFLOW__EX warning suppressed by the same buffer access");
    }

    /**
     * Hides 'too' similar NON_VIRTUAL_DTOR warnings
     * @param allWarnings
     *            All warnings buffer, from which similar warnings are removed
     */

    private void suppressSimilarNonVirtualDtor(
        Multimap<String, WarningRecord> allWarnings)
    {
        String warnName = CommonStaticScope.getSuppressionSettings()
            .NON_VIRTUAL_DTOR.getName();

        // Calculate grouped by location warnings
        Map<SourceLocation, LinkedList<WarningRecord>> warnsByTypeLoc
            = CollectionUtils.createHashMap();

        for (WarningRecord warn : allWarnings.getValueSet(warnName))
        {
            // Warnings are grouped by the base-class definition location; warnings without that
            // trace are left untouched.
            IAttributeTrace trace = warn.getTraceForRole(NamedRole.BASE_CLASS_DEF);

            if (trace == null)
            {
                continue;
            }

            SourceLocation loc = trace.getLocation();
            LinkedList<WarningRecord> prev = warnsByTypeLoc.get(loc);

            if (prev == null)
            {
                prev = CollectionUtils.<WarningRecord>createLinkedList();
                warnsByTypeLoc.put(loc, prev);
            }

            prev.add(warn);
        }

        // Suppress warnings which looks similar
        int limit = CommonStaticScope.getSettings().SUPPRESS_SIMILAR_WARNINGS_TRESHOLD.getVal();

        // The configured threshold is passed to the shared helper, and the number of suppressed
        // warnings is reported on the console.
        int removed = WarningsRemoverUtils.suppressSimilar(this, warnsByTypeLoc, false, limit);
        if (removed > 0)
        {
            SvLog.console.println();
            SvLog.console.println("Number of suppressed similar NON_VIRTUAL_DTOR warnings: " + removed + ".");
        }
    }

    /**
     * Hides DEREF_OF_NULL__RET__[PROC__]STAT warnings having more than some
     * configured number of trace locations in the same file.
     * @param allWarnings
     *            All warnings buffer before suppression, from which similar warnings are removed
     */

    private void supressUnlikelyDerefOfNullRetStat(
            Multimap<String, WarningRecord> allWarnings)
    {
        // Runs only when grouping of these results is enabled in the settings.
        if (!CommonStaticScope.getSettings().GROUP_RESULTS_OF_DEREF_OF_NULL__RET__STAT.isOn())
        {
            return;
        }
        String intraWarnName = CommonStaticScope.getSuppressionSettings()
            .DEREF_OF_NULL__RET__STAT.getName();
        // maximum number of trace locations of a warning in the same file
        int failsInFileThreshold = CommonStaticScope.getSettings()
                .DEREF_OF_NULL__RET__STAT__MAX_FAILS_IN_FILE.getVal();

        Map<String, Integer> numFailsByFile = CollectionUtils.<String, Integer>createHashMap();

        Set<WarningRecord> warns = CollectionUtils.<WarningRecord>createHashSet();
        warns.addAll(allWarnings.getValueSet(intraWarnName));

        int removed = 0;
        for (WarningRecord warn : warns)
        {
            // Counters are reset for each warning, so the limit applies to the locations of one
            // warning, not to all warnings in a file.
            numFailsByFile.clear();
            for (RoleLocationPair pair : warn.getAllLocations())
            {
                // Counting stops at the first counterexample location; any locations after it are
                // not counted.
                if (pair.getRole().equals(NamedRole.CONTR_EXAMPLE))
                {
                    // don't count traces in execution path example
                    break;
                }
                String file = pair.getLocation().getSourceFile();
                Integer numFails = numFailsByFile.get(file);
                if (numFails == null)
                {
                    numFails = 1;
                } else
                {
                    numFails++;
                }
                // Example with a threshold of 2: three locations in "a.c" give counts 1, 2 and 3,
                // the third exceeds the limit, and the warning is suppressed once because the loop
                // then breaks.
                if (numFails > failsInFileThreshold)
                {
                    suppress(warn, SuppressMethod.WarnSpecific,
                            "Too many errors in the same file");
                    removed++;
                    break;
                } else
                {
                    numFailsByFile.put(file, numFails);
                }
            }
        }
        if (removed > 0)
        {
            SvLog.console.println();
            SvLog.console.println("Number of DEREF_OF_NULL__RET__[PROC__]STAT" +
                    " suppressed due to the limit on the number of warnings" +
                    " in the same file: " + removed + ".");
        }
    }

    /**
     * Hides too similar warnings of specific types
     * @param warningsByClass Map of warnings grouped by warning types
     */
    private void suppressBySimilarOriginOfPrimaryTrace(
        Multimap<String, WarningRecord> warningsByClass)
    {
        if (doNotGroup)
        {
            return;
        }

        SuppressionSettings warnings = CommonStaticScope.getSuppressionSettings();

        suppressBySimilarOriginOfPrimaryTraceImpl(
            warningsByClass, new WarnTypePropI[]{ warnings.MEMORY_LEAK__STRUCT });

        suppressBySimilarOriginOfPrimaryTraceImpl(
            warningsByClass, new WarnTypePropI[]{ warnings.MEMORY_LEAK });

        suppressBySimilarOriginOfPrimaryTraceImpl(
            warningsByClass, new WarnTypePropI[]{ warnings.MEMORY_LEAK__EX });

        suppressBySimilarOriginOfPrimaryTraceImpl(
            warningsByClass, new WarnTypePropI[]{ warnings.DEREF_OF_NULL__STRICT });
    }

    /**
     * Groups the warnings of the given types by the origin of their first location's trace,
     * stopping before a specification location. A group is thinned when it holds more than 15% of
     * those warnings and more than 8 of them; the first warning in the group's iteration order is
     * kept and the rest are suppressed. Example: 20 of 100 warnings share an origin, which is 20%
     * and more than 8, so 19 are suppressed; 9 of 100 is 9% and is left alone.
     */
    private void suppressBySimilarOriginOfPrimaryTraceImpl(
        Multimap<String, WarningRecord> warningsByClass,
        WarnTypePropI[] warningGroup)
    {
        final Set<String> warningNameGroup = CollectionUtils.createHashSet();

        for (WarnTypePropI prop : warningGroup)
        {
            // Type names are taken from the property's toString and must match the class names
            // used as keys in warningsByClass.
            warningNameGroup.add(prop.toString());
        }

        Multimap<SourceLocation, WarningRecord> warnByPrimaryOrigin =
            Multimap.<SourceLocation, WarningRecord>createInstance();
        int num = 0;

        for (String warnType : warningsByClass.keySet())
        {
            if (!warningNameGroup.contains(warnType))
            {
                continue;
            }

            for (WarningRecord rec : warningsByClass.getValueSet(warnType))
            {
                // The first location is treated as the primary one; each record must have at least
                // one location, or next throws.
                RoleLocationPair pair = rec.getAllLocations().iterator().next();
                final IAttributeTrace primaryTrace = pair.getTrace();
                SourceLocation origin = getOrigLoc(primaryTrace, true);
                warnByPrimaryOrigin.put(origin, rec);
                ++num;
            }
        }

        final int MAGIC_THREASHOLD = 15;    // %
        final int MAGIC_LIMIT = 8;          // number of similar warnings

        for (SourceLocation loc : warnByPrimaryOrigin.keySet())
        {
            Set<WarningRecord> set = warnByPrimaryOrigin.getValueSet(loc);
            final int groupNum = set.size();

            // The num > 0 check guards the percentage division; integer division rounds down, so
            // 16 of 100 gives 16 but 15.9% becomes 15 and fails.
            if (   num > 0
                && ((groupNum * 100) / num) > MAGIC_THREASHOLD
                && groupNum > MAGIC_LIMIT)
            {
                Iterator<WarningRecord> it = set.iterator();
                ShorthandUtils.check (it.hasNext());
                it.next();      // skip first warning

                while (it.hasNext())
                {
                    suppress(it.next(), SuppressMethod.SameLine,
                        "Similar origin of primary location");
                }
            }
        }
    }

    /**
     * @param  warn
     *            Warning
     * @return Corresponding warning class, or null if there is no class
     *         with corresponding name
     */
    public WarnTypePropI getWarnClass(SuppressionSettings warnings, WarningRecord warn)
    {
        // Returns null when the settings have no property with the warning's class name.
        String name = warn.getWarningClass().getName();
        return warnings.getWarningProperty(name);
    }

    /**
     * Follows the chain of previous traces back to the earliest one. With ignoreSpec it stops at
     * the trace whose predecessor is at a specification location, so the result never lands on a
     * specification. The recursion goes one level deeper for each link in the chain.
     */
    private static IAttributeTrace getOrigTrace(IAttributeTrace trace, boolean ignoreSpec)
    {
        IAttributeTrace prev = trace.getPrevious();

        if (prev == null)
        {
            return trace;
        }

        if (ignoreSpec && prev.getLocation().isSpecification())
        {
            return trace;
        }

        return getOrigTrace(prev, ignoreSpec);
    }

    /**
     * Always follows the whole chain, including specification locations.
     */
    private static SourceLocation getOrigLoc(IAttributeTrace trace)
    {
        IAttributeTrace orig = getOrigTrace(trace, false);
        return orig.getLocation();
    }

    private static SourceLocation getOrigLoc(IAttributeTrace trace, boolean ignoreSpec)
    {
        IAttributeTrace orig = getOrigTrace(trace, ignoreSpec);
        return orig.getLocation();
    }
}
