/*
 * Keeps one CheckerBothData per checker name, created on first request, next to three public
 * counters that callers read and write directly.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BothData {
	public int bothTruePositive = 0;
	public int bothFalsePositive = 0;
	public int bothTotal = 0;
	private final Map<String, CheckerBothData> both = new HashMap<String, CheckerBothData>();
	
	/**
	 * Reflects only whether any checker entry exists; the public counters play no part.
	 */
	public boolean isEmpty()
	{
		return both.isEmpty();
	}
	
	/**
	 * Get-or-create, so asking for a checker registers it and makes isEmpty return false from then
	 * on.
	 */
	public CheckerBothData getForChecker(String checkerName) {
		CheckerBothData data = both.get(checkerName);
		
		if (data == null) {
			data = new CheckerBothData(checkerName);
			both.put(checkerName, data);
		}
		
		return data;
	}

	public Collection<String> getCheckers() {
		return both.keySet();
	}

	public Collection<CheckerBothData> getData() {
		return both.values();
	}
}
