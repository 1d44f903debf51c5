/*
 * Pairs a cached value with the access stamp that OffloadCache compares when choosing what to
 * evict; data is null once evicted.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

class KeyData<V> {
	public int access;
	public V data;
}
