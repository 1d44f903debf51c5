/*
 * A set kept as a list of distinct elements ordered by comparator, with elements that compare
 * greater placed first. Iteration, toString and equals all follow that descending order. Lookups
 * and inserts share findIndexBefore, which finds the slot just before the insertion point, and
 * isAdded, which checks whether that slot already holds an equal element. Membership is decided by
 * the comparator alone.
 */
package ru.lanbetor.svace.util.containers;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.HashUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

public class SortedArray<K> implements Set<K>, Serializable {

	private static final long serialVersionUID = -4273451061854219968L;
	private final List<K> values = CollectionUtils.createArrayList(1);
	private final Comparator<K> comparator;

	public SortedArray(Comparator<K> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		int index = findIndexBefore((K) o);
		if (isAdded((K) o, index)) {
			return true;
		}
		return false;
	}

	@Override
	public Iterator<K> iterator() {
		return values.iterator();
	}

	@Override
	public Object[] toArray() {
		return values.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return values.toArray(a);
	}

	/**
	 * Below this size a linear scan is used instead of the binary search.
	 */
	private static final int LINEAR_SEARCH_LIMIT = 8;

	/*
		returns index of: 1) element val to add OR 2) element before val to add
	 */
	private int findIndexBefore(K elem) {

		// Both searches assume descending order and return -1 when elem belongs first. With
		// natural order and values [9, 5, 2], adding 4 passes 9 and 5, which compare greater,
		// stops at 2 and returns 1, so insertAfter puts 4 at index 2. Adding 5 returns 1 directly.
		final int size = size();

		if (size() < LINEAR_SEARCH_LIMIT) {

			for (int i = 0; i < size; i++) {
				K cur = values.get(i);
				final int res = comparator.compare(cur, elem);
				if (res == 0) {
					return i;
				}
				else if (res < 0) {
					return i - 1;
				}
			}

			return size - 1;
		}

		int first = 0;
		int last = size;

		while (first < last) {
			final int mid = first + (last - first) / 2;
			final K cur = values.get(mid);

			final int res = comparator.compare(cur, elem);

			if (res == 0) {
				return mid;
			}
			else if (res < 0) {
				last = mid;
			}
			else // cur > val
			{
				first = mid + 1;
			}
		}

		// Here first equals last, the first position whose element compares smaller than elem, so
		// the slot before it is last - 1. When no element compares smaller, this is the last
		// index.
		if (last < size) {
			return last - 1;
		}
		else {
			return size - 1;
		}
	}

	/**
	 * The index may be -1 or may point at a greater element, so the range check must come before
	 * the comparison.
	 */
	private boolean isAdded(K elem, int index) {
		if (index >= 0 && index < size()) {
			K cur = values.get(index);
			if (comparator.compare(cur, elem) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * An index of -1 inserts at the front, and the last index appends at the end.
	 */
	private void insertAfter(K elem, int index) {

		final int newPos = index + 1;

		if (newPos == size()) {
			values.add(elem);
		}
		else {
			values.add(newPos, elem);
		}
	}

	@Override
	public boolean add(K elem) {

		int index = findIndexBefore(elem);
		if (isAdded(elem, index)) {
			return false;
		}

		insertAfter(elem, index);

		return true;
	}

	/**
	 * Single and bulk removal, retainAll and containsAll all throw IllegalStateException.
	 */
	@Override
	public boolean remove(Object o) {
		throw new IllegalStateException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new IllegalStateException();
	}

	@Override
	public boolean addAll(Collection<? extends K> c) {
		boolean changed = false;
		for (K elem : c) {
			if (add(elem)) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new IllegalStateException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new IllegalStateException();
	}

	@Override
	public void clear() {
		values.clear();
	}

	/**
	 * Folds element hashes together in iteration order through HashUtils.hash, in line with the
	 * order-sensitive equals.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		for (Iterator<K> it = iterator(); it.hasNext(); ) {
			hash = HashUtils.hash(hash, Objects.hashCode(it.next()));
		}
		return hash;
	}

	/**
	 * Equal only to another SortedArray holding the same elements in the same order, compared
	 * pairwise with ShorthandUtils.equalsOrNull rather than the comparator.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SortedArray)) {
			return false;
		}
		SortedArray<?> that = (SortedArray<?>) o;
		Iterator<?> it1 = iterator();
		Iterator<?> it2 = that.iterator();
		while (it1.hasNext() && it2.hasNext()) {
			Object val1 = it1.next();
			Object val2 = it2.next();
			if (!ShorthandUtils.equalsOrNull(val1, val2)) {
				return false;
			}
		}
		// If either side still has elements left, the sizes differ.
		if (it1.hasNext() != it2.hasNext()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return values.toString();
	}

}
