/*
 * Holds one checker's name with its severity and reliability as strings, plus an id from a counter
 * shared by every instance, so ids are distinct and handed out in creation order starting at 0.
 */
package ru.lanbetor.svace.projectdir.api.sample.helpers;

import java.util.concurrent.atomic.AtomicInteger;

import ru.lanbetor.svace.settings.WarnTypePropI;

public class CheckerData {
	public final String name;
	public final String severity;
	public final String reliability;
	public final int id;
	
	public CheckerData(WarnTypePropI data) {
		this(data.getName(), data.getSeverity().toString(), data.getReliability().toString());
	}
	
	CheckerData(String checkerName, String severity, String reliability) {
		this.name = checkerName;
		this.severity = severity;
		this.reliability = reliability;
		this.id = idGen.getAndIncrement();
	}
	
	private final static AtomicInteger idGen = new AtomicInteger();

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder("[").append(id).append("]").append(name).toString();
	}
}
