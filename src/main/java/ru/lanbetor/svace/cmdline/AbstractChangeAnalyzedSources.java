/*
 * Rewrites the list of deleted sources recorded in a project's current build and makes the result
 * the new current build. exceptionMain reads the build hash from the build-object file under the
 * project directory and loads that build from a shared ProjectDirectorySession pool. The subclass
 * hooks initNewDelSources and generateNewDelSrcs then compute the new set, which is stored in the
 * pool through a temporary file. A new SvaceBuild copies the old build's data around that set, and
 * its hash overwrites build-object. printSuccess and getProperPerent are further hooks, and mode
 * only decides whether a build without a deleted-sources list is left unchanged.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.exception.SvaceException;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.ErrorOnlyLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.Utils;

public abstract class AbstractChangeAnalyzedSources {

	/**
	 * Name of the file in the bitcode directory that holds the ASCII hash of the current build; it
	 * is read at the start and overwritten with the new build's hash.
	 */
	public static final String HASHFILENAME = "build-object";
	/**
	 * Every exception raised inside exceptionMain's try block is logged here instead of
	 * propagating.
	 */
	private final ILogger errLogger = new ErrorOnlyLogger(SvLog.error, null);
	private final String mode;
	
	protected AbstractChangeAnalyzedSources(String mode){
		this.mode = mode;
	}
	
	/**
	 * args[0] is the project directory, but every argument naming an existing regular file is
	 * collected as a source, args[0] included if it is a file.
	 */
	protected void exceptionMain(String[] args) {
		CommonStaticScope.initRunEnv();
		String approxProjectDirPath = args[0];
		List<String> sources = CollectionUtils.createArrayList();
		for (String src : args){
			if (new File(src).isFile()){
				sources.add(src);
			}
		}
		ProjectDirectorySession session = null;
		try {
			// The session variable is set before anything else can fail, so the finally block
			// closes it on every exit path, including the early return in add mode.
			session = ProjectDirectorySession.createShared(approxProjectDirPath, errLogger);
			String buildHashStr = getBuildHashString(approxProjectDirPath);
			ProjectDirectoryPool pool = session.getPool();
			SvaceBuild build = getBuildFromString(buildHashStr, pool);
			// A config mismatch becomes a ProgArgException carrying the same message; the outer
			// catch then logs it like any other failure.
			try {
				build.ensureDistroBuildConfigIsReplaceableWithCurrent(pool);
			} catch (SvaceException e) {
				throw new ProgArgException(e.getMessage());
			}
			SvaceHash delSrcsHash = build.getDeletedSources();
			Set<String> newDeletedSrcs = initNewDelSources(sources);
			// With no existing list, add mode has nothing to restore and returns without writing a
			// new build; other modes go on with the set from initNewDelSources.
			if (delSrcsHash != null){
				RealFileObject delSrcsFile = (RealFileObject) pool.getObject(delSrcsHash);
		        newDeletedSrcs = generateNewDelSrcs(delSrcsFile, sources, newDeletedSrcs);
			} else {
				if (isAddMode()) {
					return;
				}
			}
			File newDelSrcsFile = generateTmpFile(newDeletedSrcs);
			// The new list is stored as a binary object, and the current distro build config is
			// saved so the new build refers to it instead of the old one.
			SvaceHash newDelSrcsHash = pool.addFile(newDelSrcsFile,SvaceObjectsType.BINARY_FILE);
			SvaceHash distroBuildConfigHash = pool.saveCurrentDistroBuildConfig();
			SvaceBuild newBuild = generateNewBuild(build, newDelSrcsHash, distroBuildConfigHash);
			pool.addObject(newBuild);
			SvaceHash newBuildHash = newBuild.getHash(); 
			// Only a build with a hash is assembled and recorded in build-object; otherwise
			// build-object keeps the old hash and a message is printed.
			if (newBuildHash != null){
				pool.assemble(newBuildHash);
				Utils.saveUTF8StringInFile( new File(getBuildDir(approxProjectDirPath)+HASHFILENAME),newBuildHash.getAsciiHash());
				printSuccess();
			} else {
				SvLog.console.println("Failed to creat new build object.");
			}
		} catch (Exception e) {
			errLogger.log(e);
		} finally {
	        // A failure while closing is swallowed and not logged.
	        if (session != null) {
	            try {
					session.close();
				} catch (SvaceProjectException e) {
				}
	        }
	    }
	}
	
	protected void printSuccess() {
	}

	/**
	 * Writes one source path per line in UTF-8; the file is deleted when the JVM exits, so it
	 * lasts only for this run.
	 */
	private File generateTmpFile(Set<String> newDeletedSrcs) throws IOException {
		File result = File.createTempFile("svace", ".delsrcs");
		result.deleteOnExit();
		try (PrintStream out = new PrintStream(result, StandardCharsets.UTF_8)) {
			for (String source: newDeletedSrcs) {
				out.println(source);
			}
		}
		return result;
	}

	/**
	 * Copies the listed data from the old build, replacing only the distro build config, the
	 * deleted-sources hash and the parent (taken from getProperPerent); collection order
	 * preservation is always switched off.
	 */
	private SvaceBuild generateNewBuild(SvaceBuild build, SvaceHash newDelSrcsHash, SvaceHash distroBuildConfig) {
		return
		new SvaceBuild.SvaceBuildBuilder(distroBuildConfig)
			.setLLVMVersion(build.getLLVMVersion())
			.setJavacExtVersion(build.getJavacExtVersion())
			.setKotlincExtVersion(build.getKotlincExtVersion())
			.setSSADUMPVersion(build.getGoIrVersion())
			.setUpBitcodeCollection(build.getBCs())
			.setUpBCMap(build.getBCMap())
			.setUpFullBCMap(build.getFullBCMap())
			.setUpPListCollection(build.getCSAPlists())
			.setUpCsaCmdCollection(build.getCSACmds())
			.setUpCsLiteDbs(build.getCSLiteDb())
			.setUpRunlinkData(build.getRunlinkInfo())
			.setUpJavacCollection(build.getJavacList())
			.setUpKotlincCollection(build.getKotlincList())
			.setUpGoModulesAndCallGraph(build.getGoModules(),build.getGoCallGraphs())
			.setUpGoaResults(build.getGoaResult())
			.setUpAndroidManifestCollection(build.getAndroidManifestList())
			.setUpParent(getProperPerent(build))
			.setUpSrcPathData(build.getSrcPathInfo())
			.setUpDeletedSrcs(newDelSrcsHash)
			.setUpEventLog(build.getEventLog())
			.setUpSourceData(build.getSource())
			.setGoHashMap(build.getGoHashMap())
			.setPreserveCollectionOrder(false)
			.setFAMergeGeneration(build.getFAMergeGeneration())
			.setCsaCmdSourceMaps(build.getCSACmdSourceMaps())
			.setSourceTars(build.getSourceTars())
			.makeSvaceBuild();
	}

	/**
	 * Hook for the new build's parent; by default the old build's parent is kept.
	 */
	protected SvaceHash getProperPerent(SvaceBuild build) {
		return build.getParent();
	}

	/**
	 * Default ignores the sources and starts from an empty set; a subclass can seed it from the
	 * arguments.
	 */
	protected Set<String> initNewDelSources(List<String> sources) {
		return CollectionUtils.createHashSet();
	}

	/**
	 * Default discards the existing list and returns a fresh empty set, so a build written through
	 * it records no deleted sources.
	 */
	protected Set<String> generateNewDelSrcs(RealFileObject delSrcsFile, List<String> sources,
			Set<String> newDeletedSrcs) throws IOException {
		return CollectionUtils.createHashSet();
	}

	private boolean isAddMode() {
		// Exact, case-sensitive match; only the literal "add" enables the early return in
		// exceptionMain.
		return mode.equals("add");
	}

	private String getBuildDir(String approxProjectDirPath) {
		// Ends with a separator so HASHFILENAME can be appended directly, e.g. "/p" gives
		// "/p/.svace-dir/bitcode/build-object" on Unix.
		return approxProjectDirPath + File.separator + ".svace-dir" +File.separator+"bitcode"+File.separator; 
	}

	private SvaceBuild getBuildFromString(String buildHashStr, ProjectDirectoryPool pool) {
		// The stored text is turned into a BUILD-typed hash, and the pool object is cast to
		// SvaceBuild.
		SvaceHash buildHash = SvaceHash.makeSvaceHash(buildHashStr, SvaceObjectsType.BUILD);
		return (SvaceBuild) pool.getObject(buildHash);
	}

	private String getBuildHashString(String approxProjectDirPath) throws IOException {
		String buildFilePath = getBuildDir(approxProjectDirPath)+HASHFILENAME;
		String hashStr = Utils.loadUTF8StringFromFile(new File(buildFilePath));
		return hashStr;
	}
}
