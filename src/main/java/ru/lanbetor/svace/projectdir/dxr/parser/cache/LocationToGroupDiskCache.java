/*
 * Caches long-to-int maps per file ID: unseen IDs get an empty map, and maps more than 1100 keys
 * behind the highest requested ID are moved to the qualificators file.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.map.hash.TLongIntHashMap;

import java.io.File;
import java.io.IOException;

public class LocationToGroupDiskCache extends OffloadCache<TLongIntHashMap>{
	public LocationToGroupDiskCache(File cacheDir) throws IOException {
		super(new LocationToGroupSerializer(cacheDir),1100,1100);
	}

	@Override
	TLongIntHashMap initial() {
		return new TLongIntHashMap();
	}
}
