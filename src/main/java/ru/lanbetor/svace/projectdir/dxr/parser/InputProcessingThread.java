/*
 * Runnable body of the reader thread: it wraps a DXRBinaryParser built over the shared file-id
 * generator and disk cache, and feeds the parsed batches of the data file into the importer's
 * queue.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.cache.DiskCacheService;

class InputProcessingThread implements Runnable {
	private final boolean isDebug;
	private final DXRBinaryParser packer;
    private final File data;
    private final LinkedBlockingQueue<Collection<DXRToken>> importerInput;
    private final ILogger errLogger;

    public InputProcessingThread(DXRFileIDGenerator cache, File data, LinkedBlockingQueue<Collection<DXRToken>> importerInput, ILogger errLogger, DiskCacheService diskCache, boolean isDebug) {
        this.packer = new DXRBinaryParser(cache, diskCache);
        this.data = data;
        this.isDebug = isDebug;
        this.importerInput = importerInput;
        this.errLogger = errLogger;
    }

	@Override
	public void run() {
		try {
            // A missing or non-regular data file makes run return at once; the importer then sees
            // the thread dead and finishes with no tokens.
            if (data.isFile()) {
                packer.processFileData(data, importerInput, errLogger);
            }
		} catch (Exception e) {
			SvLog.console.println("Couldn't process DXR data file "+data+":");
			SvLog.console.println("  "+e.toString());
			if (this.isDebug) {
				e.printStackTrace();
			}
		}
	}
}
