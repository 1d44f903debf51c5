/*
 * Reads a results file written with XStream as UTF-8 and exposes its projects. load must run
 * first: it reads an SvResVersion object, then uses its major version to decide which objects
 * follow. Major 1 and any other value read one SvResResultsV2. Major 2 reads that plus an
 * SvResResultsEx. The objects are turned into the SvResResults that projectIterator delegates to.
 * Until load succeeds, getVersion returns null and projectIterator throws.
 */
package ru.lanbetor.svace.svresapi.impl;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Iterator;

import ru.lanbetor.svace.serialization.SvResFormat;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.impl.v2.SvResResultsEx;
import ru.lanbetor.svace.svresapi.impl.v2.SvResResultsV2;

public class SvResReaderImpl implements SvResReader, SvResResults
{
    private final File file;
    /**
     * Set only at the end of a successful load; while it is null, checkLoading makes
     * projectIterator throw.
     */
    private SvResResults results = null;
    /**
     * Set as soon as the version object is read, so if reading the results fails afterwards,
     * getVersion still returns it while results stays null.
     */
    private SvResVersion version = null;
    private static final int bufferSize = 0x800000; // 8 MB

    public SvResReaderImpl(File file) {
        this.file = file;
    }

    private void checkLoading() {
        if(results == null) {
            throw new RuntimeException("Results were not loaded.");
        }
    }

    @Override
    public SvResVersion getVersion() {
        return version;
    }

    @Override
    public Iterator<ProjectResult> projectIterator() {
        checkLoading();
        if(results != null) {
            return results.projectIterator();
        }
        return Collections.<ProjectResult>emptyIterator();
    }

    @Override
    public void load() throws IOException, ClassNotFoundException {
        // Only the file stream is a resource here; it is closed on every exit, including when
        // readObject or a cast throws.
        try (FileInputStream fis = new FileInputStream(file)) {
            InputStreamReader rdr = new InputStreamReader(new BufferedInputStream(fis, bufferSize), "UTF8");
            XStream xstream = SvResFormat.makeXStream();
            ObjectInputStream ois = xstream.createObjectInputStream(rdr);
            // The version object must come first in the stream, since its major number decides how
            // many objects are read next.
            SvResVersion version = (SvResVersion) ois.readObject();
            this.version = version;
            switch(version.majorVersion()) {
            case 1: {
                    SvResResultsV2 stdResults = (SvResResultsV2)ois.readObject();
                    this.results = stdResults.extend(version);
                }
                break;
            case 2: {
                    SvResResultsV2 stdResults = (SvResResultsV2)ois.readObject();
                    // Major 2 files hold the extended data as a second object right after the
                    // standard one, and the ex object merges its per-warning extras into the
                    // standard results.
                    SvResResultsEx exResults = (SvResResultsEx)ois.readObject();
                    this.results = exResults.extend(stdResults, version);
                }
                break;
            // Any other major version, such as 0 or 3, is read the same way as major 1.
            default: {
                    SvResResultsV2 stdResults = (SvResResultsV2)ois.readObject();
                    this.results = stdResults.extend(version);
                }
            }
        }
    }
}
