/*
 * Caches integer sets per key: unseen keys get an empty set, and a sweep runs every 10001 misses,
 * moving sets more than 25000 keys behind the highest key requested to the qualgroups file.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;

public class InGroupDiskCache extends OffloadCache<TIntHashSet>{
	public InGroupDiskCache(File cacheDir) throws IOException {
		super(new InGroupSerializer(cacheDir),10000,25000);
	}

	@Override
	TIntHashSet initial() {
		return new TIntHashSet();
	}
}
