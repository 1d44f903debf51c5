/*
 * Writes delimited report lines and formats warning densities. Each field is wrapped in double
 * quotes and fields are separated by a backtick. Densities are measured per 1000 source lines, and
 * the reverse form gives source lines per warning.
 */
package ru.lanbetor.svace.util;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Set;

public class ReportUtils {

    /**
     * Inner quotes are doubled, so a"b is written as "a""b". A null field throws on replaceAll,
     * and no fields gives an empty line.
     */
    public static void writeCSVLine (PrintStream out, String... fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i != 0) {
                out.print('`');
            }
            out.print("\"");
            String correctedField = fields[i].replaceAll("\"", "\"\"");
            out.print(correctedField);
            out.print("\"");
        }
        out.println();
    }

    public static void writeEmptyCSVLine(PrintStream out, int numFields) {
        String[] fields = new String[numFields];
        for (int i = 0; i < numFields; i++) {
            fields[i] = "";
        }
        writeCSVLine(out, fields);
    }

    /**
     * Pads on the right with empty fields, so numFields 3 with ("x") writes "x"`""`"".
     */
    public static void writeIncompleteCSVLine(PrintStream out, int numFields, String ... specifiedFields) {
        ShorthandUtils.require (numFields >= specifiedFields.length, numFields + ":" + specifiedFields.length);
        String[] fields = new String[numFields];
        for (int i = 0; i < numFields; i++) {
            if (i < specifiedFields.length) {
                fields[i] = specifiedFields[i];
            } else {
                fields[i] = "";
            }
        }
        writeCSVLine(out, fields);
    }

    /**
     * Joins the elements in the set's iteration order with "\n" between them and no trailing
     * newline. An empty set gives "".
     */
    public static String formatWithNewlines(Set<String> elems) {
        StringBuilder compositeString = new StringBuilder();
        for (String elem : elems) {
            if (compositeString.length() != 0) compositeString.append("\n");
            compositeString.append(elem);
        }
        return compositeString.toString();
    }

    /**
     * Computes warnings per 1000 lines, rounded to three decimals, then trims the precision. For 7
     * warnings in 3000 lines, 2333.33 rounds to 2.333, which falls in the one-decimal branch and
     * becomes 2.3.
     */
    private static double calcWarningDensityImpl(int warnCount, int srcLines) {
        double density = Math.round(1000.0 * 1000 * warnCount / srcLines) / 1000.0;
        if (density >= 10) {
            return (int) density;
        } else if (density >= 1) {
            return Math.round(10 * density) / 10.0;
        } else {
            return density;
        }
    }

    /**
     * Zero lines gives "--". In the 1 to 10 range, Math.round(10 * density) / 10 is long division
     * and yields the integer part. So 2.0 prints as "2" and 2.3 prints as "2.3", while values
     * below 1 print with Double.toString, for example 0.333.
     */
    public static String calcWarningDensity(int warnCount, int srcLines) {
        if (srcLines == 0) {
            return "--";
        }
        double density = calcWarningDensityImpl(warnCount, srcLines);
        if (density >= 10) {
            return "" + (int) density;
        } else if (density >= 1) {
            double delta = 0.1;
            if (Math.abs(density - (Math.round(10 * density) / 10)) < delta) {
                return "" + (int) density;
            } else {
                return String.format(Locale.US, "%.1f", density);
            }
        }
        return "" + density;
    }

    /**
     * Reports source lines per warning. Zero lines gives "0" and zero warnings gives "--".
     */
    public static String calcWarningDensityR(int warnCount, int srcLines) {
        if (srcLines == 0) {
            return "0";
        }
        if (warnCount == 0) {
            return "--";
        }
        double density = calcWarningDensityImpl(warnCount, srcLines);
        // When the density rounds to 0, it divides directly to avoid dividing by zero. For
        // example, 1 warning in 3,000,000 lines gives 3000000.
        double densityR = density == 0 ? (double) srcLines / warnCount : 1000.0 / density;
        if (densityR >= 10) {
            return "" + (int) densityR;
        } else if (densityR >= 1) {
            double delta = 0.1;
            if (Math.abs(densityR - (Math.round(10 * densityR) / 10)) < delta) {
                return "" + (Math.round(10 * densityR) / 10);
            } else {
                return String.format(Locale.US, "%.1f", densityR);
            }
        }
        return "" + densityR;
    }
}
