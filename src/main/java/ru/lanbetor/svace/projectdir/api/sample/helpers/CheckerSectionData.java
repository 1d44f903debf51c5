/*
 * Pairs a checker section's short name with an id from this class's own counter, which is separate
 * from the checker counter, so a section and a checker may share an id.
 */
package ru.lanbetor.svace.projectdir.api.sample.helpers;

import java.util.concurrent.atomic.AtomicInteger;

import ru.lanbetor.svace.settings.SectionI;

public class CheckerSectionData {
	public final String name;
	public final int id;

	public CheckerSectionData(SectionI data) {
		this(data.getShortName());
	}
	
	CheckerSectionData(String name) {
		this.name = name;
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
		// Rendered as {id}name; the braces tell sections apart from checkers' [id]name.
		return new StringBuilder("{").append(id).append("}").append(name).toString();
	}
	
}
