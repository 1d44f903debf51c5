/*
 * Counts successes out of total attempts with atomic counters, so several threads can update one
 * instance and a report can be printed as hits/total with a percentage.
 */
package ru.lanbetor.svace.util;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;

public class HitRateStat {
    private AtomicLong hit = new AtomicLong(0);
    private AtomicLong num = new AtomicLong(0);

    public void update(boolean success) {
        update(1, success);
    }

    /**
     * sum always goes to the total and, on success, to hits as well. The two counters are updated
     * separately, so a concurrent report can briefly see the total ahead of hits.
     */
    public void update(long sum, boolean success) {
        num.addAndGet(sum);
        if (success) {
            hit.addAndGet(sum);
        }
    }

    public long getHitNumber() {
        return hit.get();
    }

    public long getTotalNumber() {
        return num.get();
    }

    /**
     * The percentage truncates, so 2 of 3 prints "2/3 (66%)". With no updates only "0/0" is
     * printed.
     */
    public void printReport(PrintStream out) {
        long hit = getHitNumber();
        long num = getTotalNumber();
        String percent = "";
        if (num > 0) {
            percent = " (" + ((hit * 100) / num) + "%)";
        }
        out.println(hit + "/" + num + percent);
    }
}
