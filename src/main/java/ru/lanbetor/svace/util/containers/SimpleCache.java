/*
 * Bounded key-value cache. It records keys in a queue in the order of their latest put, and when a
 * new key arrives at capacity it evicts the key at the head of the queue; get does not change that
 * order.
 */
package ru.lanbetor.svace.util.containers;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.lanbetor.svace.util.CollectionUtils;

public class SimpleCache<Key, Value> implements IMap<Key, Value> {

	private final int MAX;

	private final Map<Key, Value> map = CollectionUtils.createConcurrentHashMap();
	private final Queue<Key> queue = new ConcurrentLinkedQueue<Key>();

	private SimpleCache(int MAX) {
		this.MAX = MAX;
	}

	public static <Key, Value> SimpleCache<Key, Value> create(int MAX) {
		return new SimpleCache<Key, Value>(MAX);
	}

	@Override
	public Value get(Key key) {
		return map.get(key);
	}

	@Override
	public void put(Key key, Value value) {
		// Every put moves the key to the tail of the queue, including a repeated put of a key already present.
		if (map.containsKey(key))
			queue.remove(key);
		queue.add(key);
		// Only a new key can trigger eviction. For example, with MAX 2, after put a, put b, put c
		// the queue is [a, b, c] and a is evicted.
		if (!map.containsKey(key) && map.size() >= MAX) {
			Key last = queue.remove();
			map.remove(last);
		}
		map.put(key, value);
	}

	@Override
	public void removeKey(Key key) {
		map.remove(key);
		queue.remove(key);
	}

	@Override
	public void clear() {
		map.clear();
		queue.clear();
	}

	@Override
	public int size() {
		return map.size();
	}

}
