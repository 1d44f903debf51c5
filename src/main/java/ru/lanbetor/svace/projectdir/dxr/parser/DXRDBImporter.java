/*
 * Builds the DXR database from a task directory with a producer and a consumer. A daemon thread
 * parses dxr-full.bin into token batches on a queue bounded to 20 batches, while the calling
 * thread commits each batch to a DBImporter. Both sides share one DXRFileIDGenerator and one
 * DiskCacheService, and once input is drained the result comes from getDBFile, which is handed
 * that generator.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.cache.DiskCacheService;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;

public class DXRDBImporter {
	public static File process(File taskdir, IDXRFileHashResolver hashResolver, ILogger errLogger, boolean isDebug) throws InternalSvaceProjectException {
		File dbFile = DBImporter.createTempFile(taskdir);
		return process(taskdir, dbFile, hashResolver, errLogger, isDebug);
	}

	public static File process(File taskdir, File dbFile, IDXRFileHashResolver hashResolver, ILogger errLogger, boolean isDebug) throws InternalSvaceProjectException {
		final DXRFileIDGenerator fileIDXStorage = new DXRFileIDGenerator(hashResolver);
		LinkedBlockingQueue<Collection<DXRToken>> importerInput = new LinkedBlockingQueue<Collection<DXRToken>>(20);
		
		DiskCacheService diskCache;
		try {
			diskCache = new DiskCacheService(taskdir);
		} catch (IOException e) {
			throw new InternalSvaceProjectException("Failed to generate DXR DB: Failed to initialize disk cache", e);
		}
		
		File inputData = new File(taskdir, "dxr-full.bin");
		Thread reader = new Thread(new InputProcessingThread(fileIDXStorage, inputData, importerInput, errLogger, diskCache, isDebug), "Svace DXR parser");
		reader.setDaemon(true);
		reader.start();
		
		try {
		DBImporter importer = new DBImporter(taskdir, dbFile, diskCache, false);
		
        int state = 0; // 0-reader started, 1-reader have finished, 2-importer have terminated
		while (state < 2) {
			try {
				Collection<DXRToken> data = importerInput.poll();
				// Two empty polls after the reader dies are needed: if it put its last batch and
				// exited between poll and isAlive, the first empty poll only moves state to 1, and
				// later polls still drain that batch.
				if (data == null) {
	                if (!reader.isAlive()) {
	                    ++state;
	                }
					continue;
				}
				importer.commitData(data);
			}
			catch (Exception e) {
				SvLog.console.println(e.toString());
				if (isDebug) {
					e.printStackTrace();
				}
			}
		}
		File result = importer.getDBFile(fileIDXStorage);
		System.out.println();
		diskCache.printStats();
		return result;
		} finally {
			// Runs on every exit, including a failing DBImporter constructor, so the reader is
			// always interrupted and the cache closed.
			reader.interrupt();
			diskCache.close();
		}
	}
}
