/*
 * Maps JVM class names to the source files they were compiled from. The map is built either from
 * an in-memory source-to-classes multimap or by parsing a prefixed map file. That file carries the
 * compiler full version, from which the number after "-cge" is parsed, the source encoding,
 * file-map entries and spec-list entries; kapt and no-source lines are skipped. Lookups sort a
 * class as unknown, ordinal (one source) or bridge (several sources). Source roots and
 * root-relative paths are derived together on first use and then cached.
 */
package ru.lanbetor.svace.ir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.Platform;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;

public class JvmLangSourceMap {

    /**
     * Result of a source lookup: a tag telling how many sources matched, plus the path, which is
     * meaningful only for ordinal results; UNKNOWN and BRIDGE are shared instances with
     * placeholder strings.
     */
    public static class TaggedSource {

        private enum Tag {
            UNKNOWN_TAG("<unknown>"),
            BRIDGE_TAG("<bridge>"),
            ORDINAL_TAG("<ordinal>");

            private final String name;

            Tag(String name) {
                this.name = name;
            }

            public String getName() {
                return this.name;
            }
        }

        private static final TaggedSource UNKNOWN = new TaggedSource(Tag.UNKNOWN_TAG, "unknown");
        private static final TaggedSource BRIDGE = new TaggedSource(Tag.BRIDGE_TAG, "bridge");

        private final Tag tag;
        private final String source;

        private TaggedSource(Tag tag, String source) {
            this.tag = tag;
            this.source = source;
        }

        private static TaggedSource createOrdinal(String source) {
            return new TaggedSource(Tag.ORDINAL_TAG, source);
        }

        public boolean isOrdinal() {
            return tag == Tag.ORDINAL_TAG;
        }

        public boolean isUnknown() {
            return tag == Tag.UNKNOWN_TAG;
        }

        public boolean isBridge() {
            return tag == Tag.BRIDGE_TAG;
        }

        public String getTag() {
            return tag.getName();
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * Each compiler kind carries the name used in the mismatch message and the codegen extension
     * version that checkCodegenExtension demands, 9 for javac and 6 for kotlinc.
     */
    public enum CompilerType {
        JAVAC("tags-javac", 9),
        KOTLINC("kotlinc", 6);

        private final String name;
        private final int expVersion;

        CompilerType(String name, int expVersion) {
            this.name = name;
            this.expVersion = expVersion;
        }

        public String getName() {
            return name;
        }

        public int getExpectedVersion() {
            return expVersion;
        }
    }

    /**
     * Keys are dot-separated class names and values are source paths; a class with more than one
     * value is reported as a bridge by getSource.
     */
    private final Multimap<String, String> sourceMap;
    /**
     * Sources from spec-list lines in file order; repeated lines add repeated entries.
     */
    private final List<String> specList;
    private String compilerFullVersion;
    private int codegenExtensionVersion;
    private String sourceEncoding;
    /**
     * Maps each root to itself so that equal root strings share the first stored instance; null
     * until calculateSourceRoots runs.
     */
    private Map<String, String> sourceRoots;
    /**
     * Root-relative path to its canonical root; filled in the same pass as sourceRoots.
     */
    private Map<String, String> relPathToSrcRoot;
    private final JvmLangSourceMap.CompilerType compType;

    private static final String mapPrefix         = "~filemap:";
    private static final String specPrefix        = "~speclist:";
    private static final String versionPrefix     = "~fullversion:";
    private static final String srcEncodingPrefix = "~srcencoding:";
    private static final String kaptPrefix        = "~kapt";
    private static final String cgePrefix         = "-cge";
    private static final String noSource          = "~nosource";

    /**
     * Inverts source2class so each class points to every source listing it; compilerFullVersion
     * must contain "-cge" or setCompilerFullVersion throws.
     */
    public JvmLangSourceMap(Multimap<String,String> source2class, CompilerType compType, String compilerFullVersion, String sourceEncoding) {
        sourceMap = Multimap.createEconomizeInstance();
        specList = CollectionUtils.createArrayList();
        this.compilerFullVersion = null;
        codegenExtensionVersion = 0;
        this.sourceEncoding = null;
        sourceRoots = null;
        relPathToSrcRoot = null;
        this.compType = compType;
        for (Map.Entry<String, Set<String>> entry : source2class.entrySet()) {
            for (String clazz : entry.getValue()) {
                sourceMap.put(clazz, entry.getKey());
            }
        }
        setCompilerFullVersion(compilerFullVersion);
        this.sourceEncoding = sourceEncoding;
    }

    /**
     * Keeps the version string and the number parsed from it in step; in the file constructor each
     * version line calls this, so the last one wins.
     */
    private void setCompilerFullVersion(String compilerFullVersion) {
        this.compilerFullVersion = compilerFullVersion;
        codegenExtensionVersion = extractCompilerCodeGenExtVersion(compilerFullVersion);
    }

    //=============================================
    // AUXILIARY METHODS FOR SOURCE ROOT <-> PATH
    //=============================================

    /**
     * * Example:
     *
     * Essences:
     * 1) java.nio.file.Files
     * 2) java.nio.file.RealFile

     * Source paths:
     * 1) /path/to/jdk8u/src/share/classes/java/nio/file/Files.java
     * 2) /path/to/jdk8u/src/macos/classes/java/nio/file/RealFile.java
     *
     * Source roots:
     * 1) /path/to/jdk8u/src/share/classes
     * 2) /path/to/jdk8u/src/macos/classes
     *
     * Relative paths:
     * 1) java/nio/file/Files.java
     * 2) java/nio/file/RealFile.java
     */

    private void calculateSourceRoots() {
        // For each source, one of its classes gives the package directory that is stripped from
        // the source's directory to get the root; if two sources share a relative path under
        // different roots, the later one overwrites the earlier.
        sourceRoots = CollectionUtils.createHashMap();
        relPathToSrcRoot = CollectionUtils.createHashMap();
        Multimap<String,String> sourceToClasses = createSourceToClassesMap();
        for (Map.Entry<String, Set<String>> entry : sourceToClasses.entrySet()) {
            String srcPath = entry.getKey();
            // Only the first class of the set is consulted; the set is non-empty because the
            // reverse map is built from class entries.
            String sourceRoot = getSourceRoot(srcPath, entry.getValue().iterator().next());

            String canonSourceRoot = sourceRoots.get(sourceRoot);
            if (canonSourceRoot == null) {
                sourceRoots.put(sourceRoot, sourceRoot);
                canonSourceRoot = sourceRoot;
            }

            // Example: srcPath /path/to/jdk8u/src/share/classes/java/nio/file/Files.java with root
            // /path/to/jdk8u/src/share/classes stores java/nio/file/Files.java; the +1 skips the
            // separating slash.
            relPathToSrcRoot.put(srcPath.substring(sourceRoot.length()+1), canonSourceRoot);
        }
    }

    private Map<String, String> lazyGetSourceRoots() {
        if (sourceRoots == null)
            calculateSourceRoots();
        return sourceRoots;
    }

    private Map<String, String> lazyGetRelPathToSrcRoot() {
        if (relPathToSrcRoot == null)
            calculateSourceRoots();
        return relPathToSrcRoot;
    }

    /**
     * Example: class java.nio.file.Files in .../classes/java/nio/file/Files.java gives sourceDir
     * .../classes/java/nio/file and package java/nio/file, so the root is .../classes. A
     * default-package class, or a directory not ending in the package path, yields the source's
     * own directory. sourcePath must contain '/', or substring throws.
     */
    private String getSourceRoot(String sourcePath, String className) {
        String sourceDir = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
        String linkedName = getJavaClassLinkedName(className);
        if (linkedName.indexOf('/') == -1)
            return sourceDir;
        String linkedPackageName = linkedName.substring(0, linkedName.lastIndexOf('/'));
        if (sourceDir.endsWith('/' + linkedPackageName))
            return sourceDir.substring(0, sourceDir.length() - linkedPackageName.length() - 1);
        else
            return sourceDir;
    }

    /**
     * Reads the file as UTF-8 line by line; any line with an unknown prefix or a bad field count
     * aborts construction with RuntimeException, and I/O errors are rethrown unchecked. Without a
     * version line the version stays null and codegenExtensionVersion stays 0.
     */
    public JvmLangSourceMap(File mapFile, CompilerType compType) {
        sourceMap = Multimap.createEconomizeInstance();
        specList = CollectionUtils.createArrayList();
        compilerFullVersion = null;
        codegenExtensionVersion = 0;
        sourceEncoding = null;
        sourceRoots = null;
        relPathToSrcRoot = null;
        try (BufferedReader br = new BufferedReader(new FileReader(mapFile, StandardCharsets.UTF_8))) {
            this.compType = compType;

            String line;
            boolean isSpec;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(versionPrefix)) {
                    setCompilerFullVersion(line.substring(versionPrefix.length()));
                }
                else if(line.startsWith(srcEncodingPrefix)) {
                    sourceEncoding = line.substring(srcEncodingPrefix.length());
                }
                else if (line.startsWith(kaptPrefix) || line.equals(noSource)) {
                    continue;
                }
                else {
                    String main;
                    if (line.startsWith(mapPrefix)) {
                        main = line.substring(mapPrefix.length());
                        isSpec = false;
                    } else if (line.startsWith(specPrefix)) {
                        main = line.substring(specPrefix.length());
                        isSpec = true;
                    } else {
                        throw new RuntimeException("unknown prefix: " + line);
                    }

                    // Fields are separated by ';'; a split limit of 0 drops trailing empty fields,
                    // so "A;" yields one element and is rejected.
                    String[] elements = main.split(";", 0);
                    // && binds tighter than ||: spec lines need exactly class;source, and file-map
                    // lines need a class followed by one or more sources.
                    if (isSpec && elements.length != 2 || !isSpec && elements.length < 2) {
                        throw new RuntimeException("malformed line: " + line);
                    }

                    String clazz = elements[0];
                    // Kotlin module descriptor entries are dropped only when reading kotlinc maps.
                    if (compType == CompilerType.KOTLINC && clazz.endsWith(".kotlin_module")) {
                        continue;
                    }

                    // A spec source goes both into the class map and into specList, so getSource
                    // also finds it.
                    if (isSpec) {
                        String source = Platform.fixWindowsPath(elements[1]);
                        sourceMap.put(clazz, source);
                        specList.add(source);
                    }
                    else {
                        for (int i = 1; i < elements.length; i++) {
                            String source = Platform.fixWindowsPath(elements[i]);
                            sourceMap.put(clazz, source);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Reverses sourceMap into source to classes, rebuilt on every call.
     */
    public Multimap<String,String> createSourceToClassesMap() {
        return Multimap.createReverseMap(sourceMap);
    }

    public List<String> getSpecList() {
        return Collections.unmodifiableList(specList);
    }


    /**
     * Writes the version line if known, then one file-map line per class with its sources joined
     * by ';', which the file constructor can read back. Encoding and spec-list lines aren't
     * written, so after a reload spec sources become ordinary file-map sources.
     */
    public void save(File outFile) throws IOException {
        try (PrintStream out = new PrintStream(outFile, StandardCharsets.UTF_8)) {
            if (compilerFullVersion != null) {
                out.println(versionPrefix + compilerFullVersion);
            }

            for (Map.Entry<String, Set<String>> entry : sourceMap.entrySet())
                out.println(mapPrefix + entry.getKey() + ";" + String.join(";", entry.getValue()));
        }
    }

    /**
     * Accepts slash- or dot-separated names: java/nio/file/Files looks up java.nio.file.Files. No
     * sources gives UNKNOWN, one gives an ordinal result with that path, and several give BRIDGE.
     */
    public TaggedSource getSource(String classFlatName) {
        Set<String> sources = sourceMap.getValueSet(classFlatName.replace('/', '.'));
        if (sources.isEmpty())
            return TaggedSource.UNKNOWN;
        else if (sources.size() == 1)
            return TaggedSource.createOrdinal(sources.iterator().next());
        else
            return TaggedSource.BRIDGE;
    }

    public Multimap<String,String> getSourceMap() {
        return Multimap.createUnmodifiableMultimap(sourceMap);
    }

    /**
     * Inverse of stripping: java/nio/file/Files.java becomes
     * /path/to/jdk8u/src/share/classes/java/nio/file/Files.java using the root recorded for it;
     * fails through requireStrict if the relative path was never recorded.
     */
    public String getOriginalSourcePath(String relSourcePath) {
        //get original path of the source with this relpath
        String sourceRoot = lazyGetRelPathToSrcRoot().get(relSourcePath);
        ShorthandUtils.requireStrict(sourceRoot != null, "this sourcemap doesn't contain relative path '" + relSourcePath + "'");
        return sourceRoot + '/' + relSourcePath;
    }

    /**
     * Recomputes the root from the path's first class, then maps it through sourceRoots to the
     * canonical instance, which triggers the lazy computation.
     */
    private String getSourceRoot(Multimap<String, String> sourceToClasses, String sourcePath) {
        Set<String> classes = sourceToClasses.getValueSet(sourcePath);
        ShorthandUtils.requireStrict(classes != null, "this sourcemap doesn't contain path '" + sourcePath + "'");
        return lazyGetSourceRoots().get(getSourceRoot(sourcePath, classes.iterator().next()));
    }

    // like java/nio/file/Files.java
    private String stripSourceRoot(Multimap<String, String> sourceToClasses, String sourcePath) {
        String sourceRoot = getSourceRoot(sourceToClasses, sourcePath);
        return sourcePath.substring(sourceRoot.length() + 1);
    }

    // composes map like
    // {
    //   <path-to-Files.java>  -> java/nio/file/Files.java,
    //   <path-to-RealFile.java> -> java/nio/file/RealFile.java
    // }
    public Map<String, String> createStripSourceRootMap() {
        // Builds the reverse map once and shares it with every stripSourceRoot call; the linked
        // map keeps that map's key order.
        Multimap<String,String> source2ClassesMap = createSourceToClassesMap();

        Map<String, String> source2strippedSourceRoot = CollectionUtils.createLinkedHashMap();
        for (String origSourcePath : source2ClassesMap.keySet()) {
            String relPath = stripSourceRoot(source2ClassesMap, origSourcePath);
            source2strippedSourceRoot.put(origSourcePath, relPath);
        }
        return source2strippedSourceRoot;
    }

    private static String getJavaClassLinkedName(String className) {
        return className.replace('.', '/');
    }

    /**
     * Builds a new set on each call in the map's key order, java.nio.file.Files becoming
     * java/nio/file/Files.
     */
    public Set<String> getJavaClassLinkedNames() {
        Set<String> res = CollectionUtils.createLinkedHashSet();
        for (String cl : sourceMap.keySet()) {
            res.add(getJavaClassLinkedName(cl));
        }
        return res;
    }

    public int getCodegenExtensionVersion() {
        return codegenExtensionVersion;
    }

    public String getCompilerFullVersion() {
        return compilerFullVersion;
    }

    public String getSourceEncoding() {
        return sourceEncoding;
    }

    public Set<String> getSourceRoots() {
        return Collections.unmodifiableSet(lazyGetSourceRoots().keySet());
    }

    public CompilerType getCompilerType() {
        return compType;
    }

    /**
     * Parses the decimal digits right after the first "-cge": "abc-cge12x" gives 12. A missing
     * marker raises SvaceProjectException, and a marker with no digit after it raises
     * NumberFormatException from parsing an empty string.
     */
    public static int extractCompilerCodeGenExtVersion(String version) {
        int i = version.indexOf(cgePrefix);
        if (i < 0)
            throw new SvaceProjectException("Incorrect compiler was used", "Check your svace destributive and its dependencies");
        i += cgePrefix.length();
        int j = i;
        while (j < version.length() && Character.isDigit(version.charAt(j))) j++;
        String number = version.substring(i, j);
        return Integer.parseInt(number);
    }

    /**
     * Compares the parsed number with the compiler type's required one. On mismatch it logs and
     * throws, naming the first linked class name, or "<unknown>" for an empty map. A file-built
     * map with no version line has 0 and therefore always fails here.
     */
    public void checkCodegenExtension() {
        int compiledWithVersion = getCodegenExtensionVersion();
        int expectedVersion = compType.getExpectedVersion();
        if (compiledWithVersion != expectedVersion) {
            String funcName;
            if (getJavaClassLinkedNames().isEmpty()) {
                funcName = "<unknown>";
            }
            else {
                funcName = getJavaClassLinkedNames().iterator().next();
            }
            String message = "Bytecode for " + funcName + " was generated with " +  compType.getName() + " codegen extensions version " + compiledWithVersion + " and required version is " + expectedVersion;
            final String fixAdvice = "Please rebuild analyzed project with actual svace version";
            SvLog.error.println(message);
            SvLog.error.println(fixAdvice);
            throw new SvaceProjectException(message, fixAdvice);
        }

    }

    /**
     * Every source path across all classes.
     */
    public Set<String> getAllSources() {
        return sourceMap.allValueSet();
    }
}
