/*
 * Assigns each source path a sequential integer id on first request and keeps the path-to-id map
 * that iterator exposes. The constructor registers "<built-in>" first, so it gets id 0, and paths
 * ending in ".bc.inc" or "builtin.defs" are folded into that id. getFileHash asks the resolver for
 * a hash except for built-in and fictive-source paths.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.concurrent.atomic.AtomicInteger;

public class DXRFileIDGenerator {
	private static final int OUR_NO_ENTRY_VALUE = -1;
	/**
	 * With -1 as the no-entry value, one get call tells an unknown path from a real id, since ids
	 * start at 0.
	 */
	private final TObjectIntHashMap<String> files = new TObjectIntHashMap<String>(10, 0.5f, OUR_NO_ENTRY_VALUE);
	private final AtomicInteger idGenerator = new AtomicInteger(0);
	private final IDXRFileHashResolver resolver;
	private static final String BUILT_IN_LOCATION = "<built-in>";
	private static final String SVACE_FICTIVE_SOURCE_PREFIX = "<svace-fictive-source>/";

	public DXRFileIDGenerator(IDXRFileHashResolver resolver) {
		this.resolver = resolver;
		this.getFileID(BUILT_IN_LOCATION);
	}

	public int getFileID(String file) {
		if (file.endsWith(".bc.inc") || file.endsWith("builtin.defs")) {
			file = BUILT_IN_LOCATION;
		}

		int data;
		if ((data = this.files.get(file)) == OUR_NO_ENTRY_VALUE) {
			data = this.idGenerator.getAndIncrement();
			this.files.put(file, data);
		}
		return data;
	}

	public TObjectIntIterator<String> iterator() {
		return this.files.iterator();
	}

	public String getFileHash(String path) {
		if (this.resolver == null) {
			return null;
		}
		if (path.equals(BUILT_IN_LOCATION)) {
			return null;
		}
		if (path.startsWith(SVACE_FICTIVE_SOURCE_PREFIX)) {
			return null;
		}
		return this.resolver.getHash(path);
	}
}
