/*
 * Links a javac result to optional SpotBugs and tags-javac result files held in an object pool. A
 * persisted WrappedObject is a dictionary with a required "java-compilation" hash and optional
 * "fba-data" and "tjdb-data" hashes of binary files. Builder adds the result files to the pool,
 * builds and adds the WrappedObject, and returns a view with every value preset. Views returned by
 * get start empty, and each getter resolves its value from the pool on first use through the
 * matching lazyInit method.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.File;
import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentation;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.util.containers.Multimap;

public class AnalyzedJavaCompilation {
    private final WrappedObject obj;
    private final IObjectPool pool;

    /**
     * Null in these fields means either not resolved yet or, for the two files, that the
     * dictionary has no such section.
     */
    private JavacResult javacResult;
    private File spotBugsResults;
    private File tagsJavacResults;

    private AnalyzedJavaCompilation(final WrappedObject obj, final IObjectPool pool) {
        this.obj = obj;
        this.pool = pool;
    }

    private AnalyzedJavaCompilation(final WrappedObject obj, final IObjectPool pool,
                                    final JavacResult javacResult, final File spotBugsResults,
                                    final File tagsJavacResults) {
        this(obj, pool);
        this.javacResult = javacResult;
        this.spotBugsResults = spotBugsResults;
        this.tagsJavacResults = tagsJavacResults;
    }

    /**
     * Returns null when the pool has no object for the hash; nothing else is loaded here.
     */
    public static AnalyzedJavaCompilation get(final SvaceHash hash, IObjectPool pool) {
        WrappedObject obj = pool.getObject(hash);
        if (obj == null) {
            return null;
        }
        return new AnalyzedJavaCompilation(obj, pool);
    }

    public WrappedObject getWrappedObject() {
        return obj;
    }

    public JavacResult getJavacResult() {
        lazyInitJavacResult();
        return javacResult;
    }

    /**
     * Needs the javac result object, because the compilation ID is kept there and not in this
     * dictionary.
     */
    public String getCompilationId() {
        lazyInitJavacResult();
        return javacResult.getCompilationId();
    }

    public File getSpotBugsResults() {
        lazyInitSpotBugsResults();
        return spotBugsResults;
    }

    public File getTagsJavacResults() {
        lazyInitTagsJavacResults();
        return tagsJavacResults;
    }

    /**
     * Loads the JavacResult from the pool by the hash in the "java-compilation" section; it is
     * cached only if the pool returns a non-null object.
     */
    private void lazyInitJavacResult() {
        if (javacResult != null) {
            return;
        }

        this.javacResult = pool.getObject(obj.getJavacResult());
    }

    /**
     * When the section is absent, the field stays null and the section is checked again on each
     * call, since null also marks the not-resolved state.
     */
    private void lazyInitSpotBugsResults() {
        if (spotBugsResults != null) {
            return;
        }

        if (obj.getSBA() == null) {
            return;
        }
        this.spotBugsResults = pool.<AbstractFileObject>getObject(obj.getSBA()).getFile();
    }

    private void lazyInitTagsJavacResults() {
        if (tagsJavacResults != null) {
            return;
        }

        if (obj.getTJDB() == null) {
            return;
        }

        this.tagsJavacResults = pool.<AbstractFileObject>getObject(obj.getTJDB()).getFile();
    }

    /**
     * Analyzed Java binary object - result of SpotBugs analysis.
     * Dictionary type. Has sections "java-compilation", "fba-data" and "tjdb-data".
     * The data is represented as dict context.
     */
    public static class WrappedObject extends DictionaryObject {
        private static final String JAVA_COMP_KEY = "java-compilation";
        private static final String FBA_KEY = "fba-data";
        private static final String TJDB_KEY = "tjdb-data";
        private static final String TAG = "\n-----> analyzed-java-compilation <-----\n";

        /**
         * Only the dictionary is read; unlike the C/C++ variant, nothing follows it in the stream.
         */
        public WrappedObject(final SvaceHash hash, final InputStream source, final long size)
        throws SvaceProjectException {
            super(hash, source, size);
        }

        protected WrappedObject(final Multimap<String, SvaceHash> dictionary,
                StreamRepresentation repr)
        throws InternalSvaceProjectException {
            super(TAG, dictionary, SvaceObjectsType.ANALYZED_JAVA_COMPILATION, repr);
        }

        /**
         * The javac result is always placed under its key after a JAVAC_RESULT type check, while
         * the two file hashes are added only when non-null and must be BINARY_FILE.
         */
        private static Multimap<String, SvaceHash> makeDictionary(
        final SvaceHash javacResult, final SvaceHash sba, final SvaceHash tjdb) {
            Multimap<String, SvaceHash> result = Multimap.createInstance();
            SvaceObjectsType.JAVAC_RESULT.checkType(javacResult);
            result.put(JAVA_COMP_KEY, javacResult);

            if (sba != null) {
                SvaceObjectsType.BINARY_FILE.checkType(sba);
                result.put(FBA_KEY, sba);
            }
            if (tjdb != null) {
                SvaceObjectsType.BINARY_FILE.checkType(tjdb);
                result.put(TJDB_KEY, tjdb);
            }

            return result;
        }

        /**
         * The stream is exactly the dictionary representation under TAG, so the object's hash
         * depends only on the three referenced hashes.
         */
        public static WrappedObject make(final SvaceHash javacResult, final SvaceHash sba, final SvaceHash tjdb)
        throws InternalSvaceProjectException {
            Multimap<String, SvaceHash> dict = makeDictionary(javacResult, sba, tjdb);
            StreamRepresentation repr;
            repr = DictionaryObject.makeStreamRepresentation(TAG, dict);
            return new WrappedObject(dict, repr);
        }

        @Override
        public String toString() {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append("Analyzed Java compilation ").
                    append(hash).append("\n\n");
            resultBuilder.append("javac result: ").
                    append(getJavacResult().toString()).append("\n");
            final SvaceHash sba = getSBA();
            if (sba != null) {
                resultBuilder.append("fba: ").
                        append(sba.toString()).append("\n");
            }
            final SvaceHash tjdb = getTJDB();
            if (tjdb != null) {
                resultBuilder.append("tjdb: ").
                        append(tjdb.toString()).append("\n");
            }
            return resultBuilder.toString();
        }

        public SvaceHash getJavacResult() {
            return getSectionSingle(JAVA_COMP_KEY);
        }

        public SvaceHash getSBA() {
            return getSectionSingle(FBA_KEY);
        }

        public SvaceHash getTJDB() {
            return getSectionSingle(TJDB_KEY);
        }
    }

    /**
     * Collects the inputs for one analyzed compilation; the javac result is fixed at construction,
     * and the two files are optional setters.
     */
    public static class Builder {
        private final JavacResult javacResult;
        private File spotBugsResult;
        private File tagsJavacResult;

        public Builder(final JavacResult javacResult) {
            this.javacResult = javacResult;
        }

        public JavacResult getJavacResult() {
            return javacResult;
        }

        public File getSpotBugsResult() {
            return spotBugsResult;
        }

        public void setSpotBugsResult(File spotBugsResults) {
            this.spotBugsResult = spotBugsResults;
        }

        public File getTagsJavacResult() {
            return this.tagsJavacResult;
        }

        public void setTagsJavacResults(File tagsJavacResults) {
            this.tagsJavacResult = tagsJavacResults;
        }

        /**
         * Each non-null file is copied into the pool as BINARY_FILE to get its hash; these hashes
         * must exist before WrappedObject.make can compute the dictionary and its hash.
         */
        public AnalyzedJavaCompilation buildAndAdd(IObjectPool pool)
        throws SvaceProjectException {
            SvaceHash spotBugsResultHash = null;
            if (spotBugsResult != null) {
                spotBugsResultHash = pool.addFile(spotBugsResult, SvaceObjectsType.BINARY_FILE);
            }

            SvaceHash tagsJavacResultHash = null;
            if (tagsJavacResult != null) {
                tagsJavacResultHash = pool.addFile(tagsJavacResult, SvaceObjectsType.BINARY_FILE);
            }

            // Only the javac result's hash is stored, and this method does not add the JavacResult
            // object itself to the pool.
            WrappedObject obj = WrappedObject.make(javacResult.getHash(), spotBugsResultHash,
                                                   tagsJavacResultHash);
            pool.addObject(obj);
            // All values are passed in, so getters on this instance return them without pool
            // lookups.
            return new AnalyzedJavaCompilation(obj, pool, javacResult, spotBugsResult, tagsJavacResult);
        }
    }
}
