/*
 * Static helpers with no mutable state of their own, only constants and precompiled patterns. They
 * cover path joining and resolving a path whose segments are regexes, single-line UTF-8 file
 * storage, charset and digest helpers, and number and duration formatting. JVM-level helpers read
 * heap, old-generation, GC and uptime data from Runtime and the management beans, and
 * tuneCacheSize uses the two memory percentages to grow or shrink a cache limit step by step.
 * Other helpers build debug label collections with unique labels and compare Numbers, handling
 * infinities before exact decimal comparison.
 */
package ru.lanbetor.svace.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Appends File.separator after each part unless it already ends with one; the File round trip
     * then normalizes the string, so on Unix ("a", "b/") gives "a/b/" and then "a/b". No parts
     * give an empty string.
     */
    public static String getPath(String... partList) {
        StringBuilder result = new StringBuilder();
        for (String part : partList) {
            if (part.endsWith(File.separator)) {
                result.append(part);
            } else {
                result.append(part).append(File.separator);
            }
        }
        return new File(result.toString()).toString();
    }

    /**
     * Replaces any existing content with the UTF-8 bytes plus one trailing newline; the stream is
     * closed in finally even when a write throws.
     */
    public static void saveUTF8StringInFile(File fname, String text) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fname);
            out.write(toUTF8(text));
            out.write('\n');
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Reads only the first line, matching the single-line layout saveUTF8StringInFile writes, with
     * the trailing newline dropped by readLine. A missing file or an empty file yields null, and
     * errors from close are ignored so they cannot replace the result.
     */
    public static String loadUTF8StringFromFile(File fname) throws IOException {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(fname), "UTF8"));
            return in.readLine();
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //don't throw this exception
                }
            }
        }
    }

    public static byte[] toUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUTF8(byte[] bs) {
        return new String(bs, StandardCharsets.UTF_8);
    }

    public static byte[] toASCII(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String fromASCII(byte[] bs) {
        return new String(bs, StandardCharsets.US_ASCII);
    }



    /**
     * Captures the full printed stack trace, including any causes, as one string.
     */
    public static String exToString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }



    public static void clearAnalysisOutputDir(RunEnvironment runEnv) {
        File outputDir = runEnv.getOutputDir();
        FileUtils.deleteDirectoryContent(outputDir, /*rootDir*/false);
    }

    /**
     * MD5 and SHA-1 must be present on every Java platform, so the checked exception is turned
     * into an AssertionError instead of being declared; each call returns a fresh digest object.
     */
    private static MessageDigest getStandardMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e); //digest should exist
        }
    }

    public static MessageDigest getMD5() {
        return getStandardMessageDigest("MD5");
    }

    public static MessageDigest getSHA1() {
        return getStandardMessageDigest("SHA-1");
    }


    public static String formatDigitString(long val) {
        String str = String.valueOf(val);
        return formatDigitString(str);
    }

    public static String formatDigitString(int val) {
        String str = String.valueOf(val);
        return formatDigitString(str);
    }

    /**
     * Groups the integer digits in threes with spaces and keeps the sign and any fractional part
     * unchanged.
     */
    public static String formatDigitString(String text) {
        int dotIndex = text.indexOf("."); //handle float
        int last = dotIndex == -1 ? text.length() : dotIndex;
        final int N = 3;
        int sign = text.startsWith("-") ? 1 : 0;
        // startFrom is the end of the short leading group; for "-1234567.89", last is 8 and sign
        // is 1, so startFrom is 1 + 7 % 3 = 2 and the prefix is "-1", and spaces then go before
        // indexes 2 and 5, giving "-1 234 567.89".
        int startFrom = sign + (last - sign) % N;
        StringBuilder sb = new StringBuilder(text.substring(0, startFrom));
        for (int i = startFrom; i < last; i++) {
            // The i > sign test keeps a leading space off when the digit count is a multiple of
            // three, so "123456" gives "123 456".
            if (i > sign && (i - startFrom) % N == 0) {
                sb.append(" ");
            }
            sb.append(text.charAt(i));
        }
        if (dotIndex != -1) {
            sb.append(text.substring(dotIndex));
        }
        String res = sb.toString();
        // Asserts that only spaces were inserted, so removing them must give back the input
        // exactly.
        ShorthandUtils.check(text.equals(res.replaceAll(" ", "")));
        return res;
    }


    public static File findConcretePathFromWildcards(String pathWithWildcards) {
        final String OS = (System.getProperty("os.name")).toLowerCase();
        if (OS.indexOf("win") >= 0) {
            File winFile = new File(pathWithWildcards);
            if (!winFile.exists()) {
                throw new RuntimeException("Can't find file: " + pathWithWildcards);
            }
            return winFile;
        }

        String splitPattern = Pattern.quote(File.separator);
        String[] pathParts = pathWithWildcards.split(splitPattern);
        File curFile;
        if (pathWithWildcards.startsWith("/")) { //Unix path
            curFile = new File("/");
        } else {
            curFile = new File(".");
        }
        for (String part : pathParts) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                curFile = new File(curFile, "..");
                continue;
            }

            String matchingElem = null;
            // Every entry is tested rather than stopping at the first hit, so an ambiguous segment
            // fails with both matching paths named.
            for (String elemOnDisk : curFile.list()) {
                if (elemOnDisk.matches(part)) {
                    if (matchingElem != null) {
                        File path1 = new File(curFile, matchingElem);
                        File path2 = new File(curFile, elemOnDisk);
                        throw new RuntimeException("Two paths match the pattern '" + pathWithWildcards +
                                "': '" + path1 + "' and '" + path2 + "'");
                    }
                    matchingElem = elemOnDisk;
                }
            }
            if (matchingElem != null) {
                curFile = new File(curFile, matchingElem);
            }
            // Fails when no entry matched the segment, or when the matched entry no longer exists.
            if (matchingElem == null || !curFile.exists()) {
                throw new RuntimeException("Can't find a path matching the pattern '" + pathWithWildcards +
                        "' (failed at '" + curFile + "')");
            }
        }
        return curFile;
    }

    public static void forceGC() {
        // System.gc() is only a hint to the GC, so it is called repeatedly together with
        // System.runFinalization() and a pause in between.
        System.gc();
        System.runFinalization();

        System.gc();
        System.runFinalization();

        try {
            // An interrupt during the pause surfaces as a RuntimeException and skips the final
            // collection.
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        System.gc();
        System.runFinalization();
    }

    /**
     * Replaces every character other than a letter, digit, '_', '-' or '.' with '_', keeping the
     * length unchanged, so "a b/c" becomes "a_b_c"; non-ASCII letters are kept.
     */
    public static String getFileSystemSafeName(final String origStr) {
        StringBuilder result = new StringBuilder();
        for (char c : origStr.toCharArray()) {
            if (Character.isLetter(c) || Character.isDigit(c) || c == '_' || c == '-' || c == '.') {
                result.append(c);
            } else {
                result.append('_');
            }
        }
        return result.toString();
    }

    public static File createFileStable(String name) {
        // Converts both kinds of slashes to the system separator
        String filtered1 = name.replace("/", File.separator);
        String filtered2 = filtered1.replace("\\", File.separator);
        return new File(filtered2);
    }

    /**
     * Heap in use is the committed heap minus its free part.
     */
    public static long memUsage() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * Headroom is the free part of the committed heap plus what the heap may still grow by; with
     * max 1000, total 600 and free 100 it is 500.
     */
    public static long availableMem() {
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long maxMem = Runtime.getRuntime().maxMemory();

        long availableMem = maxMem - totalMem + freeMem;
        return availableMem;
    }

    /**
     * Same headroom as a truncated percentage of the maximum heap: the example above gives 100 *
     * 500 / 1000 = 50.
     */
    public static int freeMemPercent() {
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long maxMem = Runtime.getRuntime().maxMemory();

        long availableMem = maxMem - totalMem + freeMem;
        long freePercent = 100 * availableMem / maxMem;
        return (int) freePercent;
    }

    /**
     * Old-generation usage as a truncated percentage of the maximum heap, so it is 0 when no
     * old-generation pool is found.
     */
    public static int oldGenMemoryPercent() {
        long oldGen = oldGenMemory();
        long maxMem = Runtime.getRuntime().maxMemory();

        long res = 100 * oldGen / maxMem;
        return (int) res;
    }

    private static final String OLD_GEN_NAME_SUFFIX = "Old Gen";

    /**
     * Takes the first memory pool whose name ends with "Old Gen", such as "G1 Old Gen" or "PS Old
     * Gen"; collectors with other pool names give 0.
     */
    public static long oldGenMemory() {
        long oldGen = 0;
        for (MemoryPoolMXBean memPool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (memPool.getName().endsWith(OLD_GEN_NAME_SUFFIX)) {
                oldGen = memPool.getUsage().getUsed();
                break;
            }
        }
        return oldGen;
    }

    /**
     * Defaults the bounds to a twenty-fifth and four times the initial value, so an initial value
     * of 1000 allows 40 to 4000.
     */
    public static int tuneCacheSize(int curCacheSize, int curMaxSize, int initialValue) {
        return tuneCacheSize(curCacheSize, curMaxSize, initialValue, initialValue/25, initialValue * 4);
    }

    /**
     * Returns a new cache limit. It may grow by a step when the cache fills more than 70% of its
     * limit and old-gen usage is low, then shrinks by old-gen and free-heap pressure and by half a
     * step when the cache fills less than a fifth, and is finally clamped. With initial 1000 (step
     * 11), limit 1000, cache 800, old gen 20% and free heap 60%, the result is 1011.
     */
    public static int tuneCacheSize(int curCacheSize, int curMaxSize, int initialValue, int min, int max) {
        // The bounds must be ordered, or the two clamps at the end would contradict each other.
        ShorthandUtils.require(min < max, () -> "min: " + min + ", max: " + max);
        int oldPercent = Utils.oldGenMemoryPercent();

        int step = initialValue / 100 + 1; //initial size 1000 000 -> step 10 001
        boolean isCacheBigEnough = curCacheSize < curMaxSize / 2;
        boolean casheIncreasingIsNeeded = curCacheSize > 7 * curMaxSize / 10;
        boolean casheDecreasingIsAllowed = curCacheSize < curMaxSize / 5;

        // Growth is considered only when the cache fills at least half its limit or the limit has
        // fallen to half the initial value or below.
        if (!isCacheBigEnough || curMaxSize <= initialValue / 2) {
            if (casheIncreasingIsNeeded) {
                if (oldPercent < 30) {
                    curMaxSize += step;
                }
                else if (oldPercent < 50 && curMaxSize < initialValue) {
                    curMaxSize += step/2;
                }
            }
        }
        // Only the first matching old-gen threshold applies, and these cuts apply even after
        // growth in the same call; at 90% old-gen usage with step 11 the limit drops by 220.
        if (oldPercent > 88) {
            curMaxSize -= 20 * step;
        }
        else if (oldPercent > 72) {
            curMaxSize -= 10 * step;
        }
        else if (oldPercent > 65) {
            curMaxSize -= 5 * step;
        }
        else if (oldPercent > 61) {
            curMaxSize -= step;
        }

        // Free-heap cuts add to the old-gen cuts, so both kinds of pressure can lower the limit in
        // one call.
        int freeMemPercent = Utils.freeMemPercent();
        if (freeMemPercent < 10) {
            curMaxSize -= 3 * step;
        }
        else if (freeMemPercent < 20) {
            curMaxSize -= step;
        }

        // A cache using under a fifth of its limit loses half a step so unused capacity is slowly
        // given back.
        if (casheDecreasingIsAllowed) {
            curMaxSize -= step/2;
        }

        // Clamping comes last, so the returned value always lies between min and max whatever the
        // adjustments did, including negative intermediate values.
        if (curMaxSize < min) { curMaxSize = min; }
        if (curMaxSize > max) { curMaxSize = max; }
        return curMaxSize;
    }

    /**
     * Prints JVM uptime in the short duration format, such as "1m42s".
     */
    public static void printTimeStats(String textPrefix, PrintStream out) {
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        out.println(textPrefix + getShortReadableTimeDurationInSec(uptime));
    }

    public static void printStartTime(String textPrefix, PrintStream out) {
        long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        Date startDate = new Date(startTime);
        out.println(textPrefix + startDate);
    }

    // To debug java version and other environment stuff
    public static void printOSInfo(PrintStream out) {
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        out.println("OS name: " + name);
        out.println("OS version: " + version);
    }

    /**
     * InetAddress.toString gives the host name and address joined by "/"; a lookup failure gives
     * "unknown".
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }

    public static void printVirtualMachineInfo(PrintStream out) {
        RuntimeMXBean info = ManagementFactory.getRuntimeMXBean();
        out.println("VM name: " + info.getVmName());
        out.println("VM version: " + info.getVmVersion());
    }


    public static void printTotalTimeStats(PrintStream out) {
        out.println();
        printTimeStats("Total analysis time: ", out);
    }

    /**
     * Sums collection time over all collectors; a negative value, which the management API uses
     * when time is undefined, is skipped.
     */
    public static long getGCSTime() {
        long totalTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long time = gc.getCollectionTime();
            if (time > 0) totalTime += time;
        }
        return totalTime;
    }

    /**
     * Prints nothing unless debug mode or the performance statistics setting is on; negative
     * counts and times are skipped as in getGCSTime.
     */
    public static void printGCStats(PrintStream out) {
        if (!(CommonStaticScope.isDebugMode() || CommonStaticScope.getSettings().PRINT_PERFORMANCE_STATISTIC.isOn()))
            return;

        long collectionsNumber = 0;
        long totalTime = 0;
        for(GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gc.getCollectionCount();
            if (count > 0) collectionsNumber += count;

            long time = gc.getCollectionTime();
            if (time > 0) totalTime += time;
        }

        out.println("Total garbage collection cpu time: " + totalTime + " ms.");
        out.println("Total garbage collections: " + collectionsNumber);
    }

    /**
     * Always prints all three units: 3725000 ms gives 3725 s, which becomes "1h2m5s". Under one
     * second the raw milliseconds are appended as well, so 250 gives "0h0m0s250ms".
     */
    public static String getReadableTimeDurationInSec(long ms) {
        long secondsTotal = ms / 1000;

        long sec = secondsTotal % 60;
        long min = secondsTotal % 3600 / 60;
        long hour = secondsTotal / 3600;

        StringBuilder sb = new StringBuilder();
        sb.append(hour + "h");
        sb.append(min + "m");
        sb.append(sec + "s");

        if (ms < 1000) {
            sb.append(ms + "ms");
        }
        return sb.toString();
    }

    // Get shorter string like "15s", "1m42s"
    public static String getShortReadableTimeDurationInSec(long ms) {
        long secondsTotal = ms / 1000;

        long sec = secondsTotal % 60;
        long min = secondsTotal % 3600 / 60;
        long hour = secondsTotal / 3600;

        StringBuilder sb = new StringBuilder();
        if (hour > 0)
            sb.append(hour + "h");
        if (hour > 0 || min > 0)
            sb.append(min + "m");
        if (hour > 0 || min > 0 || sec > 0)
            sb.append(sec + "s");

        if (ms < 1000) {
            sb.append(ms + "ms");
        }
        return sb.toString();
    }

    public static void printWithTimestamp(String msg) {
        printWithTimestamp(msg, System.err);
    }

    /**
     * The milliseconds are zero-padded to three digits, so 7 becomes "007", and are placed in the
     * pattern itself, where digits are copied as literal text.
     */
    public static void printWithTimestamp(String msg, PrintStream ps) {
        final Date date = new Date();
        final long msec = System.currentTimeMillis() % 1000;
        String msecStr;
        if (msec < 10) msecStr = "00" + msec;
        else if (msec < 100) msecStr = "0" + msec;
        else msecStr = "" + msec;

        SimpleDateFormat format =
                new SimpleDateFormat("dd.MM.yyyy z HH:mm:ss." + msecStr);
        ps.println(format.format(date) + " " + msg);
    }

    /**
     * Matching is exact and case-sensitive against these entry-point names.
     */
    private static final Set<String> mains = CollectionUtils.createHashSet("main", "WinMain", "_tmain", "_main");

    public static boolean isMainName(final String name) {
        return mains.contains(name);
    }

    /**
     * Keeps labels unique: the key's toString is used first, then "@" plus its hashCode, then "^"
     * is appended until the label is free. Two keys printing as "x" with hash 42 get "x" and
     * "x@42", and a third with the same hash gets "x@42^".
     */
    private static <K, V> void addToDbgStringMap(Map<String, V> map, K key, V value) {
        String label = key.toString();

        if (map.containsKey(label)) {
            label += "@" + key.hashCode();
            while (map.containsKey(label)) {
                label += "^";
            }
        }
        map.put(label, value);
    }

    /**
     * Re-keys the map by debug label so that keys with equal text do not overwrite one another;
     * values are carried over unchanged.
     */
    public static <K, V> Map<String, V> convertToDbgStringMap(Map<K, V> map) {
        Map<String, V> dbgMap = CollectionUtils.createTreeMap();
        for (K key : map.keySet()) {
            V value = map.get(key);
            addToDbgStringMap(dbgMap, key, value);
        }
        return dbgMap;
    }

    /**
     * Applies the same labelling scheme to set elements, so equal-looking elements stay distinct.
     */
    private static <V> void addToDbgStringSet(Set<String> dbg, V obj) {
        String label = obj.toString();

        if (dbg.contains(label)) {
            label += "@" + obj.hashCode();
            while (dbg.contains(label)) {
                label += "^";
            }
        }
        dbg.add(label);
    }

    public static <V> Set<String> convertToDbgStringSet(Set<V> set) {
        Set<String> res = CollectionUtils.createTreeSet();
        for (V x : set) {
            addToDbgStringSet(res, x);
        }
        return res;
    }

    public static void printDbgLabels(PrintStream out, final String prefix, final Set<String> labelSet) {
        for (final String label : labelSet) {
            out.println(prefix + label);
        }
    }

    /**
     * matches() requires the whole name to match, so the leading and trailing ".*" let the
     * template name appear anywhere as long as "<" follows it: "std::shared_ptr<Foo>" matches, but
     * a bare "shared_ptr" does not.
     */
    private static final String stdSmartPointerRegex = ".*(scoped_refptr|shared_ptr|unique_ptr|scoped_ptr|android::sp|SkAutoTUnref|WTF::OwnPtr|WTF::OwnPtr)<.*";

    private static final Pattern smartPointerPattern = Pattern.compile(stdSmartPointerRegex);

    public static boolean isSmartPointer(String displayName) {
        if (smartPointerPattern.matcher(displayName).matches()) {
            return true;
        }
        return false;
    }


    public static int getAvailableProcessors() {
        OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();

        int availableProcessors = mxBean.getAvailableProcessors();
        return availableProcessors;
    }

    // NaN values can't be compared
    public static boolean isNumbersComparable(Number first, Number second) {
        // Checks both the float and the double view of each number, so a NaN in either conversion
        // makes the pair not comparable.
        if (Float.isNaN(first.floatValue()) || Double.isNaN(first.doubleValue())
         || Float.isNaN(second.floatValue()) || Double.isNaN(second.doubleValue())) {
            return false;
        }
        return true;
    }

    /**
     * Infinities are resolved first because BigDecimal cannot parse "Infinity"; finite values are
     * then compared exactly through their decimal text, so 0.1f and 0.1d both read "0.1" and
     * compare equal. NaN must be excluded beforehand with isNumbersComparable, since new
     * BigDecimal("NaN") throws NumberFormatException.
     */
    public static int compareNumbers(Number first, Number second) {
        float aFlt = first.floatValue();
        float bFlt = second.floatValue();
        double aDbl = first.doubleValue();
        double bDbl = second.doubleValue();

        if (aDbl == Double.POSITIVE_INFINITY) {
            if (bDbl == Double.POSITIVE_INFINITY) {
                return 0; // Whether one is +inf and other is +inf
            } else {
                return 1; // Whether one is inf (which is more than any value) and other is not
            }
        }

        if (bDbl == Double.POSITIVE_INFINITY) {
            return -1;
        }

        if (aDbl == Double.NEGATIVE_INFINITY) {
            if (bDbl == Double.NEGATIVE_INFINITY) {
                return 0; // Whether one is -inf and other is -inf
            } else {
                return -1; // Whether one is -inf (which is less than any value) and other is not
            }
        }

        if (bDbl == Double.NEGATIVE_INFINITY) {
            return 1;
        }
        //All numbers are finite

        return new BigDecimal(first.toString()).compareTo(new BigDecimal(second.toString()));
    }

}
