/*
 * Marks warning records as suppressed and counts each suppression twice: once by the suppression
 * method and once by the record's original warning class. suppress passes the message and the
 * optional replacement class to the record, then increments both counters. printSuppressStat
 * writes the per-method totals and, when any exist, the per-class totals sorted by user name to
 * the major log. It then empties both counters, so each report covers only the suppressions made
 * since the last one.
 */
package ru.lanbetor.svace.warning;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CollectionUtils;

public class WarnSuppressor implements IWarnSuppressor {

    private final PrintStream mainLog = SvLog.major;

    /**
     * Counter keyed by K; a key that was never incremented reads as zero, so callers never need to
     * seed entries.
     */
    private static class IntMap<K> {
        private final Map<K, Integer> map = CollectionUtils.<K, Integer>createHashMap();
        /**
         * The first call for a key stores 1 and each later call adds one, e.g. three calls leave
         * 3.
         */
        public void inc(K key) {
            Integer val = map.get(key);
            if (val == null)
                map.put(key, 1);
            else
                map.put(key, val + 1);
        }

        public int get(K key) {
            Integer val = map.get(key);
            if (val == null)
                return 0;
            else
                return val.intValue();
        }

        public Iterator<K> iterator() {
            return map.keySet().iterator();
        }

        public Set<K> keySet() {
            return map.keySet();
        }

        public void clear() {
            map.clear();
        }
    }

    private final IntMap<SuppressMethod> statByMethod = new IntMap<SuppressMethod>();
    private final IntMap<WarningClass> statByClass = new IntMap<WarningClass>();

    @Override
    public void suppress(WarningRecord rec, SuppressMethod method,
                         WarningClass suppressedClass, String msgToLog) {
        rec.suppress(msgToLog, suppressedClass);
        statByMethod.inc(method);
        // Counted by the class the record had before suppression, so a warning renamed to another
        // class is still reported under its original type.
        statByClass.inc(rec.getOrigWarningClass());

    }

    @Override
    public void printSuppressStat() {
        Iterator<SuppressMethod> it = statByMethod.iterator();
        while (it.hasNext()) {
            SuppressMethod method = it.next();
            int val = statByMethod.get(method);
            mainLog.print("Number of suppressed warnings by ");
            mainLog.print(method.toString());
            mainLog.print(": ");
            mainLog.print(val);
            mainLog.println(".");
        }

        // The keys are copied into a list so they can be sorted by user name; e.g. counts {B:2,
        // A:1} print as "A: 1" then "B: 2".
        List<WarningClass> classes = CollectionUtils.createArrayList(statByClass.keySet());
        if (!classes.isEmpty()) {
            Collections.sort(classes, new Comparator<WarningClass>() {
                @Override
                public int compare(WarningClass o1, WarningClass o2) {
                    return o1.getUserName().compareTo(o2.getUserName());
                }
            }
            );

            mainLog.println("---------------------------------------------");
            mainLog.println("Number of suppressed warnings sorted by type:");
            for(WarningClass cl : classes)
            {
                int val = statByClass.get(cl);

                String userName = cl.getUserName();

                mainLog.print(userName);
                mainLog.print(": ");
                mainLog.println(val);
            }

        }
        // Reset the statistics after printing
        statByMethod.clear();
        statByClass.clear();
    }
}
