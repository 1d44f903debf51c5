package ru.lanbetor.svace.util;

import static ru.lanbetor.svace.util.ShorthandUtils.requireStrict;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TLinkedHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Factory and helper methods for collections. Unless DETERMINISTIC_COLLECTIONS is "no", the
 * createHashSet family returns insertion-ordered sets, so iteration order repeats between runs;
 * createHashMap() always gives a LinkedHashMap.
 */
public class CollectionUtils {

    /**
     * Only static members; no instances are made.
     */
    private CollectionUtils()/*PCSV:DOU_DOWN_UNIV*/
    {
    }

    /**
     * Fixed once, when the class initializes. Changing the property afterwards has no effect in
     * this JVM.
     */
    private static final boolean useDetermCollectionsAlways = getOptionForDeterministicCollections();

    /**
     * Reads the JVM system property DETERMINISTIC_COLLECTIONS. When it is unset the result is
     * useTrove, which is true, so by default the set factories return insertion-ordered sets. Only
     * the exact strings "yes" and "no" are accepted, so "YES" is rejected too. Any other value
     * throws while the class initializes, and CollectionUtils stays unusable for the rest of the
     * run.
     */
    private static boolean getOptionForDeterministicCollections() {
        final String setting = System.getProperty("DETERMINISTIC_COLLECTIONS");
        if (setting == null)
            return useTrove; /// Default value
        if (setting.equals("yes"))
            return true;
        if (setting.equals("no"))
            return false;
        throw new RuntimeException("Error: environment variable DETERMINISTIC_COLLECTIONS has been set to invalid value " + setting + ". You could specify only 'yes' or 'no'.");
    }

    public static <T> Set<T> createHashSet() {
        if (useDetermCollectionsAlways)
            return createLinkedHashSet();
        else
            return new THashSet<>();
    }

    /**
     * Ignores DETERMINISTIC_COLLECTIONS. Iteration order is not tied to insertion order, so use
     * this only where order does not matter.
     */
    public static <T> Set<T> createHashSet2() {
        return new THashSet<>();
    }

    public static <T> Set<T> createConcurrentHashSet() {
        // Backed by a ConcurrentHashMap, so null elements throw NullPointerException and iteration
        // order is unspecified.
        Map<T, Boolean> map = createConcurrentHashMap();
        return Collections.newSetFromMap(map);
    }

    public static <T> Set<T> createHashSet(int initialCapacity) {
        if (useDetermCollectionsAlways)
            return createLinkedHashSet(initialCapacity);
        else
            return new THashSet<>(initialCapacity);
    }

    /**
     * Always insertion-ordered, whatever DETERMINISTIC_COLLECTIONS says. A null array gives an
     * immutable empty set.
     */
    public static <T> Set<T> createHashSet(T... orig) {
        return createLinkedHashSet(orig);
    }

    public static <T> Set<T> createHashSet(Collection<T> orig) {
        // Both branches produce an insertion-ordered TLinkedHashSet. An element duplicated in orig
        // keeps its first position.
        if (useDetermCollectionsAlways)
            return createLinkedHashSet(orig);
        else
            return new TLinkedHashSet<>(orig);
    }

    public static <T> Set<T> createLinkedHashSet(int initialCapacity) {
        return new TLinkedHashSet<>(initialCapacity);
    }

    public static <T> Set<T> createUsuallySmallLinkedHashSet(final int initialCapacity) {
        return new TLinkedHashSet<>(initialCapacity, smallLoadFactor);
    }

    public static <T> Set<T> createUsuallySmallLinkedHashSet(final T... orig) {
        Set<T> res = new TLinkedHashSet<>(orig.length, smallLoadFactor);
        Collections.addAll(res, orig);
        return res;
    }

    public static <T> Set<T> createLinkedHashSet() {
        return new TLinkedHashSet<>();
    }

    /**
     * Creates set preserving the original order of elements of a specified
     * array.
     */
    public static <T> Set<T> createLinkedHashSet(T[] orig) {
        // A null array yields the immutable Collections.emptySet(). Adding to it throws
        // UnsupportedOperationException, and requireLinkedSet rejects it.
        if (orig == null)
            return Collections.emptySet();
        final Set<T> res = createLinkedHashSet(orig.length);
        for (final T elem : orig) {
            res.add(elem);
        }
        return res;
    }

    /**
     * Creates set preserving original order. Possible duplicated members of the
     * collection will be eliminated.
     */
    public static <T> Set<T> createLinkedHashSet(Collection<? extends T> elements) {
        return new TLinkedHashSet<T>(elements);
    }

    public interface FilterPredicate<T> {
        boolean isAccept(T elem);
    }

    public static <T> Set<T> createFilteredSet(Collection<? extends T> orig, Set<T> filter) {
        Set<T> res = createLinkedHashSet();
        // Keeps the elements of orig that are absent from filter, in orig's order, each once.
        for (T elem : orig) {
            if (!filter.contains(elem))
                res.add(elem);
        }
        return res;
    }

    public static <T> Set<T> createTreeSet() {
        return new TreeSet<T>();
    }

    public static <T> TreeSet<T> createTreeSet(Comparator<? super T> comparator) {
        return new TreeSet<T>(comparator);
    }

    public static <K, V> TreeMap<K, V> createTreeMap() {
        return new TreeMap<K, V>();
    }

    public static <K, V> TreeMap<K, V> createTreeMap(Comparator<? super K> comparator) {
        return new TreeMap<K, V>(comparator);
    }

    public static <T> LinkedList<T> createLinkedList() {
        return new LinkedList<T>();
    }

    public static <T> LinkedList<T> createLinkedList(Collection<? extends T> c) {
        return new LinkedList<T>(c);
    }

    public static <T> LinkedList<T> createLinkedList(Iterable<? extends T> c) {
        LinkedList<T> list = new LinkedList<>();
        for (T t : c)
            list.add(t);
        return list;
    }

    public static <T1, T2> Map<T1, T2> createHashMap() {
        return new LinkedHashMap<T1, T2>();
    }

    public static <T1, T2> Map<T1, T2> createHashMap2() {
        return new THashMap<T1, T2>();
    }

    public static <T1, T2> ConcurrentHashMap<T1, T2> createConcurrentHashMap() {
        return new ConcurrentHashMap<T1, T2>();
    }

    public static <T1, T2> Map<T1, T2> createSynchronizedHashMap() {
        // As with any Collections.synchronizedMap wrapper, iterating the returned map requires
        // synchronizing on it manually.
        return Collections.synchronizedMap(createHashMap());
    }

    public static <T1, T2> Map<T1, T2> createSynchronizedLinkedHashMap() {
        return Collections.synchronizedMap(createLinkedHashMap());
    }

    public static <T1, T2> ThreadLocal<LinkedHashMap<T1, T2>> createThreadLocalLinkenHashMap() {
        // No initial value: get() returns null in each thread until set() is called in that
        // thread.
        return new ThreadLocal<LinkedHashMap<T1, T2>>();
    }

    public static <T> Set<T> createSynchronizedLinkedHashSet() {
        return Collections.synchronizedSet(createLinkedHashSet());
    }

    public static <T> Set<T> createSynchronizedHashSet() {
        return Collections.synchronizedSet(createHashSet());
    }

    public static <T> List<T> createSynchronizedArrayList() {
        return Collections.synchronizedList(createArrayList());
    }

    public static <T1, T2> Map<T1, T2> createHashMapEx(boolean isSingleThread) {
        if (isSingleThread) {
            return createHashMap();
        } else {
            return createSynchronizedHashMap();
        }
    }

    /**
     * Creates "usual" hash map containing data from provided collection.
     * Preserves the original order of the data.
     */
    public static <T1, T2> Map<T1, T2> createHashMap(Map<T1, T2> collection) {
        if (useDetermCollectionsAlways)
            return createLinkedHashMap(collection);
        else {
            Map<T1, T2> res = new LinkedHashMap<T1, T2>(collection);
            return res;
        }
    }

    private static final float smallLoadFactor = 4;

    /**
     * Creates linked hash map. Just use {@link java.util.LinkedHashMap} class directly.
     *
     * @param size The size of future map.
     */
    public static <T1, T2> Map<T1, T2> createUsuallySmallHashMap(int size) {
        // A load factor of 4 lets java.util.HashMap grow only after size exceeds 4 times the table
        // length. Example: size 3 rounds up to a 4-bucket table, which holds 16 entries before
        // resizing. This trades lookup speed for memory.
        return createUsuallySmallHashMap(size, smallLoadFactor);
    }

    /**
     * Creates hash map. Just use {@link java.util.LinkedHashMap} class directly.
     *
     * @param size The size of future map.
     */
    public static <T1, T2> Map<T1, T2> createUsuallySmallHashMap(int size, float loadFactor) {
        return new LinkedHashMap<>(size, loadFactor);
    }

    /**
     * Creates linked hash map. Just use {@link java.util.LinkedHashMap} class directly.
     *
     * @param capacity The initial capacity of future map.
     */
    public static <T1, T2> Map<T1, T2> createHashMap(int capacity) {
        return new LinkedHashMap<T1, T2>(capacity);
    }

    /**
     * Creates hash map assuming the specified map is usually small.
     */
    public static <T1, T2> Map<T1, T2> createSmallHashMap(Map<T1, T2> collection) {
        Map<T1, T2> res = createUsuallySmallHashMap(collection.size());
        res.putAll(collection);
        return res;
    }

    /**
     * Creates empty linked hash map.
     */
    public static <T1, T2> LinkedHashMap<T1, T2> createLinkedHashMap() {
        return new LinkedHashMap<T1, T2>();
    }

    public static <T1, T2> LinkedHashMap<T1, T2> createLinkedHashMap(Map<T1, T2> collection) {
        return new LinkedHashMap<T1, T2>(collection);
    }

    public static <T> T getSoleCollectionElement(Collection<T> collection) {
        // Requires exactly one element. An empty or larger collection fails the check before any
        // iteration.
        requireStrict(collection.size() == 1, "Collection size is not equal to 1");
        return collection.iterator().next();
    }

    public static <T> ArrayList<T> createArrayList() {
        return new ArrayList<>();
    }

    public static <T> ArrayList<T> createArrayList(int size) {
        return new ArrayList<>(size);
    }

    public static <T> List<T> createArrayList(T[] orig) {
        ArrayList<T> res = new ArrayList<T>(orig.length);
        for (final T val : orig) {
            res.add(val);
        }
        return res;
    }

    public static <T> List<T> createArrayList(Collection<T> orig) {
        List<T> res = new ArrayList<T>(orig);
        return res;
    }

    /**
     * Creates a list from the array taking the elements starting from
     * the specified index.
     */
    public static <T> List<T> createArrayList(T[] orig, int startFrom) {
        // startFrom must lie in 0..orig.length. Above that range the capacity is negative and
        // ArrayList throws IllegalArgumentException; below 0 the first read is out of bounds.
        // startFrom == orig.length gives an empty list.
        final List<T> res = createArrayList(orig.length - startFrom);
        for (int i = startFrom; i < orig.length; ++i) {
            res.add(orig[i]);
        }
        return res;
    }

    public static <T> List<String> createStringArrayList(Collection<T> orig) {
        List<String> res = createArrayList(orig.size());
        for (T elem : orig) {
            // A null element throws NullPointerException.
            res.add(elem.toString());
        }
        return res;
    }

    public static <K, V> Set<V> getMapValues(Map<K, V> map) {
        final Set<V> set = createLinkedHashSet(map.values());
        return set;
    }

    public static <K, V> Multimap<V, K> revertMap(Map<K, V> map) {
        Multimap<V, K> res = Multimap.createInstance();
        for (K key : map.keySet()) {
            V val = map.get(key);
            res.put(val, key);
        }
        return res;
    }

    public static <K, V> Multimap<V, K> revertMap(Multimap<K, V> map) {
        Multimap<V, K> res = Multimap.createInstance();
        for (K key : map.keySet()) {
            for (V val : map.getValueSet(key)) {
                res.put(val, key);
            }
        }
        return res;
    }

    public static <K, V> Map<V, K> revertMultimap(Multimap<K, V> map) {
        Map<V, K> res = createHashMap();
        for (K key : map.keySet()) {
            for (V val : map.getValueSet(key)) {
                // A value stored under several keys ends up mapped to the last such key in
                // iteration order.
                res.put(val, key);
            }
        }
        return res;
    }

    public static <K, V> void revertFillMap(Multimap<V, K> resRev, Multimap<K, V> map) {
        for (K key : map.keySet()) {
            for (V val : map.getValueSet(key)) {
                resRev.put(val, key);
            }
        }
    }

    public static <T> int numberNotNullMembers(Collection<T> elements) {
        int number = 0;
        for (T val : elements) {
            if (val != null)
                ++number;
        }
        return number;
    }

    public static <T> int numberNotNullMembers(T[] elements) {
        int number = 0;
        for (T val : elements) {
            if (val != null)
                ++number;
        }
        return number;
    }

    public static <T> Set<T> filterSet(Set<T> set, FilterPredicate<T> predicate) {
        // Empty input returns the immutable Collections.emptySet(), not a new set, so callers must
        // not add to the result.
        if (set.isEmpty())
            return Collections.emptySet();
        Set<T> res = CollectionUtils.<T>createLinkedHashSet();
        for (T t : set) {
            if (predicate.isAccept(t)) {
                res.add(t);
            }
        }
        // The no-match result is the same immutable empty set as above.
        if (res.isEmpty())
            return Collections.emptySet();
        return res;
    }

    /**
     * Creates new list from the elements of the array.
     * The elements which have the same position in "excludeFrom" array
     * will be excluded.
     *
     * @param arr         The array which content will be used.
     * @param excludeFrom The array of flags which determines
     *                    which elements of "arr" to exclude. Only "false" elements will be added.
     */
    public static <T> List<T> filter(T[] arr, boolean[] excludeFrom) {
        // The flag array must be exactly as long as arr. A true flag drops the element at the same
        // index.
        requireStrict(arr.length == excludeFrom.length);
        List<T> res = CollectionUtils.createArrayList();
        for (int i = 0; i < arr.length; i++) {
            if (!excludeFrom[i])
                res.add(arr[i]);
        }
        return res;
    }

    public static <T> List<T> reverse(List<T> list) {
        List<T> res = CollectionUtils.createArrayList();
        // Walks backwards with a ListIterator instead of get(i), so a LinkedList is reversed in
        // linear time. The input list is not changed.
        final ListIterator<T> li = list.listIterator(list.size());
        while (li.hasPrevious()) {
            res.add(li.previous());
        }
        return res;
    }

    /**
     * Creates new set from the specified collection containing only elements
     * up to the specified amount elements. The order if original collection
     * iterator is used.
     *
     * @param removeAfter The number which be used for adding number of elements + 1.
     *                    Can be negative.
     */
    public static <T> Set<T> removeAfter(final Collection<T> elements, final int removeAfter) {
        // Keeps the elements at iteration positions 0..removeAfter, so removeAfter + 1 of them.
        // Example: [a, b, c, d, e] with removeAfter 2 gives {a, b, c}. A value of 5 or more gives
        // all five, a negative value keeps only the first element, and empty input gives an empty
        // set. Duplicates count as positions but appear once.
        final Set<T> res = createLinkedHashSet();
        if (removeAfter > elements.size()) {
            // nothing to remove
            res.addAll(elements);
            return res;
        }
        int added = 0;
        for (T el : elements) {
            res.add(el);
            if (added++ >= removeAfter)
                return res;
        }
        return res;
    }

    public static <T> Iterable<T> convertToIterable(final T[] arr) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    private int i = 0;

                    @Override
                    public boolean hasNext() {
                        if (i < arr.length)
                            return true;
                        return false;
                    }

                    @Override
                    public T next() {
                        if (i >= arr.length)
                            throw new NoSuchElementException();
                        return arr[i++];
                    }

                    @Override
                    public void remove() {
                        throw new IllegalStateException();
                    }
                };
            }
        };
    }

    public static <K, V> void removeDuplicates(Map<K, V> mapForReduce, Map<K, V> testedMap) {
        // When both arguments are the same map, removing its keys while iterating them would throw
        // ConcurrentModificationException. The result would be empty anyway.
        if (mapForReduce == testedMap) {
            mapForReduce.clear();
        } else {
            // Picks the cheaper loop. Removing every tested key costs testedMap.size() removals,
            // while scanning costs mapForReduce.size() lookups. Example: reducing 10 entries
            // against 15 keys removes directly (15 <= 20); against 1000 keys it scans the 10 keys
            // instead.
            if (testedMap.size() <= (mapForReduce.size() << 1)) {
                for (K key : testedMap.keySet()) {
                    mapForReduce.remove(key);
                }
            } else {
                // Keys are gathered first and removed after the scan, because removing from
                // mapForReduce while iterating its keySet would throw
                // ConcurrentModificationException.
                List<K> toRemove = createArrayList();
                for (K key : mapForReduce.keySet()) {
                    if (testedMap.containsKey(key)) {
                        toRemove.add(key);
                    }
                }
                removeAllFrom(mapForReduce, toRemove);
            }
        }
    }

    public static <K, V> void removeAllFrom(Map<K, V> map, Collection<K> removedKeys) {
        for (K key : removedKeys) {
            map.remove(key);
        }
    }

    /**
     * Sorts the elements of collection with natural order. Returns list which
     * may be inefficient. For most tasks use just {@link Collections#sort(List)
     * } method.
     *
     * @return New collection with sorted elements (independent of the old).
     */
    public static <T extends Comparable<? super T>> Collection<T> getSortedCollection(Collection<T> toSort) {
        final List<T> sorted = createArrayList(toSort);
        // Sorts a copy, so toSort is unchanged. Collections.sort is stable, so equal elements keep
        // their order from toSort.
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Sorts the elements of collection with specified order. Returns list which
     * may be inefficient. For most tasks use just {@link Collections#sort(List)
     * } method.
     *
     * @param toSort
     * @return New collection with sorted elements (independent of the old).
     */
    public static <T> Collection<T> getSortedCollection(Collection<T> toSort, final Comparator<T> comp) {
        final List<T> sorted = createArrayList(toSort);
        Collections.sort(sorted, comp);
        return sorted;
    }

    public static <T> Comparator<T> createHashCodeComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // Compares with < and > instead of h1 - h2, which can overflow: h1 =
                // Integer.MAX_VALUE with h2 = -1 would subtract to a negative result. Objects with
                // equal hash codes compare as 0, so a TreeSet or TreeMap built on this comparator
                // keeps only one of them.
                final int h1 = o1.hashCode();
                final int h2 = o2.hashCode();
                if (h1 > h2)
                    return 1;
                if (h1 < h2)
                    return -1;
                return 0;
            }
        };
    }

    /**
     * Pretty prints the contents of the Map. NOTE: This method uses
     * <code>toString()</code> method for transforming the specified elements.<br>
     * Example:
     * <pre><code>
     * key1 : val1
     * key2 : val2
     * key3 : val3
     * </code></pre>
     */
    public static <K, V> String largeMapToString(final Map<K, V> map, final String prefix, final int maxKeysNum, final boolean valFromNewLine) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        int curNum = 0;
        // The limit is tested with !=. A maxKeysNum of 0 gives an empty string, and a negative one
        // prints every entry. A null key or value throws NullPointerException.
        while (it.hasNext() && (curNum != maxKeysNum)) {
            // Entries are separated by newlines, with none after the last.
            if (curNum != 0)
                builder.append('\n');
            final Map.Entry<K, V> e = it.next();
            builder.append(prefix);
            builder.append(e.getKey().toString());
            builder.append(" :");
            if (valFromNewLine)
                builder.append('\n');
            else
                builder.append(' ');
            builder.append(e.getValue().toString());
            ++curNum;
        }
        return builder.toString();
    }

    /**
     * Pretty prints the contents of the Set. NOTE: This method uses
     * <code>toString()</code> method for transforming the specified elements.<br>
     * Example:
     * <pre><code>
     * val1, val2, val3
     * </code></pre>
     */
    public static <V> String largeSetToString(final Set<V> set, final String prefix, final int maxLinesNum) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<V> it = set.iterator();
        int curLineNum = 0;
        int curCharNum = 0;
        if (it.hasNext()) {
            builder.append(prefix);
            final String val = it.next().toString();
            builder.append(val);
            curCharNum += val.length();
        }
        // curCharNum counts only element text, not ", " or the prefix. Once a line passes 80
        // characters it wraps, leaving ", " at its end. The limit is checked before each element,
        // so the element that opens the next line is still printed. For example, maxLinesNum = 1
        // prints the first line plus one element on a second line. A value of 0 prints only the
        // first element, and a negative value never stops early. Remaining elements are dropped
        // with no marker.
        while (it.hasNext() && (curLineNum != maxLinesNum)) {
            builder.append(", ");
            if (curCharNum > 80) {
                /// TODO 80 constant
                ++curLineNum;
                curCharNum = 0;
            }
            if (curCharNum == 0) {
                builder.append('\n');
                builder.append(prefix);
            }
            final String val = it.next().toString();
            builder.append(val);
            curCharNum += val.length();
        }
        return builder.toString();
    }

    /**
     * Takes first {@code N} elements from the list; if the list has shorter length, returns a copy of the whole list.
     *
     * @param list the list to take elements from
     * @param n    the maximum number of the first elements to take
     * @param <T>  type of elements
     * @return new list containing first N or less elements of the original list
     */
    public static <T> List<T> takeFirst(List<T> list, int n) {
        requireStrict(n >= 0, "N is negative");
        int size = list.size();
        // The result is always a new list, even when the whole list is copied, so changing it
        // never affects the input.
        if (size <= n) {
            return createArrayList(list);
        }
        List<T> res = createArrayList(n);
        for (int i = 0; i < n; i++) {
            res.add(list.get(i));
        }
        return res;
    }

    /**
     * Takes first {@code N} elements from the set; if the set has shorter length, returns a copy of the whole set.
     *
     * @param set the set to take elements from
     * @param n   the maximum number of the first elements to take
     * @param <T> type of elements
     * @return new set containing first {@code N} or less elements of the original set with the iteration order same as in the original set
     */
    public static <T> Set<T> takeFirst(Set<T> set, int n) {
        requireLinkedSet(set);
        requireStrict(n >= 0, "N is negative");
        int size = set.size();
        if (size <= n) {
            return createLinkedHashSet(set);
        }
        Set<T> res = createLinkedHashSet(n);
        // Takes exactly n elements; n < size here, so next() cannot run out.
        Iterator<T> iterator = set.iterator();
        for (int i = 0; i < n; i++) {
            res.add(iterator.next());
        }
        return res;
    }

    /**
     * Takes last {@code N} elements from the list; if the list has shorter length, returns a copy of the whole list.
     *
     * @param list the list to take elements from
     * @param n    the maximum number of last elements to take
     * @param <T>  type of elements
     * @return new list containing last N or less elements of the original list
     */
    public static <T> List<T> takeLast(List<T> list, int n) {
        requireStrict(n >= 0, "N is negative");
        int size = list.size();
        if (size <= n) {
            return createArrayList(list);
        }
        List<T> res = createArrayList(n);
        // Example: size 5 with n 2 copies indices 3 and 4.
        for (int i = size - n; i < size; i++) {
            res.add(list.get(i));
        }
        return res;
    }

    /**
     * Takes last {@code N} elements from the set; if the set has shorter length, returns a copy of the whole set.
     *
     * @param set the set to take elements from
     * @param n   the maximum number of last elements to take
     * @param <T> type of elements
     * @return new set containing last {@code N} or less elements of the original set with the iteration order same as in the original set
     */
    public static <T> Set<T> takeLast(Set<T> set, int n) {
        requireLinkedSet(set);
        requireStrict(n >= 0, "N is negative");
        int size = set.size();
        if (size <= n) {
            return createLinkedHashSet(set);
        }
        // Skips size - n elements and keeps the rest. Example: size 5 with n 2 skips 3 and returns
        // the last 2 in their original order.
        Iterator<T> iterator = set.iterator();
        for (int i = 0; i < size - n; i++) {
            iterator.next();
        }
        Set<T> res = createLinkedHashSet(n);
        iterator.forEachRemaining(res::add);
        return res;
    }

    /**
     * Returns new list containing all elements of the original list except first {@code N} (each iteration over such list will return
     * same element as each iteration over the original list, just the elements are shifted).
     * If the original list contains less than {@code N} elements, empty list will be returned.
     *
     * @param list the list to drop the elements from
     * @param n    the maximum number of the first elements to drop
     * @param <T>  type of elements
     * @return new list containing all elements of the original list except first N (if N is less or equal to the original
     * list length) or an empty list if N is greater than original list length
     */
    public static <T> List<T> dropFirst(List<T> list, int n) {
        requireStrict(n >= 0, "N is negative");
        // n == size also returns here, giving an empty list.
        if (n >= list.size()) {
            // else might miss a corner case with N == list length
            return createArrayList();
        }
        // Keeps the last size - n elements. Example: size 5 with n 2 returns indices 2..4.
        return takeLast(list, list.size() - n);
    }

    /**
     * Returns new set containing all elements of the original set except first {@code N} (each iteration over such set will return
     * same element as each iteration over the original set, just the elements are shifted).
     * If the original set contains less than {@code N} elements, empty set will be returned.
     *
     * @param set the set to drop the elements from
     * @param n   the maximum number of the first elements to drop
     * @param <T> type of elements
     * @return new set containing all elements of the original set except first {@code N} (if {@code N} is less or equal to the original
     * set length) or an empty set if {@code N} is greater than original set length
     */
    public static <T> Set<T> dropFirst(Set<T> set, int n) {
        requireLinkedSet(set);
        requireStrict(n >= 0, "N is negative");
        if (n >= set.size()) {
            // else might miss a corner case with N == set length
            return createLinkedHashSet();
        }
        return takeLast(set, set.size() - n);
    }

    /**
     * Returns new list containing all elements of the original list except last {@code N} (each iteration over such list will return
     * same element as each iteration over the original list, just the elements are shifted).
     * If the original list contains less than {@code N} elements, empty list will be returned.
     *
     * @param list the list to drop the elements from
     * @param n    the maximum number of last elements to drop
     * @param <T>  type of elements
     * @return new list containing all elements of the original list except last N (if N is less or equal to the original
     * list length) or an empty list if N is greater than original list length
     */
    public static <T> List<T> dropLast(List<T> list, int n) {
        requireStrict(n >= 0, "N is negative");
        if (n >= list.size()) {
            // else might miss a corner case with N == list length
            return createArrayList();
        }
        // Keeps the first size - n elements. Example: size 5 with n 2 returns indices 0..2.
        return takeFirst(list, list.size() - n);
    }

    /**
     * Returns new set containing all elements of the original set except last {@code N} (each iteration over such set will return
     * same element as each iteration over the original set, just the elements are shifted).
     * If the original set contains less than {@code N} elements, empty set will be returned.
     *
     * @param set the set to drop the elements from
     * @param n   the maximum number of last elements to drop
     * @param <T> type of elements
     * @return new set containing all elements of the original set except last {@code N} (if {@code N} is less or equal to the original
     * set length) or an empty set if {@code N} is greater than original set length
     */
    public static <T> Set<T> dropLast(Set<T> set, int n) {
        requireLinkedSet(set);
        requireStrict(n >= 0, "N is negative");
        if (n >= set.size()) {
            // else might miss a corner case with N == set length
            return createLinkedHashSet();
        }
        return takeFirst(set, set.size() - n);
    }

    /**
     * Returns the first element of the list.
     */
    public static <T> T first(List<T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty");
        }
        return list.get(0);
    }

    /**
     * Returns the first element of the set. Iteration order of the set must be predictable.
     */
    public static <T> T first(Set<T> set) {
        requireLinkedSet(set);
        if (set.isEmpty()) {
            throw new NoSuchElementException("Set is empty");
        }
        return set.iterator().next();
    }

    /**
     * Returns the first element of the list matching predicate.
     */
    public static <T> T firstMatching(List<T> list, Predicate<T> predicate) {
        // An empty list and a list with no match both throw NoSuchElementException, with different
        // messages.
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty");
        }
        for (T item : list) {
            if (predicate.test(item)) {
                return item;
            }
        }
        throw new NoSuchElementException("No element matching the predicate");
    }

    /**
     * Returns the first element of the set matching predicate. Iteration order of the set must be predictable.
     */
    public static <T> T firstMatching(Set<T> set, Predicate<T> predicate) {
        requireLinkedSet(set);
        if (set.isEmpty()) {
            throw new NoSuchElementException("Set is empty");
        }
        for (T item : set) {
            if (predicate.test(item)) {
                return item;
            }
        }
        throw new NoSuchElementException("No element matching the predicate");
    }

    /**
     * Returns the first element of the list or null if list is empty.
     */
    public static <T> T firstOrNull(List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Returns the first element of the set or null if set is empty. Iteration order of the set must be predictable.
     */
    public static <T> T firstOrNull(Set<T> set) {
        requireLinkedSet(set);
        if (set.isEmpty()) {
            return null;
        }
        return set.iterator().next();
    }

    /**
     * Returns the first element of the list matching predicate or null if no such element found.
     */
    public static <T> T firstMatchingOrNull(List<T> list, Predicate<T> predicate) {
        for (T item : list) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first element of the set matching predicate or null if no such element found. Iteration order of the set must be predictable.
     */
    public static <T> T firstMatchingOrNull(Set<T> set, Predicate<T> predicate) {
        requireLinkedSet(set);
        for (T item : set) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the last element of the list.
     */
    public static <T> T last(List<T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty");
        }
        return list.get(list.size() - 1);
    }

    /**
     * Returns the last element of the set. Iteration order of the set must be predictable.
     */
    public static <T> T last(Set<T> set) {
        requireLinkedSet(set);
        if (set.isEmpty()) {
            throw new NoSuchElementException("Set is empty");
        }
        Iterator<T> iterator = set.iterator();
        T last;
        // A do-while is safe because the set is known to be non-empty. It walks the whole set, so
        // the cost is linear.
        do {
            last = iterator.next();
        } while (iterator.hasNext());
        return last;
    }

    /**
     * Returns the last element of the list matching predicate.
     */
    public static <T> T lastMatching(List<T> list, Predicate<T> predicate) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty");
        }
        // Scans from the end and stops at the first match, visiting only the tail.
        for (int i = list.size() - 1; i >= 0; i--) {
            T item = list.get(i);
            if (predicate.test(item)) {
                return item;
            }
        }
        throw new NoSuchElementException("No element matching the predicate");
    }

    /**
     * Returns the last element of the set matching predicate. Iteration order of the set must be predictable.
     */
    public static <T> T lastMatching(Set<T> set, Predicate<T> predicate) {
        requireLinkedSet(set);
        if (set.isEmpty()) {
            throw new NoSuchElementException("Set is empty");
        }
        T lastMatching = null;
        // Every element is tested and the last match is kept, since the set is only iterated
        // forwards.
        for (T item : set) {
            if (predicate.test(item)) {
                lastMatching = item;
            }
        }
        if (lastMatching == null) {
            throw new NoSuchElementException("No element matching the predicate");
        }
        return lastMatching;
    }

    /**
     * Returns the last element of the list or null if the list is empty.
     */
    public static <T> T lastOrNull(List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        return list.get(list.size() - 1);
    }

    /**
     * Returns the last element of the set or null if the set is empty. Iteration order of the set must be predictable.
     */
    public static <T> T lastOrNull(Set<T> set) {
        requireLinkedSet(set);
        if (set.isEmpty()) {
            return null;
        }
        Iterator<T> iterator = set.iterator();
        T last;
        do {
            last = iterator.next();
        } while (iterator.hasNext());
        return last;
    }

    /**
     * Returns the last element of the list matching predicate or null if no such element found.
     */
    public static <T> T lastMatchingOrNull(List<T> list, Predicate<T> predicate) {
        for (int i = list.size() - 1; i >= 0; i--) {
            T item = list.get(i);
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the last element of the set matching predicate or null if no such element found. Iteration order of the set must be predictable.
     */
    public static <T> T lastMatchingOrNull(Set<T> set, Predicate<T> predicate) {
        requireLinkedSet(set);
        T lastMatching = null;
        for (T item : set) {
            if (predicate.test(item)) {
                lastMatching = item;
            }
        }
        return lastMatching;
    }

    private static <T> void requireLinkedSet(Set<T> set) {
        // Passes only instances of LinkedHashSet or TLinkedHashSet, including their subclasses.
        // Ordered wrappers fail, such as the result of createSynchronizedLinkedHashSet or an
        // unmodifiable view. A TreeSet fails too, as does the Collections.emptySet() returned by
        // filterSet and by createLinkedHashSet(null).
        requireStrict(set instanceof LinkedHashSet || set instanceof TLinkedHashSet, "Set is not linked");
    }

    /**
     * Returns a maps which contains entries which keys present both in first and second map. The values of each key
     * will taken from the corresponding entry of the first map. The order of entries in the resulting map will satisfy
     * the order in the first and in the second map (if orders are consequent); otherwise the result may have random
     * order.
     */
    public static <K, V> Map<K, V> intersectMaps(Map<K, V> first, Map<K, V> second) {
        requireStrict(first != null);
        requireStrict(second != null);
        // The copy keeps first's order and values. retainAll on its keySet view removes entries
        // from the copy only, never from first.
        Map<K, V> result = createHashMap(first);
        result.keySet().retainAll(second.keySet());
        return result;
    }

    /**
     * Returns merged map with entries which keys present in the first or in the second map. The values for each key
     * present in both maps will be computed by the specified function. The order of entries in the resulting map will
     * satisfy the order in the first and in the second map (if orders are consequent); otherwise the result may have
     * random order.
     */
    public static <K, V> Map<K, V> mergeMaps(Map<K, V> first, Map<K, V> second, BiFunction<V, V, V> resolveConflict) {
        requireStrict(first != null);
        requireStrict(second != null);
        requireStrict(resolveConflict != null);
        // Works on a copy, so neither input map is modified. Entries keep first's order, and keys
        // found only in second are appended in second's order.
        Map<K, V> result = createHashMap(first);
        for (Map.Entry<K, V> secondEntry : second.entrySet()) {
            V oldValue = result.get(secondEntry.getKey());
            // A key mapped to null in first counts as missing: the value from second replaces it
            // without calling resolveConflict. The resolver runs only when the existing value is
            // non-null.
            if (oldValue == null) {
                result.put(secondEntry.getKey(), secondEntry.getValue());
            } else {
                result.put(secondEntry.getKey(), resolveConflict.apply(oldValue, secondEntry.getValue()));
            }
        }
        return result;
    }

    /**
     * Returns updated map with a single added entry. If an entry with the same key already exists in the original map,
     * the value for that key in the resulting map will be computed by the specified function.
     */
    public static <K, V> Map<K, V> insertInMap(Map<K, V> map, K key, V value, BiFunction<V, V, V> resolveConflict) {
        requireStrict(map != null);
        requireStrict(resolveConflict != null);
        // The input map is left unchanged; the new entry goes into a copy.
        Map<K, V> result = createHashMap(map);
        V oldValue = result.get(key);
        // As in mergeMaps, an existing null value counts as absent, so resolveConflict is skipped
        // for it.
        if (oldValue == null) {
            result.put(key, value);
        } else {
            result.put(key, resolveConflict.apply(oldValue, value));
        }
        return result;
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into a set. The type of set is
     * implementation dependent and is not guaranteed, however it would be the most suitable for most uses. The set
     * returned is in general not thread-safe. The returned set is not in general iterated deterministically. If merge of
     * two sets is needed (for parallel streams), {@link Set#addAll(Collection)} is used.
     */
    public static <T> Collector<T, ?, Set<T>> toSet() {
        // Binds to the no-argument createHashSet, since a Supplier takes no arguments. The set's
        // ordering therefore follows DETERMINISTIC_COLLECTIONS.
        return Collectors.toCollection(CollectionUtils::createHashSet);
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into a set. The set returned is a
     * {@link TLinkedHashSet}. The set returned in general is not thread-safe. The returned set is iterated in the order
     * in which each element was first encountered. If merge of two sets is needed (for parallel streams), {@link
     * Set#addAll(Collection)} is used.
     */
    public static <T> Collector<T, ?, Set<T>> toLinkedSet() {
        return Collectors.toCollection(CollectionUtils::createLinkedHashSet);
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into an unmodifiable set. The set
     * returned is not in general iterated deterministically.
     *
     * @see #toSet()
     */
    public static <T> Collector<T, ?, Set<T>> toUnmodifiableSet() {
        return Collectors.collectingAndThen(toSet(), Collections::unmodifiableSet);
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into a map. The map returned has a
     * type which is implementation dependent, but in general a convenient one. Map keys and values are extracted from
     * each element of type {@link T} by applying the given mappers to the element. The returned map in general is not
     * thread-safe. If more than one elements have produced an identical key, {@link IllegalStateException} will be
     * thrown on completing a stream. The returned map is not in general iterated deterministically.
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper
    ) {
        // createHashMap() supplies a LinkedHashMap, so for a sequential stream the map iterates in
        // the order elements were collected.
        return Collectors.toMap(keyMapper, valueMapper, uniqueKeysMapMerger(), CollectionUtils::createHashMap);
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into a map. The map returned has a
     * type which is implementation dependent, but in general a convenient one. Map keys and values are extracted from
     * each element of type {@link T} by applying the given mappers to the element. The returned map in general is not
     * thread-safe. If more than one elements have produced an identical key, values are tried to be merged with given
     * function. The returned map is not in general iterated deterministically.
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper,
            BinaryOperator<U> mergeFunction
    ) {
        return Collectors.toMap(keyMapper, valueMapper, mergeFunction, CollectionUtils::createHashMap);
    }

    /**
     * Returns concurrent collector. The map returned has a type which is implementation dependent, but in general a
     * convenient one. Map keys and values are extracted from each element of type {@link T} by applying the given
     * mappers to the element. If more than one elements have produced an identical key, {@link IllegalStateException}
     * will be thrown on completing a stream.
     */
    public static <T, K, U> Collector<T, ?, ConcurrentMap<K, U>> toConcurrentMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper
    ) {
        // The backing ConcurrentHashMap rejects nulls, so a key or value mapper that returns null
        // throws NullPointerException.
        return Collectors.toConcurrentMap(keyMapper, valueMapper, uniqueKeysMapMerger(), CollectionUtils::createConcurrentHashMap);
    }

    /**
     * Returns concurrent collector. The map returned has a type which is implementation dependent, but in general a
     * convenient one. Map keys and values are extracted from each element of type {@link T} by applying the given
     * mappers to the element. If more than one elements have produced an identical key, the values will be merged with
     * the given function.
     */
    public static <T, K, U> Collector<T, ?, ConcurrentMap<K, U>> toConcurrentMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper,
            BinaryOperator<U> mergeFunction
    ) {
        return Collectors.toConcurrentMap(keyMapper, valueMapper, mergeFunction, CollectionUtils::createConcurrentHashMap);
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into a list. The list returned is not
     * in general thread-safe. If merge of two lists is needed (for parallel streams), {@link List#addAll(Collection)}
     * is used. Elements are iterated in the order in which they were added.
     */
    public static <T> Collector<T, ?, List<T>> toList() {
        return Collectors.toCollection(ArrayList::new);
    }

    /**
     * Returns collector which converts a stream of elements of type {@link T} into an unmodifiable list of elements.
     * Returned list preserves the iteration order of the original collection.
     */
    public static <T> Collector<T, ?, List<T>> toUnmodifiableList() {
        return Collectors.collectingAndThen(toList(), Collections::unmodifiableList);
    }

    private static <U> BinaryOperator<U> uniqueKeysMapMerger() {
        // Collectors passes the two clashing values, not the key, to the merge function, so the
        // message can only show those values.
        return (m1, m2) -> {
            throw duplicateKeyException(m1, m2);
        };
    }

    private static IllegalStateException duplicateKeyException(Object u, Object v) {
        return new IllegalStateException(String.format("Duplicate key" +
                "(attempted merging values %s and %s)", u, v));
    }

    /**
     * Must stay a compile-time constant. The initializer of useDetermCollectionsAlways runs
     * earlier in class initialization and reads this field, and at that point only constant fields
     * are already set. A computed value here would be read as false.
     */
    public static final boolean useTrove = true;
}
