/*
 * Evaluation status of a warning, with three spellings: the enum name, a numeric code from 0 to 4,
 * and a display label. fromString and toInteger convert between codes or names and constants.
 * fromDisplayName reads back the labels that getDisplayName produces.
 */
package ru.lanbetor.svace.warning;

import java.util.Locale;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;

public enum EvalWarningStatus implements ISvaceSerializable, ISvaceWarningAttribute {
	Default,
	Goal,
	Scope,
	Bug,
	Unclear;

    /**
     * Accepts the numeric code or the enum name in any case. Anything else, including "0", maps to
     * Default, and a null value throws NullPointerException.
     */
    public static EvalWarningStatus fromString(String value) {
        if (value.equals("1") || value.toLowerCase(Locale.ROOT).equals("goal")) return Goal;
        if (value.equals("2") || value.toLowerCase(Locale.ROOT).equals("scope")) return Scope;
        if (value.equals("3") || value.toLowerCase(Locale.ROOT).equals("bug")) return Bug;
        if (value.equals("4") || value.toLowerCase(Locale.ROOT).equals("unclear")) return Unclear;
        return Default;
    }

    /**
     * Matches display labels, not enum names, ignoring case: "false positive" gives Bug, but "Bug"
     * throws IllegalArgumentException.
     */
    public static EvalWarningStatus fromDisplayName(String name) {
        for (EvalWarningStatus s : values())
            if (s.getDisplayName().equalsIgnoreCase(name))
                return s;
        throw new IllegalArgumentException(name);
    }

	public static String toString(EvalWarningStatus type) {
        switch (type) {
            case Goal: return "Goal";
            case Scope: return "Scope";
            case Bug: return "Bug";
            case Unclear: return "Unclear";
            default: return "Default";
        }
    }

    /**
     * Inverse of the numeric codes accepted by fromString; Default maps to 0.
     */
    public static int toInteger(EvalWarningStatus type) {
        switch (type) {
            case Goal: return 1;
            case Scope: return 2;
            case Bug: return 3;
            case Unclear: return 4;
            default: return 0;
        }
    }

    @Override
    public String getDisplayName() {
        switch (this) {
            case Goal: return "Confirmed";
            case Scope: return "Won't fix";
            case Bug: return "False Positive";
            case Unclear: return "Unclear";
            default: return "Undecided";
        }
    }
}
