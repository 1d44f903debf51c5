/*
 * Serves resources as streams over bytes fetched once per name by FetchTask; concurrent callers
 * share one FutureTask, so one fetch runs per name until drop clears the map.
 */
package ru.lanbetor.svace.projectdir.api.sample;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ResourceCache {
	/**
	 * Setting the variable turns caching off, so each call builds and runs a fresh task.
	 */
	private static final boolean DO_CACHE = System.getenv("SVACE_WEB_DISABLE_RESOURCE_CACHE") == null;
	private final ConcurrentHashMap<String, FutureTask<byte[]>> resources = new ConcurrentHashMap<String, FutureTask<byte[]>>();
	private final File HTMLDir;

	public ResourceCache(File HTMLDir) {
		this.HTMLDir = HTMLDir;
	}

	public InputStream getResource(String resource) {
		FutureTask<byte[]> task = resources.get(resource);
		if (task == null) {
			task = new FutureTask<byte[]>(new FetchTask(resource, HTMLDir));
			if (DO_CACHE) {
				// If another thread stored a task first, that task is used and run() below does
				// nothing once it has started; get() then waits for it.
				FutureTask<byte[]> old = resources.putIfAbsent(resource, task);
				if (old != null) {
					task = old;
				}
			}
			task.run();
		}
		byte[] result;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			return null;
		}
		if (result == null) {
			return null;
		}
		return new ByteArrayInputStream(result);
	}

	/**
	 * Drops all the resources, enforces all of them to be reread from disk if needed
	 */
	public void drop() {
		resources.clear();
	}

}
