/*
 * Holds one build object of a content-addressed project store: a dictionary of keyed hash sections
 * handled by DictionaryObject, followed by a tail with a merge generation counter, two ordered
 * hash lists and optional toolchain version values. New objects come from make(), which copies
 * every category out of a SvaceHashDataCollector into SvaceBuildBuilder. The builder checks hash
 * types and version consistency, serializes through the shared static makeStreamRepresentation and
 * then calls the protected constructor. The stream constructor reads the tail back in the same
 * order it is written, and absent versions travel as an empty string or zero. The merge* methods
 * reconcile one version across several builds, keeping the first present value and rejecting a
 * conflict.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.lanbetor.svace.exception.SvaceException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentation;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentations;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamSequence;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.util.FIELD;
import ru.lanbetor.svace.projectdir.util.SvaceHashDataCollector;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.DistroBuildConfig;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * The dictionary sections are keyed by the string constants below. The sections read through
 * getSectionCollection come back as sets, while the two hash lists are kept outside the dictionary
 * as ordered lists.
 */
public class SvaceBuild extends DictionaryObject {
  private final static String DISTRO_BUILD_CFG_KEY = "distro-build-cfg";
  private final static String BC_KEY = "bitcode-data";
  private final static String PLIST_KEY = "plist-data";
  private final static String JAVAC_KEY = "javac-data";
  private final static String KOTLINC_KEY = "kotlinc-data";
  private final static String GO_MODULES = "go-modules";
  private final static String GO_CALL_GRAPHS = "go-call-graphs";
  private final static String GOA = "goa-results";
  private final static String GO_HASH_MAP = "go-hash-map";
  private final static String GO_IR_VERSION = "go-ir";
  private final static String SOURCE_KEY = "source-data";
  private final static String RUNLINK_KEY = "runlink-data";
  private final static String SRCPATH_KEY = "srcpath-data";
  private final static String BC_MAP_KEY = "bitcode-map";
  private final static String ANDROID_MANIFEST_KEY = "android-manifest-data";
  private final static String CSA_CMD_KEY = "csa-cmds";
  private final static String PARENT_KEY = "parent";
  /**
   * Tag written for every object the builder creates. The stream constructor compares the parsed
   * dictTag against the older build-v2 tag to decide whether the version tail is present.
   */
  private final static String TAG = "\n-----> build-v3 <-----\n";
  private final static String FULL_BC_MAP_KEY = "full-bc-map";
  private final static String LITEDB_STRING_KEY = "litedb-string-key";
  private final static String DELETED_SRCS_KEY = "deleted-sources";
  private final static String EVENT_LOG = "event-log";

  /**
   * These lists are serialized after the dictionary rather than inside it, so getClosure has to
   * append them by hand.
   */
  private List<SvaceHash> csaCmdSourceMaps = null;
  private List<SvaceHash> sourceTars = null;

  /**
   * Version fields use an empty Optional for "unknown". On the wire that is an empty string or 0,
   * so a stored 0 or "" reads back as empty.
   */
  private final int faMergeGeneration;
  private final Optional<String> llvmVersion;
  private final Optional<Integer> javacExtVersion;
  private final Optional<Integer> kotlincExtVersion;
  private Optional<String> goIrVersion;
  
  /**
   * The superclass constructor parses the dictionary from source. This constructor then reads only
   * the tail that follows it, in exactly the order the static makeStreamRepresentation writes it.
   */
  public SvaceBuild(SvaceHash hash, InputStream source, long size) throws SvaceProjectException {
    super(hash, source, size);

    // These defaults stand for "absent". They survive unchanged for a v2 object and become empty
    // Optionals below.
    String llvmVersion = "";
    int javacExtVersion = 0;
    int kotlincExtVersion = 0;
    String goIrVersion = "";

    try {
      faMergeGeneration = StreamRepresentations.readInt(source);
      csaCmdSourceMaps = StreamRepresentations.readSvaceHashList(source);
      sourceTars = StreamRepresentations.readSvaceHashList(source);

      // A build-v2 stream ends after sourceTars, so for it all four version values keep their
      // defaults.
      if (!dictTag.equals("\n-----> build-v2 <-----\n")) {
        llvmVersion = StreamRepresentations.readString(source);
        javacExtVersion = StreamRepresentations.readInt(source);
        kotlincExtVersion = StreamRepresentations.readInt(source);
        // The Go IR string is read only when bytes remain. A stream that ends right after the
        // Kotlinc int still loads, with an empty Go IR version.
        if (source.available() > 0){
          goIrVersion = StreamRepresentations.readString(source);
        }
      }
    } catch (IOException e) {
      // Any read failure, including a truncated tail, is reported as an internal project error
      // that names the object hash.
      throw new InternalSvaceProjectException("Failed to deserialize object: " + hash, null, e);
    }

    // Maps the wire defaults back to Optionals. For example, llvmVersion "" becomes
    // Optional.empty(), javacExtVersion 0 becomes empty and javacExtVersion 3 becomes
    // Optional.of(3).
    this.llvmVersion = Optional.ofNullable(llvmVersion.isEmpty() ? null : llvmVersion);
    this.javacExtVersion = Optional.ofNullable(javacExtVersion == 0 ? null : javacExtVersion);
    this.kotlincExtVersion = Optional.ofNullable(kotlincExtVersion == 0 ? null : kotlincExtVersion);
    this.goIrVersion = Optional.ofNullable(goIrVersion.isEmpty() ? null : goIrVersion);
  }

  /**
   * Used only by the builder, which has already computed repr from the same values. Both hash
   * collections are copied into new ArrayLists, so later changes to the caller's lists do not
   * reach this object.
   */
  protected SvaceBuild(
      Multimap<String, SvaceHash> dictionary,
      int faMergeGeneration,
      Collection<SvaceHash> csaCmdSourceMaps,
      Collection<SvaceHash> sourceTars,
      Optional<String> llvmVersion,
      Optional<Integer> javacExtVersion,
      Optional<Integer> kotlincExtVersion,
      Optional<String> goIrVersion, StreamRepresentation repr)
      throws InternalSvaceProjectException {
    super(TAG, dictionary, SvaceObjectsType.BUILD, repr);

    this.faMergeGeneration = faMergeGeneration;

    this.csaCmdSourceMaps = new ArrayList<>(csaCmdSourceMaps);
    this.sourceTars = new ArrayList<>(sourceTars);

    this.llvmVersion = llvmVersion;
    this.javacExtVersion = javacExtVersion;
    this.kotlincExtVersion = kotlincExtVersion;
    this.goIrVersion = goIrVersion;
    
  }
  /**
   * Throws unless this build names a distro build config and that config's Svace version equals
   * the one from the current run environment. The stored config is fetched from the pool and
   * loaded from its file, so the hash must resolve to a file object.
   */
  public void ensureDistroBuildConfigIsReplaceableWithCurrent(IObjectPool pool) throws SvaceException{
    DistroBuildConfig cur = CommonStaticScope.getRunEnv().getDistroBuildConfig();
    SvaceHash hash = getDistroBuildConfig();
    if(hash == null){
      throw new SvaceException("No distro build config in build object '" + getHash().getAsciiHash() + "'");
    }
    DistroBuildConfig mine = DistroBuildConfig.load(((AbstractFileObject) pool.getObject(hash)).getFileForReading());
    // Only getSvaceVersion is compared. The full version strings appear just in the error message.
    if(!mine.getSvaceVersion().equals(cur.getSvaceVersion())){
      throw new SvaceException("Build object '" + getHash().getAsciiHash() + "' was produced by Svace " + mine.getFullSvaceVersion() + " which is not compatible with current Svace version " + cur.getFullSvaceVersion());
    }
  }

  /**
   * Folds one more build's LLVM version into a running value. If this build has none, the argument
   * is returned unchanged, even when it is empty. Two present values that differ throw. Otherwise
   * this build's value is returned. Example: this "15" with argument empty gives "15", this empty
   * with "16" gives "16", and this "15" with "16" throws.
   */
  public Optional<String> mergeLLVMVersion(Optional<String> llvmVersion) throws SvaceException {
    if (this.llvmVersion.isEmpty()) {
      return llvmVersion;
    }

    if (llvmVersion.isPresent() && !this.llvmVersion.equals(llvmVersion)) {
      throw new SvaceException(
          getHash()
              + ": LLVM version '"
              + this.llvmVersion.get()
              + "' doesn't match '"
              + llvmVersion.get()
              + "'");
    }

    return this.llvmVersion;
  }

  /**
   * Same merge rule as mergeLLVMVersion, applied to the Javac extensions version. For example, 2
   * against 2 returns 2, and 2 against 3 throws.
   */
  public Optional<Integer> mergeJavacExtVersion(Optional<Integer> javacExtVersion)
      throws SvaceException {
    if (this.javacExtVersion.isEmpty()) {
      return javacExtVersion;
    }

    if (javacExtVersion.isPresent() && !this.javacExtVersion.equals(javacExtVersion)) {
      throw new SvaceException(
          getHash()
              + ": Javac extensions version '"
              + this.javacExtVersion.get()
              + "' doesn't match '"
              + javacExtVersion.get()
              + "'");
    }

    return this.javacExtVersion;
  }

  /**
   * Same merge rule as mergeLLVMVersion, applied to the Kotlinc extensions version.
   */
  public Optional<Integer> mergeKotlincExtVersion(Optional<Integer> kotlincExtVersion)
      throws SvaceException {
    if (this.kotlincExtVersion.isEmpty()) {
      return kotlincExtVersion;
    }

    if (kotlincExtVersion.isPresent() && !this.kotlincExtVersion.equals(kotlincExtVersion)) {
      throw new SvaceException(
          getHash()
              + ": Kotlinc extensions version '"
              + this.kotlincExtVersion.get()
              + "' doesn't match '"
              + kotlincExtVersion.get()
              + "'");
    }

    return this.kotlincExtVersion;
  }
  /**
   * Same merge rule as mergeLLVMVersion, applied to the Go IR version.
   */
  public Optional<String> mergeGoIRExtVersion(Optional<String> goIrExtVersion) throws SvaceException {
    if (this.goIrVersion.isEmpty()) {
      return goIrExtVersion;
    }

    if (goIrExtVersion.isPresent() && !this.goIrVersion.equals(goIrExtVersion)) {
      throw new SvaceException(
          getHash()
              + ": GoIR extensions version '"
              + this.goIrVersion.get()
              + "' doesn't match '"
              + goIrExtVersion.get()
              + "'");
    }

    return this.goIrVersion;
  }

  /**
   * Re-serializes an existing object by pairing the superclass dictionary representation with the
   * same tail writer the builder uses. Because of this, both paths produce byte-identical layouts.
   */
  @Override
  protected StreamRepresentation makeStreamRepresentation() {
    return makeStreamRepresentation(
        super.makeStreamRepresentation(),
        faMergeGeneration,
        csaCmdSourceMaps,
        sourceTars,
        llvmVersion,
        javacExtVersion,
        kotlincExtVersion,
        goIrVersion);
  }

  /**
   * The field order here is the read order of the stream constructor: dictionary, int, two hash
   * lists, LLVM string, Javac int, Kotlinc int, Go IR string. Changing one side without the other
   * breaks deserialization.
   */
  private static StreamRepresentation makeStreamRepresentation(
      StreamRepresentation dictRepr,
      int faMergeGeneration,
      List<SvaceHash> csaCmdSourceMaps,
      List<SvaceHash> sourceTars,
      Optional<String> llvmVersion,
      Optional<Integer> javacExtVersion,
      Optional<Integer> kotlincExtVersion,
      Optional<String> goIrVersion) {
    // The Go IR string is always written. Objects created here therefore always carry the full v3
    // tail, and the available() check in the reader only matters for shorter streams.
    return new StreamSequence(
        dictRepr,
        StreamRepresentations.createFor(faMergeGeneration),
        StreamRepresentations.createFor(csaCmdSourceMaps),
        StreamRepresentations.createFor(sourceTars),
        StreamRepresentations.createFor(llvmVersion.orElse("")),
        StreamRepresentations.createFor(javacExtVersion.orElse(0)),
        StreamRepresentations.createFor(kotlincExtVersion.orElse(0)),
        StreamRepresentations.createFor(goIrVersion.orElse("")));
  }

  /**
   * Convenience overload that passes false for preserveCollectionOrder, whereas the builder itself
   * defaults to true.
   */
  public static SvaceBuild make(
      SvaceHashDataCollector buildData, SvaceHash sourceData, SvaceHash distroBuildConfig)
      throws InternalSvaceProjectException {
    return make(buildData, sourceData, distroBuildConfig, false);
  }

  /**
   * Copies every category from the collector into a builder. Typed collections are checked hash by
   * hash inside their setters, and null single hashes are skipped. The CSA source map and the
   * source tar each become a one-element list or an empty list, so the explicit-list checks in
   * makeSvaceBuild always pass on this path.
   */
  public static SvaceBuild make(
      SvaceHashDataCollector buildData,
      SvaceHash sourceData,
      SvaceHash distroBuildConfig,
      boolean preserveCollectionOrder)
      throws InternalSvaceProjectException {
    SvaceBuild.SvaceBuildBuilder builder =
        new SvaceBuild.SvaceBuildBuilder(distroBuildConfig)
            .setUpBitcodeCollection(buildData.getUnsafe(FIELD.BC).values())
            .setUpBCMap(buildData.BCMapHash)
            .setUpFullBCMap(buildData.fullBCMap)
            .setUpPListCollection(buildData.getUnsafe(FIELD.PLIST).values())
            .setUpCsaCmdCollection(buildData.getUnsafe(FIELD.CSA_CMD).values())
            .setUpCsLiteDbs(buildData.csLiteDBFiles)
            .setUpRunlinkData(buildData.runlinkInfoHash)
            .setUpJavacCollection(buildData.getUnsafe(FIELD.JAVAC).values())
            .setUpKotlincCollection(buildData.getUnsafe(FIELD.KOTLINC).values())
            .setUpGoModulesAndCallGraph(
                buildData.getUnsafe(FIELD.GO_MODULE).values(),
                buildData.getUnsafe(FIELD.GO_CALL_GRAPH).values())
            .setUpGoaResults(buildData.getUnsafe(FIELD.GOA).values())
            .setUpAndroidManifestCollection(buildData.getUnsafe(FIELD.ANDROID_MANIFEST).values())
            .setUpParent(buildData.getParent())
            .setUpSrcPathData(buildData.srcPathInfoHash)
            .setUpEventLog(buildData.eventLog)
            .setUpSourceData(sourceData)
            .setUpDeletedSrcs(buildData.deletedSrc)
            .setGoHashMap(buildData.goCompIdToSvaceHashes)
            .setPreserveCollectionOrder(preserveCollectionOrder)
            .setFAMergeGeneration(buildData.getFAMergeGeneration())
            .setCsaCmdSourceMaps(
                buildData.CSACmdSourceMap != null
                    ? Collections.singletonList(buildData.CSACmdSourceMap)
                    : Collections.emptyList())
            .setSourceTars(
                buildData.sourceTarHash != null
                    ? Collections.singletonList(buildData.sourceTarHash)
                    : Collections.emptyList())
            .setLLVMVersion(buildData.getLLVMVersion())
            .setJavacExtVersion(buildData.getJavacExtVersion())
            .setKotlincExtVersion(buildData.getKotlincExtVersion())
            .setSSADUMPVersion(buildData.getGoIrVersion());

    return builder.makeSvaceBuild();
  }

  /**
   * Accumulates dictionary sections and tail values through chained setters. makeSvaceBuild is the
   * only way to get the SvaceBuild, and it must be called after both hash lists have been set.
   */
  public static class SvaceBuildBuilder {
    /**
     * Sections are gathered under the key constants. putAll adds a whole collection under one key,
     * and put adds a single hash.
     */
    private final Multimap<String, SvaceHash> dict = Multimap.createInstance();

    /**
     * Passed to DictionaryObject.makeStreamRepresentation and controls how collection contents are
     * ordered when serialized.
     */
    private boolean preserveCollectionOrder = true;

    /**
     * Stays 0 unless setFAMergeGeneration is called.
     */
    private int faMergeGeneration;

    private List<SvaceHash> csaCmdSourceMaps;
    private List<SvaceHash> sourceTars;

    private Optional<String> llvmVersion = Optional.empty();
    private Optional<Integer> javacExtVersion = Optional.empty();
    private Optional<Integer> kotlincExtVersion = Optional.empty();
    
    private Optional<String> goIrVersion = Optional.empty();

    /**
     * The distro build config is the one mandatory dictionary entry. It is inserted first and
     * rejected if null.
     */
    public SvaceBuildBuilder(SvaceHash distroBuildConfig) {
      Objects.requireNonNull(distroBuildConfig);
      this.dict.put(DISTRO_BUILD_CFG_KEY, distroBuildConfig);
    }

    /**
     * Runs the consistency checks, serializes the dictionary plus tail once, and hands that
     * representation to the constructor together with the raw values.
     */
    public SvaceBuild makeSvaceBuild() {
      // The two hash lists have no default and must be set explicitly, even when empty. A
      // version Optional that is not set stays empty.
      ShorthandUtils.check(csaCmdSourceMaps != null);
      ShorthandUtils.check(sourceTars != null);

      // Each language section needs its version whenever it is non-empty. For example, one bitcode
      // hash with no LLVM version fails, while no bitcode and no version passes.
      ShorthandUtils.checkStrict(
          llvmVersion.isPresent() || dict.getValueSet(BC_KEY).isEmpty(),
          "LLVM version must be set if build object has bitcode");
      ShorthandUtils.checkStrict(
          javacExtVersion.isPresent() || dict.getValueSet(JAVAC_KEY).isEmpty(),
          "Javac ext version must be set if build object has javac results");
      ShorthandUtils.checkStrict(
          kotlincExtVersion.isPresent() || dict.getValueSet(KOTLINC_KEY).isEmpty(),
          "Kotlinc ext version must be set if build object has kotlinc results");
      // Either Go modules or Go call graphs alone are enough to require the Go IR version. GOA
      // results and the Go hash map do not count.
      ShorthandUtils.checkStrict(
          goIrVersion.isPresent()
              || (dict.getValueSet(GO_MODULES).isEmpty() && dict.getValueSet(GO_CALL_GRAPHS).isEmpty()),
          "GoIR ext version must be set if build object has golang results");

      // The dictionary is serialized with the preserveCollectionOrder flag, and the tail goes
      // through the same static writer used by instances.
      StreamRepresentation repr =
          SvaceBuild.makeStreamRepresentation(
              DictionaryObject.makeStreamRepresentation(TAG, dict, preserveCollectionOrder),
              faMergeGeneration,
              csaCmdSourceMaps,
              sourceTars,
              llvmVersion,
              javacExtVersion,
              kotlincExtVersion,
              goIrVersion);

      return new SvaceBuild(
          dict,
          faMergeGeneration,
          csaCmdSourceMaps,
          sourceTars,
          llvmVersion,
          javacExtVersion,
          kotlincExtVersion,
          goIrVersion,
          repr);
    }

    /**
     * Every bitcode hash must be of type BINARY_FILE. All of them are checked before any is added,
     * so a rejected element leaves the section untouched.
     */
    public SvaceBuildBuilder setUpBitcodeCollection(Collection<SvaceHash> bitcodeCollection) {
      for (SvaceHash bcHash : bitcodeCollection) {
        ShorthandUtils.require(bcHash.getType() == SvaceObjectsType.BINARY_FILE);
      }
      this.dict.putAll(BC_KEY, bitcodeCollection);
      return this;
    }

    /**
     * Single-hash optional sections are skipped when null, and the matching getter is then queried
     * for a key that was never set.
     */
    public SvaceBuild.SvaceBuildBuilder setUpBCMap(SvaceHash BCMap) {
      if (BCMap != null) this.dict.put(BC_MAP_KEY, BCMap);
      return this;
    }

    public SvaceBuild.SvaceBuildBuilder setUpFullBCMap(SvaceHash fullBCMap) {
      if (fullBCMap != null) this.dict.put(FULL_BC_MAP_KEY, fullBCMap);
      return this;
    }

    /**
     * Plist hashes must be CLANG_PLIST_FILE objects and are checked before insertion.
     */
    public SvaceBuild.SvaceBuildBuilder setUpPListCollection(
        Collection<SvaceHash> plistCollection) {
      for (SvaceHash pHash : plistCollection) {
        ShorthandUtils.require(pHash.getType() == SvaceObjectsType.CLANG_PLIST_FILE);
      }
      this.dict.putAll(PLIST_KEY, plistCollection);
      return this;
    }

    /**
     * CSA command hashes and, below, LiteDB hashes are added without any type check.
     */
    public SvaceBuild.SvaceBuildBuilder setUpCsaCmdCollection(
        Collection<SvaceHash> csaCmdCollection) {
      this.dict.putAll(CSA_CMD_KEY, csaCmdCollection);
      return this;
    }

    public SvaceBuild.SvaceBuildBuilder setUpCsLiteDbs(
        Collection<SvaceHash> csLiteDbs) {
      this.dict.putAll(LITEDB_STRING_KEY, csLiteDbs);
      return this;
    }

    public SvaceBuild.SvaceBuildBuilder setUpRunlinkData(SvaceHash runlinkData) {
      if (runlinkData != null) this.dict.put(RUNLINK_KEY, runlinkData);
      return this;
    }

    /**
     * Each Javac hash must be a JAVAC_RESULT. A non-empty section here later requires
     * javacExtVersion in makeSvaceBuild.
     */
    public SvaceBuild.SvaceBuildBuilder setUpJavacCollection(
        Collection<SvaceHash> javacCollection) {
      for (SvaceHash fHash : javacCollection) {
        ShorthandUtils.require(fHash.getType() == SvaceObjectsType.JAVAC_RESULT);
      }
      this.dict.putAll(JAVAC_KEY, javacCollection);
      return this;
    }

    /**
     * Each Kotlinc hash must be a KOTLINC_RESULT. A non-empty section here later requires
     * kotlincExtVersion in makeSvaceBuild.
     */
    public SvaceBuild.SvaceBuildBuilder setUpKotlincCollection(
        Collection<SvaceHash> kotlincCollection) {
      for (SvaceHash fHash : kotlincCollection) {
        ShorthandUtils.require(fHash.getType() == SvaceObjectsType.KOTLINC_RESULT);
      }
      this.dict.putAll(KOTLINC_KEY, kotlincCollection);
      return this;
    }

    /**
     * Android manifests are stored as generic BINARY_FILE objects, the same type required for
     * bitcode.
     */
    public SvaceBuild.SvaceBuildBuilder setUpAndroidManifestCollection(
        Collection<SvaceHash> androidManifestCollection) {
      for (SvaceHash amHash : androidManifestCollection) {
        ShorthandUtils.require(amHash.getType() == SvaceObjectsType.BINARY_FILE);
      }
      this.dict.putAll(ANDROID_MANIFEST_KEY, androidManifestCollection);
      return this;
    }

    /**
     * Both collections are fully checked before either is inserted, so a bad call graph hash does
     * not leave the modules half-added.
     */
    public SvaceBuild.SvaceBuildBuilder setUpGoModulesAndCallGraph(
        Collection<SvaceHash> goModules, Collection<SvaceHash> goCallGraphs) {
      for (SvaceHash bcHash : goModules) {
        ShorthandUtils.require(bcHash.getType() == SvaceObjectsType.GO_MODULE);
      }
      for (SvaceHash bcHash : goCallGraphs) {
        ShorthandUtils.require(bcHash.getType() == SvaceObjectsType.GO_CALL_GRAPH);
      }
      this.dict.putAll(GO_MODULES, goModules);
      this.dict.putAll(GO_CALL_GRAPHS, goCallGraphs);
      return this;
    }

    public SvaceBuild.SvaceBuildBuilder setUpGoaResults(Collection<SvaceHash> goaResults) {
      for (SvaceHash bcHash : goaResults) {
        ShorthandUtils.require(bcHash.getType() == SvaceObjectsType.GOA);
      }
      this.dict.putAll(GOA, goaResults);
      return this;
    }

    public SvaceBuild.SvaceBuildBuilder setUpParent(SvaceHash parent) {
      if (parent != null) this.dict.put(PARENT_KEY, parent);
      return this;
    }

    public SvaceBuild.SvaceBuildBuilder setUpSrcPathData(SvaceHash srcpathData) {
      if (srcpathData != null) this.dict.put(SRCPATH_KEY, srcpathData);
      return this;
    }

    public SvaceBuildBuilder setUpDeletedSrcs(SvaceHash deletedSrcs) {
        if (deletedSrcs != null) this.dict.put(DELETED_SRCS_KEY, deletedSrcs);
        return this;
    }

    public SvaceBuildBuilder setUpEventLog(SvaceHash eventLog) {
      if (eventLog != null) this.dict.put(EVENT_LOG, eventLog);
      return this;
    }

    /**
     * Unlike the other single-hash setters, this one has no null guard, so sourceData must be
     * non-null and must be of type SOURCE_BUILD.
     */
    public SvaceBuild.SvaceBuildBuilder setUpSourceData(SvaceHash sourceData) {
      ShorthandUtils.require(sourceData.getType() == SvaceObjectsType.SOURCE_BUILD);
      this.dict.put(SOURCE_KEY, sourceData);
      return this;
    }

    /**
     * Optional, but when a hash is given it must be a BINARY_FILE.
     */
    public SvaceBuildBuilder setGoHashMap(SvaceHash goHashMap){
      if (goHashMap != null) {
        ShorthandUtils.require(goHashMap.getType() == SvaceObjectsType.BINARY_FILE);
        this.dict.put(GO_HASH_MAP, goHashMap);
      }
      return this;
    }
    
    public SvaceBuild.SvaceBuildBuilder setPreserveCollectionOrder(
        boolean preserveCollectionOrder) {
      this.preserveCollectionOrder = preserveCollectionOrder;
      return this;
    }

    public SvaceBuildBuilder setFAMergeGeneration(int faMergeGeneration) {
      this.faMergeGeneration = faMergeGeneration;
      return this;
    }

    /**
     * The list is stored by reference. The SvaceBuild constructor is where it gets copied.
     */
    public SvaceBuildBuilder setCsaCmdSourceMaps(List<SvaceHash> csaCmdSourceMaps) {
      this.csaCmdSourceMaps = csaCmdSourceMaps;
      return this;
    }

    public SvaceBuildBuilder setSourceTars(List<SvaceHash> sourceTars) {
      this.sourceTars = sourceTars;
      return this;
    }

    /**
     * Passing Optional.empty() is allowed only when no bitcode was added, as enforced in
     * makeSvaceBuild.
     */
    public SvaceBuildBuilder setLLVMVersion(Optional<String> llvmVersion) {
      this.llvmVersion = llvmVersion;
      return this;
    }

    public SvaceBuildBuilder setJavacExtVersion(Optional<Integer> javacExtVersion) {
      this.javacExtVersion = javacExtVersion;
      return this;
    }

    public SvaceBuildBuilder setKotlincExtVersion(Optional<Integer> kotlincExtVersion) {
      this.kotlincExtVersion = kotlincExtVersion;
      return this;
    }

    /**
     * Supplies the Go IR version that makeSvaceBuild checks against the Go module and call graph
     * sections.
     */
    public SvaceBuildBuilder setSSADUMPVersion(Optional<String> goIrVersion ) {
      this.goIrVersion = goIrVersion;
      return this;
    }
    
  }

  /**
   * Human-readable dump of the main sections and versions. An unknown version prints as "not
   * cached".
   */
  @Override
  public String toString() {
    StringBuilder resultBuilder = new StringBuilder();
    resultBuilder.append("Svace Build ").append(hash).append("\n\n");
    resultBuilder.append("Distro build config: ").append(getDistroBuildConfig()).append("\n");
    resultBuilder.append("Content hash to name map: ").append(getBCMap()).append("\n");
    resultBuilder.append("LLVM version: ").append(getLLVMVersion().orElse("not cached")).append("\n");
    resultBuilder.append("Javac ext version: ").append(getJavacExtVersion().map(String::valueOf).orElse("not cached")).append("\n");
    resultBuilder.append("Kotlinc ext version: ").append(getKotlincExtVersion().map(String::valueOf).orElse("not cached")).append("\n");
    for(SvaceHash bc:getBCs() ) {
      resultBuilder.append("bc: ").append(bc.toString()).append("\n");
    }
    // getSource() is dereferenced directly here, unlike getParent below, which is checked for null
    // first.
    resultBuilder.append("\nSource code data: ").append(getSource().toString()).append("\n");

    resultBuilder.append("\nFast analysis merge generation: ").append(getFAMergeGeneration()).append("\n");

    resultBuilder.append("\nCSA commands: \n");
    for (SvaceHash csa_cmd : getCSACmds()) {
      resultBuilder.append("csa_cmd: ").append(csa_cmd.toString()).append("\n");
    }

    resultBuilder.append("\nCSA source to command maps: \n");
    for (SvaceHash csaCmdSourceMapHash : getCSACmdSourceMaps()) {
      resultBuilder.append("CSA source to command map: ").append(csaCmdSourceMapHash.toString()).append("\n");
    }

    resultBuilder.append("\nSource for analysis: \n");
    for (SvaceHash sourceTarHash : getSourceTars()) {
      resultBuilder.append("source archive: ").append(sourceTarHash.toString()).append("\n");
    }

    SvaceHash parent = getParent();
    if (parent != null) {
      resultBuilder.append("\nParent: ").append(parent.toString()).append("\n");
    }
    
    return resultBuilder.toString();
  }

  public SvaceHash getDistroBuildConfig() {
    return getSectionSingle(DISTRO_BUILD_CFG_KEY);
  }

  public SvaceHash getSource() {
    return getSectionSingle(SOURCE_KEY);
  }

  public SvaceHash getGoHashMap(){
    return getSectionSingle(GO_HASH_MAP);
  }
  
  /**
   * Turns an absent section into an empty set, so callers can iterate without null checks.
   */
  private Collection<SvaceHash> getSectionCollection(String key) {
    Set<SvaceHash> set = getSection(key);
    if (set != null) return set;
    return Collections.emptySet();
  }

  public Collection<SvaceHash> getBCs() {
    return getSectionCollection(BC_KEY);
  }

  public Collection<SvaceHash> getCSAPlists() {
    return getSectionCollection(PLIST_KEY);
  }

  public Collection<SvaceHash> getCSACmds() {
    return getSectionCollection(CSA_CMD_KEY);
  }

  /**
   * Returns the internal list itself, so changes made by a caller affect this object and its
   * closure.
   */
  public List<SvaceHash> getSourceTars() {
    return sourceTars;
  }

  public List<SvaceHash> getCSACmdSourceMaps() {
    return csaCmdSourceMaps;
  }


  public Collection<SvaceHash> getGoModules() {
    return getSectionCollection(GO_MODULES);
  }

  public Collection<SvaceHash> getGoCallGraphs() {
    return getSectionCollection(GO_CALL_GRAPHS);
  }

  public Collection<SvaceHash> getGoaResult() {
    return getSectionCollection(GOA);
  }

  public Collection<SvaceHash> getJavacList() {
    return getSectionCollection(JAVAC_KEY);
  }

  public Collection<SvaceHash> getKotlincList() {
    return getSectionCollection(KOTLINC_KEY);
  }

  public Collection<SvaceHash> getAndroidManifestList() {
    return getSectionCollection(ANDROID_MANIFEST_KEY);
  }

  public SvaceHash getRunlinkInfo() {
    return getSectionSingle(RUNLINK_KEY);
  }

  public SvaceHash getSrcPathInfo() {
    return getSectionSingle(SRCPATH_KEY);
  }

  /**
   * Calls getSection directly rather than getSectionCollection. It can therefore return null where
   * the other collection getters return an empty set.
   */
  public Collection<SvaceHash> getCSLiteDb() {
    return getSection(LITEDB_STRING_KEY);
  }

  public SvaceHash getBCMap() {
    return getSectionSingle(BC_MAP_KEY);
  }

  public SvaceHash getFullBCMap() {
    return getSectionSingle(FULL_BC_MAP_KEY);
  }

  public SvaceHash getParent() {
    return getSectionSingle(PARENT_KEY);
  }

  public int getFAMergeGeneration() {
    return faMergeGeneration;
  }


  public Optional<String> getLLVMVersion() {
    return llvmVersion;
  }

  public Optional<Integer> getKotlincExtVersion() {
    return kotlincExtVersion;
  }

  public Optional<Integer> getJavacExtVersion() {
    return javacExtVersion;
  }

  public Optional<String> getGoIrVersion() {
    return goIrVersion;
  }
  
  /**
   * The superclass closure covers only dictionary sections. The CSA source map and source tar
   * hashes live in the tail, so they are appended here, and without this step the objects they
   * name would be left out of the closure.
   */
  @Override
  public Collection<SvaceHash> getClosure() {
    ArrayList<SvaceHash> closure = new ArrayList<>(super.getClosure());
    closure.addAll(csaCmdSourceMaps);
    closure.addAll(sourceTars);

    return closure;
  }

  public SvaceHash getDeletedSources() {
    return getSectionSingle(DELETED_SRCS_KEY);
  }

  public SvaceHash getEventLog() {
    return getSectionSingle(EVENT_LOG);
  }
}
