/*
 * Holds the outcome of one javac or kotlinc compilation as a stored project object. It has two
 * parts: a dictionary of content hashes (class files, source map, class-hash map, optional
 * analysis databases and aapt files) and a serialized tail of jar lists, processor names, options
 * and build settings. Objects come into being either by reading a stream, where the superclass
 * consumes the dictionary and the constructor reads the tail in a fixed order, or through make,
 * which builds the dictionary and its stream representation together. merge combines a base and a
 * newer result of the same compilation, writing rebuilt map files into the pool, and lets the
 * newer result win wherever both name the same source or class.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import ru.lanbetor.svace.ir.JvmLangSourceMap;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentation;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentations;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamSequence;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.serialization.SqliteFormat;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Extends the dictionary object with compiler-specific fields; the dictTag chosen from the object
 * type is what separates javac results from kotlinc results.
 */
public class JavacResult extends DictionaryObject {
    /**
     * Dictionary section keys: CLASS_KEY and AAPT_KEY hold collections of hashes, while each of
     * the others is read back with getSectionSingle; FBA_KEY backs getSBA.
     */
    private final static String FBA_KEY = "fba-data";
    private final static String TJDB_KEY = "tjdb-data";
    private final static String K_SVRES_KEY = "ksvres-data";
    private final static String MAP_KEY = "source-map-data";
    private final static String HASH_MAP_KEY = "class-hash-map-data";
    private final static String AAPT_HASH_MAP_KEY = "aapt-hash-map-data";
    private final static String CLASS_KEY = "class-data";
    private final static String AAPT_KEY = "aapt-data";

    /**
     * Tags handed to the dictionary superclass; isJavacRes and isKotlincRes compare dictTag
     * against them, and merge refuses to combine two results whose tags differ.
     */
    private final static String JAVAC_TAG = "\n-----> javac-result <-----\n";
    private final static String KOTLINC_TAG = "\n-----> kotlinc-result <-----\n";

    /**
     * An empty Optional stands for no explicit platform jar list, which toString prints as system
     * modules; it is written through createFor(null) and read back through Optional.ofNullable.
     */
    private final Optional<List<SvaceHash>> platformJars;
    private final List<SvaceHash> userJars;
    private final List<SvaceHash> processorJars;

    private final List<String> processors;
    private final List<String> opaqueOptions;
    private final String compilationId;
    /**
     * Set by merge to the faMergeGeneration it is given, so it records which merge produced this
     * object.
     */
    private final int lastFAMergeGeneration;
    private final String interceptedJavaExePath;
    private final int tagsJavacMaxHeapMb;
    /**
     * Holds -1 when the stream ends before this field could be read.
     */
    private final int sourceVersion;

    /**
     * The superclass constructor reads the dictionary from the stream first, and then the tail
     * fields are read in exactly the order written by the static makeStreamRepresentation; any
     * reordering must be made in both places.
     */
    public JavacResult(SvaceHash hash, InputStream dataStream, long streamSize)
            throws SvaceProjectException {
        super(hash, dataStream, streamSize);
        // A local is used because the final field can be assigned only once, and that must happen
        // after the optional read below.
        int sourceVersion;
        try {
            platformJars = Optional.ofNullable(StreamRepresentations.readSvaceHashList(dataStream));
            userJars = StreamRepresentations.readSvaceHashList(dataStream);
            processorJars = StreamRepresentations.readSvaceHashList(dataStream);
            processors = StreamRepresentations.readStringList(dataStream);
            opaqueOptions = StreamRepresentations.readStringList(dataStream);
            compilationId = StreamRepresentations.readString(dataStream);
            lastFAMergeGeneration = StreamRepresentations.readInt(dataStream);
            interceptedJavaExePath = StreamRepresentations.readString(dataStream);
            tagsJavacMaxHeapMb = StreamRepresentations.readInt(dataStream);
            // Default kept when the trailing read fails; it is overwritten only if that read
            // succeeds.
            sourceVersion = -1;
        } catch (IOException e) {
            // A read failure in any required field aborts construction with an internal project
            // exception wrapping the IOException.
            e.printStackTrace();
            throw new InternalSvaceProjectException(e);
        }
        // Read in its own try block so that a failure here leaves the -1 default instead of
        // rejecting the whole object.
        try {
            sourceVersion = StreamRepresentations.readInt(dataStream);
        } catch (IOException ignore) {
            // the source version may be missing at the end of the stream
        }
        this.sourceVersion = sourceVersion;
    }

    /**
     * Used by make with a dictionary and stream representation that are already built, so nothing
     * is read from a stream here.
     */
    protected JavacResult(SvaceObjectsType type, Multimap<String, SvaceHash> dict,
                          Optional<? extends Collection<SvaceHash>> platformJars,
                          Collection<SvaceHash> userJars,
                          Collection<SvaceHash> processorJars,
                          Collection<String> processors,
                          Collection<String> opaqueOptions,
                          String compId,
                          int lastMergeGeneration,
                          String jexePath,
                          int tagsJavacMaxHeapMb,
                          int sourceVersion,
                          StreamRepresentation stream)
            throws InternalSvaceProjectException {
        // chooseTag throws for any type other than JAVAC_RESULT or KOTLINC_RESULT, so an object of
        // another type is never constructed.
        super(JavacResult.chooseTag(type), dict, type, stream);
        // Each collection is copied into a new ArrayList, so later changes to the caller's
        // collections do not reach this object; an empty platform Optional stays empty.
        this.platformJars = platformJars.map(ArrayList::new);
        this.userJars = new ArrayList<>(userJars);
        this.processorJars = new ArrayList<>(processorJars);
        this.processors   = new ArrayList<>(processors);
        this.opaqueOptions = new ArrayList<>(opaqueOptions);
        this.compilationId = compId;
        lastFAMergeGeneration = lastMergeGeneration;
        this.interceptedJavaExePath = jexePath;
        this.tagsJavacMaxHeapMb = tagsJavacMaxHeapMb;
        this.sourceVersion = sourceVersion;
    }

    public boolean isJavacRes() {
        return dictTag.equals(JAVAC_TAG);
    }

    public boolean isKotlincRes() {
        return dictTag.equals(KOTLINC_TAG);
    }

    /**
     * Adds every jar hash to the dictionary's closure, so the referenced jars are reported
     * alongside the dictionary entries; duplicates are not removed because a plain list is used.
     */
    @Override
    public Collection<SvaceHash> getClosure() {
        List<SvaceHash> closure = new ArrayList<>();
        closure.addAll(super.getClosure());
        // map is called only for its side effect; an empty platform Optional adds nothing.
        this.platformJars.map(closure::addAll);
        closure.addAll(userJars);
        closure.addAll(processorJars);
        return closure;
    }

    /**
     * Field order here defines the serialized layout: dictionary first, then platform jars, with
     * null standing for an empty Optional, and sourceVersion last; the reading constructor depends
     * on this exact order.
     */
    public static StreamRepresentation makeStreamRepresentation(
            Optional<? extends Collection<SvaceHash>> platformJars,
            Collection<SvaceHash> userJars,
            Collection<SvaceHash> processorJars,
            Collection<String> processors,
            Collection<String> opaqueOptions,
            String compId, int lastMergeGeneration, String jexePath, int jmem, int sourceVersion,
            StreamRepresentation dictRepresentation) {
        return new StreamSequence(
                dictRepresentation,
                StreamRepresentations.createFor(platformJars.orElse(null)),
                StreamRepresentations.createFor(userJars),
                StreamRepresentations.createFor(processorJars),
                StreamRepresentations.createFor(processors),
                StreamRepresentations.createFor(opaqueOptions),
                StreamRepresentations.createFor(compId),
                StreamRepresentations.createFor(lastMergeGeneration),
                StreamRepresentations.createFor(jexePath),
                StreamRepresentations.createFor(jmem),
                StreamRepresentations.createFor(sourceVersion)
        );
    }

    /**
     * Serializes this object's own fields behind the superclass's dictionary representation, using
     * the same layout as the static overload.
     */
    @Override
    protected StreamRepresentation makeStreamRepresentation() {
        return makeStreamRepresentation(this.platformJars, this.userJars, this.processorJars,
                this.processors, this.opaqueOptions,
                this.compilationId, this.lastFAMergeGeneration,
                this.interceptedJavaExePath, this.tagsJavacMaxHeapMb,
                this.sourceVersion,
                super.makeStreamRepresentation());
    }

    ///// ///// /////
    // IO/serialization

    private static Multimap<String, SvaceHash> makeDictionary(Collection<SvaceHash> classCollection,
                                                              Collection<SvaceHash> aaptFilesCollection,
                                                              SvaceHash sba,
                                                              SvaceHash tjdb,
                                                              SvaceHash ksvres,
                                                              SvaceHash map,
                                                              SvaceHash hashmap,
                                                              SvaceHash aapthashmap) {
        // Every class hash must be a binary file, and the same holds for sba when it is present;
        // map must be non-null because its type is read directly.
        for(SvaceHash classHash : classCollection) {
            ShorthandUtils.require(classHash.getType() == SvaceObjectsType.BINARY_FILE);
        }

        ShorthandUtils.require(sba == null|| sba.getType() == SvaceObjectsType.BINARY_FILE);
        ShorthandUtils.require(map.getType() == SvaceObjectsType.BINARY_FILE);

        // Optional sections are added only when their hash is non-null; toString and merge test
        // the matching getters against null before using them.
        Multimap<String, SvaceHash> result = Multimap.createInstance();
        result.putAll(CLASS_KEY, classCollection);
        if (sba != null) {
            result.put(FBA_KEY, sba);
        }
        if (tjdb != null) {
            result.put(TJDB_KEY, tjdb);
        }
        if (ksvres != null) {
            result.put(K_SVRES_KEY, ksvres);
        }
        result.put(MAP_KEY, map);
        result.put(HASH_MAP_KEY, hashmap);
        // A null aapt collection simply leaves the AAPT_KEY section out, so getAaptFiles later
        // returns an empty set.
        if (aaptFilesCollection != null) {
            result.putAll(AAPT_KEY, aaptFilesCollection);
        }
        if (aapthashmap != null) {
            result.put(AAPT_HASH_MAP_KEY, aapthashmap);
        }
        return result;
    }

    /**
     * Maps the object type to its dictionary tag; this is the only place where a type is checked
     * against the two supported compilers.
     */
    private static String chooseTag(SvaceObjectsType type) {
        final String tag;
        switch (type) {
            case JAVAC_RESULT: tag = JAVAC_TAG; break;
            case KOTLINC_RESULT: tag = KOTLINC_TAG; break;
            default:
                throw new InternalSvaceProjectException("Unexpected SvaceObjectType: " + type.name());
        }
        return tag;
    }

    /**
     * Builds the dictionary first and then wraps its stream representation, under the same tag,
     * with the tail fields, so the stored bytes and the in-memory fields describe the same data
     * before the constructor receives both.
     */
    public static JavacResult make(SvaceObjectsType type,
                                   Collection<SvaceHash> classCollection,
                                   Optional<? extends Collection<SvaceHash>> platformJars,
                                   Collection<SvaceHash> userJars,
                                   Collection<SvaceHash> processorJars,
                                   Collection<SvaceHash> aaptFiles,
                                   Collection<String> processors,
                                   Collection<String> opaqueOptions,
                                   String compId, int lastMergeGeneration, String jexePath, int jmem, int sourceVersion,
                                   SvaceHash sba, SvaceHash tjdb, SvaceHash ksvres,
                                   SvaceHash map, SvaceHash hashmap, SvaceHash aapthashmap)
            throws InternalSvaceProjectException {
        final Multimap<String, SvaceHash> dict = makeDictionary(classCollection, aaptFiles,
                sba, tjdb, ksvres, map, hashmap, aapthashmap);
        final StreamRepresentation repr = makeStreamRepresentation(
                platformJars, userJars, processorJars, processors, opaqueOptions,
                compId, lastMergeGeneration, jexePath, jmem, sourceVersion,
                DictionaryObject.makeStreamRepresentation(chooseTag(type), dict));
        return new JavacResult(type, dict,
                platformJars, userJars, processorJars, processors, opaqueOptions,
                compId, lastMergeGeneration, jexePath, jmem, sourceVersion, repr);
    }

    @Override
    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();
        // Prints the scalar settings first, followed by the dictionary sections and then the jar
        // and option lists.
        resultBuilder.append("Javac Result ").append(hash).append("\n\n");
        resultBuilder.append("compilation id: ").append(compilationId).append("\n");
        resultBuilder.append("last fast-analysis merge generation: ").append(lastFAMergeGeneration).append("\n");
        resultBuilder.append("intercepted java exe path: '").append(interceptedJavaExePath).append("'\n");
        resultBuilder.append("tags-javac max heap MB: ").append(tagsJavacMaxHeapMb).append("\n");
        resultBuilder.append("source version: ").append(sourceVersion).append("\n");

        for (SvaceHash clazz : getClasses()) {
            resultBuilder.append("class: ").append(clazz.toString()).append("\n");
        }
        // fba and tjdb lines appear only when those sections exist.
        final SvaceHash sba = getSBA();
        if (sba != null) {
            resultBuilder.append("fba: ").append(sba.toString()).append("\n");
        }
        final SvaceHash tjdb = getTJDB();
        if (tjdb != null) {
            resultBuilder.append("tjdb: ").append(tjdb.toString()).append("\n");
        }
        resultBuilder.append("sourcemap: ").append(getSourceMap().toString()).append("\n");
        resultBuilder.append("classhash: ").append(getClassHashMap().toString()).append("\n");
        // An empty platform Optional is printed as a single system-modules line instead of a list
        // of jars.
        this.getPlatformJars().ifPresentOrElse(jars -> {
            for (SvaceHash jar : jars) {
                resultBuilder.append("platform jar: ").append(jar.toString()).append("\n");
            }
        }, () -> resultBuilder.append("platform jars: system modules\n"));
        for (SvaceHash jar : this.getUserJars()) {
            resultBuilder.append("user jar: ").append(jar.toString()).append("\n");
        }
        for (SvaceHash jar : this.getProcessorJars()) {
            resultBuilder.append("processor jar: ").append(jar.toString()).append("\n");
        }
        for (String proc : this.getProcessors()) {
            resultBuilder.append("processor: ").append(proc).append("\n");
        }
        for (String opt : this.getOpaqueOptions()) {
            resultBuilder.append("opaque option: '").append(opt).append("'\n");
        }
        // aapt files are listed only when an aapt hash map is present.
        if (getAaptHashMap() != null) {
            resultBuilder.append("aaptmaphash: ").append(getAaptHashMap().toString()).append("\n");
            for (SvaceHash aaptFile : getAaptFiles()) {
                resultBuilder.append("aapt file: ").append(aaptFile.toString()).append("\n");
            }
        }
        return resultBuilder.toString();
    }

    public String getCompilationId() {
        return compilationId;
    }

    /**
     * Returns an empty set rather than null when the result has no class section.
     */
    public Collection<SvaceHash> getClasses() {
        Set<SvaceHash> classes = getSection(CLASS_KEY);
        if (classes != null) {
            return classes;
        }
        return Collections.emptySet();
    }
    /**
     * This method returns a list of the platform jars (if any) followed by the user jars
     * required for the code compilation.
     */
    public List<SvaceHash> getSourceDependencyJars() {
        // Platform jars come first, then user jars, and the combined list is returned as a
        // read-only view.
        List<SvaceHash> srcDepJars = new ArrayList<>();
        platformJars.ifPresent(srcDepJars::addAll);
        srcDepJars.addAll(userJars);
        return Collections.unmodifiableList(srcDepJars);
    }

    /**
     * Returns a read-only view wrapped in a new Optional; it stays empty when no platform list was
     * recorded.
     */
    public Optional<List<SvaceHash>> getPlatformJars() {
        return this.platformJars.map(Collections::unmodifiableList);
    }

    public List<SvaceHash> getUserJars() {
        return Collections.unmodifiableList(userJars);
    }
    public List<SvaceHash> getProcessorJars() {
        return Collections.unmodifiableList(processorJars);
    }
    public List<String> getProcessors() {
        return Collections.unmodifiableList(processors);
    }
    public List<String> getOpaqueOptions() {
        return Collections.unmodifiableList(opaqueOptions);
    }
    public int getLastFAMergeGeneration() {
        return lastFAMergeGeneration;
    }
    public String getInterceptedJavaExePath() {
        return interceptedJavaExePath;
    }
    public int getTagsJavacMaxHeapMb() {
        return tagsJavacMaxHeapMb;
    }
    public int getSourceVersion() {
        return sourceVersion;
    }

    /**
     * The SBA hash is stored under FBA_KEY, which is also the label toString prints.
     */
    public SvaceHash getSBA() {
        return getSectionSingle(FBA_KEY);
    }
    public SvaceHash getTJDB() {
        return getSectionSingle(TJDB_KEY);
    }
    public SvaceHash getKSVRES() {
        return getSectionSingle(K_SVRES_KEY);
    }
    public SvaceHash getSourceMap() {
        return getSectionSingle(MAP_KEY);
    }
    public SvaceHash getClassHashMap() {
        return getSectionSingle(HASH_MAP_KEY);
    }
    /**
     * Empty when the AAPT_KEY section is absent; merge relies on this to union aapt files from
     * results that have none.
     */
    private Collection<SvaceHash> getAaptFiles() {
        Set<SvaceHash> aaptFiles = getSection(AAPT_KEY);
        if (aaptFiles != null) {
            return aaptFiles;
        }
        return Collections.emptySet();
    }
    public SvaceHash getAaptHashMap() {
        return getSectionSingle(AAPT_HASH_MAP_KEY);
    }

    /**
     * Builds a new result from two results with the same tag. Lists are unioned with base entries
     * first, source-to-class and hash maps are rebuilt with the new result winning on shared keys,
     * and analysis databases are merged when both sides have one. Every hash named by either
     * result must resolve to a file object in the pool, and the rebuilt maps are added to that
     * pool.
     */
    public static JavacResult merge(JavacResult baseJavacResult,
                                    JavacResult newJavacResult,
                                    Set<String> mergedSources,
                                    int faMergeGeneration,
                                    ProjectDirectoryPool pool) throws IOException {
        // Sanity check
        if (!baseJavacResult.dictTag.equals(newJavacResult.dictTag)) {
            throw new InternalSvaceProjectException("Trying to merge results with different tags");
        }
        // After the tag check, the base tag alone decides the compiler, since both tags are equal.
        ShorthandUtils.requireStrict(baseJavacResult.isJavacRes() || baseJavacResult.isKotlincRes(),
                "Unknown compiler result");
        // The tag determines both the stored object type and the compiler type used to parse the
        // two source maps.
        final SvaceObjectsType type;
        final JvmLangSourceMap.CompilerType compType;
        if (baseJavacResult.isJavacRes()) {
            type = SvaceObjectsType.JAVAC_RESULT;
            compType = JvmLangSourceMap.CompilerType.JAVAC;
        } else { // kotlinc
            type = SvaceObjectsType.KOTLINC_RESULT;
            compType = JvmLangSourceMap.CompilerType.KOTLINC;
        }

        // LinkedHashSet keeps the order in which items are first seen and drops duplicates; for
        // example, base user jars [A,B] and new [B,C] become [A,B,C].
        LinkedHashSet<SvaceHash> userJars = new LinkedHashSet<>();
        LinkedHashSet<SvaceHash> processorJars = new LinkedHashSet<>();
        LinkedHashSet<String> processors = new LinkedHashSet<>();
        LinkedHashSet<SvaceHash> clazzs = new LinkedHashSet<>();
        LinkedHashSet<SvaceHash> aaptFiles = new LinkedHashSet<>();

        // Throws an AssertionError when only one of the two results has a platform jar list.
        final Optional<LinkedHashSet<SvaceHash>> platformJars = mergePlatformJars(baseJavacResult.getPlatformJars(),
                newJavacResult.getPlatformJars(),
                baseJavacResult.getCompilationId());

        userJars.addAll(baseJavacResult.getUserJars());
        userJars.addAll(newJavacResult.getUserJars());
        processorJars.addAll(baseJavacResult.getProcessorJars());
        processorJars.addAll(newJavacResult.getProcessorJars());
        processors.addAll(baseJavacResult.getProcessors());
        processors.addAll(newJavacResult.getProcessors());
        aaptFiles.addAll(baseJavacResult.getAaptFiles()); // note that it may be empty (in pre-aapt javac-result)
        aaptFiles.addAll(newJavacResult.getAaptFiles());  // note that it may be empty (in pre-aapt javac-result)

        // Both source maps are parsed from their pool files so that they can be merged by source
        // file.
        JvmLangSourceMap baseMap = new JvmLangSourceMap(
                ((AbstractFileObject) pool.getObject(baseJavacResult.getSourceMap())).getFile(), compType);
        JvmLangSourceMap newMap = new JvmLangSourceMap(
                ((AbstractFileObject) pool.getObject(newJavacResult.getSourceMap())).getFile(), compType);
        Multimap<String, String> baseS2C = baseMap.createSourceToClassesMap();
        Multimap<String, String> newS2C = newMap.createSourceToClassesMap();
        // Starts from the new mapping and adds only base sources the new build does not mention;
        // for example, base {a→[A], b→[B]} and new {a→[A,A$1]} give {a→[A,A$1], b→[B]}.
        Multimap<String, String> resultS2C = newS2C.copy();
        for (String oldSrc : baseS2C.keySet()) {
            // sources of the base compilation are kept unless the new compilation replaces them
            if (!resultS2C.containsKey(oldSrc)) {
                resultS2C.putAll(oldSrc, baseS2C.getValueSet(oldSrc));
            }
        }
        // A codegen extension version mismatch only prints a warning; the merge still goes ahead.
        if (baseMap.getCodegenExtensionVersion() != newMap.getCodegenExtensionVersion()) {
            System.err.println(
                    "Svace: Warning: You are trying to merge builds made with " +
                    "different " + compType.getName() + " versions. The effect of this " +
                    "operation is undefined. Please make the full build with the new " +
                    "Svace version.");
        }
        // Compiler type, full version and source encoding are all taken from the new map.
        JvmLangSourceMap resultMap = new JvmLangSourceMap(resultS2C, newMap.getCompilerType(),
                newMap.getCompilerFullVersion(), newMap.getSourceEncoding());
        // The merged map is saved to a temporary file and stored in the pool as a binary file; its
        // hash becomes the MAP_KEY entry of the result.
        File tempFile = File.createTempFile("svace", ".javamap");
        resultMap.save(tempFile);
        SvaceHash map = pool.addFile(tempFile, SvaceObjectsType.BINARY_FILE);
        tempFile.delete();

        // If only one side has SBA data, that side is kept, and if neither does the result has
        // none; when both do, they are merged, and a null merge result falls back to the base
        // data.
        SvaceHash oldSba = baseJavacResult.getSBA();
        SvaceHash newSba = newJavacResult.getSBA();
        if (oldSba == null || newSba == null) {
            if (oldSba != null) {
                newSba = oldSba;
            }
        } else {
            File newResults = SpotBugsResults.mergeSBA(((AbstractFileObject) pool.getObject(oldSba)).getFile(),
                    ((AbstractFileObject) pool.getObject(newSba)).getFile(), mergedSources, resultMap);
            if (newResults == null) {
                newSba = oldSba;
            } else {
                newSba = pool.addFile(newResults, SvaceObjectsType.BINARY_FILE);
            }
        }

        // Same one-sided rule as for SBA data; when both exist, SqliteFormat.merge receives
        // single-file collections and the first returned file becomes the merged database.
        SvaceHash oldTjdb = baseJavacResult.getTJDB();
        SvaceHash newTjdb = newJavacResult.getTJDB();
        if (oldTjdb == null || newTjdb == null) {
            if (oldTjdb != null) {
                newTjdb = oldTjdb;
            }
        } else {
            File oldTjdbFile = ((AbstractFileObject) pool.getObject(oldTjdb)).getFile();
            File newTjdbFile = ((AbstractFileObject) pool.getObject(newTjdb)).getFile();
            File mergedTjdb = SqliteFormat.merge(Collections.singleton(oldTjdbFile), Collections.singleton(newTjdbFile),
                    mergedSources).iterator().next();
            newTjdb = pool.addFile(mergedTjdb, SvaceObjectsType.BINARY_FILE);
        }
        // Same one-sided rule again; a null result from mergeSameProjSvres keeps the base data.
        SvaceHash oldKSvres = baseJavacResult.getKSVRES();
        SvaceHash newKSvres = newJavacResult.getKSVRES();
        if (oldKSvres == null || newKSvres == null) {
            if (oldKSvres != null) {
                newKSvres = oldKSvres;
            }
        } else {
            File oldKSvresFile = ((AbstractFileObject) pool.getObject(oldKSvres)).getFile();
            File newKSvresFile = ((AbstractFileObject) pool.getObject(newKSvres)).getFile();
            File mergedKsvres = SvResHelpers.mergeSameProjSvres(oldKSvresFile, newKSvresFile);
            if (mergedKsvres == null) {
                newKSvres = oldKSvres;
            } else {
                newKSvres = pool.addFile(mergedKsvres, SvaceObjectsType.BINARY_FILE);
            }
        }

        // Entries are keyed by the text after the semicolon in each map file, and new entries
        // override base ones; for example, base {A→h1, B→h2} and new {A→h3} give {A→h3, B→h2}.
        Map<String, SvaceHash> baseC2H = readClassHashMap(baseJavacResult, pool);
        Map<String, SvaceHash> newC2H = readClassHashMap(newJavacResult, pool);
        Map<String, SvaceHash> mergedC2H = new LinkedHashMap<>();
        mergedC2H.putAll(baseC2H);
        mergedC2H.putAll(newC2H);
        SvaceHash hashMap = storeHashMap(mergedC2H, pool);
        // The class set is taken from the merged map's values rather than from either result's
        // class section, so overridden class hashes are dropped.
        clazzs.addAll(mergedC2H.values());

        Map<String, SvaceHash> baseA2H = readAaptHashMap(baseJavacResult, pool);
        Map<String, SvaceHash> newA2H = readAaptHashMap(newJavacResult, pool);
        // If only one side has an aapt map, its hash is reused unchanged; only when both have one
        // is a merged map written, again with new entries winning.
        SvaceHash aaptHashMap;
        if (baseJavacResult.getAaptHashMap() == null) {
            aaptHashMap = newJavacResult.getAaptHashMap();
        } else {
            if (newJavacResult.getAaptHashMap() == null) {
                aaptHashMap = baseJavacResult.getAaptHashMap();
            } else {
                Map<String, SvaceHash> mergedA2H = new LinkedHashMap<>();
                mergedA2H.putAll(baseA2H);
                mergedA2H.putAll(newA2H);
                aaptHashMap = storeHashMap(mergedA2H, pool);
            }
        }

        // Opaque options and the compilation id come from the base result; the java exe path, heap
        // size and source version come from the new one; the generation comes from the argument.
        return JavacResult.make(type, clazzs, platformJars, userJars, processorJars, aaptFiles, processors,
                baseJavacResult.getOpaqueOptions(), baseJavacResult.getCompilationId(),
                faMergeGeneration, newJavacResult.getInterceptedJavaExePath(), newJavacResult.getTagsJavacMaxHeapMb(),
                newJavacResult.getSourceVersion(),
                newSba, newTjdb, newKSvres, map, hashMap, aaptHashMap);
    }

    ///// ///// /////
    // Useful routines

    private static Optional<LinkedHashSet<SvaceHash>> mergePlatformJars(Optional<List<SvaceHash>> basePlatformJars,
                                                     Optional<List<SvaceHash>> newPlatformJars,
                                                     String compilationId) {
        // If both lists are present, new jars are appended to a copy of the base list; if neither
        // is, the result stays empty; if exactly one is, report throws.
        Optional<LinkedHashSet<SvaceHash>> platformJars = basePlatformJars.map(LinkedHashSet::new);
        // The lambda always throws, naming which side has the bootclasspath and which side lacks
        // it.
        BiConsumer<String, String> report = (present, absent) -> {
            throw new AssertionError("Bootclasspath for compilation " + compilationId + " is present in the " +
                    present + " but is absent in the " + absent + " one");
        };
        if (newPlatformJars.isPresent() && platformJars.isPresent()) {
            newPlatformJars.ifPresent(platformJars.get()::addAll);
        } else if (newPlatformJars.isPresent()) {
            report.accept("new", "base");
        } else if (platformJars.isPresent()) {
            report.accept("base", "new");
        }
        return platformJars;
    }

    /**
     * Unlike the aapt variant, there is no null check here, so the result must carry a class hash
     * map.
     */
    private static Map<String, SvaceHash> readClassHashMap(JavacResult in, ProjectDirectoryPool pool) {
        return readHashMap(((AbstractFileObject) pool.getObject(in.getClassHashMap())).getFile());
    }

    /**
     * Returns an empty map when the result has no aapt hash map, so callers need no null check.
     */
    public static Map<String, SvaceHash> readAaptHashMap(JavacResult in, ProjectDirectoryPool pool) {
        final SvaceHash aaptMapHash = in.getAaptHashMap();
        if (aaptMapHash == null) {
            return Collections.emptyMap();
        }
        return readHashMap(((AbstractFileObject) pool.getObject(aaptMapHash)).getFile());
    }

    /**
     * Each line is read as a hash, then a semicolon, then a key; the split limit of 2 keeps later
     * semicolons in the key, so "h;a;b" gives the key "a;b". Lines with no semicolon are skipped,
     * and when a key repeats, the later line wins.
     */
    public static Map<String, SvaceHash> readHashMap(final File hashMapFile) {
        final Collection<String> F2H = FileUtils.readFileLineByLine(hashMapFile);
        Map<String, SvaceHash> result = new LinkedHashMap<>();
        for (String line : F2H) {
            String[] data = line.split(";", 2);
            if (data.length != 2) {
                continue;
            }
            // Every parsed hash is typed as a binary file, whatever it points to.
            result.put(data[1],
                    SvaceHash.makeSvaceHash(data[0], SvaceObjectsType.BINARY_FILE));
        }
        return result;
    }

    private static SvaceHash storeHashMap(final Map<String, SvaceHash> map,
                                          final ProjectDirectoryPool pool) throws IOException {
        // Writes lines in the same hash;key layout that readHashMap parses, in the map's iteration
        // order, encoded as UTF-8.
        final File temp = File.createTempFile("svace", "hashmap");
        final PrintStream out = new PrintStream(temp, "UTF8");
        for (final Map.Entry<String, SvaceHash> s: map.entrySet()) {
            out.println(s.getValue().getAsciiHash() + ";" + s.getKey());
        }
        out.close();
        // The written file is stored in the pool as a binary file, and the returned hash refers to
        // that stored object; the temporary file is then deleted.
        final SvaceHash result = pool.addFile(temp, SvaceObjectsType.BINARY_FILE);
        temp.delete();
        return result;
    }
}
