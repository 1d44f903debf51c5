/*
 * Paging filter: verify skips from entries, accepts count, then tallies later entries in
 * remaining; from=2, count=3 over seven entries accepts entries 3–5, remaining 2.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;
import ru.lanbetor.svace.projectdir.util.filtering.Filter;

class CountFilter extends Filter<SvaceWarningEntry> {
	private int from, count;
	public int remaining = 0;
	
	public CountFilter(int from, int count) {
		this.from = from;
		this.count = count;
	}

	@Override
	public boolean verify(SvaceWarningEntry entry) {
		if (from-- <= 0) {
			if (count-- > 0) {
				return true;
			}
			++remaining;
		}
		return false;
	}

}
