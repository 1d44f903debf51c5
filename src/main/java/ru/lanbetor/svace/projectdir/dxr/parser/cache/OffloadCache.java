/*
 * Keeps values per integer key in memory and writes those that fall behind to a TinyCache file,
 * reading them back when next requested. Each lookup stamps the entry with the highest key
 * requested so far. Newly created entries live in memoryCache and reloaded ones in
 * longMemoryCache; a sweep of a map moves entries whose stamp lags by more than TTL to disk, and
 * longMemoryCache is swept less often and with ten times the TTL.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

public abstract class OffloadCache<V> {
	private final TinyCache<V> diskCache;
	int stepsWithoutGC=0;
	private final TIntObjectHashMap<KeyData<V>> memoryCache=new TIntObjectHashMap<>();
	int longStepsWithoutGC=0;
	private final TIntObjectHashMap<KeyData<V>> longMemoryCache=new TIntObjectHashMap<>();
	private final TIntHashSet diskIndex=new TIntHashSet();
	long cacheHit=0;
	long memCacheMiss=0;

	int	maxKeyAccessed=0;
	private final int nonGCSteps;
	private final int TTL;

	public OffloadCache(TinyCache<V> diskCache,int nonGCSteps,int TTL) {
		this.diskCache=diskCache;
		this.nonGCSteps=nonGCSteps;
		this.TTL=TTL;
	}

	public void close() {
		diskCache.close();
	}

	public V getDataForKey(int key) {
		if (key>maxKeyAccessed)
			maxKeyAccessed=key;

		KeyData<V> result=memoryCache.get(key);
		if (result==null)
			result=longMemoryCache.get(key);

		// A key absent from both maps is either new and gets an empty value from initial(), or is
		// on disk; in that case it leaves diskIndex, is read back and goes into longMemoryCache.
		if (result==null) { // Key not used yet
			result=new KeyData<>();
			if (!diskIndex.remove(key)) {
				result.data=initial();
				memoryCache.put(key,result);
			} else { // In disk
				result.data=diskCache.read(key);
				memCacheMiss++;
				longMemoryCache.put(key,result);
			}

			stepsWithoutGC++;
		} else {
			cacheHit++;
		}

		// The stamp is the largest key seen, not a call count, so an entry ages only as higher
		// keys are requested.
		result.access=maxKeyAccessed;
		gc();

		// A value returned earlier may be written out and dropped by a later call, and changes
		// made to it after that are not kept.
		return result.data;
	}

	abstract V initial();

	private void gc(TIntObjectHashMap<KeyData<V>> data,final int TTL) {
		final int currentKeyAccessed=maxKeyAccessed;

		// Removals wait for a second pass so the map is not changed while forEachEntry walks it.
		final TIntHashSet toDisk=new TIntHashSet();
		data.forEachEntry(new TIntObjectProcedure<KeyData<V>>() {
			@Override
			public boolean execute(int key, KeyData<V> data) {
				if (currentKeyAccessed-data.access>TTL) {
					diskIndex.add(key);
					diskCache.store(key,data.data);
					data.data=null;
					toDisk.add(key);
				}

				return true;
			}
		});
		toDisk.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int key) {
				data.remove(key);
				return true;
			}
		});
	}

	private void gc() {
		// A short sweep follows more than nonGCSteps misses. The long sweep runs only on calls
		// where the short one does not, once more than ten times nonGCSteps misses have built up.
		// For LocationToGroupDiskCache, that is a sweep every 1101 misses with TTL 1100, and a
		// long sweep after 11001 with TTL 11000.
		if (stepsWithoutGC>nonGCSteps) {
			longStepsWithoutGC+=stepsWithoutGC;
			stepsWithoutGC=0;
			gc(memoryCache,TTL);
		} else if (longStepsWithoutGC>nonGCSteps*10) {
			longStepsWithoutGC=0;
			gc(longMemoryCache,TTL*10);
		}
	}

	String stats() {
		return cacheHit+" hit/"+memCacheMiss+" miss";
	}
}
