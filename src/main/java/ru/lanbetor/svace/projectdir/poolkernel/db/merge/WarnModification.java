/*
 * Records the changes to one warning: the commit hash at which it is current, and a map from
 * attribute names to their new values.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Collections;
import java.util.Map;

import ru.lanbetor.svace.util.CollectionUtils;

public class WarnModification {
	/**
	 * Stays null until setActualCommit is called.
	 */
	private String actualWarnCommit = null;
	private final Map<String, String> attrChanges = CollectionUtils.createHashMap();

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[\n");
		for (Map.Entry<String, String> entry : attrChanges.entrySet()) {
			result.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
		}
		result.append("]");

		return result.toString();
	}

	public String getActualCommit() {
		return actualWarnCommit;
	}

	public void setActualCommit(String asciiHash) {
		actualWarnCommit = asciiHash;
	}

	public void setAttribute(String name, String value) {
		// A later value for the same name replaces the earlier one; setAttributes follows the same
		// rule for each entry.
		attrChanges.put(name, value);
	}

	public void setAttributes(Map<String, String> data) {
		attrChanges.putAll(data);
	}

	public Map<String, String> getAttributes() {
		// Callers get a read-only view, so every change must go through the setters.
		return Collections.unmodifiableMap(attrChanges);
	}
}
