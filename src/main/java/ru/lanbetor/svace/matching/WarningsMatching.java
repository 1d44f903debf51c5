/*
 * Splits two warning sets into groups by file and line, then matches the warnings inside each
 * location by an id made of line, file, function and, when compareDetails is set, details. Every
 * warning is sorted into the first-only set, the second-only set, the common set or a matched
 * pair. All of the work runs once in the constructor, and the getters only expose the results. The
 * two only-sets are returned as unmodifiable views, while the common sets are returned as the live
 * fields.
 */
package ru.lanbetor.svace.matching;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.location.SourceOnlyLocation;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.HashUtils;
import ru.lanbetor.svace.util.NonNullPair;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Расчитывает попарное соответствие элементов двух множеств предупреждений.
 * На основании расчитанного соответствия вычисляются уникальные для каждого множества предупреждения,
 * с помощью методов getOnly1Set(), getOnly2Set();
 * пары одинаковых с точки зрения сравнения предупреждений - getCommonPairs()
 *
 * Пока для сравнения используются линия в файле, путь к файлу, исходная функция, в которой сработал анализатор.
 */
public class WarningsMatching {

	private final boolean compareDetails;

	private final Set<Warning> only1 = CollectionUtils.createHashSet();
	private final Set<Warning> only2 = CollectionUtils.createHashSet();
	private final Set<Warning> common = CollectionUtils.createHashSet();
	private final Set<NonNullPair<Warning, Warning>> commonPairs = CollectionUtils.createHashSet();

	/**
	 * Конструктор, расчитывающий соответствие.
	 * @param compareDetails - флаг, определяющий, учитываются ли при сравнении детали предупреждения
	 * (getDetails())
	 * @param warns1 Коллекция предупреждений 1
	 * @param warns2 Коллекция предупреждений 2
	 */
	public WarningsMatching(Set<Warning> warns1, Set<Warning> warns2, boolean compareDetails) {
		// This must be assigned before diff runs, because the WarnId hashCode and equals methods
		// and the comparator inside diff all read it.
		this.compareDetails = compareDetails;
		diff(warns1, warns2, only1, only2, common, commonPairs);
	}

	/**
	 * @return множество предупреждений, имеющихся только в первом множестве (установленном в конструкторе)
	 */
	public Set<Warning> getOnly1Set() {
		return Collections.unmodifiableSet(only1);
	}

	/**
	 * @return множество предупреждений, имеющихся только во втором множестве (установленном в конструкторе)
	 */
	public Set<Warning> getOnly2Set() {
		return Collections.unmodifiableSet(only2);
	}

	/**
	 * @return множество пар предупреждений, соответствующих друг другу
	 */
	public Set<NonNullPair<Warning, Warning>> getCommonPairs() {
		return commonPairs;
	}

	/**
	 * Holds the second-set warning for a one-to-one location, and otherwise the first-set group or
	 * the smaller of two unequal groups, so it can mix warnings from both inputs.
	 */
	public Set<Warning> getCommon() {
		return common;
	}

	/**
	 * Serves as the multimap key. It is a non-static inner class so it can read compareDetails.
	 * hashCode uses only line (plus details), while equals also checks file and function, so
	 * warnings with equal ids always hash alike.
	 */
	private class WarnId {
		private final Warning warn;
		WarnId(Warning warn) {
			this.warn = warn;
		}
		@Override
		public int hashCode() {
			if (compareDetails)
				return HashUtils.hash(warn.getLine(), warn.getDetails());
			else
				return HashUtils.hash(warn.getLine());
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof WarningsMatching.WarnId))
				return false;
			WarnId that = (WarningsMatching.WarnId)o;
			boolean res = (warn.getLine() == that.warn.getLine()) &&
					warn.getFile().equals(that.warn.getFile()) &&
					warn.getFunction().equals(that.warn.getFunction());
			if (compareDetails) {
				if (res && warn.getDetails().equals(that.warn.getDetails()))
					return true;
				else
					return false;
			} else {
				return res;
			}
		}
	}
	
	private void diff(Set<Warning> warns1, Set<Warning> warns2, 
			Set<Warning> outOnly1, Set<Warning> outOnly2, 
			Set<Warning> outCommon, Set<NonNullPair<Warning, Warning>> commonPairs) {

		Multimap<SourceLocation, Warning> warnsByLine1 = splitByLines(warns1);
		Multimap<SourceLocation, Warning> warnsByLine2 = splitByLines(warns2);

		// The linked set visits each location once: first the locations of the first set in their
		// order, then those found only in the second set.
		Set<SourceLocation> lines = CollectionUtils.createLinkedHashSet();
		lines.addAll(warnsByLine1.keySet());
		lines.addAll(warnsByLine2.keySet());

		for (SourceLocation loc : lines) {
			Set<Warning> set1 = warnsByLine1.getValueSet(loc);
			Set<Warning> set2 = warnsByLine2.getValueSet(loc);

			// Warnings at one location with equal ids land under a single key, which forms a group
			// that is matched as a whole.
			Multimap<WarnId, Warning> map1 = Multimap.createInstance();
			Multimap<WarnId, Warning> map2 = Multimap.createInstance();
			for (Warning warn : set1) {
				map1.put(new WarnId(warn), warn);
			}
			for (Warning warn : set2) {
				map2.put(new WarnId(warn), warn);
			}

			// For exactly one warning on each side, the two are compared directly: equal ids make
			// them common and a pair, and otherwise each goes to its own only-set.
			if ((set1.size() == 1) && (set2.size() == 1)) {
				Warning warn1 = CollectionUtils.getSoleCollectionElement(set1);
				Warning warn2 = CollectionUtils.getSoleCollectionElement(set2);

				if ((new WarnId(warn1)).equals(new WarnId(warn2))) {
					outCommon.addAll(set2);
					commonPairs.add(NonNullPair.<Warning, Warning>valueOf(warn1, warn2));
				} else {
					outOnly1.add(warn1);
					outOnly2.add(warn2);
				}
			} else {
				Set<WarningsMatching.WarnId> idSet1 = map1.keySet();
				Set<WarningsMatching.WarnId> idSet2 = map2.keySet();

				// An id that is missing from the other side sends its whole group to the matching
				// only-set.
				for (WarningsMatching.WarnId warnId : idSet1) {
					boolean contains2 = idSet2.contains(warnId);
					if (!contains2) {
						outOnly1.addAll(map1.getValueSet(warnId));
					}
				}

				for (WarningsMatching.WarnId warnId : idSet2) {
					boolean contains1 = idSet1.contains(warnId);
					if (!contains1) {
						outOnly2.addAll(map2.getValueSet(warnId));
					}
				}

				// An id present on both sides never reaches an only-set. Its groups are paired
				// when their sizes are equal, or only the smaller group is recorded as common.
				for (WarnId warnId : idSet1) {
					if (idSet2.contains(warnId)) {
						Set<Warning> warnSet1 = map1.getValueSet(warnId);
						Set<Warning> warnSet2 = map2.getValueSet(warnId);
						// Both groups are sorted with the same comparator and paired by index, and
						// a pair is recorded only where the comparator returns 0.
						if (warnSet1.size() == warnSet2.size()) {
							List<Warning> list1 = CollectionUtils.createArrayList(warnSet1);
							List<Warning> list2 = CollectionUtils.createArrayList(warnSet2);
							// Orders warnings by line, then file, then function, then details when
							// compareDetails is set. This mirrors the fields that WarnId compares.
							Comparator<Warning> comp = new Comparator<Warning>(){
									@Override
									public int compare(Warning w1, Warning w2) {
										if (w1 == w2)
											return 0;
										int res = HashUtils.normalizedSub(w1.getLine(), w2.getLine());
										if (res != 0)
											return res;
										res = w1.getFile().compareTo(w2.getFile());
										if (res != 0)
											return res;
										res = w1.getFunction().compareTo(w2.getFunction());
										if (res != 0) {
											return res;
										} else if (compareDetails) {
											res = w1.getDetails().compareTo(w2.getDetails());
										}
										return res;
									}
								};
							Collections.sort(list1, comp);
							Collections.sort(list2, comp);
							for (int i = 0; i < list1.size(); i++) {
								Warning warn1 = list1.get(i);
								Warning warn2 = list2.get(i);
								if (comp.compare(warn1, warn2) == 0) {
									commonPairs.add(NonNullPair.<Warning, Warning>valueOf(warn1, warn2));
								}
							}
							// The first-set group is recorded as common, not the second-set group.
							outCommon.addAll(list1);
						}
						// With unequal sizes no pairs are made. Example: one warning in set 1 and
						// two in set 2 under one id puts the single set-1 warning into common, and
						// the two set-2 warnings go nowhere.
						if (warnSet1.size() < warnSet2.size()) {
							outCommon.addAll(warnSet1);
						} else if (warnSet2.size() < warnSet1.size())
							outCommon.addAll(warnSet2);
					}
				}
			}
		}
	}

	/**
	 * Builds one source location per (file, line) so that diff can process each line separately.
	 */
	private static Multimap<SourceLocation, Warning> splitByLines(Set<Warning> set) {
		Multimap<SourceLocation, Warning> res = Multimap.createInstance();
		for (Warning warn : set) {
			String file = warn.getFile();
			int line = warn.getLine();
			SourceLocation loc = SourceOnlyLocation.createFor(file, line, false);
			res.put(loc, warn);
		}
		return res;
	}
}
