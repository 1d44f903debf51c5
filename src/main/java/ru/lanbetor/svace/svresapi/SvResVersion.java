/*
 * Labels the results format with a major number, a minor number and a description, and converts to
 * and from text. curVersion gives the version written by the helpers.
 */
package ru.lanbetor.svace.svresapi;

import java.io.Serializable;

public class SvResVersion implements Serializable {
	private static final long serialVersionUID = -1385941484593160649L;

	private final int majorVersion;
	private final int minorVersion;
	private final String description;

	public static SvResVersion curVersion() {
		return new SvResVersion(2,5,"Svace results format");
	}

	public SvResVersion(int majorVersion_, int minorVersion_, String description_) {
		majorVersion = majorVersion_;
		minorVersion = minorVersion_;
		description = description_;
	}

	public int majorVersion() { return majorVersion; }
	public int minorVersion() { return minorVersion; }
	public String description() { return description; }

	public String toString() {
		return majorVersion + "." + minorVersion + ":" + description;
	}

	/**
	 * Returns null when str is null or lacks a dot followed later by a colon, and non-numeric
	 * parts throw NumberFormatException. "2.5:Svace results format" gives major 2, minor 5 and the
	 * rest as description. Only the first colon after the dot splits, so colons inside the
	 * description survive.
	 */
	public static SvResVersion fromString(String str) {
		if (str == null)
			return null;

		int dot1 = str.indexOf(".");
		if (dot1 == -1)
			return null;

		int semicolon = str.indexOf(":", dot1 + 1);
		if (semicolon == -1)
			return null;

		String majorStr = str.substring(0, dot1);
		String minorStr = str.substring(dot1+1, semicolon);

		SvResVersion version = new SvResVersion(
				Integer.parseInt(majorStr),
				Integer.parseInt(minorStr),
				str.substring(semicolon + 1)
		);
		return version;
	}
}
