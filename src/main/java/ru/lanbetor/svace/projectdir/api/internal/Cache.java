/*
 * Caches loaded values per string key so that concurrent requests for the same key share one load.
 * Each entry is a soft reference to a pair of creation time and a FutureTask wrapping the caller's
 * loader. The first caller for a missing or expired key creates and runs the task, and other
 * callers wait on the same task's result. A failed load removes the entry, so the next call loads
 * again.
 */
package ru.lanbetor.svace.projectdir.api.internal;

import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.util.Pair;

/**
 * General Svace API DB cache. 
 * @param <T> object to be cached
 */
public class Cache<T> {

	/**
	 * Entries are soft references, so the garbage collector may clear them under memory pressure;
	 * a cleared entry is treated as missing and reloaded.
	 */
	private ConcurrentHashMap<String, SoftReference<Pair<Long, FutureTask<T>>>> cachedObjects;
	private final Object cacheLock = new Object();
	private final Long timeout;

	public Cache() {
		this(0);
	}

	public Cache(int seconds) {
		cachedObjects = new ConcurrentHashMap<String, SoftReference<Pair<Long, FutureTask<T>>>>();
		// Stored in milliseconds; zero or a negative value means entries never expire by age.
		timeout = ((long)seconds) * 1000;
	}

	public T getFromCache(String key, Callable<T> loader) throws SvaceAPIException {
		SoftReference<Pair<Long, FutureTask<T>>> resRef = cachedObjects.get(key);
		Pair<Long, FutureTask<T>> pair;
		boolean runTask = false;
		long time = System.currentTimeMillis();
		// A lock-free lookup serves the common case; the second lookup under the lock makes sure
		// only one thread installs a new task for a key.
		if ((pair = get(resRef, time)) == null) {
			synchronized (cacheLock) {
				resRef = cachedObjects.get(key);
				if ((pair = get(resRef, time)) == null) {
					pair = new Pair<Long, FutureTask<T>>(time, new FutureTask<T>(loader));
					runTask = true;
					resRef = new SoftReference<Pair<Long,FutureTask<T>>>(pair);
					cachedObjects.put(key, resRef);
				}
			}
		}
		FutureTask<T> task = pair.second();
		// The task runs outside the lock, so loads for different keys proceed in parallel while
		// waiting threads block in get.
		if (runTask) {
			task.run();
		}
		try {
			return task.get();
		} catch (InterruptedException e) {
			throw new SvaceAPIException("Query interrupted");
		} catch (ExecutionException e) {
			synchronized (cacheLock) {
				// Drop the failed task so that the next call loads again
				cachedObjects.remove(key);
			}
			throw new SvaceAPIException("Failed to get data from DB: " + e.getCause(), e);
		}
	}

	private Pair<Long, FutureTask<T>> get(SoftReference<Pair<Long, FutureTask<T>>> resRef, long time) {
		Pair<Long, FutureTask<T>> pair;
		if (resRef != null && (pair = resRef.get()) != null) {
			// With a 30-second timeout, an entry created at time 1000 ms is still valid at 31000
			// ms, since 30000 ≤ 30000, and expired at 31001 ms.
			if (timeout <= 0 || time - pair.first() <= timeout) {
				return pair;
			}
		}
		return null;
	}
}
