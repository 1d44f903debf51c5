/*
 * Provides per-file definition maps through a disk-backed cache and also holds a second cache of
 * integer sets that callers use directly. The constructor creates a disk-cache directory under the
 * work directory, and both caches keep their files there; close releases both, and printStats logs
 * their hit and miss counts.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.dxr.parser.IFileDefinitionListResolver;

public class DiskCacheService extends IFileDefinitionListResolver {
	private final OffloadCache<TLongIntHashMap> qCache;
	public final OffloadCache<TIntHashSet> qgCache;

	public DiskCacheService(File workDir) throws IOException {
		File cacheDir=new File(workDir,"disk-cache");
		cacheDir.mkdir();

		qCache=new LocationToGroupDiskCache(cacheDir);
		qgCache=new InGroupDiskCache(cacheDir);
	}

	public void close() {
		qCache.close();
		qgCache.close();
	}

	public void printStats() {
		SvLog.debug.println("Qualificators cache: "+qCache.stats());
		SvLog.debug.println("Groups cache: "+qgCache.stats());
	}

	@Override
	public TLongIntHashMap getFileDefinitions(int fileID) {
		// An unseen fileID yields a new empty map that the cache keeps, so callers can fill it in
		// place.
		return qCache.getDataForKey(fileID);
	}
}
