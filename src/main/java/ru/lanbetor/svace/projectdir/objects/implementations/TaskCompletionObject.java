/*
 * Records a finished analysis as a dictionary object of type TASK_COMPLETION. Fixed section names
 * map to the hashes of the task, its results, an optional log and optional groups of analyzed Java
 * and C++ compilations. make checks each hash's object type, builds the multimap, and renders the
 * stream form from the same TAG and dictionary before constructing the object. makeFromObjects
 * first reduces task and compilation objects to their hashes. The getters read sections back by
 * the same keys.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentation;
import ru.lanbetor.svace.util.containers.Multimap;

public class TaskCompletionObject extends DictionaryObject {

    /**
     * Passed both to the constructor and to makeStreamRepresentation, so the object and its stream
     * form share this header.
     */
    private static final String TAG = "\n-----> task-completion <-----\n";

    /**
     * These keys name the sections written into the dictionary and read by the getters, so both
     * sides depend on the same strings.
     */
    private static final String TASK_KEY = "task";
    private static final String RESULTS_KEY = "results";
    private static final String LOG_KEY = "log";
    private static final String AN_JAVA_COMP_KEY = "analyzed-java-compilations";
    private static final String AN_CXX_COMP_KEY  = "analyzed-cxx-compilations";

    /**
     * Takes a dictionary and stream form that were already built together; make is the path that
     * ensures they match.
     */
    protected TaskCompletionObject(Multimap<String, SvaceHash> dict,
                                  StreamRepresentation repr) throws InternalSvaceProjectException {
        super(TAG, dict, SvaceObjectsType.TASK_COMPLETION, repr);
    }

    /**
     * Rebuilds an object from stored bytes with a known hash and size.
     */
    public TaskCompletionObject(SvaceHash hash,
                                InputStream source,
                                long size) throws InternalSvaceProjectException {
        super(hash, source, size);
    }

    /**
     * task and results are required and checked against their expected object types; log and both
     * collections are optional, and a null one adds no section. Each type is checked before
     * anything is added for that key.
     */
    private static Multimap<String, SvaceHash> makeDictionary(SvaceHash task,
                                                             SvaceHash results,
                                                             SvaceHash log,
                                                             Collection<SvaceHash> analyzedJavaCompilations,
                                                             Collection<SvaceHash> analyzedCXXCompilations) {
        Multimap<String, SvaceHash> result = Multimap.createInstance();
        SvaceObjectsType.TASK.checkType(task);
        result.put(TASK_KEY, task);

        SvaceObjectsType.ANALYSIS_RESULTS_V1.checkType(results);
        result.put(RESULTS_KEY, results);

        if (log != null) {
            SvaceObjectsType.SVACE_LOG.checkType(log);
            result.put(LOG_KEY, log);
        }

        if (analyzedJavaCompilations != null) {
            SvaceObjectsType.ANALYZED_JAVA_COMPILATION.checkType(analyzedJavaCompilations);
            // putAll adds every hash under one key, so the section holds a group of hashes rather
            // than a single one.
            result.putAll(AN_JAVA_COMP_KEY, analyzedJavaCompilations);
        }

        if (analyzedCXXCompilations != null) {
            SvaceObjectsType.ANALYZED_CXX_COMPILATION.checkType(analyzedCXXCompilations);
            result.putAll(AN_CXX_COMP_KEY, analyzedCXXCompilations);
        }

        return result;
    }

    /**
     * Each call builds a fresh dictionary and stream form from the given hashes.
     */
    public static TaskCompletionObject make(SvaceHash task,
                                            SvaceHash results,
                                            SvaceHash log,
                                            Collection<SvaceHash> analyzedJavaCompilations,
                                            Collection<SvaceHash> analyzedCXXCompilations) {
        Multimap<String, SvaceHash> dict = makeDictionary(task, results,
                                                          log,
                                                          analyzedJavaCompilations,
                                                          analyzedCXXCompilations);
        StreamRepresentation repr = DictionaryObject.makeStreamRepresentation(TAG, dict);
        return new TaskCompletionObject(dict, repr);
    }


    /**
     * Uses the task object's hash and the hash of each compilation's wrapped object; a null
     * collection stays null, so its section is left out.
     */
    public static TaskCompletionObject makeFromObjects(SvaceTaskObject task,
                                                       SvaceHash results,
                                                       SvaceHash log,
                                                       Collection<AnalyzedJavaCompilation> analyzedJavaCompilations,
                                                       Collection<AnalyzedCXXCompilation> analyzedCXXCompilations) {

        List<SvaceHash> javaCompHashes = calculateJavaCompHashes(analyzedJavaCompilations);
        List<SvaceHash> cxxCompHashes = calculateCxxCompHashes(analyzedCXXCompilations);

        return TaskCompletionObject.make(task.getHash(), results, log,
                                         javaCompHashes,
                                         cxxCompHashes);
    }

    /**
     * Returns null for a null input so that makeDictionary skips the section; otherwise it returns
     * the hashes in iteration order.
     */
    private static List<SvaceHash> calculateJavaCompHashes(Collection<AnalyzedJavaCompilation> analyzedJavaCompilations) {
        if (analyzedJavaCompilations != null) {
            List<SvaceHash> javaCompHashes = new ArrayList<>(analyzedJavaCompilations.size());
            for (AnalyzedJavaCompilation c : analyzedJavaCompilations) {
                javaCompHashes.add(c.getWrappedObject().getHash());
            }
            return javaCompHashes;
        }

        return null;
    }

    /**
     * Same as the Java variant, for C++ compilations.
     */
    private static List<SvaceHash> calculateCxxCompHashes(Collection<AnalyzedCXXCompilation> analyzedCXXCompilations) {
        if (analyzedCXXCompilations != null) {
            List<SvaceHash> cxxCompHashes = new ArrayList<>(analyzedCXXCompilations.size());
            for (AnalyzedCXXCompilation c : analyzedCXXCompilations) {
                cxxCompHashes.add(c.getWrappedObject().getHash());
            }
            return cxxCompHashes;
        }

        return null;
    }

    /**
     * Reads the single hash stored under the task key.
     */
    public SvaceHash getTask() {
        return getSectionSingle(TASK_KEY);
    }

    public SvaceHash getResults() {
        return getSectionSingle(RESULTS_KEY);
    }

    public SvaceHash getLog() {
        return getSectionSingle(LOG_KEY);
    }

    /**
     * Returns null when getSection yields null, and otherwise a read-only view that callers cannot
     * use to change the stored set.
     */
    public Collection<SvaceHash> getAnalyzedJavaCompilations() {
        Set<SvaceHash> result = getSection(AN_JAVA_COMP_KEY);
        if (result == null) {
            return null;
        } else {
            return Collections.unmodifiableCollection(result);
        }
    }

    /**
     * Same null rule and read-only view, for C++ compilations.
     */
    public Collection<SvaceHash> getAnalyzedCXXCompilations() {
        Set<SvaceHash> result = getSection(AN_CXX_COMP_KEY);
        if (result == null) {
            return null;
        } else {
            return Collections.unmodifiableCollection(result);
        }
    }
}
