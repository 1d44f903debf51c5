package ru.lanbetor.svace.warning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An abstract representation of warning tags */
public class WarningTags implements Serializable {

	private static final long serialVersionUID = -2083425038128309692L;
	/** List of tags */
	private final List<String> tags;

	/** Creates a list of tags */
	private WarningTags(List<String> tags) {
		this.tags = tags;
	}

	/** An empty set of tags */
	public static final WarningTags EMPTY = new WarningTags(Collections.emptyList());

	/** Singleton tag set */
	public static WarningTags tag(String tag) {
		return new WarningTags(Collections.singletonList(tag));
	}

	/** Tag set in which a set of tags is specified by a simple literal set */
	public static WarningTags tags(String... tags) {
		List<String> list = new ArrayList<>(tags.length);
		for (String tag : tags) {
			list.add(tag);
		}
		return new WarningTags(list);
	}

	/**
	 * An empty string maps to EMPTY, because "".split(" ") would give one empty tag. A tag that
	 * contains a space does not survive the round trip; it comes back as several tags.
	 */
	public static WarningTags fromString(String tags) { // parses the tag set got from toStringRepr()
		if (tags.isEmpty()) {
			return EMPTY;
		}
		return tags(tags.split(" "));
	}

	public String toStringRepr() {
		return String.join(" ", tags);
	}


}
