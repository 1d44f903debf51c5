/*
 * Derives compact integer fingerprints for warnings and files from the digest returned by
 * Utils.getMD5(). A warning's fingerprint digests a text key and keeps the first four bytes as a
 * big-endian int. The key is built from the warning's class name, the base name of its primary
 * file, its line and a fixed set id. Files are hashed either from a single buffered read or from
 * every byte. FileHash uses both: the cheap partial hash serves hashCode, and the full-content
 * hash, computed on demand, settles equality.
 */
package ru.lanbetor.svace.diff;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Formatter;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.util.Utils;
import ru.lanbetor.svace.warning.WarningRecord;

public class CompareHash {

    /**
     * Appended as the last field of every warning key, so changing it changes every value returned
     * by getWarningHash.
     */
    final static int TEST_SET_ID = 1;

    private static String getHashString(WarningRecord rec) {
        final String warningType = rec.getWarningClass().getName();
        final SourceLocation srcLoc = rec.getPrimaryLocation();
        final File srcFile = new File(srcLoc.getSourceFile());
        final String srcFileName = srcFile.getName();
        final StringBuilder sb = new StringBuilder();
        sb.append(warningType).
                append(";").
                append(srcFileName).
                append(";").
                append(srcLoc.getSourceLine()).
                append(";").
                append(TEST_SET_ID);
        return sb.toString();
    }

    /**
     * Digests the UTF-8 key and folds the digest to an int, so distinct warnings can collide on
     * the same value.
     */
    public static int getWarningHash(WarningRecord rec) {
        final String hashString = getHashString(rec);
        final byte[] md5hash = getMD5(hashString);
        return compactMD5(md5hash);
    }

    /**
     * Two FileHash objects must agree on the partial hash before their full hashes are compared,
     * so hashCode stays consistent with equals without reading whole files.
     */
    public static class FileHash {

        @SuppressWarnings("FieldCanBeLocal")
        private final
        File file;

        private final int shortHash;
        /**
         * -1 marks the full hash as not yet computed; it is filled by the first equals call that
         * gets past the short-hash check.
         */
        private int fullHash = -1;

        public FileHash(File file) {
            this.file = file;
            // The file is read at construction, and I/O failures surface as RuntimeException.
            shortHash = createHashForFileImpl(file, /*readFullFile=*/false);
        }

        @Override
        public int hashCode() {
            // the full hash is computed lazily, so only the short hash keeps the value stable
            return shortHash;
        }

        private int getFullHash() {
            if (fullHash == -1) {
                fullHash = createHashForFileImpl(file, /*readFullFile=*/true);
            }
            return fullHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof FileHash))
                return false;
            FileHash that = (FileHash) o;
            if (shortHash != that.shortHash)
                return false;
            // Only reached when the partial hashes agree; each side reads its whole file here and
            // caches the result in fullHash.
            return getFullHash() == that.getFullHash();
        }
    }

    public static FileHash createHashForFile(File file) {
        return new FileHash(file);
    }

    /**
     * Partial mode digests only what one read into the 8192-byte buffer returns, and an empty file
     * digests no bytes. Any IOException, including one from close, is rethrown wrapped in
     * RuntimeException.
     */
    public static byte[] createHashForFile(File file, boolean readFullFile) {
        BufferedInputStream bis = null;
        try {
            final MessageDigest md = Utils.getMD5();

            bis = new BufferedInputStream(new FileInputStream(file));
            final byte[] buffer = new byte[8192];
            int read = 0;
            if (readFullFile) {
                while ((read = bis.read(buffer)) > 0) {
                    md.update(buffer, 0, read);
                }
            } else {
                read = bis.read(buffer);
                if (read > 0) {
                    md.update(buffer, 0, read);
                }
            }
            final byte[] md5hash = md.digest();
            return md5hash;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String createStringHashForFile(File file) {
        final byte[] md5hash = createHashForFile(file, /*readFullFile=*/true);
        String res = "";
        final Formatter formatter = new Formatter();
        try {
            for (byte b : md5hash) {
                // A Byte argument to %02x prints as two unsigned hex digits, so -1 becomes ff.
                formatter.format("%02x", b);
            }
            res = formatter.toString();
        } finally {
            formatter.close();
        }
        return res;
    }

    private static int createHashForFileImpl(File file, boolean readFullFile) {
        final byte[] md5hash = createHashForFile(file, readFullFile);
        return compactMD5(md5hash);
    }

    private static byte[] getMD5(String text) {
        final MessageDigest md = Utils.getMD5();
        //noinspection UnnecessaryLocalVariable
        final byte[] md5hash = md.digest(Utils.toUTF8(text));
        return md5hash;
    }

    /**
     * Reads the first four digest bytes big-endian: a digest starting 01 02 03 04 gives
     * 0x01020304.
     */
    private static int compactMD5(byte[] md5hash) {
        final ByteBuffer buffer = ByteBuffer.wrap(md5hash);
        //noinspection UnnecessaryLocalVariable
        final int res = buffer.getInt();
        return res;
    }
}
