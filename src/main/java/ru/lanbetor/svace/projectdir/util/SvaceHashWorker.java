/*
 * Hashes one collected build artifact into the project object pool and files the resulting hash in
 * a shared collector, running as a Runnable on a worker thread. For JVM compilation results it
 * reads the compilation's side files from the build directory, adds jars, source files, result
 * files, class files and resource files, writes hash-to-path maps and registers a JavacResult
 * built from all of them. For every other type it adds the single file, or reuses a known hash,
 * and records the hash under a collector field chosen by the file's type. The constructor raises
 * the parent's worker count, and run lowers it again. run also releases this worker's share of a
 * compilation counter that is shared by all workers of one compilation. Source files in other
 * encodings are transcoded into a temporary UTF-8 file before they are added.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.filefilter.TrueFileFilter;

import ru.lanbetor.svace.ir.JvmLangSourceMap;
import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.JavacResult;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.FileUtils;
import ru.lanbetor.svace.util.JavaClassFilter;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Вычисляет хэши файлов
 *
 */
public class SvaceHashWorker implements Runnable {

    private final SvaceHashService parent;
    private final FileMetaData fileData;
    private final SvaceHashDataCollector collector;
    private final SvaceHashConfig config;

    /**
     * Counter shared by all workers of the same compilation; it is set to null after this worker
     * decrements it, so each worker decrements it once.
     */
    private AtomicInteger numCompJobs;

    /** Размер буфера для чтения/записи файла. */
    private static final int BUF_SIZE = 8192;

    /**
     * The worker count is raised here at construction, not in run; the decrease in run's finally
     * block is its counterpart.
     */
    public SvaceHashWorker(SvaceHashService parent, FileMetaData task, SvaceHashDataCollector data, SvaceHashConfig config, AtomicInteger numCompJobs) {
        parent.increaseWorkers();
        this.parent = parent;
        this.fileData = task;
        this.collector = data;
        this.config = config;
        this.numCompJobs = numCompJobs;
    }

    @Override
    public void run() {
        // Any exception from work is logged rather than rethrown, and the finally block still
        // lowers the worker count and releases the compilation job.
        try {
            work();
        } catch (Exception e) {
            config.errLogger.log(e);
        } finally {
            parent.decreaseWorkers();
            releaseCompJob();
        }
    }

    /**
     * The worker whose decrement brings the counter to zero tells the parent that the compilation
     * is released. work may call this early, and run's finally calls it again; nulling the field
     * makes that second call do nothing.
     */
    private void releaseCompJob() {
        if (numCompJobs != null) {
            int val = numCompJobs.decrementAndGet();
            if (val == 0) {
                parent.releaseCompilation(fileData.compilationId);
            }
            numCompJobs = null;
        }
    }

    /**
     * External jars are always added in COPY mode, while files under the build directory use the
     * configured build-dir mode.
     */
    private SvaceHash addExternalBinaryFile(final File f) throws SvaceProjectException {
        return config.SPAI.addDataFile(f, SvaceObjectsType.BINARY_FILE, IObjectPool.AddPoolObjectMode.COPY);
    }
    private SvaceHash addBuildDirBinaryFile(final File f) throws SvaceProjectException{
        return config.SPAI.addDataFile(f, SvaceObjectsType.BINARY_FILE, config.buildDirAddFileMode);
    }
    private SvaceHash addBuildDirBinaryFileIfExists(final String pathPrefix, final String suffix) throws SvaceProjectException {
        // Возвращает null, если файл отсутствует.
        File file = new File(pathPrefix + suffix);
        SvaceHash hash = file.exists() ? addBuildDirBinaryFile(file) : null;
        return hash;
    }

    /**
     * The returned hashes are in the same order as the files, one per file, which
     * writeRelPathToHashMap relies on to pair them by index.
     */
    private List<SvaceHash> addBinaryFiles(final List<File> files, final IObjectPool.AddPoolObjectMode mode) throws SvaceProjectException {
        List<SvaceHash> hashList = CollectionUtils.createArrayList(files.size());
        for (File f: files) {
            SvaceHash hash = config.SPAI.addDataFile(f, SvaceObjectsType.BINARY_FILE, mode);
            hashList.add(hash);
        }
        return hashList;
    }
    private List<SvaceHash> addExternalBinaryFiles(final List<File> files) throws SvaceProjectException {
        return addBinaryFiles(files, IObjectPool.AddPoolObjectMode.COPY);
    }
    private List<SvaceHash> addBuildDirBinaryFiles(final List<File> files) throws SvaceProjectException {
        return addBinaryFiles(files, config.buildDirAddFileMode);
    }

    /** Записать в текстовый хэш-мап пары (хэш файла, относительный путь файла), предполагая, что каждый файл
     * имеет префикс buildDir. */
    private void writeRelPathToHashMap(List<File> files, List<SvaceHash> hashes, PrintStream hashMapStream) throws SvaceProjectException {
        // The length of buildDir plus one for the separator: with buildDir "/b" this is 3, so
        // "/b/c1-classes/A.class" becomes "c1-classes/A.class". The converted path must therefore
        // keep the buildDir prefix at the same length.
        final int skippedPrefixLen = config.buildDir.getPath().length() + 1;
        for (int i = 0; i < files.size(); ++i) {
            final File f = files.get(i);
            final SvaceHash hash = hashes.get(i);
            String normPath = Platform.fixWindowsPath(f.toString());
            String relPath = normPath.substring(skippedPrefixLen);
            // Each output line has the form "<ascii hash>;<relative path>".
            hashMapStream.println(hash.getAsciiHash() + ";" + relPath);
        }
    }

    private void work() throws SvaceProjectException, IOException {
        final File data = fileData.file;
        if (fileData.type == SvaceObjectsType.JAVAC_RESULT || fileData.type == SvaceObjectsType.KOTLINC_RESULT) {
            final String collectorKey;
            final SvaceHash collectorHash;
            final FIELD collectorField;
            final JvmLangSourceMap.CompilerType compType;
            if (fileData.type == SvaceObjectsType.JAVAC_RESULT) {
                collectorField = FIELD.JAVAC;
                compType = JvmLangSourceMap.CompilerType.JAVAC;
            } else {
                collectorField = FIELD.KOTLINC;
                compType = JvmLangSourceMap.CompilerType.KOTLINC;
            }
            // A known hash means the result was already stored, so only the collector entry and
            // the extension version are redone in the else branch.
            if (fileData.hash == null) {
                // All side files of a compilation share this prefix; compilation id "c7" gives
                // "<buildDir>/c7", so the comp info is "<buildDir>/c7-comp-info.json".
                final String pathPrefix = new File(config.buildDir, fileData.compilationId).getPath();
                File compInfoFile = new File(pathPrefix + "-comp-info.json");
                final JavaCompInfo compInfo;
                // When the comp-info file is absent, a dummy object supplies the jar lists and
                // options instead.
                if (compInfoFile.exists()) {
                    compInfo = JavaCompInfo.load(compInfoFile, config.errLogger);
                } else {
                    compInfo = JavaCompInfo.dummy();
                }
                // Platform jars are optional: an empty Optional stays empty, and a present list is
                // mapped to its hashes.
                final Optional<List<SvaceHash>> platformJarHashList = compInfo.getPlatformJars().map(this::addExternalBinaryFiles);
                final List<SvaceHash> userJarHashList = addExternalBinaryFiles(compInfo.getUserJars());
                final List<SvaceHash> processorJarHashList = addExternalBinaryFiles(compInfo.getProcessorJars());

                File clazzSourceMapFile = new File(pathPrefix + "-sourcemap.txt");
                JvmLangSourceMap sourceMap = new JvmLangSourceMap(clazzSourceMapFile, compType);
                // На выходе sourceMap.getSourceMap содержит связку class path - source path. Несколько *.class файлов могут
                // соответствовать одному .java файлу. Удаляем дубликаты и добавляем все source path в SourceCollector.
                Set<String> srcPaths = new LinkedHashSet<>(sourceMap.getSourceMap().allValueSet());
                for (String srcPath : srcPaths) {
                    File srcFile = new File(srcPath);
                    // The collector is keyed by the path as written in the source map. With a
                    // chroot, the file is read from the path joined under the chroot directory,
                    // and it is transcoded from the source map's encoding.
                    collector.addSourceFileIfAbsent(srcFile, () -> {
                        File srcWithChroot;
                        if (fileData.chroot != null) {
                            srcWithChroot = new File(fileData.chroot, srcPath);
                        } else {
                            srcWithChroot = srcFile;
                        }
                        return addSourceFile(srcWithChroot, sourceMap.getSourceEncoding());
                    });
                }
                // Исходные файлы добавлены, задание компиляции можно освободить.
                releaseCompJob();

                // Сохраняем версию расширения кодогенерации в коллекторе.
                int extVersion = sourceMap.getCodegenExtensionVersion();
                // The source map was built with compType, so its compiler type is either JAVAC or
                // KOTLINC; any other value fails with an AssertionError.
                switch (sourceMap.getCompilerType()) {
                    case JAVAC:
                        collector.setJavacExtVersion(Optional.of(extVersion));
                        break;
                    case KOTLINC:
                        collector.setKotlincExtVersion(Optional.of(extVersion));
                        break;
                    default:
                        throw new AssertionError();
                }

                // These three result files are optional; each is null when missing and is passed
                // to JavacResult as such.
                SvaceHash sba = addBuildDirBinaryFileIfExists(pathPrefix, "-results.fba");
                SvaceHash tjdb = addBuildDirBinaryFileIfExists(pathPrefix, "-javac-warnings.db");
                SvaceHash kotlinSvres = addBuildDirBinaryFileIfExists(pathPrefix, "-kotlinc-warns.svres");

                SvaceHash map = addBuildDirBinaryFile(clazzSourceMapFile);
                File dir = new File(pathPrefix + "-classes");
                // Class files are found recursively under "<prefix>-classes" and hashed in
                // enumeration order, which is the order writeRelPathToHashMap pairs them in.
                List<File> classFiles = FileUtils.enumerateFilesRec(dir, new JavaClassFilter());
                List<SvaceHash> classesHashList = addBuildDirBinaryFiles(classFiles);
                File clazzHashMapFile = new File(pathPrefix + "-classhash.txt");
                // The map is written and its stream closed by try-with-resources before it is
                // added to the pool below, so the pool receives the complete file.
                try (PrintStream classHashStream = new PrintStream(clazzHashMapFile, "UTF8")) {
                    writeRelPathToHashMap(classFiles, classesHashList, classHashStream);
                }
                SvaceHash hashmap = addBuildDirBinaryFile(clazzHashMapFile);

                // Both aapt values stay null when there is no "-aapt-map.txt" file.
                List<SvaceHash> aaptHashList = null;
                SvaceHash aaptHashMap = null;
                final File aaptMap = new File(pathPrefix + "-aapt-map.txt");
                if (aaptMap.exists()) {
                    List<File> aaptFiles = CollectionUtils.createArrayList();
                    // Each line of the aapt map names a directory. Lines that are not existing
                    // directories are skipped, and the files of all listed directories are
                    // gathered into one list.
                    Collection<String> aaptMapLines = FileUtils.readFileLineByLine(aaptMap);
                    for (String aaptDirPath: aaptMapLines) {
                        final File aaptDir = new File(aaptDirPath);
                        if (aaptDir.isDirectory()) {
                            List<File> newAaptFiles = FileUtils.enumerateFilesRec(aaptDir, TrueFileFilter.INSTANCE);
                            aaptFiles.addAll(newAaptFiles);
                        }
                    }

                    aaptHashList = addBuildDirBinaryFiles(aaptFiles);

                    File aaptHashMapFile = new File(pathPrefix + "-aapthash.txt");
                    try (PrintStream aaptHashStream = new PrintStream(aaptHashMapFile, StandardCharsets.UTF_8)) {
                        // The buildDir prefix length is cut from these paths too, so the listed
                        // aapt directories are taken to lie under buildDir.
                        writeRelPathToHashMap(aaptFiles, aaptHashList, aaptHashStream);
                    }
                    aaptHashMap = addBuildDirBinaryFile(aaptHashMapFile);
                }

                // A missing java executable path is passed on as an empty string rather than null.
                String interceptedJavaExePath = compInfo.getInterceptedJavaExePath();
                if (interceptedJavaExePath == null) {
                    interceptedJavaExePath = "";
                }

                final JavacResult javac = JavacResult.make(fileData.type,
                        classesHashList,
                        platformJarHashList,
                        userJarHashList,
                        processorJarHashList,
                        aaptHashList,
                        compInfo.getProcessors(),
                        compInfo.getOpaqueOptions(),
                        fileData.compilationId,
                        0,
                        interceptedJavaExePath,
                        compInfo.getTagsJavacMaxHeapMb(),
                        compInfo.getSourceVersion(),
                        sba,
                        tjdb,
                        kotlinSvres,
                        map,
                        hashmap,
                        aaptHashMap);
                // Once the result is registered in the pool, the collector entry is keyed by the
                // compilation id and holds the JavacResult's hash.
                config.SPAI.addJavacResult(javac);
                collectorKey = fileData.compilationId;
                collectorHash = javac.getHash();
            } else {
                // For a known result, the file name serves as the key and also as the compilation
                // id used to find "<name>-sourcemap.txt" in the build directory.
                collectorKey = data.getName();
                collectorHash = fileData.hash;
                // The cache keeps no codegen extension version: it is read again from the
                // compilation's source map, still in the build directory.
                File cachedSourceMapFile = new File(config.buildDir, collectorKey + "-sourcemap.txt");
                Optional<Integer> extVersion = Optional.of(new JvmLangSourceMap(cachedSourceMapFile, compType).getCodegenExtensionVersion());
                if (compType == JvmLangSourceMap.CompilerType.JAVAC) {
                    collector.setJavacExtVersion(extVersion);
                } else {
                    collector.setKotlincExtVersion(extVersion);
                }
            }
            // Both branches end here, under the JAVAC or KOTLINC field chosen above.
            collector.add(collectorField, collectorKey, collectorHash);
        } else {
            // An unknown hash with no regular file behind it fails with an IOWrapperException
            // wrapping an empty IOException.
            if (fileData.hash == null && !data.isFile()) {
                throw new IOWrapperException(data, new IOException());
            }
            final SvaceHash result = addFile();
            switch (fileData.type) {
                case BINARY_FILE:
                    collector.add(FIELD.BC, data.getName(), result);
                    // The LLVM version is read from a binary file's companion file only while the
                    // collector has none yet.
                    if (collector.getLLVMVersion().isEmpty()) {
                        collector.setLLVMVersion(getLLVMVersion(data.getPath()));
                    }
                    break;
                case SOURCE_FILE:
                    File pathInChroot = fileData.fileInChroot;
                    collector.addSourceFile(pathInChroot, result);
                    break;
                case CLANG_PLIST_FILE:
                    collector.add(FIELD.PLIST, data.getName(), result);
                    break;
                case CSA_CMD:
                    String plistFileName = data.getName();
                    // Strips the ".plist.csa_cmd" suffix and appends ".source", so
                    // "foo.c.plist.csa_cmd" becomes "foo.c.source". A name shorter than the suffix
                    // would make substring throw.
                    String genSourceFileName = plistFileName.substring(0, plistFileName.length() - ".plist.csa_cmd".length()) + ".source";
                    parent.addCSACompilationData(genSourceFileName, result);
                    collector.add(FIELD.CSA_CMD, data.getName(), result);
                    break;
                case CS_COMPILATION:
                    collector.csLiteDBFiles.add(result);
                    break;
                case GO_MODULE:
                    parent.addGoCompilationData(fileData.compilationId, result);
                    collector.add(FIELD.GO_MODULE, data.getName(), result);
                    break;
                case GO_CALL_GRAPH:
                    parent.addGoCompilationData(fileData.compilationId, result);
                    collector.add(FIELD.GO_CALL_GRAPH, data.getName(), result);
                    break;
                case GOA:
                    collector.add(FIELD.GOA,data.getName(), result);
                    break;
                default:
                    // Unsupported types are only logged, yet addFile above has already put the
                    // file in the pool.
                    config.errLogger.logError("Got File of unsupported type " + fileData.type + ": " + fileData.file);
                    break;
            }
        }
    }
    /**
     * Replaces the trailing "bc" of the path with "P", so "out/x.bc" reads "out/x.P". Its first
     * line must start with "version;", and the rest of that line is returned. A read failure is
     * logged and yields an empty Optional.
     */
    private Optional<String> getLLVMVersion(String bcPath) {
        ShorthandUtils.checkStrict(bcPath.endsWith(".bc"));
        String depFilePath = bcPath.substring(0, bcPath.length() - 2) + "P";
        final String line;
        final String pref = "version;";
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(depFilePath))) {
            line = reader.readLine();
        } catch (IOException e) {
            config.errLogger.logError("Failed to get LLVM version", e);
            return Optional.empty();
        }
        ShorthandUtils.checkStrict(line.startsWith(pref));
        return Optional.of(line.substring(pref.length()));
    }

    /**
     * Добавляет файл в пул. Если хэш уже известен, возвращает его.
     * Исходные файлы добавляются с перекодировкой в UTF-8,
     * остальные - как есть.
     *
     */
    private SvaceHash addFile() throws SvaceProjectException {
        // A known hash is returned without touching the pool. Source files go through transcoding,
        // and all other files are added under their own type in the build-dir mode.
        if (fileData.hash != null) {
            return fileData.hash;
        } else if (fileData.type == SvaceObjectsType.SOURCE_FILE) {
            return addSourceFile(fileData.file, fileData.srcEncoding);
        } else {
            return config.SPAI.addDataFile(fileData.file, fileData.type, config.buildDirAddFileMode);
        }
    }
    /**
     * transcodeToUTF8 returns the same File object when it made no copy, so the identity check
     * below deletes only a temporary file. The deletion happens whether or not adding succeeds.
     */
    private SvaceHash addSourceFile(File path, String encoding) {
        File pathToAdd = transcodeToUTF8(path, encoding);
        try {
            return config.SPAI.addDataFile(pathToAdd, SvaceObjectsType.SOURCE_FILE, IObjectPool.AddPoolObjectMode.COPY);
        } finally {
            // Удаляем временный перекодированный файл.
            if (pathToAdd != path) {
                pathToAdd.delete();
            }
        }
    }
    /**
     * Перекодировать файл с заданной кодировки в UTF-8
     * @param origPath Исходный путь к файлу
     * @param origEncoding Кодировка исходного файла
     * @return Путь к временному файлу в кодировке UTF-8 или исходный путь, если перекодировка не нужна или не удалась
     */
    private File transcodeToUTF8(final File origPath, final String origEncoding) {
        // UTF-8 and US-ASCII files are added as they are, because ASCII text is already valid
        // UTF-8. The comparison is exact, so other spellings of these names are still transcoded.
        if (origEncoding == null || origEncoding.equals("UTF-8") || origEncoding.equals("US-ASCII")) {
            return origPath;
        }
        File newPath = null;
        boolean reportedUndecodableBytes = false;
        // newPath is assigned inside the resource list so that the catch block can delete the
        // temporary file when a later step fails. The temp file is created in tmpSrcDir with
        // default prefix and suffix.
        try (FileInputStream input = new FileInputStream(origPath);
             InputStreamReader reader = new InputStreamReader(input, origEncoding);
             FileOutputStream output = new FileOutputStream(newPath = Files.createTempFile(config.tmpSrcDir.toPath(), null, null).toFile());
             OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            final char[] buf = new char[BUF_SIZE];
            int n;
            while ((n = reader.read(buf)) > 0) {
                // Only in debug mode, the buffer is scanned for U+FFFD, the replacement character
                // for undecodable bytes; each file is reported at most once.
                if (CommonStaticScope.isDebugMode() && !reportedUndecodableBytes) {
                    for (final char c: buf) {
                        if (c == '\uFFFD') {
                            config.errLogger.logError("'" + origPath + "' contains bytes undecodable in " + origEncoding);
                            reportedUndecodableBytes = true;
                            break;
                        }
                    }
                }
                writer.write(buf, 0, n);
            }
            // A Reader given a non-empty buffer returns at least one char or -1, so the loop
            // should end only at -1; a zero here breaks that contract.
            if (n == 0) {
                throw new AssertionError("zero-size read");
            }
        } catch (IOException e) {
            // On failure the partial temporary file is removed and the original path is returned,
            // so addSourceFile adds the untranscoded file and deletes nothing.
            config.errLogger.logError("Failed to transcode '" + origPath + "' from " + origEncoding, e);
            if (newPath != null) {
                newPath.delete();
            }
            return origPath;
        }
        return newPath;
    }
}
