/*
 * Static file helpers for deleting trees, making sure a directory exists and copying a file's
 * bytes.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public class IO {

    /**
     * Deletes children first, since a non-empty directory cannot be removed; a failure clears the
     * result but the walk goes on. With onlyIfDirectory set, a plain-file target is left alone and
     * true is returned.
     */
    public static boolean deleteDirectoryRecursive(File target, boolean onlyIfDirectory) {
        boolean success = true;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    success &= deleteDirectoryRecursive(child, false);
                }
            }
        }
        if (!onlyIfDirectory || target.isDirectory()) {
            success &= target.delete();
        }
        return success;
    }

    /**
     * Makes dir a directory, first deleting a plain file that stands in its way. Any failure here,
     * including the SvaceProjectException thrown inside, reaches the caller wrapped in
     * IOWrapperException.
     */
    public static void dispatchDirectory(File dir) throws SvaceProjectException {
        try {
            if (!dir.isDirectory()) {
                if (dir.isFile()) {
                    dir.delete();
                    if (dir.isFile()) {
                        throw new SvaceProjectException("Cannot initialize Svace storage system: [" + dir + "] should be a directory, but file was found, and Svace failed to delete it.", "Remove this file manually and check parent directory permissions.");
                    }
                }
                dir.mkdir();
                if (!dir.isDirectory()) {
                    throw new RuntimeException();
                }
            }
        } catch (Exception E) {
            throw new IOWrapperException(dir, "Please check parent directory permissions.", E);
        }
    }

    public static void copyFile(File sourceLocation , File targetLocation) throws IOException {
        try (
            FileInputStream in = new FileInputStream(sourceLocation);
            FileOutputStream out = new FileOutputStream(targetLocation);
        ) {
            FileChannel inputChannel = in.getChannel();
            FileChannel outputChannel = out.getChannel();
            long size = inputChannel.size();
            // transferTo may move fewer bytes than asked, so the loop repeats from the new offset
            // for the remainder. For example, with size 100 and a first transfer of 60, the next
            // call asks for 40 from offset 60. An empty source makes no transfer and leaves an
            // empty target.
            for (   long totalBytesWritten = 0, bytesToWrite = size;
                    totalBytesWritten < size;
                    totalBytesWritten += inputChannel.transferTo(totalBytesWritten, bytesToWrite, outputChannel),
                    bytesToWrite = size - totalBytesWritten) {
            }
        }
    }

    /**
     * Unlike deleteDirectoryRecursive, returns false without deleting anything when target is not
     * a directory. Otherwise it removes files and subdirectories, then target itself.
     */
    public static boolean removeDir(File target) {
        if (!target.isDirectory()) {
            return false;
        }
        boolean result = true;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    result &= child.delete();
                } else {
                    result &= removeDir(child);
                }
            }
        }
        result &= target.delete();
        return result;
    }
}
