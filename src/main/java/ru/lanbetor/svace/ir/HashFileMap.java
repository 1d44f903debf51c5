/*
 * Keeps a multimap from hash strings to file type and original name, read from and written to
 * UTF-8 text with one "type hash name" line per entry. readFromStream parses lines into the map,
 * writeToFile emits the same format, and merge folds another multimap in, so a map read from a
 * file can be extended and written back. I/O errors surface as SvaceProjectException.
 */
package ru.lanbetor.svace.ir;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Mapping between hashes and original file names, stored as lines of
 * the form "type hash name".
 */
public class HashFileMap {

    public static class HashFileInfo {
        public final String type;
        public final String origName;

        public HashFileInfo(String type, String origName) {
            super();
            this.type = type;
            this.origName = origName;
        }
    }

    /**
     * One hash may map to several entries, and writeToFile emits a line for each.
     */
    private final Multimap<String, HashFileInfo> map = Multimap.createInstance();

    /**
     * Returns the live map rather than a copy; readFromStream fills it through this getter.
     */
    public Multimap<String, HashFileInfo> getMap() {
        return map;
    }

    public static HashFileMap readFromStream(InputStream stream) {
        HashFileMap hashFileMap = new HashFileMap();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 3 keeps spaces inside the name, so "src ab12 my file.c" gives type
                // "src", hash "ab12" and name "my file.c". A blank line splits into a single part
                // and is rejected.
                String[] parts = line.split(" ", 3); //format: type hash filename
                if (parts.length != 3) {
                    throw new SvaceProjectException("Malformed description for build found while " +
                            "incrementing it: [" + line + "]", "It seems that build object was corrupted");
                }
                String type = parts[0];
                String hash = parts[1];
                String origName = parts[2];
                hashFileMap.getMap().put(hash, new HashFileInfo(type, origName));
            }
            return hashFileMap;
        }
        catch (IOException e) {
            // Read failures are rethrown unchecked with the IOException as cause, and the reader
            // is handed to FileUtils.closeStream in finally whether parsing succeeds or throws.
            throw new SvaceProjectException("I/O problems", "Check permissions and file system", e);
        }
        finally {
            FileUtils.closeStream(reader, "Could not close stream for hashFileMap");
        }
    }

    public static HashFileMap readFromFile(File file) {
        HashFileMap ret = null;
        try {
            ret = readFromStream(new FileInputStream(file));
        }
        catch (FileNotFoundException e) {
            // A file that cannot be opened becomes SvaceProjectException, so a normal return
            // always carries a map.
            throw new SvaceProjectException("I/O problems", "Check permissions and file system", e);
        }
        return ret;
    }

    public void writeToFile(File file) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
            for (String key : map.keySet()) {
                for (HashFileInfo hfi : map.getValueSet(key)) {
                    // The key sits between type and name, matching the order readFromStream splits
                    // on, so a written file reads back in.
                    writer.write(hfi.type + " " + key + " " + hfi.origName + "\n");
                }
            }
        }
        catch (IOException e) {
            throw new SvaceProjectException("I/O problems", "Check permissions and file system", e);
        }
        finally {
            FileUtils.closeStream(writer, "Could not close stream for " + file);
        }
    }

    /**
     * Adds the entries of other and returns whatever Multimap.putAll reports.
     */
    public boolean merge(Multimap<String, HashFileInfo> other) {
        return map.putAll(other);
    }

}
