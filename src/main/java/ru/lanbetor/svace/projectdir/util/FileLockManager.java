/*
 * Process-wide registry of file locks, keyed by canonical path, that lets a file have many shared
 * holders or one exclusive holder. Every map lookup and update happens under one static monitor. A
 * first acquirer creates a LockData entry and gets an SvaceLock, and later shared requests join a
 * shared entry by raising its count. A conflicting request either returns null or, when asked to
 * wait, parks on a semaphore registered with the entry and retries from the start once it gets a
 * permit. releaseLock counts holders down and removes and releases the entry at zero.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public enum FileLockManager {
    INSTANCE;

    private final Map<String, LockData> locks = new ConcurrentHashMap<>();
    private static final Object lockObject = new Object();

    private String getKey(File target) throws SvaceProjectException {
        try {
            String key = target.getCanonicalPath();
            return key;
        } catch (IOException e) {
            throw new InternalSvaceProjectException("File [" + target + "] disappeared magically", e);
        }
    }

    public SvaceLock tryObtainLock(File target, boolean shared) throws SvaceProjectException {
        return tryObtainLock(target, shared, false);
    }

    public SvaceLock tryObtainLock(File target, boolean shared, boolean wait) throws SvaceProjectException {
        return tryObtainLock(target, getKey(target), shared, wait);
    }

    private SvaceLock tryObtainLock(File target, String name, boolean shared, boolean wait) throws SvaceProjectException {
        String key;
        try {
            key = target.getCanonicalPath();
        } catch (IOException e) {
            throw new InternalSvaceProjectException("File [" + target + "] disappeared magically", e);
        }
        while (true) {
            Semaphore s;
            synchronized (lockObject) {
                LockData countPair = locks.get(key);
                if (countPair == null) {
                    LockData lock = new LockData(target, shared, wait);
                    if (!lock.isValid()) {
                        // The entry could not be set up, so no lock is given and nothing is
                        // stored.
                        return null;
                    }
                    locks.put(key, lock);
                    return new SvaceLock(key, shared);
                }
                if (shared && countPair.isShared()) {
                    countPair.increase();
                    return new SvaceLock(key, shared);
                }
                if (!wait) {
                    return null;
                }
                // Has zero permits, so the thread blocks until one is handed to it; the waiter is
                // registered before leaving the monitor.
                s = new Semaphore(0);
                countPair.addWaiter(s);
            }
            try {
                s.acquire();
            } catch (InterruptedException e) {
                throw new SvaceProjectException("Thread interrupted",
                        "Do not interrupt svace while it's doing important work %)");
            }
        }
    }

    public SvaceLock obtainLock(File target, Boolean shared, int numTries) throws SvaceProjectException {
        SvaceLock result = null;
        String key = getKey(target);
        while (result == null) {
            // Each pass makes one non-waiting attempt: numTries 3 allows three attempts before the
            // exception, and numTries 0 fails at once.
            if (numTries == 0) {
                throw new SvaceProjectException("Failed to obtain lock on ["+target+"]",
                        "It's locked with another process.");
            }
            result = tryObtainLock(target, key, shared, false);
            numTries--;
        }
        return result;
    }

    void releaseLock(SvaceLock toRelease) {
        synchronized (lockObject) {
            LockData data = locks.get(toRelease.key);
            if (data == null) {
                return;
            }
            // Only the last holder's release drops the entry, so a shared lock taken twice needs
            // two releases.
            if (data.decrease() == 0) {
                locks.remove(toRelease.key);
                data.release();
            }
        }
    }
}
