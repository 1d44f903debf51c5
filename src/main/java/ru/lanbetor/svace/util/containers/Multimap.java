/*
 * Maps each key to a set of distinct values. The key map comes from the constructor, and each
 * value set is made by the subclass's createSet the first time its key gets a value. The static
 * factories pick a private subclass that fixes how keys and values are ordered and stored, or wrap
 * another multimap as a read-only view. remove, filter and removeValue drop a key once its set
 * becomes empty. getValueSet hands out read-only views, while getKey2valueSet and entrySet expose
 * the live backing map.
 */
package ru.lanbetor.svace.util.containers;

import gnu.trove.set.hash.TLinkedHashSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import ru.lanbetor.svace.util.CollectionUtils;

@SuppressWarnings("UnusedDeclaration")
public abstract class Multimap<K, V> implements Serializable {

	private static final long serialVersionUID = -1575159193975171807L;

	/**
	 * Backing map from each key to its value set. Its type comes from the subclass constructor,
	 * and its sets come from createSet, except in the singleton and unmodifiable variants.
	 */
	private final Map<K, Set<V>> key2valueSet;

	/**
	 * Holds exactly one pair in the JDK's immutable singleton collections. The put methods and
	 * createSet throw UnsupportedOperationException, and removing the held pair fails because the
	 * singleton map and set reject changes.
	 */
	private static class MultimapSingleton<K, V> extends Multimap<K, V> {
		private static final long serialVersionUID = -897672214292992645L;

		private MultimapSingleton(K key, V value) {
			super(Collections.singletonMap(key, Collections.singleton(value)));
		}

		@Override
		protected Set<V> createSet() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean put(K key, V value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean putAll(K key, Collection<? extends V> values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean putAll(Multimap<K, V> other) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Default variant, used by createInstance, copy, both createReverseMap overloads and the
	 * stream collector: keys go in createLinkedHashMap and values in createLinkedHashSet sets.
	 */
	private static class MultimapImpl<K, V> extends Multimap<K, V> {

		private static final long serialVersionUID = -827672219292692045L;

		private MultimapImpl() {
			super(CollectionUtils.createLinkedHashMap());
		}

		@Override
		protected Set<V> createSet() {
			return CollectionUtils.createLinkedHashSet();
		}

	}

	/**
	 * Uses the same key map as MultimapImpl, but each value set is a Trove TLinkedHashSet.
	 */
	private static class MultimapTroveImpl<K, V> extends Multimap<K, V> {

		private static final long serialVersionUID = 926588176894773104L;

		private MultimapTroveImpl() {
			super(CollectionUtils.createLinkedHashMap());
		}

		@Override
		protected Set<V> createSet() {
			return new TLinkedHashSet<V>();
		}

	}

	/**
	 * Keys live in a tree map and values in tree sets. The no-argument constructor passes no
	 * comparator to either, which is why createSet falls back to the no-argument tree-set factory
	 * when comparator is null.
	 */
	private static class MultimapSorted<K, V> extends Multimap<K, V> {

		private static final long serialVersionUID = 8381311114761429763L;

		private final Comparator<V> comparator;

		@SuppressWarnings("unchecked")
		private MultimapSorted(Comparator<K> comparatorK, Comparator<V> comparatorV) {
			super(CollectionUtils.<K, Set<V>> createTreeMap(comparatorK));
			comparator = comparatorV;
		}

		@SuppressWarnings("unchecked")
		private MultimapSorted() {
			super(CollectionUtils.<K, Set<V>> createTreeMap());
			comparator = null;
		}

		@Override
		protected Set<V> createSet() {
			if (comparator == null) {
				return CollectionUtils.<V> createTreeSet();
			}
			else {
				return CollectionUtils.createTreeSet(comparator);
			}
		}

	}

	/**
	 * Keeps keys in a tree map and each key's values in a SortedArray ordered by comparatorV.
	 * SortedArray.remove throws IllegalStateException, so remove(key, value) on a stored key of
	 * this variant throws as well.
	 */
	private static class MultimapSortedEx<K, V> extends Multimap<K, V> {

		private static final long serialVersionUID = 8381321114761429763L;

		private final Comparator<V> comparator;

		@SuppressWarnings("unchecked")
		private MultimapSortedEx(Comparator<K> comparatorK, Comparator<V> comparatorV) {
			super(CollectionUtils.<K, Set<V>> createTreeMap(comparatorK));
			comparator = comparatorV;
		}

		@Override
		protected Set<V> createSet() {
			return new SortedArray<V>(comparator);
		}

	}

	/**
	 * Keys sit in the same linked-hash key map as MultimapImpl, while each key's values sit in a
	 * tree set. createCompact builds this variant with a value comparator.
	 */
	private static class MultimapValueSorted<K, V> extends Multimap<K, V> {

		private static final long serialVersionUID = -3215998365220168407L;

		private final Comparator<V> comparator;

		@SuppressWarnings("unchecked")
		private MultimapValueSorted(Comparator<V> comparatorV) {
			super(CollectionUtils.createLinkedHashMap());
			comparator = comparatorV;
		}

		@SuppressWarnings("unchecked")
		private MultimapValueSorted() {
			super(CollectionUtils.createLinkedHashMap());
			comparator = null;
		}

		@Override
		protected Set<V> createSet() {
			if (comparator == null) {
				return CollectionUtils.createTreeSet();
			}
			else {
				return CollectionUtils.createTreeSet(comparator);
			}
		}

	}

	/**
	 * Overrides its parent's Trove set, so its value sets are the same small linked-hash sets as
	 * MultimapImplEconomize. The two variants differ only in runtime class, which equals compares.
	 */
	private static class MultimapTroveImplEconomize<K, V> extends MultimapTroveImpl<K, V> {

		private static final long serialVersionUID = 556597447764192325L;

		@Override
		protected Set<V> createSet() {
			return CollectionUtils.createUsuallySmallLinkedHashSet(1);
		}

	}

	private static class MultimapImplEconomize<K, V> extends MultimapImpl<K, V> {

		private static final long serialVersionUID = 1784800895680053871L;

		@Override
		protected Set<V> createSet() {
			return CollectionUtils.createUsuallySmallLinkedHashSet(1);
		}

	}

	/**
	 * Every subclass passes its key map through here. From then on the base class alone reads and
	 * mutates it.
	 */
	private Multimap(Map<K, Set<V>> key2valueSet) {
		this.key2valueSet = key2valueSet;
	}

	public static <K, V> Multimap<K, V> createSingleton(K key, V value) {
		MultimapSingleton<K, V> res = new MultimapSingleton<K, V>(key, value);
		return res;
	}

	public static <K, V> Multimap<K, V> createInstance() {
		return new MultimapImpl<K, V>();
	}

	public static <K, V> Multimap<K, V> createSortedInstance(Comparator<K> comparatorK,
	                                                         Comparator<V> comparatorV) {
		return new MultimapSorted<K, V>(comparatorK, comparatorV);
	}

	public static <K, V> Multimap<K, V> createSortedInstance() {
		return new MultimapSorted<K, V>();
	}

	public static <K, V> Multimap<K, V> createCompact(Comparator<V> comparator) {
		return new MultimapValueSorted<K, V>(comparator);
	}

	public static <K, V> Multimap<K, V> createSortedInstanceEx(Comparator<K> comparatorK,
	                                                           Comparator<V> comparatorV) {
		return new MultimapSortedEx<K, V>(comparatorK, comparatorV);
	}

	/**
	 * Static, non-final switch read on each createEconomizeInstance call; true selects the
	 * Trove-derived variant.
	 */
	private static boolean useTroveImple = true;

	public static <K, V> Multimap<K, V> createEconomizeInstance() {
		if (useTroveImple) {
			return new MultimapTroveImplEconomize<K, V>();
		}
		else {
			return new MultimapImplEconomize<K, V>();
		}
	}

	/**
	 * Swaps every pair, so {a=[1,2], b=[1]} becomes {1=[a,b], 2=[a]}. The result is always a
	 * createInstance map, whatever variant srcMap is.
	 */
	public static <K, V> Multimap<K, V> createReverseMap(Multimap<V, K> srcMap) {
		final Multimap<K, V> dstMap = createInstance();
		for (V key : srcMap.keySet()) {
			final Set<K> valSet = srcMap.getValueSet(key);
			for (K val : valSet) {
				dstMap.put(val, key);
			}
		}
		return dstMap;
	}

	/**
	 * Each entry's value becomes a key, so entries sharing a value gather under it: {x=1, y=1}
	 * gives {1=[x,y]}.
	 */
	public static <K, V> Multimap<K, V> createReverseMap(Map<V, K> srcMap) {
		final Multimap<K, V> dstMap = createInstance();
		for (Map.Entry<V, K> entry : srcMap.entrySet()) {
			dstMap.put(entry.getValue(), entry.getKey());
		}
		return dstMap;
	}

	/**
	 * Read-only view over map. Reads delegate to it, so later changes to map show through, and the
	 * mutators throw IllegalStateException. Its own backing map stays empty, and the overridden
	 * methods never touch it.
	 */
	private static class UnmodifiableMultimap<K, V> extends Multimap<K, V> {

		private static final long serialVersionUID = -827673219222692045L;

		private Multimap<K, V> map;

		private UnmodifiableMultimap(Multimap<K, V> map) {
			super(CollectionUtils.<K, Set<V>> createLinkedHashMap());
			this.map = map;
		}

		@Override
		protected Set<V> createSet() {
			throw new IllegalStateException();
		}

		@Override
		public void sub(Multimap<K, V> arg) {
			error();
		}

		@Override
		public int totalSize() {
			return map.totalSize();
		}

		@Override
		public String toString() {
			return map.toString();
		}

		@Override
		public Set<V> allValueSet() {
			return Collections.unmodifiableSet(map.allValueSet());
		}

		@Override
		public void clear() {
			error();
		}

		@Override
		public boolean contains(Object key, Object value) {
			return map.contains(key, value);
		}

		@Override
		public boolean containsKey(K key) {
			return map.containsKey(key);
		}

		@Override
		public Multimap<K, V> copy() {
			// Returns a separate, modifiable copy of the wrapped map, not another view.
			return map.copy();
		}

		@Override
		public Map<K, Set<V>> getKey2valueSet() {
			return Collections.unmodifiableMap(map.getKey2valueSet());
		}

		@Override
		public int hashCode() {
			return map.hashCode();
		}

		@Override
		public Set<K> keySet() {
			return Collections.unmodifiableSet(map.keySet());
		}

		@Override
		public boolean put(K key, V value) {
			throw new IllegalStateException();
		}

		@Override
		public boolean putAll(K key, Collection<? extends V> values) {
			throw new IllegalStateException();
		}

		@Override
		public boolean putAll(Multimap<K, V> other) {
			throw new IllegalStateException();
		}

		@Override
		public boolean remove(K key, V value) {
			throw new IllegalStateException();
		}

		@Override
		public void removeValue(V value) {
			error();
		}

		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public Set<V> getValueSet(K key) {
			return Collections.unmodifiableSet(map.getValueSet(key));
		}

		@Override
		public void removeKey(K key) {
			error();
		}

		@Override
		public void removeValues(Set<? extends V> values) {
			error();
		}

		@Override
		public void filter(Filter<K, V> filter) {
			error();
		}

		@Override
		public Set<Map.Entry<K, Set<V>>> entrySet() {
			return Collections.unmodifiableSet(map.entrySet());
		}

		private void error() {
			throw new IllegalStateException();
		}
	}

	public static <K, V> Multimap<K, V> createUnmodifiableMultimap(Multimap<K, V> map) {
		return new UnmodifiableMultimap<K, V>(map);
	}

	/**
	 * Called by requestValueSet when a key gets its first value. The set returned decides value
	 * order and which values count as duplicates for that key.
	 */
	protected abstract Set<V> createSet();

	/**
	 * A true answer from Filter means remove. If filter(key) is true, the key goes with all its
	 * values. Otherwise each value for which filter(key, value) is true is removed, and the key
	 * goes once its set is empty. All removal goes through the iterators, so the loops keep
	 * working while the map they walk shrinks.
	 */
	public void filter(Filter<K, V> filter) {
		Iterator<K> keyIt = key2valueSet.keySet().iterator();
		while (keyIt.hasNext()) {
			K key = keyIt.next();
			if (filter.filter(key)) {
				keyIt.remove();
			}
			else {
				Set<V> set = key2valueSet.get(key);
				Iterator<V> valueIt = set.iterator();
				while (valueIt.hasNext()) {
					V value = valueIt.next();
					if (filter.filter(key, value)) {
						valueIt.remove();
					}
				}
				if (set.isEmpty()) {
					keyIt.remove();
				}
			}
		}
	}

	/**
	 * Creates and stores the set on first use. As a result, putAll with an empty collection still
	 * leaves the key mapped to an empty set.
	 */
	private Set<V> requestValueSet(K key) {
		Set<V> valueSet = key2valueSet.get(key);
		if (valueSet == null) {
			valueSet = createSet();
			key2valueSet.put(key, valueSet);
		}
		return valueSet;
	}

	/**
	 * Returns the value set's add result, so false means the pair was already present.
	 */
	public boolean put(K key, V value) {
		return requestValueSet(key).add(value);
	}

	public boolean putAll(K key, Collection<? extends V> values) {
		return requestValueSet(key).addAll(values);
	}

	/**
	 * Returns true when at least one key's set changed. Values are copied key by key through
	 * putAll(K, Collection).
	 */
	public boolean putAll(Multimap<K, V> other) {
		boolean res = false;
		for (K key : other.keySet()) {
			if (putAll(key, other.getValueSet(key))) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Drops the key when its last value goes. It goes through removeKey so that subclass overrides
	 * apply.
	 */
	public boolean remove(K key, V value) {
		Set<V> valueSet = key2valueSet.get(key);
		if (valueSet == null) {
			return false;
		}
		boolean was = valueSet.remove(value);
		if (valueSet.isEmpty()) {
			removeKey(key);
		}
		return was;
	}

	public boolean remove(Multimap<K, V> rmMap) {
		boolean was = false;

		for (K key : rmMap.keySet()) {
			for (V val : rmMap.getValueSet(key)) {
				if (remove(key, val)) {
					was = true;
				}
			}
		}
		return was;
	}

	public boolean contains(Object key, Object value) {
		Set<V> valueSet = key2valueSet.get(key);
		if (valueSet == null) {
			return false;
		}
		else {
			return valueSet.contains(value);
		}
	}

	public void removeKey(K key) {
		key2valueSet.remove(key);
	}

	/**
	 * Always builds a MultimapImpl, so this instance's comparators and set kinds are not kept.
	 * Pairs are added in this map's iteration order.
	 */
	public Multimap<K, V> copy() {
		final Multimap<K, V> res = createInstance();
		for (Map.Entry<K, Set<V>> en : key2valueSet.entrySet()) {
			res.putAll(en.getKey(), en.getValue());
		}
		return res;
	}

	public void removeValue(V value) {
		// Keys are copied into a list first because removeKey changes the key map during the loop.
		// A key whose only value is the given value is dropped whole; otherwise just that one pair
		// is removed.
		List<K> keys = CollectionUtils.createArrayList(key2valueSet.keySet());
		for (K key : keys) {
			Set<V> values = getValueSet(key);
			if (values.contains(value)) {
				if (values.size() == 1) {
					removeKey(key);
				}
				else {
					remove(key, value);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole map. It reverses the map into value-to-keys form, clears this map,
	 * deletes the unwanted values from the reversed map's keys, then refills this map from what is
	 * left. The clear must come before the refill, and the early return for an empty set skips the
	 * rebuild entirely.
	 */
	public void removeValues(Set<? extends V> values) {

		if (values.isEmpty()) {
			return;
		}

		Multimap<V, K> revertMap = CollectionUtils.revertMap(this);
		clear();
		for (V val : values) {
			revertMap.removeKey(val);
		}
		CollectionUtils.revertFillMap(this, revertMap);

	}

	public void clear() {
		key2valueSet.clear();
	}

	public Set<K> keySet() {
		return key2valueSet.keySet();
	}

	/**
	 * Builds the full reversed map on every call and returns its key set, which holds the distinct
	 * values. The cost grows with totalSize.
	 */
	public Set<V> allValueSet() {

		final Multimap<V, K> revertMap = CollectionUtils.revertMap(this);
		return revertMap.keySet();
	}

	/**
	 * Counts pairs, not keys: {a=[1,2], b=[1]} gives 3.
	 */
	public int totalSize() {
		int result = 0;
		for (Map.Entry<K, Set<V>> entry : entrySet()) {
			result += entry.getValue().size();
		}
		return result;
	}

	/**
	 * Never returns null. An absent key gives an empty set, and a present key gives a read-only
	 * view of its live set.
	 */
	public Set<V> getValueSet(K key) {
		Set<V> valueSet = key2valueSet.get(key);
		if (valueSet == null) {
			return Collections.emptySet();
		}
		else {
			return Collections.unmodifiableSet(valueSet);
		}
	}

	public boolean containsKey(K key) {
		return key2valueSet.containsKey(key);
	}

	/**
	 * Returns the live backing map. Changes made through it skip the upkeep done by remove and
	 * filter, such as dropping emptied keys.
	 */
	public Map<K, Set<V>> getKey2valueSet() {
		return key2valueSet;
	}

	public boolean isEmpty() {
		return key2valueSet.isEmpty();
	}

	@Override
	public String toString() {
		return key2valueSet.toString();
	}

	public Set<Map.Entry<K, Set<V>>> entrySet() {
		return key2valueSet.entrySet();
	}

	/**
	 * Requires the same runtime class, so two variants holding the same pairs are unequal.
	 * Contents are compared through getKey2valueSet, which the unmodifiable wrapper redirects to
	 * its wrapped map.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Multimap<?, ?> multimap = (Multimap<?, ?>) o;

		return getKey2valueSet().equals(multimap.getKey2valueSet());
	}

	@Override
	public int hashCode() {
		return key2valueSet.hashCode();
	}

	/**
	 * Makes the same removals as remove(Multimap) but does not report whether anything changed.
	 */
	public void sub(Multimap<K, V> arg) {
		for (K key : arg.keySet()) {
			for (V val : arg.getValueSet(key)) {
				remove(key, val);
			}
		}
	}

	/**
	 * Each stream element yields one pair through keyMapper and valueMapper. A repeated pair
	 * collapses into the one already in the key's value set.
	 */
	public static <T, K, V> Collector<T, Multimap<K, V>, Multimap<K, V>> getCollector(
			Function<T, K> keyMapper, Function<T, V> valueMapper) {
		return new MultimapCollector<>(keyMapper, valueMapper);
	}

	/**
	 * Both methods return true to mean remove. filter(key) is asked first and decides for the
	 * whole key.
	 */
	public interface Filter<K, V> {
		boolean filter(K key, V value);
		boolean filter(K key);
	}

	private static class MultimapCollector<K, V, T>
			implements Collector<T, Multimap<K, V>, Multimap<K, V>> {
		private final Function<T, K> keyMapper;
		private final Function<T, V> valueMapper;

		public MultimapCollector(Function<T, K> keyMapper, Function<T, V> valueMapper) {
			this.keyMapper = keyMapper;
			this.valueMapper = valueMapper;
		}

		@Override
		public Supplier<Multimap<K, V>> supplier() {
			return Multimap::createInstance;
		}

		@Override
		public BiConsumer<Multimap<K, V>, T> accumulator() {
			return (mmap, pair) -> mmap.put(keyMapper.apply(pair), valueMapper.apply(pair));
		}

		@Override
		public BinaryOperator<Multimap<K, V>> combiner() {
			// Used to merge partial results of a parallel stream: the second map is poured into
			// the first, and the first is returned.
			return (mmap1, mmap2) -> {
				mmap1.putAll(mmap2);
				return mmap1;
			};
		}

		@Override
		public Function<Multimap<K, V>, Multimap<K, V>> finisher() {
			return m -> m;
		}

		/**
		 * UNORDERED because pairs land in sets and partial maps may merge in any order.
		 * IDENTITY_FINISH because the finisher returns the accumulated map unchanged.
		 */
		@Override
		public Set<Characteristics> characteristics() {
			return CollectionUtils.createHashSet(Characteristics.UNORDERED,
													Characteristics.IDENTITY_FINISH);
		}
	}
}
