/*
 * Prints a message to stderr with the milliseconds since the previous call (0 on the first call)
 * and the current time.
 */
package ru.lanbetor.svace.projectdir.util;

public class TimingDebug {
    private static long lastTimestamp = -1L;

    public static synchronized void log(String message) {
        long time = System.currentTimeMillis();

        long diff = lastTimestamp > 0 ? time - lastTimestamp : 0;
        lastTimestamp = time;

        System.err.println("[+" + diff + "ms] " + message + "\t\t\t" + time);
    }
}
