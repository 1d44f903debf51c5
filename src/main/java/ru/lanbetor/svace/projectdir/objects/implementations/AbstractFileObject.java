/*
 * Base for Svace objects whose content lives either in a data file or, when dataFile is null, in a
 * stream returned by getStream. copyToFile, moveToFile and linkToFile place the content at a new
 * path and then make that path the object's data file. Writes from a stream queue the target in
 * syncTargets, and a later sync() call flushes them to disk. getSize reads and caches the file
 * length lazily. Static helpers compute a content hash for a file and collect the data files for a
 * set of hashes from a pool.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.AbstractSvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceHashUtils;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.SvaceHashBuilder;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.Utils;

/**
 * Svace object whose data is kept in a file on disk or read from a stream.
 *  */

public abstract class AbstractFileObject extends AbstractSvaceObject {

    /**
     * A sentinel distinct from -1, which getSize stores when reading the length fails.
     */
    private final static int NOT_CALCULATED = -2;
    /**
     * Null marks a stream-based object; the move, copy and link methods replace it with their
     * target path.
     */
    protected volatile File dataFile = null;
    private long size = NOT_CALCULATED;

    /**
     * Read once when the class loads; stays null when the environment variable is unset or empty.
     */
    private static byte[] salt;
    static {
        final String envName = "SVACE_FILE_HASH_SALT";
        String saltStr = System.getenv(envName);
        if (saltStr != null && !saltStr.isEmpty()) {
            salt = Utils.toUTF8(saltStr);
        }
    }

    /**
     * Size stays NOT_CALCULATED here, so getSize reads the file length on first use.
     */
    public AbstractFileObject(SvaceHash fileHash, File file) throws InternalSvaceProjectException {
        this.hash = fileHash;
        this.dataFile = file;
    }

    /**
     * The stream-based form: dataFile stays null and the size is known up front.
     */
    public AbstractFileObject(SvaceHash fileHash, long size) {
        this.hash = fileHash;
        this.size = size;
    }

    @Override
    public SvaceObjectsType getType() {
        return this.hash.getType();
    }

    @Override
    public abstract InputStream getStream() throws SvaceProjectException;

    /**
     * A file-based object is read through a FileInputStream, so StreamToFile takes the channel
     * path. The old data file is left in place; only the reference moves to newFile.
     */
    final public void copyToFile(File newFile) throws SvaceProjectException {
        if (this.dataFile == null) { // stream-based object
            if (newFile != null) {
                try (InputStream inStream = this.getStream()) {
                    this.StreamToFile(inStream, newFile);
                }
                catch (IOException e2) {
                    // Reached only for errors from the try-with-resources; write errors arrive as
                    // IOWrapperException from StreamToFile.
                    throw new InternalSvaceProjectException("Can't close stream.", e2);
                }
            }
            else
                throw new InternalSvaceProjectException("Architecture issue, copying to null-File");
        }
        else {
            // file-based object (just copy)
            try (InputStream inStream = new FileInputStream(this.dataFile)) {
                this.StreamToFile(inStream, newFile);
            }
            catch (FileNotFoundException e1) {
                throw new InternalSvaceProjectException(
                    "File [" + this.dataFile + "] misteriously disappeared."); //should literally never happen
            }
            catch (IOException e2) {
                throw new InternalSvaceProjectException("Can't close file.", e2); // should never happen
            }
        }
        this.dataFile = newFile;
    }

    /**
     * Tries a rename first. If the rename fails and skipIfFileExists is set with newFile already a
     * regular file, the existing target is kept without copying. The source is deleted either way,
     * and the result of delete is ignored.
     */
    final public void moveToFile(File newFile, boolean copyIfFail, boolean skipIfFileExists) throws SvaceProjectException { // falls back to copying if renaming fails and copyIfFail is set
        if (this.dataFile != null) {
            if (!this.dataFile.renameTo(newFile)) {
                // For example, with skipIfFileExists true and newFile existing, doCopy is false,
                // so no copy happens and copyIfFail is not consulted.
                boolean doCopy = !skipIfFileExists || !newFile.isFile();
                if (doCopy) {
                    if (!copyIfFail)
                        throw new InternalSvaceProjectException("Failed to rename " + this.dataFile + " to " + newFile);
                    try {
                        IO.copyFile(this.dataFile, newFile);
                    } catch (IOException e) {
                        throw new InternalSvaceProjectException("IO error: " + e.getMessage(), e);
                    }
                }
                this.dataFile.delete();
            }
        } else {
            // A stream-based object has nothing to rename, so it can only be copied.
            if (!copyIfFail)
                throw new InternalSvaceProjectException("Attempted to move a stream-based file object");
            this.copyToFile(newFile);
        }
        this.dataFile = newFile;
    }

    final public void moveToFile(File newFile) throws SvaceProjectException {
        // Copies when the rename fails and overwrites any existing target.
        this.moveToFile(newFile, true, false);
    }

    final public void linkToFile(File newHardlinkedFile) throws SvaceProjectException { // hard-links the data file to the target and makes the target the data file
        if (this.dataFile != null) {
            try {
                // Hard links require both paths on the same file system; an IOException then
                // surfaces as InternalSvaceProjectException.
                Files.createLink(newHardlinkedFile.toPath(), this.dataFile.toPath());
            }
            catch (FileAlreadyExistsException ignored) {} // just don't copy
            catch (IOException e) {
                throw new InternalSvaceProjectException("IO error: " + e.getMessage(), e);
            }
        } else
            throw new InternalSvaceProjectException("Attempted to link a stream-based file object");
        this.dataFile = newHardlinkedFile;
    }


    /**
     * NOTE: this function is not thread-safe
     * @param source InputStream to copy to file
     * @param dest file that will be produced in result
     * @throws IOWrapperException if writing the file fails
     */
    private void StreamToFile(InputStream source, File dest) throws IOWrapperException {
        try (FileOutputStream out = new FileOutputStream (dest)) {
            if (source instanceof FileInputStream) {
                FileChannel sourceChannel = ((FileInputStream)source).getChannel();
                FileChannel destChannel = out.getChannel();
                long position = 0;
                // Copies from position 0 up to the channel size, regardless of the stream's
                // current position.
                long count = sourceChannel.size();
                // transferTo may move fewer bytes than requested, so the loop repeats until count
                // reaches zero.
                while (count > 0) {
                    long bytesTransferred = sourceChannel.transferTo(position, count, destChannel);
                    position += bytesTransferred;
                    count -= bytesTransferred;
                }
            } else {
                final int bufferSize = 4096;
                byte[] buffer = new byte[bufferSize];
                int lengthRead = 0;
                // read returns -1 at end of stream; a zero-length read writes nothing and
                // continues.
                while ((lengthRead = source.read(buffer)) >= 0)
                    out.write(buffer, 0, lengthRead);
            }
        } catch (IOException e) {
            throw new IOWrapperException(dest, e);
        }
        // Data is not forced to disk here; the caller must call sync() later to flush every target
        // queued so far.
        syncTargets.add(dest);
    }

    /**
     * A plain LinkedList with no locking, shared by every copy made through this object.
     */
    LinkedList<File> syncTargets = new LinkedList<File>();
    public void sync() {
        // Drains the queue. If one fsync fails, that entry has already been polled, so it is
        // dropped, while later entries stay queued for the next call.
        while (!syncTargets.isEmpty()) {
            File target = syncTargets.poll();
            try (FileInputStream targetStream = new FileInputStream (target)) {
                targetStream.getFD().sync();
            } catch (IOException e) {
                throw new IOWrapperException(target, e);
            }
        }
    }

    /**
     * The hash is tagged with streamType. copyFileStream is handed to SvaceHashUtils along with
     * the file, letting the hashing pass write to it as well.
     */
    public static SvaceHash getFileHash(File file, SvaceObjectsType streamType, OutputStream copyFileStream) throws SvaceProjectException {
        SvaceHashBuilder shBuilder = new SvaceHashBuilder();
        SvaceHashUtils.updateHashForFile(shBuilder, file, copyFileStream);
        return shBuilder.getSvaceHash(streamType);
    }

    /**
     * Hashes the pool does not resolve are skipped, so the list can be shorter than the input. A
     * resolved object that is not an AbstractFileObject throws ClassCastException.
     */
    public static List<File> getFilesFromSvaceObjects (Collection<SvaceHash> svaceObjectsList, IObjectPool objectsList) {
        List<File> filesList = CollectionUtils.createArrayList(svaceObjectsList.size());
        for (SvaceHash h : svaceObjectsList) {
            AbstractFileObject o = (AbstractFileObject) objectsList.getObject(h);
            if (o == null)
                continue;
            File o_file = o.getFile();
            filesList.add(o_file);
        }
        return filesList;
    }

    @Override
    public long getSize() {
        // Stream-based objects already hold their size. For files, File.length returns 0 when the
        // file is missing, and that 0 is cached like any other value.
        if (this.size == NOT_CALCULATED) {
            try {
                this.size = this.dataFile.length();
            } catch (Exception e) {
                this.size = -1;
            }
        }
        return this.size;
    }

    public File getFileForReading() {
        // Unlike getFile, hands the file to FileUtils.saveForSCGAnalysis before returning it; the
        // result is null for stream-based objects.
        FileUtils.saveForSCGAnalysis(dataFile);
        return dataFile;
    }

    public File getFile() {
        return dataFile;
    }
}
