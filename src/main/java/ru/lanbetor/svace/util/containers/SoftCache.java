/*
 * Caches values behind soft references, so the garbage collector may reclaim them, with an
 * optional bound of max entries. Each SoftValue remembers its key and is registered on one shared
 * reference queue. processQueue runs before put and removeKey and after clear; it drains that
 * queue to drop entries whose values were reclaimed, then enforces the bound. get also drops an
 * entry it finds cleared and returns null.
 */
package ru.lanbetor.svace.util.containers;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.debug.NonDeterministic;

@NonDeterministic
public class SoftCache<Key, Value> implements IMap<Key, Value> {

	private static class SoftValue<Key, Value> extends SoftReference<Value> {
		private final Key key;

		public SoftValue(Key key, Value val, ReferenceQueue<Value> q) {
			super(val, q);
			this.key = key;
		}

		public Key getKey() {
			return key;
		}
	}

	private final Map<Key, SoftValue<Key, Value>> instances = CollectionUtils.createHashMap();

	private final ReferenceQueue<Value> queue = new ReferenceQueue<Value>();

	private final int max;

	private SoftValue<Key, Value> createValue(Key key, Value val) {
		return new SoftValue<Key, Value>(key, val, queue);
	}

	/**
	 * Each put runs this before inserting one entry, so the map holds at most max entries here. At
	 * size max, num is therefore 0 and the loop removes exactly one entry, the first in the map's
	 * iteration order. A max of zero or less, as create() gives, means no bound.
	 */
	private void processQueue() {
		while (true) {
			// The cast holds because createValue is the only place that registers references on
			// queue.
			SoftValue<Key, Value> val = (SoftValue<Key, Value>) queue.poll();
			if (val == null) {
				break;
			}
			instances.remove(val.getKey());
		}

		if (max > 0 && instances.size() >= max) {
			int num = max - instances.size();
			Iterator<Map.Entry<Key, SoftValue<Key, Value>>> it = instances.entrySet().iterator();
			for (; num >= 0; num--) {
				ShorthandUtils.check(it.hasNext());
				it.next();
				it.remove();
			}
		}

	}

	public static <Key, Value> SoftCache<Key, Value> create(int max) {
		return new SoftCache<Key, Value>(max);
	}

	public static <Key, Value> SoftCache<Key, Value> create() {
		return new SoftCache<Key, Value>(-1);
	}

	private SoftCache(int max) {
		this.max = max;
	}

	@Override
	public Value get(Key key) {
		SoftReference<Value> ref = instances.get(key);
		if (ref == null) {
			return null;
		}
		Value val = ref.get();
		if (val == null) {
			instances.remove(key);
		}
		return val;
	}

	@Override
	public void put(Key key, Value value) {
		processQueue();
		instances.put(key, createValue(key, value));
	}

	@Override
	public void removeKey(Key key) {
		processQueue();
		instances.remove(key);
	}

	public Set<Key> keys() {
		return instances.keySet();
	}

	@Override
	public int size() {
		return instances.size();
	}

	@Override
	public void clear() {
		// Draining after the clear discards references still queued for the old entries.
		instances.clear();
		processQueue();
	}

}
