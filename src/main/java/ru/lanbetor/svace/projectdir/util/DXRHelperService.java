/*
 * Filters incoming CSV data files by content hash and converts the ones not seen before into
 * packed records, using one background thread. The constructor loads the known 20-byte hashes from
 * a cache file under a shared lock. It then reopens that file for appending and holds an exclusive
 * lock on it until stop. processFile decides for each file through isDataNeeded, which also
 * appends each newly seen hash to the cache, and queues the wanted files. run drains the queue
 * through acceptData, and stop must be called to finish the queue, flush both outputs and release
 * the cache lock.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.PackedDXRCSV;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.FileUtils;

public class DXRHelperService implements Runnable {
    static final int ACCEPTED_HASH_SIZE = 20;
    final ArrayKnownHashes oldKnownHashes = new ArrayKnownHashes(0);
    /**
     * Hashes first accepted during this run, where putIfAbsent tells a first sighting from a
     * repeat.
     */
    final ArrayKnownHashes newKnownHashes = new ArrayKnownHashes(0);
    final OutputStream dxrData;
    final OutputStream dxrCache;
    public final File workingDirectory;

    /**
     * Sentinel queued by stop; run compares by identity, so only this instance ends the loop.
     */
    private static final File POISON_PILL = new File("");
    private final BlockingQueue<File> csvFilesToProcess = new LinkedBlockingQueue<>();
    /**
     * Holds files that are queued or being converted, so processFile does not delete a file the
     * worker still needs.
     */
    private final Set<File> csvFilesToProcessSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> invalidCsvFileNames = new HashSet<>();
    private volatile boolean stopped = false;
    private final Thread csvToBinaryThread;
    private final ILogger errLogger;
    private File csvDbgDir;

    public DXRHelperService(File dxrData,
                            File dxrCacheFile,
                            File workingDirectory,
                            ILogger errLogger) throws IOException {
            this.errLogger = errLogger;
            this.workingDirectory = workingDirectory;

            // Opened in append mode so that packed records from earlier runs are kept.
            this.dxrData = new BufferedOutputStream(new FileOutputStream(dxrData, true));

            try {
                try (
                        FileInputStream cacheReader = new FileInputStream(dxrCacheFile);
                ){
                    // read shared lock on known hashes
                    cacheReader.getChannel().lock(0, Long.MAX_VALUE, true);

                    try (
                            BufferedInputStream knownHashReader = new BufferedInputStream(cacheReader);
                    ){
                        // Collects one cache record of ACCEPTED_HASH_SIZE bytes at a time. read
                        // may return fewer bytes than asked, so idx tracks how much of the record
                        // is filled and the next read asks only for the rest. For example, reads
                        // of 12 and then 8 bytes complete one record and reset idx to 0. A partial
                        // record at end of file is dropped.
                        byte[] buf = new byte[ACCEPTED_HASH_SIZE];
                        int idx = 0;
                        int len;
                        while ((len = knownHashReader.read(buf, idx, ACCEPTED_HASH_SIZE - idx)) != -1) {
                            idx += len;
                            if (idx == ACCEPTED_HASH_SIZE) {
                                oldKnownHashes.putIfAbsent(buf);
                                idx = 0;
                            }
                        }
                    }
                }
                // read shared lock on known hashes is released here

                FileOutputStream cacheAppender = new FileOutputStream(dxrCacheFile, true);

                // write lock is needed to provide thread safety and synchronization to release it
                // write lock is to be released manually
                try {
                    // Takes an exclusive lock over the whole file, kept for the object's life and
                    // released when stop closes dxrCache. If locking fails, the stream is closed
                    // here before rethrowing.
                    cacheAppender.getChannel().lock(0, Long.MAX_VALUE, false);
                } catch (IOException | RuntimeException e) {
                    cacheAppender.close();
                    throw e;
                }

                dxrCache = new BufferedOutputStream(cacheAppender);
            } catch (IOException | RuntimeException e) {
                // Any failure while setting up the cache closes the data stream that is already
                // open before rethrowing, and a close error is kept as suppressed.
                try {
                    this.dxrData.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }

            if (CommonStaticScope.isDebugMode()) {
                csvDbgDir = new File(workingDirectory, "csv-dbg-dir");
                csvDbgDir.mkdirs();
            }

            // Started last, after csvDbgDir is set, so the worker sees every field assigned.
            csvToBinaryThread = new Thread(this, "DXR csv to binary collector");
            csvToBinaryThread.start();
    }

    /**
     * A second call returns at once. The pill goes behind every file already queued, and joining
     * the worker makes sure all of them are converted before the streams close.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        csvFilesToProcess.add(POISON_PILL);
        try {
            csvToBinaryThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // release write lock on known hashes
        try {
            dxrData.close();
        } catch (IOException e) {
            errLogger.logError(e.toString());
        }
        try {
            // Closing flushes the hashes appended by isDataNeeded and releases the exclusive lock.
            dxrCache.close();
        } catch (IOException e) {
            errLogger.logError(e.toString());
        }
    }

    /**
     * Handles only names ending in .csv, decoding characters 41 to 80 of the name as the content
     * hash; a name that fails decoding is remembered and skipped from then on. An unneeded file is
     * deleted unless it is still queued. A wanted file goes into the set before the queue, so the
     * worker's removal always follows the add.
     */
    public void processFile(File f) {
        String hashName = f.getName();
        errLogger.logInfo("DXR: Process " + hashName);
        if (hashName.endsWith(".csv")) {

            if (invalidCsvFileNames.contains(hashName)) {
                return;
            }

            String contentHash = hashName.substring(41, 81);
            byte[] hash;
            try {
                hash = SvaceHash.stringToBytes(contentHash);
            } catch (InternalSvaceProjectException e) {
                errLogger.log(e);
                invalidCsvFileNames.add(hashName);
                return;
            }

            // For example, with two CSV files of the same content hash, the first call records the
            // hash and queues its file, while the second gets false and its file is deleted.
            if (!isDataNeeded(hash)) {
                if (!csvFilesToProcessSet.contains(f)) {
                    f.delete();
                }
                return;
            }

            errLogger.logInfo("DXR: File " + hashName + "was added");
            csvFilesToProcessSet.add(f);
            csvFilesToProcess.add(f);
        }
    }

    /**
     * Returns true only the first time in this run that a hash missing from the old cache is seen,
     * and appends the hash to the cache at that moment.
     */
    public boolean isDataNeeded(byte[] dataHash) {
        if (oldKnownHashes.has(dataHash)) {
            return false;
        }

        boolean result = newKnownHashes.putIfAbsent(dataHash);
        if (result) {
            // write to dxr cache only once, assuming that
            // no other svace instance writes to cache
            try {
                dxrCache.write(dataHash);
            } catch (IOException e) {
                // ignore: occurs only inside write lock,
                // occurs only if filesystem can't write
                // then all DXR processing won't be stopped
            }
        }
        // if result == false it means that someone else
        // have already wrote this data- and thus we don't
        // need for a server for this data.
        return result;
    }

    /**
     * Parses the whole stream into packed form, appends it to the data file, and returns the
     * parsed object for debug output.
     */
    public PackedDXRCSV acceptData(InputStream data, ILogger errLogger) throws IOException {
        PackedDXRCSV smallFileData = new PackedDXRCSV(data, errLogger);
        smallFileData.storeTo(dxrData);
        return smallFileData;
    }

    @Override
    public void run() {
        for (;;) {
            File f;
            try {
                f = csvFilesToProcess.take();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (f == POISON_PILL) {
                return;
            }
            InputStream in = null;
            try {
                in = Files.newInputStream(f.toPath(), StandardOpenOption.READ);
                PackedDXRCSV data = acceptData(in, errLogger);
                if (csvDbgDir != null) {
                    File dbgData = new File(csvDbgDir, f.getName() + ".pck");
                    String text = data.getDebugRepresentation();
                    FileUtils.writeStringToFile(dbgData, text);
                }
            } catch (IOException e) {
                errLogger.logError(e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // Runs even when conversion failed, moving the file into the debug directory or
            // deleting it, and only then dropping it from the in-progress set.
            if (csvDbgDir != null) {
                f.renameTo(new File(csvDbgDir, f.getName()));
            } else {
                f.delete();
            }
            csvFilesToProcessSet.remove(f);
        }
    }
}
