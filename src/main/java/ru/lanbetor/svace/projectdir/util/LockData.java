/*
 * Holds one OS-level file lock, shared or exclusive, together with a holder count and a queue of
 * semaphores for threads waiting on it. The constructor locks the file right away and marks the
 * object valid only if the lock was obtained. increase and decrease track holders, and decrease
 * returns the remaining count. release frees the lock, closes its stream and releases every queued
 * semaphore. The exception text for overlapping locks states that a lock manager is expected to
 * keep one lock per file per process.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.util.Pair;

class LockData {
  /**
   * Starts at 1 for the creating holder.
   */
  private final AtomicInteger counter;
  private final boolean shared;
  /**
   * volatile so that addWaiter sees a release made on another thread.
   */
  private volatile boolean valid;

  private volatile FileLock lock;
  private volatile Closeable resource;

  private final Queue<Semaphore> waiters;

  public LockData(File target, boolean shared, boolean wait) throws SvaceProjectException {
    counter = new AtomicInteger(1);
    valid = false;
    lock = null;
    resource = null;
    waiters = new ConcurrentLinkedQueue<>();

    this.shared = shared;
    Pair<FileLock, Closeable> resources = tryLockFile(target, shared, wait);

    if (resources != null) {
      valid = true;
      lock = resources.first();
      resource = resources.second();
    }
  }

  /**
   * When the lock is not held, the semaphore is released at once so the waiter does not block on a
   * lock that will never free it.
   */
  public void addWaiter(Semaphore s) {
    if (valid) {
      waiters.add(s);
    } else {
      s.release();
    }
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * valid is cleared first, so an addWaiter that runs after this point releases its own semaphore.
   * Errors from releasing the lock or closing the stream are ignored, and then every waiter queued
   * so far is woken.
   */
  public synchronized void release() {
    valid = false;
    try {
      lock.release();
    } catch (IOException e) {
    }
    lock = null;
    try {
      resource.close();
    } catch (IOException e) {
    }
    resource = null;

    while (!waiters.isEmpty()) {
      waiters.poll().release();
    }
  }

  public int decrease() {
    return counter.decrementAndGet();
  }

  public void increase() {
    counter.incrementAndGet();
  }

  public boolean isShared() {
    return shared;
  }

  /**
   * Returns the lock with the stream that must stay open while it is held, or null when a
   * non-waiting attempt finds the file locked. A shared lock needs a readable channel and an
   * exclusive lock a writable one, which is why the stream type follows the shared flag.
   */
  private static Pair<FileLock, Closeable> tryLockFile(File lockFile, boolean shared, boolean wait)
    throws SvaceProjectException
  {
    Closeable lockStream = null;
    FileLock result = null;
    // A directory at the lock path is removed recursively so that a plain lock file can be created
    // there.
    if(lockFile.isDirectory()) {
      IO.deleteDirectoryRecursive(lockFile, true);
    }
    try{
      lockFile.createNewFile();
      lockStream = shared ? new FileInputStream(lockFile): new FileOutputStream(lockFile);
      FileChannel targetChannel = null;
      if(shared) targetChannel = ((FileInputStream)lockStream).getChannel();
      else targetChannel = ((FileOutputStream)lockStream).getChannel();
      try {
        // The region 0 to Long.MAX_VALUE covers the whole file whatever its size. lock blocks
        // until the lock is granted, while tryLock returns null if another process holds it.
        if(wait) result = targetChannel.lock(0, Long.MAX_VALUE, shared);
        else     result = targetChannel.tryLock(0, Long.MAX_VALUE, shared);
      }catch(OverlappingFileLockException overlap){
        result = null;
        try {
          lockStream.close();
        } catch (IOException ioe) {}
        throw new InternalSvaceProjectException("Threads in same process tried to lock same file - but filelockmanager must prevent it. aborting.");
      }
      if(result != null) return new Pair<>(result, lockStream);
    }catch(IOException ioe){
      // The stream is closed before the error is rethrown, so no descriptor stays open.
      if(lockStream != null) try{ lockStream.close(); }catch(IOException ioe2){}
      throw new InternalSvaceProjectException("Unexpected error during locking file '" + lockFile.getPath() + "':" + ioe.getMessage(), ioe);
    }
    // the lock is held by another process and waiting was not requested
    try{ lockStream.close(); }catch(IOException ioe){}
    return null;
  }
}
