/*
 * Links one C/C++ compilation ID to an optional CSA result file stored in an object pool. A
 * persisted WrappedObject holds a dictionary with at most one "plist-data" hash, followed in its
 * stream by the compilation ID string. Builder copies the result file into the pool, builds and
 * adds the WrappedObject, and returns a view that already knows the file. get wraps an object read
 * back from the pool, and the file is then resolved lazily on the first getCSAResult call and
 * cached for later calls.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentation;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentations;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamSequence;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.util.MaybeVal;
import ru.lanbetor.svace.util.containers.Multimap;

public class AnalyzedCXXCompilation {
    private final WrappedObject obj;
    private final IObjectPool pool;

    /**
     * Three states: nothing means not resolved yet, just(null) means resolved with no plist
     * section, and just(file) is the resolved file.
     */
    private MaybeVal<File> csaResults;

    private AnalyzedCXXCompilation(final WrappedObject obj, final IObjectPool pool) {
        this.obj = obj;
        this.pool = pool;
        this.csaResults = MaybeVal.nothing();
    }

    /**
     * Used only by Builder, which already holds the file, so getCSAResult never needs a pool
     * lookup for such instances.
     */
    private AnalyzedCXXCompilation(final WrappedObject obj, final IObjectPool pool, final File csaResults) {
        this(obj, pool);
        this.csaResults = MaybeVal.just(csaResults);
    }

    /**
     * Returns null when the pool has no object for the hash; the CSA file is not touched until
     * getCSAResult is called.
     */
    public static AnalyzedCXXCompilation get(final SvaceHash hash, IObjectPool pool) {
        WrappedObject obj = pool.getObject(hash);
        if (obj == null) {
            return null;
        }
        return new AnalyzedCXXCompilation(obj, pool);
    }

    public WrappedObject getWrappedObject() {
        return obj;
    }

    public String getCompilationId() {
        return obj.getCompilationId();
    }

    public File getCSAResult() {
        lazyInitCSAResult();
        return csaResults.getVal();
    }

    /**
     * Runs the lookup at most once per instance, because every branch leaves csaResults in a just
     * state, so later calls return at once.
     */
    private void lazyInitCSAResult() {
        if (!csaResults.isNothing()) {
            return;
        }

        final SvaceHash plist = obj.getPlist();
        if (plist == null) {
            // Storing just(null) rather than nothing records that the absence is known, so
            // getObjectPlist is not re-read on each call.
            csaResults = MaybeVal.just(null);
            return;
        }

        csaResults = MaybeVal.just(
                pool.< AbstractFileObject >getObject(plist).getFile());
    }

    /**
     * Analyzed C/C++ binary object - result of CSA analysis.
     * Dictionary type. Has section "plist-data".
     * The data is represented as dict context.
     */
    public static class WrappedObject extends DictionaryObject {
        private static final String PLIST_KEY = "plist-data";
        private static final String TAG = "\n-----> analyzed-cxx-compilation <-----\n";
        private final String compilationId;

        /**
         * The superclass constructor consumes the dictionary part of the stream first, and only
         * then is the compilation ID read from the same stream; this matches the order written by
         * make, so swapping them would misparse the data.
         */
        public WrappedObject(final SvaceHash hash, final InputStream source, final long size)
        throws SvaceProjectException {
            super(hash, source, size);
            try {
                compilationId = StreamRepresentations.readString(source);
            } catch (IOException ex) {//it is internal
                throw new InternalSvaceProjectException(ex);
            }
        }

        protected WrappedObject(final Multimap<String, SvaceHash> dictionary, final String compilationId,
                                final StreamRepresentation repr)
        throws InternalSvaceProjectException {
            // The hash is computed from repr, which includes the compilation ID, so two
            // compilations with the same plist but different IDs get different hashes.
            super(TAG, dictionary, SvaceObjectsType.ANALYZED_CXX_COMPILATION, repr);
            this.compilationId = compilationId;
        }

        /**
         * An empty dictionary is valid and means no CSA result; a present plist must have
         * BINARY_FILE type.
         */
        private static Multimap<String, SvaceHash> makeDictionary(final SvaceHash plist) {
            Multimap<String, SvaceHash> result = Multimap.createInstance();
            if (plist != null) {
                SvaceObjectsType.BINARY_FILE.checkType(plist);
                result.put(PLIST_KEY, plist);
            }
            return result;
        }

        public static WrappedObject make(final String compilationId, final SvaceHash plist)
        throws InternalSvaceProjectException {
            Multimap<String, SvaceHash> dict = makeDictionary(plist);
            // The stream is the dictionary representation followed by the compilation ID, which is
            // the layout the stream-reading constructor expects.
            StreamRepresentation repr = new StreamSequence(DictionaryObject.makeStreamRepresentation(TAG, dict),
                    StreamRepresentations.createFor(compilationId));
            return new WrappedObject(dict, compilationId, repr);
        }

        @Override
        public String toString() {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append("Analyzed C/C++ compilation ").
                    append(hash).append("\n\n");
            resultBuilder.append("compilation ID: ").
                    append(getCompilationId()).append("\n");
            final SvaceHash plist = getPlist();
            if (plist != null) {
                resultBuilder.append("plist: ").
                        append(plist.toString()).append("\n");
            }
            return resultBuilder.toString();
        }

        public String getCompilationId() {
            return compilationId;
        }

        public SvaceHash getPlist() {
            return getSectionSingle(PLIST_KEY);
        }
    }

    public static class Builder {
        private final String compilationId;
        private File csaResult;

        public Builder(final String compilationId) {
            this.compilationId = compilationId;
        }

        /**
         * Adds the CSA file to the pool first, because its hash must go into the dictionary before
         * the wrapped object's own hash can be computed; with no file set, the object gets an
         * empty dictionary.
         */
        public AnalyzedCXXCompilation buildAndAdd(IObjectPool pool)
        throws SvaceProjectException {
            SvaceHash csaResultHash = null;
            if (csaResult != null) {
                csaResultHash = pool.addFile(csaResult, SvaceObjectsType.BINARY_FILE);
            }
            WrappedObject obj = WrappedObject.make(getCompilationId(), csaResultHash);
            pool.addObject(obj);
            return new AnalyzedCXXCompilation(obj, pool, csaResult);
        }

        public String getCompilationId() {
            return compilationId;
        }

        public File getCSAResult() {
            return csaResult;
        }

        public void setCSAResult(File csaResult) {
            this.csaResult = csaResult;
        }
    }
}
