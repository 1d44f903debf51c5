/*
 * A lock handle created within this package with a key and a shared or private flag. release marks
 * it invalid and hands it back to FileLockManager.INSTANCE. Because release is synchronized and
 * checks valid first, repeated calls, including the one from finalize, reach the manager only
 * once.
 */
package ru.lanbetor.svace.projectdir.util;

public class SvaceLock {

    final Object key;

    private volatile boolean valid = true;

    public final boolean isShared;

    SvaceLock(Object key, boolean shared) {
        this.key = key;
        this.isShared = shared;
    }

    public synchronized void release() {
        if (!valid) {
            return;
        }
        valid = false;
        FileLockManager.INSTANCE.releaseLock(this);
    }

    @Override
    protected void finalize() throws Throwable {
        if (valid) {
            release();
        }
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return super.toString() +
                " " + (isShared ? "shared" : "private") +
                " on " + key +
                (valid ? " valid" : " invalid");
    }
}
