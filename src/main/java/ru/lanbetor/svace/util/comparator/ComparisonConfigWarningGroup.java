/*
 * Pairs a set of base checker names ("from") with the checker names compared against them ("to"),
 * exposed as read-only views.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.Collections;
import java.util.Set;

public class ComparisonConfigWarningGroup {
	public final Set<String> from;
	public final Set<String> to;

	public ComparisonConfigWarningGroup(Set<String> from, Set<String> to) {
		// These are views over the given sets, not copies; ComparisonConfig hands each group
		// freshly created sets.
		this.from = Collections.unmodifiableSet(from);
		this.to = Collections.unmodifiableSet(to);
	}
}
