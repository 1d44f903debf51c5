/*
 * Combines several build objects from a project directory into one new build object and prints its
 * identifier. entryPoint resolves each argument to a build. mergeBuild then folds every build into
 * instance fields: hash sets and lists of per-build artifacts, a tree of source files, merged tool
 * versions, and a DXR database fed through one shared DBImporter. Once all builds are folded, the
 * single-file artifacts (runlink, srcpath, event log, bcmap, full bcmap, Go hash map) are
 * concatenated or map-merged into files in a freshly recreated dxr folder and stored in the pool.
 * The collected hashes go into a SvaceBuildBuilder, and the new source and build objects are
 * added, assembled and flushed; one instance serves one run, since the fields only grow.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import lombok.SneakyThrows;
import ru.lanbetor.svace.exception.SvaceException;
import ru.lanbetor.svace.ir.HashFileMap;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.dxr.parser.DBImporter;
import ru.lanbetor.svace.projectdir.dxr.parser.cache.DiskCacheService;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.AbstractFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.objects.implementations.tree.treeItem;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.projectdir.util.tree.TreeRepresentation;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;

public class MergeBuild
{
	/**
	 * Writes the help text; entryPoint reaches it only when the sole argument is --help.
	 */
	private static void printUsage(final PrintStream out) {
		out.println("Usage: " + TOOL_NAME + " <build1> <build2> ... <buildN>");
		out.println("Merge multiple Svace build objects data into a single build object.");
		out.println();
		out.println("Example:");
		out.println(" svace " + TOOL_NAME + " 1a05...918e 1419...b86c");
	}

	/**
	 * Recursively copies a stored source tree into the in-memory sources representation. A subtree
	 * descends into a child node of the same name, created on demand by getChild(name, true), and
	 * a source file is recorded by name and hash. Entries of any other type are skipped. Each
	 * build is walked into the same root, so the trees of all builds land in one representation.
	 */
	private static void gatherSources(
			final ProjectDirectoryPool pool,
			final TreeObject root,
			final TreeRepresentation sources )
	{
		for ( final treeItem child : root )
		{
			final String name = child.getName();
			final SvaceHash hash = child.getHash();
			final SvaceObjectsType type = hash.getType();

			if ( type == SvaceObjectsType.SOURCE_TREE )
			{
				// The hash's type is SOURCE_TREE, so the pool object is read as a TreeObject to
				// recurse into it.
				final SvaceObject o = pool.getObject(hash);
				final TreeRepresentation childTree = sources.getChild(name, true);
				gatherSources(pool, ( TreeObject )o, childTree);
			}
			else if ( type == SvaceObjectsType.SOURCE_FILE )
			{
				sources.addFile(name, hash);
			}
		}
	}

	/**
	 * Turns each command-line argument into a build object from the pool. It stops with a
	 * ProgArgException at the first argument that is malformed, names no stored build, or has a
	 * distro build configuration that cannot be replaced with the current one. Results go into a
	 * set, so later merging follows the set's iteration order.
	 */
	private static Set<SvaceBuild> gatherAllInvolvedBuildObjects(
			final String[] args,
			final ProjectDirectoryPool pool )
	{
		final Set<SvaceBuild> buildObjects = CollectionUtils.createHashSet();
		for ( final String arg : args )
		{
			// An optional [BUILD] prefix is removed; 7 is its length, so "[BUILD]1a05" becomes
			// "1a05".
			final String hashString = arg.startsWith("[BUILD]") ? arg
					.substring(7) : arg;

			final SvaceHash hash = SvaceHash.makeSvaceHash(hashString, SvaceObjectsType.BUILD);
			// A null from makeSvaceHash means the text did not parse as a build hash, and it is
			// reported as a format error.
			if ( hash == null )
			{
				throw new ProgArgException("Parameter '" + arg + "' has wrong format");
			}
			final SvaceBuild build = ( SvaceBuild )pool.getObject(hash);
			if ( build == null )
			{
				throw new ProgArgException("Build object with identifier '" + hash +
						"' not found");
			}
			// The SvaceException message is rethrown as a ProgArgException, so the failure is
			// reported as an argument problem.
			try
			{
				build.ensureDistroBuildConfigIsReplaceableWithCurrent(pool);
			}
			catch ( SvaceException e )
			{
				throw new ProgArgException(e.getMessage());
			}
			buildObjects.add(build);
		}
		return buildObjects;
	}

	/**
	 * Concatenates the text of every file in set into fileName inside newDXRDBDir, adds the result
	 * to the pool as resultType and returns its hash. When delim is not null it is written before
	 * each file, the first one included: with delim D and inputs A and B the output is D A D B.
	 * The writer opens in append mode, so it relies on entryPoint having recreated the folder
	 * empty. An empty set still produces an empty file, and that file is added to the pool.
	 */
	@SneakyThrows
	private SvaceHash mergeContents(
			ProjectDirectoryPool pool,
			File newDXRDBDir,
			final String fileName,
			final Set<SvaceHash> set,
			final SvaceObjectsType resultType,
			String delim) throws IOException
	{
			final File outFile = new File(newDXRDBDir, fileName);
			// A copy buffer of 1024 chars, reused for every input file.
			final char[] buf = new char[1024];
			try (BufferedWriter outStream = new BufferedWriter(new FileWriter(outFile, StandardCharsets.UTF_8,
				true /* append */)))
				{
					for ( SvaceHash curHash : set )
					{
						if(delim != null)
							outStream.write(delim);

						final AbstractFileObject inFile = ( AbstractFileObject )pool.getObject(curHash);
						try ( final BufferedReader inStream = new BufferedReader(new InputStreamReader(inFile.getStream(), StandardCharsets.UTF_8)) )
						{
							// read returns -1 at end of stream, which ends the copy; each chunk is
							// written with the count actually read, so a short final read is not
							// padded.
							for ( int readBytes = 0; ( readBytes = inStream.read(buf) ) >= 0; )
							{
								outStream.write(buf, 0, readBytes);
							}
						}
					}
				}

			return pool.addFile(outFile, resultType);
	}

	/**
	 * Runlink groups are kept apart by a next-linking-group: line written before each build's
	 * runlink data.
	 */
	private SvaceHash mergeAllEntriesFromTheRunlinkFiles(
			ProjectDirectoryPool pool,
			File newDXRDBDir) throws IOException
	{
		return mergeContents(pool, newDXRDBDir, "runlink", runlink, SvaceObjectsType.RUNLINK_INFO_FILE,
							"next-linking-group:\n");
	}

	/**
	 * Srcpath files are concatenated with no separator.
	 */
	private SvaceHash mergeAllEntriesFromTheSrcPathFiles(
			ProjectDirectoryPool pool,
			File newDXRDBDir) throws IOException
	{
		return mergeContents(pool, newDXRDBDir, "srcpath", srcpath, SvaceObjectsType.SOURCE_PATH_FILE, null);
	}

	private SvaceHash mergeEventLogs(
			ProjectDirectoryPool pool,
			File newDXRDBDir) throws IOException
	{
		return mergeContents(pool, newDXRDBDir, "comp-event-log", eventLogs, SvaceObjectsType.EVENT_LOG, null);
	}

	/**
	 * Go hash map files are concatenated with no separator and stored as a BINARY_FILE object.
	 */
	private SvaceHash mergeGoHashMaps(
			ProjectDirectoryPool pool,
			File newDXRDBDir) throws IOException
	{
		return mergeContents(pool, newDXRDBDir, "go-hash-map", goHashMaps, SvaceObjectsType.BINARY_FILE, null);
	}

	/**
	 * Reads every map file in the set as a HashFileMap, merges them, writes the result to fileName
	 * and adds it to the pool as a BINARY_FILE. Unlike mergeContents, an empty set writes nothing
	 * and returns null, and the builder then receives that null as the map hash.
	 */
	private static SvaceHash mergeAllEntriesFromTheBcmapFilesImpl(
			ProjectDirectoryPool pool,
			File newDXRDBDir,
			final Set<SvaceHash> map, final String fileName)
	{
		HashFileMap newBcmap = null;
		for ( SvaceHash curBcmapHash : map )
		{
			final AbstractFileObject curBcmapFile = ( AbstractFileObject )pool.getObject(curBcmapHash);
			final HashFileMap readMap = HashFileMap.readFromStream(curBcmapFile.getStream());

			if ( newBcmap == null )
			{
				// The first map read becomes the accumulator, and each later map is merged into it
				// through merge(getMap()).
				newBcmap = readMap;
			}
			else
			{
				newBcmap.merge(readMap.getMap());
			}
		}

		if ( newBcmap != null )
		{
			final File newBcmapFile = new File(newDXRDBDir, fileName);
			newBcmap.writeToFile(newBcmapFile);
			final SvaceHash newBcmapHash = pool.addFile(newBcmapFile, SvaceObjectsType.BINARY_FILE);
			return newBcmapHash;
		}

		return null;
	}

	private SvaceHash mergeAllEntriesFromTheBcmapFiles(
			ProjectDirectoryPool pool,
			File newDXRDBDir)
	{
		return mergeAllEntriesFromTheBcmapFilesImpl(pool, newDXRDBDir, bcmap, "bcmap");
	}

	private SvaceHash mergeAllEntriesFromTheFullBCMapFiles(
			ProjectDirectoryPool pool,
			File newDXRDBDir)
	{
		// The full bcmap set is merged under the name bcstringmap; it also holds the plain bcmaps
		// of builds without a full bcmap, once any full bcmap was seen.
		return mergeAllEntriesFromTheBcmapFilesImpl(pool, newDXRDBDir, fullBCMap, "bcstringmap");
	}

	/**
	 * Prints the time elapsed since startTime as seconds and milliseconds, then restarts the clock
	 * so the next call measures only the following phase. For 1,234,567,890 ns elapsed, toSeconds
	 * gives 1 and toMillis gives 1234, whose remainder mod 1000 is 234, so it prints 1.234.
	 */
	private void printTime(String prefix)
	{
		curTime = System.nanoTime();
		SvLog.console.format(prefix + " time: %d.%03d seconds.%n", TimeUnit.NANOSECONDS
				.toSeconds(curTime - startTime), TimeUnit.NANOSECONDS.toMillis(curTime -
				startTime) % 1000);
		startTime = System.nanoTime();
        }

	/**
	 * entryPoint runs inside the template's exceptionMain on a new MergeBuild, so the accumulating
	 * fields start empty for this run.
	 */
	public static void main(String[] args)
	{
		final MainFunctionTemplate template = new MainFunctionTemplate()
		{
			@Override
			protected void exceptionMain(final String[] args) throws Exception
			{
				new MergeBuild().entryPoint(args);
			}
		};
		template.mainTemplate(args, TOOL_NAME);
	}

	private static final String TOOL_NAME = "merge-build";

	/**
	 * Accumulators that mergeBuild fills across all builds. The sets collapse hashes shared by
	 * several builds, while the two lists keep every entry in the order the builds are merged.
	 */
	private final Set<SvaceHash> bitcode = CollectionUtils.createHashSet();
	private final Set<SvaceHash> plist = CollectionUtils.createHashSet();
	private final Set<SvaceHash> csa_cmds = CollectionUtils.createHashSet();
	private final Set<SvaceHash> javac = CollectionUtils.createHashSet();
	private final Set<SvaceHash> kotlinc = CollectionUtils.createHashSet();
	private final Set<SvaceHash> androidManifests = CollectionUtils.createHashSet();
	private final Set<SvaceHash> runlink = CollectionUtils.createHashSet();
	private final Set<SvaceHash> srcpath = CollectionUtils.createHashSet();
	private final List<SvaceHash> source_tar = CollectionUtils.createArrayList();
	private final List<SvaceHash> csacmd_source_map = CollectionUtils.createArrayList();
	private final Set<SvaceHash> csLiteDbs = CollectionUtils.createHashSet();
	private final Set<SvaceHash> bcmap = CollectionUtils.createHashSet();
	private final Set<SvaceHash> fullBCMap = CollectionUtils.createHashSet();
	private final Set<SvaceHash> eventLogs = CollectionUtils.createHashSet2();
	private final Set<SvaceHash> goCallGraphs = CollectionUtils.createHashSet();
	private final Set<SvaceHash> goaResults = CollectionUtils.createHashSet();
	private final Set<SvaceHash> goModules = CollectionUtils.createHashSet();
	private final Set<SvaceHash> goHashMaps = CollectionUtils.createHashSet();
	private final TreeRepresentation sources = new TreeRepresentation("root");
	/**
	 * Merged tool versions, empty until a build supplies one; each build's merge method combines
	 * its own value with the value so far.
	 */
	private Optional<String> llvmVersion = Optional.empty();
	private Optional<Integer> javacExtVersion = Optional.empty();
	private Optional<Integer> kotlincExtVersion = Optional.empty();
	private Optional<String> goIrVersion = Optional.empty();

	/**
	 * Plain bcmap hashes of builds that had no full bcmap; mergeBuild decides when they join
	 * fullBCMap.
	 */
	Set<SvaceHash> additionalBCMap = CollectionUtils.createHashSet2();

	/**
	 * Timing state, used only when SVACE_DEBUG is set; dxrTime sums the DXR merge time over all
	 * builds.
	 */
	private boolean debug = false;
	private long startTime = 0;
	private long curTime = 0;
	private long dxrTime = 0;
	private long dxrStartTime = 0;

	/**
	 * Folds one build into the accumulated state. It checks that the build is not incremental,
	 * merges tool versions, adds artifact hashes to the sets and lists, adds the build's source
	 * tree to sources, and merges its DXR database into the shared importer.
	 */
	private void mergeBuild(
			final ProjectDirectoryPool pool,
			DBImporter newDXRImporter,
			final SvaceBuild build )
	{
		SvLog.console.println("  " + build.getHash());

		// Only builds with FA merge generation 0 are accepted; any other value stops the run with
		// the incremental-build message.
		ShorthandUtils.checkStrict(build.getFAMergeGeneration() == 0,
				"Merging of incremental builds is not supported");

		try
		{
			// Each merge returns the combined version or throws a SvaceException. It is rethrown
			// unchecked, so entryPoint's catch still closes the DXR disk cache.
			llvmVersion = build.mergeLLVMVersion(llvmVersion);
			javacExtVersion = build.mergeJavacExtVersion(javacExtVersion);
			kotlincExtVersion = build.mergeKotlincExtVersion(kotlincExtVersion);
			goIrVersion = build.mergeGoIRExtVersion(goIrVersion);
		} catch (SvaceException e)
		{
			throw new IllegalStateException(e.getMessage());
		}

		bitcode.addAll(build.getBCs());
		plist.addAll(build.getCSAPlists());
		csa_cmds.addAll(build.getCSACmds());

		javac.addAll(build.getJavacList());
		kotlinc.addAll(build.getKotlincList());
		androidManifests.addAll(build.getAndroidManifestList());

		goCallGraphs.addAll(build.getGoCallGraphs());
		goaResults.addAll(build.getGoaResult());
		goModules.addAll(build.getGoModules());

		final SvaceHash runlinkInfoHash = build.getRunlinkInfo();
		if ( runlinkInfoHash != null )
		{
			runlink.add(runlinkInfoHash);
		}

		final SvaceHash srcpathInfoHash = build.getSrcPathInfo();
		if ( srcpathInfoHash != null )
		{
			srcpath.add(srcpathInfoHash);
		}

		final SvaceHash bcMapHash = build.getBCMap();
		if ( bcMapHash != null )
		{
			bcmap.add(bcMapHash);
		}

		final SvaceHash eventLogHash = build.getEventLog();
		if ( eventLogHash != null )
		{
			eventLogs.add(eventLogHash);
		}

		// Builds without a full bcmap contribute their plain bcmap once any full bcmap is present
		final SvaceHash fullBCMapHash = build.getFullBCMap();
		if ( fullBCMapHash != null )
		{
			fullBCMap.add(fullBCMapHash);
		}
		else if (bcMapHash != null)
		{
			additionalBCMap.add(bcMapHash);
		}
		// The whole additionalBCMap is added on each call, which also picks up plain bcmaps
		// collected before the first full bcmap. With A (plain a) merged before B (full b),
		// fullBCMap becomes {b, a} when B is folded in. If no build has a full bcmap, fullBCMap
		// stays empty and the merged build gets a null full bcmap.
		if (fullBCMap.size() > 0)
			fullBCMap.addAll(additionalBCMap);

		final SvaceHash goMapHash = build.getGoHashMap();
		if ( goMapHash != null )
			goHashMaps.add(goMapHash);

		source_tar.addAll(build.getSourceTars());
		csacmd_source_map.addAll(build.getCSACmdSourceMaps());
		csLiteDbs.addAll(build.getCSLiteDb());

		final SvaceHash buildSourceHash = build.getSource();
		// The build's source object supplies both the source tree hash and the DXR database hash.
		final SourceBuild buildSource = ( SourceBuild )pool.getObject(buildSourceHash);

		final SvaceHash buildTreeHash = buildSource.getTree();
		final TreeObject buildSrcRoot = ( TreeObject )pool.getObject(buildTreeHash);
		gatherSources(pool, buildSrcRoot, sources);

                // Only the DXR merge is timed per build, and the time is added into dxrTime.
                if (debug)
	                dxrStartTime = System.nanoTime();

		// A build without a DXR hash contributes nothing to the merged database.
		final SvaceHash oldDXRHash = buildSource.getDXR();
		final AbstractFileObject oldDXRFile = oldDXRHash == null ? null : ( AbstractFileObject )pool.getObject(oldDXRHash);
		if ( oldDXRFile != null )
		{
			newDXRImporter.merge(oldDXRFile.getFile());
		}

                if (debug)
	                dxrTime += System.nanoTime() - dxrStartTime;
	}

	/**
	 * Runs the whole merge. It checks the arguments and the SVACE_DIR environment variable, opens
	 * a pool session, resolves the builds, and prepares an empty dxr folder and DXR importer. It
	 * then folds every build in, writes the merged files and stores the new build.
	 */
	public void entryPoint(final String[] args) throws Exception
	{
		// --help is handled only as the single argument, before the count check that would
		// otherwise reject it.
		if ( args.length == 1 && args[0].equals("--help") )
		{
			printUsage(SvLog.console);
			return;
		}

		if (System.getenv("SVACE_DEBUG") != null)
		{
			debug = true;
			startTime = System.nanoTime();
		}

		if ( args.length < 2 )
		{
			throw new ProgArgException("Not enough arguments");
		}

		final String svaceDirPath = System.getenv("SVACE_DIR");
		if ( svaceDirPath == null )
		{
			throw new ProgArgException("Project folder not specified");
		}
		// A null result means no project folder could be resolved from the given path.
		final SvaceProjectDir svaceDir = SvaceProjectDir.fromApproxPathAndCheck(new File(svaceDirPath));
		if ( svaceDir == null )
		{
			throw new ProgArgException("Project folder not found");
		}
		CommonSvLogUtils.setDefaultFilesProvider(svaceDir, TOOL_NAME);
		CommonStaticScope.initRunEnv();
		final ILogger logger = new SysErrLogger();
		final API api = API.createLocalAPI(ProjectDirectorySession.createShared(svaceDir, logger),
				logger);
		final SvaceUserSession session = api.prepareNewSession("console client",
				System.getProperty("user.name"), null);
		final ProjectDirectorySession pdSession = api.getUnmanagedSession(session,
				null);
		final ProjectDirectoryPool pool = pdSession.getPool();

		final Set<SvaceBuild> buildObjects = gatherAllInvolvedBuildObjects(args, pool);

		// The dxr folder is deleted and recreated, so the append-mode files written by
		// mergeContents start empty and nothing from an earlier run is merged again.
		final File newDXRDBDir = new File(pdSession.getBCDir(), "dxr");
		if ( newDXRDBDir.exists() )
		{
			FileUtils.deleteDirectory(newDXRDBDir);
		}
		if ( !newDXRDBDir.mkdirs() )
		{
			throw new IOException("Could not create DXR folder " +
					newDXRDBDir);
		}
		// The importer writes into this temporary file; after merging, the code checks that the
		// importer's database file is this same File object.
		final File newDXRDBFile = DBImporter.createTempFile(newDXRDBDir);
		final DiskCacheService diskServDXR = new DiskCacheService(newDXRDBDir);
		DBImporter newDXRImporter = new DBImporter(newDXRDBDir, newDXRDBFile, diskServDXR, true);

		// Saved before merging so the new build records the current distro build config, which
		// every input build was checked to be replaceable with.
		final SvaceHash distroBuildConfigHash = pool.saveCurrentDistroBuildConfig();

		if (debug)
			printTime("Initialization time");

		SvLog.console.println("Merging objects: ");
		// On failure the disk cache is closed before the exception propagates. On success it is
		// closed only after the DXR file has been added to the pool.
		try
		{
			for ( final SvaceBuild build : buildObjects )
			{
				mergeBuild(pool, newDXRImporter, build);
			}
		}
		catch ( Exception e )
		{
			diskServDXR.close();
			throw e;
		}

		if (debug)
		{
			curTime = System.nanoTime();
			SvLog.console.format("Merging time: %d.%03d seconds, including DXR databases merging time: %d.%03d seconds.%n", TimeUnit.NANOSECONDS
					.toSeconds(curTime - startTime), TimeUnit.NANOSECONDS.toMillis(curTime -
					startTime) % 1000, TimeUnit.NANOSECONDS.toSeconds(dxrTime),
					TimeUnit.NANOSECONDS.toMillis(dxrTime) % 1000);
			startTime = System.nanoTime();
		}

		final File dbFile = newDXRImporter.getDBFile(null);
		// An identity check: getDBFile must return the very File object created earlier.
		ShorthandUtils.check(dbFile == newDXRDBFile);
		final SvaceHash newDXRDBHash = pool.addFile(dbFile, SvaceObjectsType.DXR);
		diskServDXR.close();

		// sources.calculate turns the combined tree into a hash using the pool; together with the
		// DXR hash it forms the new source object.
		final SvaceHash mergedBuildSourceTreeHash = sources.calculate(pool);
		SvLog.debug.println("New sources data: " + mergedBuildSourceTreeHash + ", " + newDXRDBHash);
		final SourceBuild mergedBuildSource = SourceBuild.make(mergedBuildSourceTreeHash, newDXRDBHash, null);
		SvLog.debug.println("New sources object: " + mergedBuildSource);

		if (debug)
			printTime("Sources preparation");

		// Single-file artifacts are merged only after every build has been folded in, since their
		// hash sets are complete only then.
		final SvaceHash newRunlinkHash = mergeAllEntriesFromTheRunlinkFiles(pool, newDXRDBDir);
		if (debug)
			printTime("Runlink preparation");

		final SvaceHash newSrcpathHash = mergeAllEntriesFromTheSrcPathFiles(pool, newDXRDBDir);
		if (debug)
			printTime("Runlink preparation");

		final SvaceHash newEventLogHash = mergeEventLogs(pool, newDXRDBDir);
		if (debug)
			printTime("Event log");

		final SvaceHash newBcmapHash = mergeAllEntriesFromTheBcmapFiles(pool, newDXRDBDir);
		if (debug)
			printTime("Bcmap preparation");

		final SvaceHash newGoMapHash = mergeGoHashMaps(pool, newDXRDBDir);
		if (debug)
			printTime("Go hash maps");

		final SvaceHash newFullBCMapHash = mergeAllEntriesFromTheFullBCMapFiles(pool, newDXRDBDir);
		if (debug)
			printTime("Fullbcmap preparation");

		// The builder takes the collected sets and the merged files. The result has no parent, no
		// deleted sources, FA merge generation 0 and no preserved collection order.
		final SvaceBuild.SvaceBuildBuilder builder = new SvaceBuild.SvaceBuildBuilder(distroBuildConfigHash);

		builder.
				setUpBitcodeCollection(bitcode).
				setLLVMVersion(llvmVersion).
				setJavacExtVersion(javacExtVersion).
				setKotlincExtVersion(kotlincExtVersion).
				setSSADUMPVersion(goIrVersion).
				setUpBCMap(newBcmapHash).
				setUpFullBCMap(newFullBCMapHash).
				setUpPListCollection(plist).
				setUpCsaCmdCollection(csa_cmds).
				setUpCsLiteDbs(csLiteDbs).
				setUpRunlinkData(newRunlinkHash).
				setUpJavacCollection(javac).
				setUpKotlincCollection(kotlinc).
				setUpGoModulesAndCallGraph(goModules, goCallGraphs).
				setUpGoaResults(goaResults).
				setUpAndroidManifestCollection(androidManifests).
				setUpParent(null).
				setUpSrcPathData(newSrcpathHash).
				setUpDeletedSrcs(null).
				setUpEventLog(newEventLogHash).
				setUpSourceData(mergedBuildSource.getHash()).
				setGoHashMap(newGoMapHash).
				setPreserveCollectionOrder(false).
				setFAMergeGeneration(0).
				setCsaCmdSourceMaps(csacmd_source_map).
				setSourceTars(source_tar);

		final SvaceBuild mergedBuild = builder.makeSvaceBuild();

		// The source object is added before the build that refers to it; then the build is
		// assembled and the pool flushed.
		pool.addObject(mergedBuildSource);
		pool.addObject(mergedBuild);
		pool.assemble(mergedBuild.getHash());
		pool.flush();

		if (debug)
			printTime("Finalization preparation");

		SvLog.console.println();
		// The printed hash identifies the new merged build.
		SvLog.console.println("Resulting build object: " + mergedBuild.getHash());
	}
}
