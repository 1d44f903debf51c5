/*
 * Collects hashes produced during a build into nine keyed maps, one synchronized list, a source
 * tree and single-value fields. add and has choose one map through FIELD and lock only that map,
 * so writers to different kinds do not block each other. Source files go into a TreeRepresentation
 * guarded by its own monitor. With preserveBuildOrder the maps are LinkedHashMaps that keep
 * insertion order; otherwise they are HashMaps with no defined order. getUnsafe and storeBCMap
 * read maps without taking their locks, so they should run once writers have finished.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.tree.TreeRepresentation;

public class SvaceHashDataCollector {

    private final Map<String, SvaceHash> BCs;
    private final Map<String, SvaceHash> goModules;
    private final Map<String, SvaceHash> goCallGraphs;
    private final Map<String, SvaceHash> goaResults;
    private final Map<String, SvaceHash> Plists;
    private final Map<String, SvaceHash> CSACmds;
    private final Map<String, SvaceHash> javacs;
    private final Map<String, SvaceHash> kotlincs;
    private final Map<String, SvaceHash> androidManifests;

    /**
     * Single adds are synchronized, but iterating the list requires holding its lock.
     */
    public final List<SvaceHash> csLiteDBFiles;

    /**
     * Single-hash results, null until set; volatile makes a value written on one thread visible to
     * readers on other threads.
     */
    public volatile SvaceHash sourceTarHash = null;
    public volatile SvaceHash CSACmdSourceMap = null;
    public volatile SvaceHash runlinkInfoHash = null;
    public volatile SvaceHash srcPathInfoHash = null;
    public volatile SvaceHash BCMapHash = null;
    public volatile SvaceHash fullBCMap = null;
    public volatile SvaceHash deletedSrc = null;
    public volatile SvaceHash eventLog = null;
    public volatile SvaceHash goCompIdToSvaceHashes = null;

    /**
     * Its monitor guards every access made through hasSourceFile, addSourceFile and
     * addSourceFileIfAbsent, but getSourceTree hands it out without that lock.
     */
    private final TreeRepresentation systemRoot = new TreeRepresentation("root");
    private int faMergeGeneration = 0;

    private SvaceHash parent;

    private volatile Optional<String> llvmVersion = Optional.empty();
    private volatile Optional<Integer> javacExtVersion = Optional.empty();
    private volatile Optional<Integer> kotlincExtVersion = Optional.empty();
    private volatile Optional<String> goIrVersion = Optional.empty();

    private final boolean preserveBuildOrder;

    public SvaceHashDataCollector() {
        this(false);
    }

    public SvaceHashDataCollector(boolean preserveBuildOrder) {
        // Must be assigned before the maps are created: newObjectMap reads this field, and would
        // otherwise see its default false and build HashMaps.
        this.preserveBuildOrder = preserveBuildOrder;
        BCs = newObjectMap();
        goModules = newObjectMap();
        goCallGraphs = newObjectMap();
        goaResults = newObjectMap();
        Plists = newObjectMap();
        CSACmds = newObjectMap();
        javacs = newObjectMap();
        kotlincs = newObjectMap();
        androidManifests = newObjectMap();
        // The list is the same synchronized ArrayList whatever preserveBuildOrder says.
        csLiteDBFiles = Collections.synchronizedList(new ArrayList<SvaceHash>());
    }

    private Map<String, SvaceHash> newObjectMap() {
        return preserveBuildOrder ? new LinkedHashMap<String, SvaceHash>() :
                new HashMap<String, SvaceHash>();
    }

    public TreeRepresentation getSourceTree() {
        return systemRoot;
    }

    public boolean hasSourceFile(File virtualPath) throws SvaceProjectException {
        synchronized (systemRoot) {
            // getTree resolves the directory for the parent path under the root, and the file name
            // is then looked up in that directory.
            return systemRoot.getTree(systemRoot, virtualPath.getParentFile())
                    .hasFile(virtualPath.getName());
        }
    }

    public void addSourceFile(File pathInChroot, SvaceHash result) throws SvaceProjectException {
        synchronized (systemRoot) {
            systemRoot.getTree(systemRoot, pathInChroot.getParentFile())
                    .addFile(pathInChroot.getName(), result);
        }
    }

    public void addSourceFileIfAbsent(File pathInChroot, Supplier<SvaceHash> hashSup) throws SvaceProjectException {
        synchronized (systemRoot) {
            // The supplier is passed while systemRoot is locked, so whatever work addFileIfAbsent
            // does with it runs under that lock and holds up other source-tree calls.
            TreeRepresentation tree = systemRoot.getTree(systemRoot, pathInChroot.getParentFile());
            tree.addFileIfAbsent(pathInChroot.getName(), hashSup);
        }
    }

    private Map<String, SvaceHash> getMapByField(FIELD field) {
        // Each listed FIELD maps to one map. Any other value gets null, and add or has would then
        // throw NullPointerException when synchronizing on it.
        switch (field) {
            case BC:
                return BCs;
            case GO_MODULE:
                return goModules;
            case GO_CALL_GRAPH:
                return goCallGraphs;
            case GOA:
                return goaResults;
            case JAVAC:
                return javacs;
            case KOTLINC:
                return kotlincs;
            case PLIST:
                return Plists;
            case CSA_CMD:
                return CSACmds;
            case ANDROID_MANIFEST:
                return androidManifests;
            default:
                return null;
        }
    }

    public void add(FIELD field, String key, SvaceHash hash) {
        Map<String, SvaceHash> target = getMapByField(field);
        synchronized (target) {
            // A second put for the same key replaces the earlier hash; in insertion-order mode the
            // key keeps its original position.
            target.put(key, hash);
        }
    }

    public boolean has(FIELD field, String key) {
        Map<String, SvaceHash> target = getMapByField(field);
        synchronized (target) {
            return target.containsKey(key);
        }
    }

    public Map<String, SvaceHash> getUnsafe(FIELD field) {
        // Returns the live map, not a copy, and takes no lock.
        return getMapByField(field);
    }

    /**
     * Writes one line per entry, such as "bc <ascii hash> <key>". The BC, JAVAC, KOTLINC and PLIST
     * maps are written in that order, and the other five maps are not written. Within each map the
     * order follows the map type.
     */
    public void storeBCMap(PrintStream out) {
        for (Map.Entry<String, SvaceHash> entry: getUnsafe(FIELD.BC).entrySet()) {
            out.print("bc ");
            out.print(entry.getValue().getAsciiHash());
            out.print(" ");
            out.println(entry.getKey());
        }
        for (Map.Entry<String, SvaceHash> entry: getUnsafe(FIELD.JAVAC).entrySet()) {
            out.print("javac ");
            out.print(entry.getValue().getAsciiHash());
            out.print(" ");
            out.println(entry.getKey());
        }
        for (Map.Entry<String, SvaceHash> entry: getUnsafe(FIELD.KOTLINC).entrySet()) {
            out.print("kotlinc ");
            out.print(entry.getValue().getAsciiHash());
            out.print(" ");
            out.println(entry.getKey());
        }
        for (Map.Entry<String, SvaceHash> entry: getUnsafe(FIELD.PLIST).entrySet()) {
            out.print("plist ");
            out.print(entry.getValue().getAsciiHash());
            out.print(" ");
            out.println(entry.getKey());
        }
    }

    public int getFAMergeGeneration() {
        return faMergeGeneration;
    }

    public void setFAMergeGeneration(int faMergeGeneration) {
        this.faMergeGeneration = faMergeGeneration;
    }

    public SvaceHash getParent() {
        return parent;
    }

    public void setParent(SvaceHash parent) {
        this.parent = parent;
    }

    /**
     * The version fields start empty and are volatile, so a value set on one thread is seen by
     * getters on other threads.
     */
    public Optional<String> getLLVMVersion() {
        return llvmVersion;
    }

    public void setLLVMVersion(Optional<String> llvmVersion) {
        this.llvmVersion = llvmVersion;
    }

    public Optional<Integer> getJavacExtVersion() {
        return javacExtVersion;
    }

    public void setJavacExtVersion(Optional<Integer> javacExtVersion) {
        this.javacExtVersion = javacExtVersion;
    }

    public Optional<Integer> getKotlincExtVersion() {
        return kotlincExtVersion;
    }

    public void setKotlincExtVersion(Optional<Integer> kotlincExtVersion) {
        this.kotlincExtVersion = kotlincExtVersion;
    }

    public Optional<String> getGoIrVersion() {
        return goIrVersion;
    }

    public void setGoIrVersion(Optional<String> goIrVersion) {
        this.goIrVersion = goIrVersion;
    }
}
