/*
 * Draws a 70-character text progress bar with a percentage on the console. Each print ends in a
 * carriage return, so the next print overwrites it in place. showInitialProgress prints the empty
 * bar, and each showCurProgress call redraws it only when the bar or the percentage changes.
 */
package ru.lanbetor.svace.util;

import ru.lanbetor.svace.log.SvLog;

public class ProgressUtils {

    private final static String asteriks = "**********************************************************************";
    private final static String dots =     "......................................................................";

    static {
        // Both strings must be the same length, because the bar takes asteriksNum characters of
        // one and num - asteriksNum of the other.
        ShorthandUtils.check(asteriks.length() == dots.length());
    }

    private ProgressUtils() {
    }

    public static void showInitialProgress() {
        SvLog.console.print("[" + dots + "] 0%\r");
    }

    /**
     * Compares the state at curMod with the state at curMod - 1 and prints only on a change. With
     * modCount 200, curMod 3 fills 3*70/200 = 1 star against 0 before, so it redraws. A
     * non-positive modCount is ignored.
     */
    public static void showCurProgress(long curMod, long modCount) {
        if (modCount <= 0) {
            return;
        }
        ShorthandUtils.require (curMod <= modCount);
        int num = asteriks.length();
        int prevAsteriksNum = calcAsteriksNum(curMod - 1, modCount, num);
        int asteriksNum = calcAsteriksNum(curMod, modCount, num);
        int prevPercent = calcPercent(curMod - 1, modCount);
        int percent = calcPercent(curMod, modCount);
        if (prevAsteriksNum == asteriksNum && prevPercent == percent) {
            return;
        }
        SvLog.console.print("[" + asteriks.substring(0, asteriksNum)
                + dots.substring(0, num - asteriksNum)
                + "] " + percent + "%\r");
    }

    private static int calcPercent(long curMod, long modCount) {
        return (int) (curMod * 100 / modCount);
    }

    private static int calcAsteriksNum(long curMod, long modCount,
                                       int num) {
        // Integer division truncates, and the value is capped at num so the substring bounds stay
        // valid.
        int asteriksNum = (int) Math.min(num, (curMod * num / modCount));
        return asteriksNum;
    }

}
