package ru.lanbetor.svace.plugin.std.warning;

import java.util.Collections;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.StringParseUtils;

/**
 * Class encapsulating a full description of a warning of some class.
 * Consists of:
 * - text of description (same for all warnings of a class)
 * - fingerprint (different for different warnings of a class)
 */
public class WarningDescription {
	private final String text;
	/**
	 * Kept in insertion order and free of duplicates, compared after escaping.
	 */
	private final Set<String> fingerprint;

	public String getText() {
		return text;
	}
	
	public Set<String> getFingerprint() {
		return fingerprint;
	}
	
	public WarningDescription(String text, String fingerprint) {
		// Wraps the single fingerprint in a one-element set.
		this(text, Collections.singleton(fingerprint));
	}
	
	public WarningDescription(String text, Set<String> fingerprints) {
		this.text = text;
		this.fingerprint = CollectionUtils.createLinkedHashSet();
		// Each fingerprint is escaped on entry; inputs that escape to the same string are stored
		// once.
		for (String str : fingerprints)
			this.fingerprint.add(StringParseUtils.escapeChars(str));
	}
}
