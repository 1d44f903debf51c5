/*
 * Maps string keys to values held through soft references, so get returns null both for unknown
 * keys and for values that the garbage collector has reclaimed.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;

class StupidCache<V> {
	private final HashMap<String,Reference<V>> data = new HashMap<String,Reference<V>>();
	public void put(String key, V value)
	{
		data.put(key, new SoftReference<V>(value));
	}
	
	public V get(String key)
	{
		Reference<V> ptr = data.get(key);
		if(ptr == null)
			return null;
		else
			return ptr.get();
	}

}
