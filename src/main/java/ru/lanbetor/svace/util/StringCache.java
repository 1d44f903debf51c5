/*
 * Maps each distinct string value to one shared instance, so callers that intern equal strings get
 * the same object back. The table is a WeakHashMap whose values are also weak references, so an
 * entry can disappear once no caller holds the canonical string. Every access takes the write
 * lock.
 */
package ru.lanbetor.svace.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Used to implement deduplication of identical String objects
 */
public class StringCache {
	private StringCache() {
	}

	//TODO CLEANUP_RULE: remove option
	private static boolean useCache = true;

	private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private static final Lock readLock = readWriteLock.readLock();
	private static final Lock writeLock = readWriteLock.writeLock();

	/**
	 * Values are weak so they do not keep their own keys reachable; 100000 is the initial
	 * capacity.
	 */
	private static final Map<String, WeakReference<String>> manualCache = new WeakHashMap<String, WeakReference<String>>(100000);

	private static String manualIntern(final String str) {
		writeLock.lock();
		try {
			final WeakReference<String> ref = manualCache.get(str);
			// An entry whose referent has already been collected is treated as a miss.
			if (ref != null) {
				final String strCopy = ref.get();
				if (strCopy != null) {
					return strCopy;
				}
			}
		} finally {
			writeLock.unlock();
		}
		writeLock.lock();
		try {
			// The given string becomes the canonical instance returned for later equal strings.
			manualCache.put(str, new WeakReference<String>(str));
		} finally {
			writeLock.unlock();
		}
		return str;
	}

	private static String internImpl(final String str) {
		if (str == null) {
			return null;
		}
		return manualIntern(str);
	}


	public static String intern(final String str) {
		// With the cache off, the argument is returned as is.
		if (useCache) {
			return internImpl(str);
		}
		return str;
	}
}
