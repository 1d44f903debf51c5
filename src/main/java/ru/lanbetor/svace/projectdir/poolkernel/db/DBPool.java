/*
 * Stores analysis warning objects in a database through a RawDBEngine and keeps each branch's
 * warning history as a chain of slices, where each slice groups the warning commits that changed
 * warning states. Objects added in CACHE mode wait in an in-memory map until flush writes them in
 * one transaction, and reads check that map before asking the engine. applySVRES turns an imported
 * result set into hide, run and attribute commits, updates each warning's branch state and moves
 * the branch head. syncBranch and its helpers find where two slice histories meet, merge differing
 * warning histories through conflict solving, and then fast-forward, stay still or write a sync
 * slice. Most writing methods take the lock, begin, work and commit, with a rollback in a finally
 * block.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.files.SvaceDirectoryEntry;
import ru.lanbetor.svace.projectdir.exceptions.BranchException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.ServerDescriptor;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SourceBuild;
import ru.lanbetor.svace.projectdir.poolkernel.GitObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.projectdir.poolkernel.db.engines.RawDBEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.CommitStack;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.Conflict;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.DebugObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SharedWarningDifference;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SliceStack;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.Solver;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SyncBranchDataCollector;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.SyncData;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.WarnModification;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.BranchState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.TraceObject;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectSystemState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.HideWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.MergeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.RunWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.WarnCommitConstructor;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.DBImportProgressListener;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.FakeDBPoolProgressListener;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.GitDiffEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.WarningStateCache;
import ru.lanbetor.svace.projectdir.util.LocationToHashHelper;
import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.Utils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Object pool whose storage is a database engine, paired with a Git object pool that supplies
 * source snapshots for hashing file locations and diffing trees during imports.
 */
public class DBPool extends IObjectPool
{
	/**
	 * Private, so pools are built only through getDBPool, which prepares the JDBC string and
	 * settings first. The engine receives this pool as a back reference.
	 */
	private DBPool(String initData, File root, boolean doCreateNewPool, ILogger logger, GitObjectPool gp, DBConnectionSettings dbSettings) throws SvaceProjectException
	{
		super(initData, doCreateNewPool, logger);
		this.snapshotContainer = gp;
		hashHelper = new LocationToHashHelper(gp);
		dbEngine = new RawDBEngine(initData, root, doCreateNewPool, dbSettings, this, logger);
	}

	/**
	 * Separates a remote descriptor name from a branch name in cloned remote branches such as
	 * origin/main. For that reason local branch names may not contain it.
	 */
	final public static String REMOTE_BRANCH_SEPARATOR = "/";

	private final GitObjectPool snapshotContainer;
	private final RawDBEngine dbEngine;
	/**
	 * Write-back cache of objects added in CACHE mode, keyed by hash. getObject reads it first.
	 * flush empties it into the database when it reaches 2000 entries, and also before any
	 * transactional operation begins.
	 */
	Map<SvaceHash, SvaceObject> objCache = CollectionUtils.<SvaceHash, SvaceObject>createHashMap();

	/**
	 * Maps normalized file locations to file hashes within a source tree snapshot. It is also
	 * handed to GitDiffEngine during imports.
	 */
	public final LocationToHashHelper hashHelper;

	/**
	 * Reads connection settings from the project root and builds the pool. A null JDBC string
	 * means the settings could not be turned into a connection string, and it is reported as a
	 * project error rather than returned as a null pool.
	 */
	public static DBPool getDBPool(File root, GitObjectPool snapshotContainer, boolean doCreateNewPool, ILogger logger) throws SvaceProjectException
	{
		final DBConnectionSettings dbSettings = DBConnectionSettings.loadSettings(root);
		final String initData = dbSettings.makeJDBCString();
		if (initData != null)
		{
			DBPool result = new DBPool(initData, root, doCreateNewPool, logger, snapshotContainer, dbSettings);
			return result;
		} else
		{
			throw new SvaceProjectException((new StringBuilder("Failed to load DB Connection settings")).toString(), (new StringBuilder("Please check and verify project directory setup")).toString());
		}
	}

	/**
	 * Does nothing, because the connection lives in the RawDBEngine built by the constructor.
	 */
	protected void initPoolConnection(String initData, boolean doCreateNewPool) throws SvaceProjectException
	{

	}

	/**
	 * Flushes before closing the engine, because objects still held in objCache would otherwise
	 * never reach the database.
	 */
	public void close() throws SvaceProjectException
	{
		flush();
		dbEngine.close();
	}

	/**
	 * Defaults to CACHE mode, so the object reaches the database only at the next flush.
	 */
	public void addObject(SvaceObject object) throws SvaceProjectException
	{
		addObject(object, AddPoolObjectMode.CACHE);
	}

	/**
	 * CACHE mode defers the write. Any other mode stores the object at once through the engine,
	 * and that is the mode code running inside an open transaction must use.
	 */
	public void addObject(SvaceObject object, IObjectPool.AddPoolObjectMode mode) throws SvaceProjectException
	{
		if (mode == IObjectPool.AddPoolObjectMode.CACHE)
		{
			// Caching is refused while a transaction is open because a later flush writes cached
			// objects in a separate begin/commit of its own, outside the current transaction.
			if (dbEngine.inTransaction())
			{
				throw new InternalSvaceProjectException("Caching data while beeing in transaction!");
			}
			objCache.put(object.getHash(), object);
			// The cache holds at most 2000 objects: putting the 2000th triggers a flush, which
			// clears it.
			if (objCache.size() >= 2000)
			{
				flush();
			}
		} else
		{
			dbEngine.store(object);
		}
	}

	public boolean hasObject(SvaceHash hash) throws SvaceProjectException
	{
		// TODO: This is to be modified
		// DO NOT USE
		throw new RuntimeException("Not implemented yet!");
	}

	/**
	 * Looks in the unflushed cache first, so objects added in CACHE mode are visible before flush.
	 * Otherwise it asks the engine, and callers check the result for null when the hash is
	 * unknown.
	 */
	public SvaceObject getObject(SvaceHash hash) throws SvaceProjectException
	{
		SvaceObject result = objCache.get(hash);
		if (result == null)
		{
			result = dbEngine.get(hash);
		}
		return result;
	}

	@Override
	protected void removeObject(SvaceHash hash) throws SvaceProjectException
	{
		// TODO: This is to be modified
		// DO NOT USE
		throw new RuntimeException("Not implemented yet!");

	}

	public void cleanup() throws SvaceProjectException
	{
		throw new RuntimeException("Not implemented yet!");
	}

	/**
	 * There is no separate streaming path: this returns exactly what getObject returns.
	 */
	public SvaceObject getStreamableObject(SvaceHash hash) throws SvaceProjectException
	{
		return getObject(hash);
	}

	/**
	 * Writes every cached object in one transaction. The cache is cleared only after all stores
	 * succeed, so a store that throws leaves every cached object in place for a later flush.
	 */
	public void flush() throws SvaceProjectException
	{
		dbEngine.begin();
		try
		{
			for (SvaceObject obj : objCache.values())
			{
				dbEngine.store(obj);
			}
			objCache.clear();
			dbEngine.commit();
		} finally
		{
			dbEngine.rollback();
		}

	}

	/**
	 * True while the outermost assemble call owns an open transaction. Recursive calls for parent
	 * slices join that transaction instead of beginning their own.
	 */
	private boolean inAssembleTreeTransaction = false;

	/**
	 * Marks a slice, all its ancestors and the commits they changed as complete, recursing through
	 * parents depth first. Only slices may be assembled; any other hash type is an error.
	 */
	public void assemble(SvaceHash svaceHash, ProjectDirectoryPool context) throws SvaceProjectException
	{
		boolean mustCommit = false;
		try
		{
			switch (svaceHash.getType())
			{
			case WARNINGS_SLICE:
				Slice s = (Slice) getObject(svaceHash);
				if (s == null)
				{
					throw new InternalSvaceProjectException("trying to assemble non-existent object");
				}
				// A slice that is already complete is skipped together with its ancestors.
				if (s.getClosureStatus() != SvaceObject.ClosureStatus.COMPLETE)
				{// if not complete -- complete-mark it truly
					if (!inAssembleTreeTransaction)
					{
						flush();// flush slices that has been added by means
						// of addObject call
						dbEngine.begin();
						inAssembleTreeTransaction = true;
						// Only the call that opened the transaction commits it and resets the
						// flag. Nested calls leave mustCommit false and defer to it.
						mustCommit = true;
					}
					// step 1: mark that every parent slice is complete
					for (String parentHash : s.getParents())
					{
						assemble(SvaceHash.makeSvaceHash(parentHash,
								SvaceObjectsType.WARNINGS_SLICE), context);
					}
					// step 2: mark that all commits from this slice are
					// complete
					for (SvaceHash cmt : s.getChangedWarnCommits())
					{
						dbEngine.markCompleteCommit(cmt);
					}
					// The slice is marked after its parents and its commits, so a slice is
					// recorded complete only once everything beneath it has been marked.
					dbEngine.markCompleteSlice(svaceHash);
					if (mustCommit)
					{
						dbEngine.commit();
					}

				}
				break;
			default:
				throw new InternalSvaceProjectException(
						"wrong object type: db cannot assemble anything else than slices");
			}
		} finally
		{
			// The owning call clears the flag even when marking throws, so the next assemble
			// starts a fresh transaction.
			if (mustCommit)
			{
				inAssembleTreeTransaction = false;
				dbEngine.rollback();
			}
		}
	}

	// TODO: make it not-so-linear :)
	public Run applySVRES(String branch, RealFileObject svres, SourceBuild sBuild, InfoData metaData,
			DBImportProgressListener listener, String runID) throws SvaceProjectException
	{
		// Loads the result file, gathers the warnings of every project in it into one set, and
		// passes that set to the set-based applySVRES together with the build and tree hashes.
		SvaceHash sourceTreeHash = sBuild.getTree();

		// The seed combines the result file hash, the tree hash and the current time. It feeds the
		// ids of warnings that match no earlier candidate, so the same file imported at two
		// different moments gives such warnings different ids.
		String importSeed = (new StringBuilder(String.valueOf(svres.getHash().getAsciiHash())))
				.append(sourceTreeHash.getAsciiHash()).append((new Date()).toString()).toString();

		MultiProjectsAnalysisResults res;
		try
		{
			// Any load failure, checked or not, is rethrown as a project error naming the problem
			// file's path.
			res = SvResFormatHelper.load(svres.getFile());
		} catch (Exception e)
		{
			String path = svres.getFile().getPath();
			throw new SvaceProjectException((new StringBuilder(
					"Unexpected error while loading received analysis results: ")).append(e.getMessage())
					.toString(),
					(new StringBuilder("Path to problem file: ")).append(path).toString(), e);
		}
		// A set, so records that are equal as WarningRecords and appear in several projects are
		// imported once.
		Set<WarningRecord> data = new HashSet<WarningRecord>();
		for (ProjectAnalysisResults projectResults : res.resultList())
		{
			data.addAll(projectResults.getWarningSet());
		}

		return applySVRES(branch, data, sBuild.getHash(), sourceTreeHash, metaData, listener, importSeed, runID);
	}

	/**
	 * Imports a warning set as a new run on the branch, in three transactions. The first is the
	 * cached-object flush. The second is a locked transaction that stores a trace for every
	 * warning. The third is a locked transaction that writes hide, run and attribute commits and
	 * the run record, then moves the branch head to the new slice.
	 */
	public Run applySVRES(String branch, Set<WarningRecord> data, SvaceHash sourceBuildHash,
			SvaceHash sourceTreeHash, InfoData metaData, DBImportProgressListener listener, String importSeed,
			String runID) throws SvaceProjectException
	{

		// Both hashes must be of the expected object kinds; this is checked before anything is
		// written.
		ShorthandUtils.require(sourceBuildHash.getType() == SvaceObjectsType.SOURCE_BUILD);
		ShorthandUtils.require(sourceTreeHash.getType() == SvaceObjectsType.SOURCE_TREE);

		long startTime = System.currentTimeMillis();

		// ==================================================================
		// 1. Enlisting warnings
		// ==================================================================

		List<Pair<WarnCommitConstructor<RunWarnCommit>, WarningRecord>> runWarnConstSet = new LinkedList<Pair<WarnCommitConstructor<RunWarnCommit>, WarningRecord>>();

		List<WarnCommit> runCommitsSet = new LinkedList<WarnCommit>();
		// Ids of warnings produced by this import, sorted. They are used later to find warnings of
		// the previous build that did not come back.
		Set<String> foundWarnsSet = new TreeSet<String>();

		// Preparing data
		if (runID == null)
		{
			runID = metaData.unixTime.toString();
		}
		// A missing listener is replaced by a FakeDBPoolProgressListener, so progress calls below
		// never need null checks.
		if (listener == null)
		{
			listener = new FakeDBPoolProgressListener();
		}
		listener.init(data.size());
		// Collectiong statistics
		Multimap<TriagedStatus, WarningObjectSystemState> stats = Multimap.createInstance();
		{
			// comparator-sorting to increase locality of reference for the
			// location
			// to comparison result list mapper
			ArrayList<WarningRecord> sortedData = new ArrayList<WarningRecord>(data);
			// Orders warnings by the short string of their primary location, so warnings from the
			// same file are looked up one after another in the location cache.
			Collections.sort(sortedData, new Comparator<WarningRecord>()
			{

				public int compare(WarningRecord o1, WarningRecord o2)
				{
					return o1.getPrimaryLocation().toShortString()
							.compareTo(o2.getPrimaryLocation().toShortString());
				}
			});

			// 1.1. Collecting all locations
			LocationComparatorCache cache = new LocationComparatorCache(dbEngine
					.makeWarningCandidateGenerator(branch), new GitDiffEngine(snapshotContainer,
					sourceTreeHash, hashHelper));
			// Each warning is matched against earlier branch warnings and wrapped in a commit
			// constructor; nothing is written to the database in this loop.
			for (WarningRecord warn : sortedData) // step1: generate all
			// warningcommits
			{
				// 1.1.1. Feeding the candidate generator with data
				// Generating commit data (yes, it is called "to make a
				// commit")
				WarnCommitConstructor<RunWarnCommit> target = makeRunWarningCommitConstructor(warn, cache,
						metaData, sourceTreeHash, stats, importSeed, branch);
				runWarnConstSet.add(new Pair<WarnCommitConstructor<RunWarnCommit>, WarningRecord>(target,
						warn));
				// The id recorded here is either a matched candidate's id or a freshly hashed one,
				// so missing old warnings can be found by comparing ids alone.
				foundWarnsSet.add(target.warnHash);
				listener.magicStep();
			}

			cache.clear();// clear cache of locations in order to leave memory
			// for ops

			// step2: prepare and store all warning commits
			flush();
			try
			{
				dbEngine.begin();
				dbEngine.lock();
				for (Pair<WarnCommitConstructor<RunWarnCommit>, WarningRecord> cmtcstr : runWarnConstSet)
				{
					// prepare stores each warning's trace if it is absent and records the
					// warning's statistics entry. Run commits are generated only later, once every
					// trace id exists.
					cmtcstr.first().prepare(this);
					listener.storeCommonStep();
				}
				dbEngine.commit();
			} finally
			{
				dbEngine.rollback();
			}

		}
		Run result;
		try
		{
			dbEngine.begin();
			dbEngine.lock();

			// ==================================================================
			// 2. Post-analysis state evaluation
			// 2.1 collect the data about post-analysis state
			// ==================================================================
			String oldSliceID = getLastSlice(branch);
			Slice oldSlice;
			Collection<WarningObjectState> missedWarns;
			WarningStateCache oldStates;
			// A branch with history compares against the warning states of its last slice's build.
			if (oldSliceID != null)
			{
				oldSlice = dbEngine.loadSlice(oldSliceID);
				missedWarns = new LinkedList<WarningObjectState>();

				// Let's find disappeared warnings that were present
				// at pre-analysis state
				// =======================================================================
				oldStates = dbEngine.getWarningStates(branch, oldSlice.buildData.getAsciiHash());
				// Every state of the previous build whose id this import did not produce counts as
				// missed, whatever its status. Example: old ids {a, b, c} and found ids {b, c, d}
				// give a missed list holding only a.
				for (WarningObjectState cwr : oldStates)
				{
					if (!foundWarnsSet.contains(cwr.system.wid))
					{
						missedWarns.add(cwr);
					}
				}
				// Tells the listener how many extra store steps the missed warnings will take.
				listener.extraStore(missedWarns.size());
			} else
			{
				// A branch with no slices has no previous build, so nothing can be missed. The
				// empty cache returns null for every lookup, so updateWarning falls back to the
				// engine.
				oldSlice = null;
				missedWarns = Collections.emptySet();
				oldStates = new WarningStateCache()
				{

					public Iterator<WarningObjectState> iterator()
					{
						return Collections.<WarningObjectState> emptyList().iterator();
					}

					public WarningObjectState getState(String warnID, boolean partialState)
					{
						return null;
					}
				};
			}
			// Null on a first run. It becomes the build id of hide commits and the run's link to
			// the previous build.
			String oldBuildID = oldSlice == null ? null : oldSlice.buildData.getAsciiHash();

			// 2.2 listing disappeared warnings and recording related commits

			for (WarningObjectState cwr : missedWarns)
			{

				listener.storeLockStep();
				// Missed warnings are sorted by their previous status. INACTIVE ones are only
				// counted. FIXED ones are counted again as INACTIVE. Any other status gets a
				// HideWarnCommit and is counted as FIXED.
				switch (cwr.system.statusOnBuild)
				{
				case INACTIVE:
					stats.put(TriagedStatus.INACTIVE, cwr.system);
					// do nothing with warning that was alredy hidden for some
					// reason
					break;
				// A warning that was already fixed and is still absent is counted as INACTIVE. It
				// keeps its earlier values apart from the status.
				case FIXED:
					// previously fixed warning becomes inactive
					stats.put(
							TriagedStatus.INACTIVE,
							new WarningObjectSystemState(cwr.system.wid, cwr.system.warnType,
									cwr.system.getLocation(), cwr.system.getActualFileHash(), cwr.system.dxrOverride,
									cwr.system.getWarningMessage(), cwr.system.getTraceSet(),
									cwr.system.warnDetails, cwr.system.getWarnFuncName(),
									TriagedStatus.INACTIVE, cwr.system.getInternalWarnID()));

					break;
				// Unlike the FIXED copy, this statistics record carries the old build id and
				// internal id 0.
				default:
					// hide disappeared warning from before
					stats.put(TriagedStatus.FIXED,
							new WarningObjectSystemState(cwr.system.wid, cwr.system.warnType, cwr.system
									.getLocation(), cwr.system.getActualFileHash(), oldBuildID, cwr.system
									.getWarningMessage(), cwr.system.getTraceSet(), cwr.system.warnDetails,
									cwr.system.getWarnFuncName(), TriagedStatus.FIXED, 0));

					// The hide commit's parent is the warning's current commit, so the history
					// chain stays linked.
					HideWarnCommit cmt = new HideWarnCommit(cwr.system.wid, cwr.user.getActualCommit(), metaData,
							oldBuildID);
					// NOCACHE is required here: a transaction is open, and CACHE mode would throw.
					addObject(cmt, IObjectPool.AddPoolObjectMode.NOCACHE);
					runCommitsSet.add(cmt);
					// oldStates supplies the previous state, so no per-warning query is needed for
					// it.
					updateWarning(cmt, branch, oldStates);
					// никаких enlist! эти warnings уже зарегистрированы на
					// старых слайсах!
				}
			}
			// ==================================================================
			// 3. Post-analysis state evaluation
			// ==================================================================
			// 3.1 apply commits to eval new warning states
			LinkedList<ExtraUpdateData> newAttributes = new LinkedList<ExtraUpdateData>();
			// Holds the state each run commit produces during this import, keyed by warning id.
			// The attribute step reads it through newWarningsCache, so it sees states written
			// earlier in this same transaction.
			final Map<String, WarningObjectState> newWarninsCacheHelper = CollectionUtils
					.<String, WarningObjectState> createHashMap();
			// This cache supports lookup only; its iterator is always empty.
			WarningStateCache newWarningsCache = new WarningStateCache()
			{

				public Iterator<WarningObjectState> iterator()
				{
					return Collections.<WarningObjectState> emptySet().iterator();
				}

				public WarningObjectState getState(String warnID, boolean partialState)
				{
					return newWarninsCacheHelper.get(warnID);
				}
			};
			for (Pair<WarnCommitConstructor<RunWarnCommit>, WarningRecord> cmtcstr : runWarnConstSet)
			{
				WarnCommitConstructor<RunWarnCommit> cstr = cmtcstr.first();
				String wid = cstr.getWarningID();
				// A null commit means no run commit was made for this warning. makeCandidate below
				// returns null for REMAINING and MOVED warnings, so only new and reappeared ones
				// normally get one.
				RunWarnCommit cmt = cstr.generateCommit(this, branch, oldStates);
				SvaceHash lastHash;
				if (cmt != null)
				{
					WarningObjectState newState = updateWarning(cmt, branch, oldStates);
					newWarninsCacheHelper.put(wid, newState);
					runCommitsSet.add(cmt);
					lastHash = cmt.getHash();
				} else
				{
					// Without a new commit, attribute updates build on the warning's existing
					// commit, the constructor's parent.
					lastHash = SvaceHash.makeSvaceHash(cstr.getParentCommit(),
							SvaceObjectsType.WARNING_COMMIT);
				}
				// ----------------------------------------------------------------
				// Adding updata commits (related to user input)
				// ----------------------------------------------------------------
				WarningRecord w = cmtcstr.second();
				Map<String, String> existedAttributes = w.getAttributes();
				Map<String, String> extraAttrs = new TreeMap<String, String>();
				// A non-default evaluation status is stored as the internal STATUS attribute.
				if (w.getEvalWarningStatus() != EvalWarningStatus.Default)
				{
					String status = w.getEvalWarningStatus()
							.toString();
					extraAttrs.put(AttributeWarnCommit.InternalFields.STATUS.attributeKey, status);
				}
				if (w.getUserComment() != null && !w.getUserComment().isEmpty())
				{
					extraAttrs.put(AttributeWarnCommit.InternalFields.COMMENT.attributeKey,
							existedAttributes.get(AttributeWarnCommit.InternalFields.COMMENT.attributeKey));
				}
				// Attributes whose keys start with a dot are skipped. Every other attribute is
				// copied, and it overrides a status or comment entry with the same key.
				for (Map.Entry<String, String> extraAttr : existedAttributes.entrySet())
				{
					if (!extraAttr.getKey().startsWith("."))
					{
						extraAttrs.put(extraAttr.getKey(), extraAttr.getValue());
					}
				}
				// Only warnings that ended up with at least one attribute get an update entry.
				// Each entry remembers the commit hash it must build on.
				if (!extraAttrs.isEmpty())
				{
					newAttributes.add(new ExtraUpdateData(lastHash, wid, extraAttrs));
				}
				listener.storeLockStep();
			}

			// ==================================================================
			// 4. Slice enlisting
			// ==================================================================
			result = new Run(metaData, runID, oldSlice == null ? null : oldSlice.buildData.getAsciiHash(),
					sourceBuildHash, stats);
			result.fold();
			dbEngine.saveRun(result);
			// The run slice holds the hide and run commits, with the old head slice as its parent,
			// or no parent on a first run.
			Slice newSlice = Slice.makeRunSlice(runCommitsSet, oldSlice, metaData, sourceBuildHash, result);
			addObject(newSlice, IObjectPool.AddPoolObjectMode.NOCACHE);

			// ==================================================================
			// 5. Ets registering commit-data after slice creation
			// ==================================================================
			if (!newAttributes.isEmpty())
			{
				// Attribute commits are created only after the run slice exists, so they can sit
				// in a slice on top of it.
				ArrayList<AttributeWarnCommit> statusUpdates = new ArrayList<AttributeWarnCommit>(
						newAttributes.size());
				for (ExtraUpdateData d : newAttributes)
				{
					// Each attribute commit builds on the recorded commit hash. updateWarning
					// looks the warning up in newWarningsCache first and falls back to the engine
					// for warnings that got no run commit in this import.
					AttributeWarnCommit newCommit = AttributeWarnCommit.create(null, null, d.data, d.warnID,
							d.hash.getAsciiHash(), metaData);
					statusUpdates.add(newCommit);
					updateWarning(newCommit, branch, newWarningsCache);
					addObject(newCommit, IObjectPool.AddPoolObjectMode.NOCACHE);
				}
				// A COMMON slice whose parent is the run slice, tagged with the same build and run
				// hash.
				Slice attributesUpdatesSlice = Slice.makeMultiSlice(statusUpdates, newSlice, metaData,
						Slice.SliceType.COMMON, sourceBuildHash, result.getHash());
				addObject(attributesUpdatesSlice, IObjectPool.AddPoolObjectMode.NOCACHE);
				// When attributes exist, the attribute slice becomes the branch head and the run
				// slice sits one step below it.
				newSlice = attributesUpdatesSlice;
			}
			// The branch head moves only after every commit and slice of the import has been
			// stored, and in the same transaction.
			dbEngine.setLastSlice(branch, newSlice.getHash(), result.getHash());
			dbEngine.sqliteAnalyze();
			dbEngine.commit();
		} finally
		{
			dbEngine.rollback();
		}
		// Reported after the transaction ends, so the listener completes only on success.
		listener.complete();

		// Debug timing uses integer division, so 2500 ms is logged as 2 sec.
		if (CommonStaticScope.isDebugMode())
		{
			long endTime = System.currentTimeMillis();
			log((new StringBuilder("Raw import time: ")).append((endTime - startTime) / 1000L)
					.append(" sec").toString(), ILogger.MessageType.INFO);
		}
		return result;

	}

	/**
	 * Returns the ascii hash of the branch's head slice, or null for a branch without slices.
	 */
	public String getLastSlice(String branch) throws SvaceProjectException

	{
		return dbEngine.getLastSlice(branch);
	}

	/**
	 * A branch without slices yields a state with a null head. The second BranchState value is
	 * null here in both cases.
	 */
	public BranchState getHistoryHead(String branch) throws SvaceProjectException
	{
		final String hash = getLastSlice(branch);
		if (hash == null)
			return new BranchState(null, null);

		SvaceHash head = SvaceHash.makeSvaceHash(hash, SvaceObjectsType.WARNINGS_SLICE);

		return new BranchState(head, null);
	}

	/**
	 * Classifies one imported warning against the branch's earlier warnings as NEW, REMAINING,
	 * MOVED or REAPPEARED. It returns a constructor that stores the warning's trace in prepare
	 * and, for new or reappeared warnings, builds a run commit later.
	 */
	private WarnCommitConstructor<RunWarnCommit> makeRunWarningCommitConstructor(final WarningRecord w,
			LocationComparatorCache cache, final InfoData metaData, final SvaceHash tree,
			final Multimap<TriagedStatus, WarningObjectSystemState> stats, final String widSeed,
			final String branch) throws SvaceProjectException
	{
		// Only the file and the line of the primary location take part in matching.
		final NormalizedFileLocation newLoc = normalizeFileLocation(w.getPrimaryLocation());
		// The file hash may be null; fileHash then stays null as well.
		final SvaceHash actualFileHash = hashHelper.hashLocation(newLoc, tree);
		final String fileHash = actualFileHash == null ? null : actualFileHash.getAsciiHash();
		// Candidates are looked up by warning class, normalized location and details through the
		// sorted-order location cache.
		WarningObjectState candidate = cache.getCandidate(w.getWarningClass().toString(), newLoc, w
				.getDetails());

		final String wid;
		final String chainTail;

		final int internal_wid;
		final TriagedStatus diagnosis;

		if (candidate == null)
		{// if no candidates found =>> generate a new hash
			// A new id hashes the import seed with the class, full location, details, message and
			// function name, so it depends on this import as well as on the warning's content.
			String seed = (new StringBuilder(String.valueOf(widSeed)))
					.append(w.getWarningClass().toString()).append(w.getPrimaryLocation().toCompleteString())
					.append(w.getDetails()).append(w.getMessage()).append(w.getFunctionName()).toString();
			wid = SvaceHash.bytesToString(SvaceHash.createDigest().digest(Utils.toUTF8(seed)), 0);
			// A new warning starts a history chain with no parent commit.
			chainTail = null;
			diagnosis = TriagedStatus.NEW;
			internal_wid = 0;
		} else
		{
			wid = candidate.system.getWarnID();
			chainTail = candidate.user.getActualCommit();
			// An active candidate at the same normalized location is REMAINING, and one at another
			// location is MOVED. An inactive candidate is REAPPEARED.
			if (candidate.system.isActive())
			{
				NormalizedFileLocation loc = candidate.system.getLocation();
				if (loc.equals(newLoc))
				{
					diagnosis = TriagedStatus.REMAINING;
					// The internal id is kept only when message, details, function name and file
					// hash all match. Two null file hashes count as equal, so a warning in a file
					// with no hash in either run keeps its id.
					if (w.getMessage().equals(candidate.system.getWarningMessage())
							&& w.getDetails().equals(candidate.system.getWarnDetails())
							&& w.getFunctionName().equals(candidate.system.getWarnFuncName())
							&& (fileHash == null && candidate.system.getActualFileHash() == null || fileHash != null
									&& fileHash.equals(candidate.system.getActualFileHash())))
					{
						// unchanged warning keeps its internal id
						internal_wid = candidate.system.getInternalWarnID();
					} else
					{
						internal_wid = 0;
					}
				} else
				{
					diagnosis = TriagedStatus.MOVED;
					internal_wid = 0;
				}
			} else
			{
				diagnosis = TriagedStatus.REAPPEARED;
				internal_wid = 0;
			}
		}

		return new WarnCommitConstructor<RunWarnCommit>(wid, chainTail, metaData)
		{
			// Set by prepare; makeCandidate refuses to build a commit before that.
			SvaceHash traceID = null;

			@Override
			protected RunWarnCommit makeCandidate(String parentCommit) throws SvaceProjectException
			{
				// prepare must run first, because a run commit references the trace hash.
				if (traceID == null)
				{
					throw new InternalSvaceProjectException("Trace was not saved");
				}
				// REMAINING and MOVED warnings keep their current commit; no run commit is made
				// for them.
				if (diagnosis == TriagedStatus.REMAINING || diagnosis == TriagedStatus.MOVED)
				{
					return null;
				} else
				{
					return new RunWarnCommit(w, wid, parentCommit,
							actualFileHash == null ? null : actualFileHash.getAsciiHash(), newLoc,
							getMetaData(), traceID);
				}
			}

			@Override
			public void prepare(DBPool dbPool) throws SvaceProjectException
			{
				// ----------------------------------------------------------------
				// Building data
				// ----------------------------------------------------------------
				TraceObject t = TraceObject.make(w.getAllLocations(), dbPool, tree);
				traceID = t.getHash();
				// The trace is written only when the engine returns nothing for its hash, so an
				// already stored identical trace is not written again.
				if (DBPool.this.dbEngine.get(traceID) == null)
				{
					DBPool.this.addObject(t, IObjectPool.AddPoolObjectMode.NOCACHE);
				}
				// Statistics are recorded here, one entry per imported warning under its
				// diagnosis.
				stats.put(diagnosis, new WarningObjectSystemState(w, fileHash, null, wid, diagnosis, traceID
						.getAsciiHash(), internal_wid));

			}
		};
	}

	/**
	 * Without a cache, the previous state always comes from the engine.
	 */
	public void updateWarning(WarnCommit commit, String branch) throws SvaceProjectException
	{
		updateWarning(commit, branch, null);
	}

	/**
	 * Applies a commit to its warning's current branch state and stores the result. A commit with
	 * no parents starts from a null state. Otherwise the state comes from the cache when the cache
	 * has it, and from the engine if not.
	 */
	public WarningObjectState updateWarning(WarnCommit commit, String branch, WarningStateCache cache)
			throws SvaceProjectException
	{
		WarningObjectState oldState = null;
		if (!commit.getParents().isEmpty())
		{// TODO: make tuned join-fetching
			if (cache != null)
			{
				oldState = cache.getState(commit.getWarnID(), true);
			}
			if (oldState == null)
			{
				oldState = dbEngine.getWarningState(branch, commit.getWarnID());
			}
		}
		// Only RUN commits may start from no state, which is how new warnings enter a branch. Any
		// other commit type on an unknown warning is an error.
		if (oldState == null && commit.getCommitType() != WarnCommit.CommitType.RUN)
		{
			throw new InternalSvaceProjectException((new StringBuilder("No such warning for branch [")).append(
					branch).append("]").toString());
		} else
		{
			WarningObjectState newState = commit.modifyState(oldState, this);
			// Both states are passed on, so the engine can replace the old branch reference with
			// the new one.
			storeWarningState(newState, branch, oldState);
			return newState;
		}
	}

	public void storeWarningState(WarningObjectState newState, String branch, WarningObjectState oldState)
			throws SvaceProjectException
	{
		dbEngine.updateBranchReference(branch, oldState, newState);
	}

	/**
	 * Drops everything but the source file and line, so locations differing only in other fields
	 * compare equal.
	 */
	public static NormalizedFileLocation normalizeFileLocation(SourceLocation loc)
	{
		return new NormalizedFileLocation(loc.getSourceFile(), loc.getSourceLine());
	}

	/**
	 * Applies one user commit on the branch under lock and appends a COMMON slice holding it.
	 * flush runs first because it opens a transaction of its own.
	 */
	public Slice applyCommit(String branch, WarnCommitConstructor<? extends WarnCommit> newCommitConstructor)
			throws SvaceProjectException
	{
		flush();
		dbEngine.begin();
		try
		{

			dbEngine.lock();
			WarnCommit newCommit = newCommitConstructor.generateCommit(this, branch);
			updateWarning(newCommit, branch);

			// The old head is read after the warning update, and the new slice takes it as its
			// parent.
			String oldSliceHash = getLastSlice(branch);
			Slice oldSlice = dbEngine.loadSlice(oldSliceHash);

			Slice newSlice = Slice.makeCommitSlice(newCommit, oldSlice, Slice.SliceType.COMMON, newCommit.metaData);
			dbEngine.store(newSlice);

			// The head moves to the new slice, keeping that slice's build data.
			dbEngine.setLastSlice(branch, newSlice.getHash(), newSlice.buildData);
			dbEngine.commit();
			return newSlice;
		} finally
		{
			dbEngine.rollback();
		}
	}

	/**
	 * Like applyCommit, but for a set of constructors. All of them are applied under one lock and
	 * transaction, and they produce a single slice.
	 */
	public Slice applyCommits(String branch, Set<WarnCommitConstructor<? extends WarnCommit>> newCommitConstructors)
			throws SvaceProjectException
	{
		flush();
		dbEngine.begin();
		try
		{

			dbEngine.lock();
			// A hash set, so commits that are equal as objects appear once in the slice.
			Set<WarnCommit> newCommits = CollectionUtils.<WarnCommit> createHashSet();
			for (WarnCommitConstructor<? extends WarnCommit> newCommitConstructor : newCommitConstructors)
			{
				WarnCommit newCommit = newCommitConstructor.generateCommit(this, branch);
				updateWarning(newCommit, branch);
				newCommits.add(newCommit);
			}

			String oldSliceHash = getLastSlice(branch);
			Slice oldSlice = dbEngine.loadSlice(oldSliceHash);

			Slice newSlice = Slice.makeCommitsSlice(newCommits, oldSlice, Slice.SliceType.COMMON);
			dbEngine.store(newSlice);

			dbEngine.setLastSlice(branch, newSlice.getHash(), newSlice.buildData);
			dbEngine.commit();
			return newSlice;
		} finally
		{
			dbEngine.rollback();
		}
	}

	public String getLastWarnCommit(String branch, String warnHash) throws SvaceProjectException
	{
		return dbEngine.getLastWarningCommit(branch, warnHash);
	}

	/**
	 * A null snapshot id means the branch's last build. The returned results also carry the slice
	 * hash reported alongside the warning records.
	 */
	public ProjectAnalysisResults getAnalysisResults(String projectName, String branch, String snapshotID,
			boolean loadTraceData, boolean includeInactiveWarnings, boolean fillExtraFileds)
			throws SvaceProjectException
	{
		if (snapshotID == null)
		{
			snapshotID = dbEngine.getLastBuild(branch, false);
		}
		// Snapshots are addressed as ANALYSIS_RESULTS_V2 objects named by the build id.
		SvaceHash snapshotHash = SvaceHash.makeSvaceHash(snapshotID, SvaceObjectsType.ANALYSIS_RESULTS_V2);

		Pair<Set<CommittedWarningRecord>, String> warningSet = dbEngine.getWarningRecords(branch,
				snapshotHash, loadTraceData, includeInactiveWarnings, fillExtraFileds);
		ProjectAnalysisResults res = new ProjectAnalysisResults(projectName, null, warningSet.first(),
				SvaceHash.makeSvaceHash(warningSet.second(), SvaceObjectsType.WARNINGS_SLICE));

		return res;
	}

	public Iterable<WarnCommit> getWarningHistory(String branch, String dbWarnHash, String head, int limit)
			throws SvaceProjectException
	{
		return dbEngine.getWarningHistory(branch, dbWarnHash, head, limit);
	}

	/**
	 * Merges a pushed slice head into the branch. It syncs against a collector built from the
	 * pushed slices, with Solver.mine resolving conflicts, and returns true whenever no exception
	 * is raised.
	 */
	public boolean acceptPush(String branch, SvaceHash pushedHead) throws SvaceProjectException
	{
		SyncData data = new SyncData(branch, null);

		// The pushed side has no branch name, so its head comes from getLastSlice below rather
		// than from a stored branch.
		SyncBranchDataCollector pushedRemoteResult = new SyncBranchDataCollector(null,
				(Slice) getObject(pushedHead))
		{

			@Override
			public SortedMap<String, String> getWarningStates(SliceStack stack) throws SvaceProjectException
			{
				// Walks the stack from the slice after the common point toward the tip, skipping
				// RUN slices. Each warning maps to the last commit seen for it, because later
				// slices overwrite earlier entries.
				SortedMap<String, String> result = new TreeMap<String, String>();
				while (stack != null)
				{
					Slice elt = stack.element;
					if (elt.sliceType != Slice.SliceType.RUN)
					{
						for (SvaceHash commitHash : elt.getChangedWarnCommits())
						{
							// TODO: move 'assemble' (or whatever algorithm
							// will replace it) to db end side
							WarnCommit cmt = (WarnCommit) DBPool.this.getObject(commitHash);
							result.put(cmt.getWarnID(), cmt.getHash().getAsciiHash());
						}
					}
					stack = stack.childContainer;
				}
				return result;
			}

			@Override
			public String getLastSlice(DBPool pool) throws SvaceProjectException
			{
				// The pushed head stands in for a stored branch head; with no pushed head the side
				// counts as empty.
				if (pushedHead == null)
				{
					return null;
				} else
				{
					return pushedHead.getAsciiHash();
				}
			}
		};
		// The unnamed side is the pushed data; it gets this custom collector and is marked
		// non-updatable, so only the named branch is written.
		data.setCustomCollector(null, pushedRemoteResult);
		data.setNonUpdatable(null);
		syncBranch(data, new InfoData("Server-side synchronisation"), Solver.mine, new DebugObject());
		return true;
	}

	/**
	 * A null snapshot id means the branch's last build.
	 */
	public WarningRecord getWarning(String wid, String branch, String snapshotID) throws SvaceProjectException
	{
		if (snapshotID == null)
			snapshotID = dbEngine.getLastBuild(branch, false);
		// TODO: join warning & builddata
		return dbEngine.getWarning(wid, branch, snapshotID);
	}

	/**
	 * As with getWarning, a null snapshot id selects the branch's last build.
	 */
	public CommittedWarningRecord getCommittedWarning(String wid, String branch, String snapshotID,
			boolean fillExtraFileds) throws SvaceProjectException
	{
		if (snapshotID == null)
			snapshotID = dbEngine.getLastBuild(branch, false);
		return dbEngine.getCommittedWarning(wid, branch, snapshotID, fillExtraFileds);
	}

	/**
	 * Public deletion refuses remote clone names and opens its own transaction.
	 */
	public void deleteBranch(String branch) throws SvaceProjectException
	{
		deleteBranch(branch, false, false);
	}

	/**
	 * inTransaction means the caller already holds the lock and an open transaction. deleteRemotes
	 * allows names containing the separator, which is needed for remote clones.
	 */
	private void deleteBranch(String branch, boolean inTransaction, boolean deleteRemotes)
			throws SvaceProjectException
	{
		if (branch == null || branch.isEmpty())
		{
			throw new SvaceProjectException("Empty branch names are not allowed",
					"Please provide correct branch name");
		}

		// Remote clone names such as origin/main may be deleted only when deleteRemotes is set.
		if (!deleteRemotes && branch.indexOf(REMOTE_BRANCH_SEPARATOR) != -1)
		{
			throw new SvaceProjectException("Branch names cannot contain / symbol",
					"Please invent another branch name");
		}
		if (!inTransaction)
		{
			dbEngine.lock();
			dbEngine.begin();
		}
		try
		{
			dbEngine.deleteBranch(branch);
			if (!inTransaction)
			{
				dbEngine.commit();
			}
		} finally
		{
			if (!inTransaction)
			{
				dbEngine.rollback();
			}
		}
	}

	/**
	 * Creates a local branch; names containing the remote separator are rejected.
	 */
	public void createBranch(String branch) throws SvaceProjectException
	{
		if (branch == null || branch.isEmpty())
		{
			throw new SvaceProjectException("Empty branch names are not allowed",
					"Please provide a correct branch name");
		}
		if (branch.indexOf(REMOTE_BRANCH_SEPARATOR) != -1)
		{
			throw new SvaceProjectException((new StringBuilder("Branch names cannot contain symbol '"))
					.append(REMOTE_BRANCH_SEPARATOR).append("'").toString(),
					"Please invent a different branch name");
		}
		dbEngine.lock();
		dbEngine.begin();
		try
		{
			// A new branch starts with no head slice.
			dbEngine.createBranch(branch, null, null);
			dbEngine.commit();
		} finally
		{
			dbEngine.rollback();
		}

	}

	/**
	 * Public cloning always runs in its own locked transaction.
	 */
	public void cloneBranch(String oldBranch, String newBranch) throws SvaceProjectException
	{
		cloneBranch(oldBranch, newBranch, false);
	}

	/**
	 * Only the new name is validated. The source may be a remote clone such as origin/main, which
	 * pulls copy from.
	 */
	private void cloneBranch(String oldBranch, String newBranch, boolean inTransaction)
			throws SvaceProjectException
	{
		if (newBranch == null || newBranch.isEmpty())
		{
			throw new SvaceProjectException("Empty branch names are not allowed",
					"Please provide correct branch name");
		}

		if (newBranch.indexOf(REMOTE_BRANCH_SEPARATOR) != -1)
		{
			throw new SvaceProjectException((new StringBuilder("Branch names cannot contain "))
					.append(REMOTE_BRANCH_SEPARATOR).append(" symbol").toString(),
					"Please invent another branch name");
		}
		if (!inTransaction)
		{
			dbEngine.lock();
			dbEngine.begin();
		}
		try
		{
			dbEngine.cloneBranch(oldBranch, newBranch);

			if (!inTransaction)
			{
				dbEngine.commit();
			}
		} finally
		{
			if (!inTransaction)
			{
				dbEngine.rollback();
			}
		}
	}

	/**
	 * Maps each branch name to its head hash. deleteServerDescriptor uses its keys to find remote
	 * clones.
	 */
	public Map<String, SvaceHash> listBranches() throws SvaceProjectException
	{
		return dbEngine.listBranches();
	}

	/**
	 * Builds a collector for the branch's current head slice, or a null slice for an empty branch.
	 * Its warning states come from the engine's last-commit cache for the whole branch, whatever
	 * stack it is given.
	 */
	public SyncBranchDataCollector getBranchCollector(String branch) throws SvaceProjectException
	{
		SvaceHash currentHead = getHistoryHead(branch).head;
		final Slice currentSlice;
		if (currentHead == null)
		{
			currentSlice = null;
		} else
		{
			currentSlice = dbEngine.loadSlice(currentHead.getAsciiHash());
		}
		return new SyncBranchDataCollector(branch, currentSlice)
		{

			@Override
			public SortedMap<String, String> getWarningStates(SliceStack stack) throws SvaceProjectException
			{
				return DBPool.this.dbEngine.makeLastCommitCache(branchName);
			}
		};
	}

	/**
	 * Runs outside any caller's transaction and never fast-forwards over RUN slices; the same
	 * SyncData is returned, filled with results.
	 */
	public SyncData syncBranch(SyncData data, InfoData metaData, Solver solver, DebugObject debug)
			throws SvaceProjectException
	{
		syncBranch(data, metaData, solver, debug, false, false);
		return data;
	}

	// TODO: prohibit exit from transactional method
	private void syncBranch(SyncData data, InfoData metaData, Solver solver, DebugObject debug,
			boolean inTransaction, boolean allowRunsFastforward) throws SvaceProjectException
	{ // step 0: collecting data
		// Planning in syncSlice runs before the lock is taken. fastforward and
		// updateBranchWithSyncData later compare heads and replan if a branch moved in between.
		final SyncBranchDataCollector[] collectors = data.getCollectors(this);

		// Exactly two sides are supported.
		if (collectors.length != 2)
		{
			throw new InternalSvaceProjectException(
					"this method does not support n-branch merge yet. Only two branch merge is allowed");
		}

		// step 1: getting prepared data result
		syncSlice(collectors[0], collectors[1], metaData, solver, false, allowRunsFastforward);
		// Called between planning and locking, the window in which another writer could move a
		// branch.
		debug.concurrentChange();
		if (!inTransaction)
		{
			dbEngine.lock();
			dbEngine.begin();
		}

		try
		{ // step 2: applying FFD listeners
			// Each side's planned operation is applied under the lock. SyncData records the
			// operation and the resulting head per branch name.
			for (SyncBranchDataCollector dc : collectors)
			{
				data.setBranchOperation(dc.branchName, dc.getOperation());
				// A non-updatable side still gets a resulting head hash, but its branch is not
				// written.
				SvaceHash newState = processSyncDataUnderLock(dc, metaData, data.isBranchUpdatable(dc.branchName),
						allowRunsFastforward);
				data.setBranchHead(dc.branchName, newState);
			}
			if (!inTransaction)
			{
				dbEngine.commit();
			}
		} finally
		{
			if (!inTransaction)
			{
				dbEngine.rollback();
			}
		}
	}

	/**
	 * Dispatches on the planned operation. STILL returns the stored head, while the other two may
	 * write the branch.
	 */
	private SvaceHash processSyncDataUnderLock(SyncBranchDataCollector dc, InfoData metaData,
			boolean doBranchUpdate, boolean allowRunsFastforward) throws SvaceProjectException
	{
		SvaceHash resultingOperation;

		switch (dc.getOperation())
		{
		case STILL:
			resultingOperation = dc.getStill();
			break;
		case FAST_FORWARD:
			resultingOperation = fastforward(dc, metaData, doBranchUpdate, allowRunsFastforward);
			break;
		case SYNC:
			resultingOperation = updateBranchWithSyncData(dc, metaData, doBranchUpdate, allowRunsFastforward);
			break;
		default:
			throw new InternalSvaceProjectException(
					(new StringBuilder("Unsupported sync operation: ")).append(dc.getOperation()).toString());
		}
		return resultingOperation;

	}

	/**
	 * Moves a branch onto the other side's history if its head still equals the one seen during
	 * planning. Otherwise it replans against fresh collectors with Solver.mine and applies the new
	 * plan.
	 */
	private SvaceHash fastforward(SyncBranchDataCollector target, InfoData metaData, boolean doBranchUpdate,
			boolean allowRunsFastforward) throws SvaceProjectException
	{
		String donor = target.getFFTarget().branchName;
		String branch = target.branchName;
		// step 2: check if branch head was not modified from last check
		String actualLastSlice = getLastSlice(branch);
		// Heads match when both are null, or when both exist with equal hashes.
		if (actualLastSlice == null && target.actualHead == null || actualLastSlice != null
				&& target.actualHead != null && actualLastSlice.equals(target.actualHead.getHash().getAsciiHash()))
		{
			if (branch.equals(donor))
			{
				throw new InternalSvaceProjectException(
						"Svace tried to set branch's state to itself. It looks kinda suspicious. Aborting");
			} else
			{
				// A named donor branch is copied whole. An unnamed donor, such as pushed data, has
				// its stacked slices replayed instead.
				if (donor != null)
				{
					if (doBranchUpdate)
					{
						// Delete and clone happen inside the caller's transaction, so the branch
						// is replaced in one step.
						dbEngine.deleteBranch(branch);
						dbEngine.cloneBranch(donor, branch);
					}
					return SvaceHash.makeSvaceHash(getLastSlice(donor), SvaceObjectsType.WARNINGS_SLICE);
				} else
				{
					SliceStack history = target.getFFHistory();
					if (doBranchUpdate)
					{
						replayStack(history, branch);
					}
					// Walks to the newest slice of the history; its hash becomes the branch's new
					// head.
					while (history.childContainer != null)
					{
						history = history.childContainer;
					}
					return history.element.getHash();
				}
			}
		}
		// The head moved concurrently, so planning is redone against both branches' current heads.
		SyncBranchDataCollector collector = getBranchCollector(target.branchName);
		SyncBranchDataCollector targetCollector = getBranchCollector(target.getFFTarget().branchName);
		syncSlice(collector, targetCollector, metaData, Solver.mine, false, allowRunsFastforward);
		return processSyncDataUnderLock(collector, metaData, doBranchUpdate, allowRunsFastforward);

	}

	/**
	 * Writes a sync slice holding the merge commits on top of the head seen during planning, if
	 * that head is unchanged. A collector without a branch name has no stored head, so its planned
	 * head counts as current.
	 */
	private SvaceHash updateBranchWithSyncData(final SyncBranchDataCollector collector, InfoData metaData,
			boolean doBranchUpdate, boolean allowRunsFastforward) throws SvaceProjectException
	{
		Slice oldHead = collector.actualHead;
		SvaceHash actualHead = collector.branchName == null ? oldHead.getHash() : getHistoryHead(
				collector.branchName).head;
		if (oldHead.getHash().equals(actualHead))
		{
			// The sync slice is stored even for a non-updatable side, so its hash can be returned
			// as that side's result.
			Slice currentSyncResult = Slice.makeSyncSlice(collector.getSyncData(), oldHead, metaData);
			dbEngine.store(currentSyncResult);
			if (doBranchUpdate)
			{
				// Warning states are updated before the head moves, one per merge commit.
				for (MergeWarnCommit cmt : collector.getSyncData())
				{
					updateWarning(cmt, collector.branchName);
				}
				dbEngine.setLastSlice(collector.branchName, currentSyncResult.getHash(),
						currentSyncResult.buildData);
			}
			return currentSyncResult.getHash();
		} else
		// concurrent modification: commencing resync
		{
			// Head moved: the merge commits already planned stand in for the other side, and only
			// the warning-level sync is redone against the new head.
			SyncBranchDataCollector newHeadDC = getBranchCollector(collector.branchName);
			SyncBranchDataCollector externalDC = new SyncBranchDataCollector(null, null)
			{

				@Override
				public SortedMap<String, String> getWarningStates(SliceStack stack)
						throws SvaceProjectException
				{
					// ===== Lame stub
					TreeMap<String, String> result = new TreeMap<String, String>();
					for (MergeWarnCommit cmt : collector.getSyncData())
					{
						result.put(cmt.getWarnID(), cmt.getHash().getAsciiHash());
					}
					return result;
				}
			};
			syncSlice(newHeadDC, externalDC, metaData, Solver.mine, true, allowRunsFastforward);
			// Repeats until the head seen equals the stored head.
			return updateBranchWithSyncData(newHeadDC, metaData, doBranchUpdate, allowRunsFastforward);
		}
	}

	/**
	 * Plans the sync of two collectors. It finds where their slice histories meet, chooses
	 * stay-still or fast-forward when one side has nothing new, and otherwise compares warning
	 * heads, solves conflicts and builds merge commits. With onlySyncAwailable the history search
	 * is skipped, both stacks stay null, and warning states come from the collectors alone.
	 */
	private void syncSlice(final SyncBranchDataCollector currentCollector,
			final SyncBranchDataCollector externalCollector, InfoData metaData, Solver solver,
			boolean onlySyncAwailable, boolean allowRunsFastforward) throws SvaceProjectException
	{

		SliceStack currentStack = null;
		SliceStack externalStack = null;
		if (!onlySyncAwailable)
		{
			// PHASE 1: find branching points

			// step 1: get branch head slices
			String currentHeadHash = currentCollector.getLastSlice(DBPool.this);
			String externalHeadHash = externalCollector.getLastSlice(DBPool.this);
			Slice current = currentHeadHash == null ? null : dbEngine.loadSlice(currentHeadHash);
			Slice external = externalHeadHash == null ? null : dbEngine.loadSlice(externalHeadHash);

			// Frontiers are keyed by slice height, so both sides can be walked down one height at
			// a time.
			TreeMap<Long, SliceStack> currentFrontier = new TreeMap<Long, SliceStack>();
			TreeMap<Long, SliceStack> externalFrontier = new TreeMap<Long, SliceStack>();

			if (current == null || external == null)
			{// 1.A: one or both timelines are empty -- fastforward or stay
				// still
				if (allowRunsFastforward)
				{
					// Fast-forwarding an empty side replays the other side's whole history,
					// unrolled from its base at height 0 up to its head.
					if (current == null)
					{
						if (external == null)
						{// no current, no external -- sync dataless
							currentCollector.stayStill(null);
							externalCollector.stayStill(null);
							return;
						} else
						{// current timeline has no data and
							// can safely be fastforwarded to external
							currentCollector.fastForward(externalCollector, unrollToDepth(new SliceStack(
									external, null), 0));
							externalCollector.stayStill(external.getHash());
							return;
						}
					} else
					{ // external history is null, but current is not --
						// so
						// we
						// can safely fastforward it
						currentCollector.stayStill(current.getHash());
						externalCollector.fastForward(currentCollector, unrollToDepth(
								new SliceStack(current, null), 0));
						return;
					}
				} else
				{// no data and no FF -- stand still and silent
					// Without fast-forward, both sides stay where they are, even when only one of
					// them is empty.
					currentCollector.stayStill(current == null ? null : current.getHash());
					externalCollector.stayStill(external == null ? null : external.getHash());
					return;
				}
			} else
			{ // 1.B: two timelines seem ok

				long currentFrontHead = current.height;
				long externalFrontHead = external.height;
				// The search starts at the higher head and walks down one height per step. A side
				// takes part only when its frontier holds a slice at that height. For example,
				// with heads at 5 and 3, heights 5 and 4 only advance the first side's frontier.
				long headFrontier = Math.max(currentFrontHead, externalFrontHead);
				currentFrontier.put(currentFrontHead, new SliceStack(current, null));
				externalFrontier.put(externalFrontHead, new SliceStack(external, null));
				boolean foundSyncPoint = false;
				while (headFrontier >= 0)
				{ // searching branching point
					SliceStack currentHead = currentFrontier.remove(headFrontier);
					SliceStack externHead = externalFrontier.remove(headFrontier);
					// Once the slices at this height are in sync, their childContainers hold each
					// side's slices after the common point, or null when a side has none.
					if (currentHead != null && externHead != null && currentHead.isSynced(externHead))
					{
						foundSyncPoint = true;
						currentStack = currentHead.childContainer;
						externalStack = externHead.childContainer;
						break;
					} else
					{
						// Neither side matched, so each side's slice at this height is replaced in
						// its frontier by its parents.
						processFront(currentHead, currentFrontier);
						processFront(externHead, externalFrontier);
					}
					headFrontier--;
				}
				// Reaching below height 0 without a match means the branches share no history.
				if (!foundSyncPoint)
				{
					throw new InternalSvaceProjectException(
							"Cannot perform merge: looks like given branches do not have common history");
				}
				// Unless runs may be fast-forwarded, a RUN slice on either side after the common
				// point rules out fast-forward, and the sides go to the warning-level merge
				// instead.
				boolean ffEnabled = true;
				if (!allowRunsFastforward)
				{
					for (SliceStack target : new SliceStack[]
					{ currentStack, externalStack })
					{
						while (target != null)
						{
							if (target.element.sliceType == Slice.SliceType.RUN)
							{
								ffEnabled = false;
								break;
							}
							target = target.childContainer;
						}
						if (!ffEnabled)
							break;
					}
				}
				if (ffEnabled)
				{
					// 1.C: last status was found: time for fastforward?
					if (currentStack == null)
					{
						if (externalStack != null)
						{// externalStack is ahead -- perform ff
							currentCollector.fastForward(externalCollector, externalStack);
							externalCollector.stayStill(external.getHash());
							return;
						} else
						{// no external and no current stacks -- stay still
							// Neither side has slices after the common point, so both keep their
							// heads.
							currentCollector.stayStill(current.getHash());
							externalCollector.stayStill(external.getHash());
							return;
						}
					} else
					{
						if (externalStack == null)
						{// current Stack is ahead -- perform ff
							currentCollector.stayStill(current.getHash());
							externalCollector.fastForward(currentCollector, currentStack);
							return;
						} else
						{// both stacks diverged -- perform merge
						}
					}
				}
			}
		}

		// Only warnings present on both sides with different last commits need merging.
		final Set<SharedWarningDifference> warnsToSync = listUnsyncedWarnings(currentCollector, currentStack,
				externalCollector, externalStack);

		final Set<Conflict> conflicts = new HashSet<Conflict>();

		for (SharedWarningDifference warndiff : warnsToSync)
		{
			conflicts.add(syncWarning(warndiff));
		}

		HashMap<String, Pair<WarnModification, WarnModification>> solution = new HashMap<String, Pair<WarnModification, WarnModification>>();
		// The branch names are passed so the solver can be given a source branch.
		if (!solveConflicts(new String[]
		{ currentCollector.branchName, externalCollector.branchName }, conflicts, solution, solver))
		{
			throw new SvaceProjectException("Synchronization conflicts were not solved",
					"Svace requires all conflicts to be solved to perform sync.");
		}

		// generating metacommit list
		Collection<MergeWarnCommit> syncCommits = new LinkedList<MergeWarnCommit>();
		// Each solved warning becomes one merge commit that maps each side's resulting commit hash
		// to its modification. When both sides end on the same hash, the TreeMap keeps only the
		// second entry.
		for (Map.Entry<String, Pair<WarnModification, WarnModification>> update : solution.entrySet())
		{
			String wid = update.getKey();
			Map<String, WarnModification> changes = new TreeMap<String, WarnModification>();
			changes.put(update.getValue().first().getActualCommit(), update.getValue().first());
			changes.put(update.getValue().second().getActualCommit(), update.getValue().second());
			MergeWarnCommit commit = new MergeWarnCommit(wid, metaData, changes);
			syncCommits.add(commit);
			// Merge commits are stored as soon as they are built, before either branch is updated.
			dbEngine.store(commit);
		}
		// When nothing differs, both sides stay at their actual heads.
		if (syncCommits.isEmpty())
		{ // no sync -- just stand still and silent
			Slice currentHead = currentCollector.actualHead;
			Slice externalHead = externalCollector.actualHead;

			currentCollector.stayStill(currentHead == null ? null : currentHead.getHash());
			externalCollector.stayStill(externalHead == null ? null : externalHead.getHash());
		} else
		{
			// Both sides receive the same merge commits, so they end up with equal warning heads.
			currentCollector.setSynchronized(syncCommits);
			externalCollector.setSynchronized(syncCommits);
		}

	}

	/**
	 * Merge-walks two maps sorted by warning id, each mapping a warning to its last commit. It
	 * returns the warnings present in both maps whose commits differ; warnings found in only one
	 * map are ignored.
	 */
	private Set<SharedWarningDifference> listUnsyncedWarnings(SyncBranchDataCollector branchA,
			SliceStack stackA, SyncBranchDataCollector branchB, SliceStack stackB)
			throws SvaceProjectException
	{
		Set<SharedWarningDifference> result = new TreeSet<SharedWarningDifference>(SharedWarningDifference
				.createComparator());
		SortedMap<String, String> branchAWarns = branchA.getWarningStates(stackA);// TODO:
		// retrieve
		// StackB In
		// 1-way
		// ff
		// listing
		// function
		SortedMap<String, String> branchBWarns = branchB.getWarningStates(stackB);
		Iterator<Map.Entry<String, String>> iterA = branchAWarns.entrySet().iterator();
		Iterator<Map.Entry<String, String>> iterB = branchBWarns.entrySet().iterator();

		// Both cursors start at the empty string, so the first round compares equal and advances
		// both maps. Example: A = {w1:c1, w2:c2} and B = {w2:c3} yields one difference, w2 with
		// [c2, c3].
		String currWarnA = "";
		String currCommA = "";

		String currWarnB = "";
		String currCommB = "";

		// merge-walk over both sorted maps
		while (true)
		{
			// compareTo may return any sign-bearing value, so it is clamped to -1, 0 or 1 for the
			// switch.
			int cmp = currWarnA.compareTo(currWarnB);
			if (cmp < 0)
			{
				cmp = -1;
			} else if (cmp > 0)
			{
				cmp = 1;
			}
			switch (cmp)
			{
			case -1:
				if (iterA.hasNext())
				{
					Map.Entry<String, String> next = iterA.next();
					currWarnA = next.getKey();
					currCommA = next.getValue();
				} else
				{
					// The walk stops as soon as either map runs out, because no later id can be
					// shared.
					return result;// end of set A -- retrun result :)
				}
				break;
			case 0:
				if (!currCommA.equals(currCommB))
				{
					result.add(new SharedWarningDifference(currWarnA, new String[]
					{ currCommA, currCommB }));
				}
				if (iterA.hasNext())
				{
					Map.Entry<String, String> next = iterA.next();
					currWarnA = next.getKey();
					currCommA = next.getValue();
				} else
				{
					return result;
				}
				if (iterB.hasNext())
				{
					Map.Entry<String, String> next = iterB.next();
					currWarnB = next.getKey();
					currCommB = next.getValue();
				} else
				{
					return result;
				}
				break;
			case 1:
				if (iterB.hasNext())
				{
					Map.Entry<String, String> next = iterB.next();
					currWarnB = next.getKey();
					currCommB = next.getValue();
				} else
				{
					return result;
				}
				break;
			}
		}
	}

	// TODO: handle delete state in the right way
	private Conflict syncWarning(SharedWarningDifference warndiff) throws SvaceProjectException
	{
		// step 1: get to common ancestor.
		// NOTE: graph-based analysis is needed. can't use simple
		// hierarchical
		// brute-force comparison in case of merges

		Map<String, CommitStack> knownCurrentCommits = new TreeMap<String, CommitStack>();
		// Breadth-first search backwards from both heads, one generation per side per round, until
		// a commit reached on one side is already known to the other. That shared commit is the
		// common ancestor.
		Map<String, CommitStack> knownExternalCommits = new TreeMap<String, CommitStack>();

		Collection<CommitStack> currentFrontier = new LinkedList<CommitStack>();
		Collection<CommitStack> externalFrontier = new LinkedList<CommitStack>();

		// Index 0 holds the current side's head commit and index 1 the external side's.
		currentFrontier.add(new CommitStack(warndiff.WarnCommitHashes[0], null));
		externalFrontier.add(new CommitStack(warndiff.WarnCommitHashes[1], null));

		CommitStack currentSearchResult = null;
		CommitStack externalSearchResult = null;

		search: while (true)
		{
			// Both frontiers running dry means the two heads share no ancestor.
			if (currentFrontier.isEmpty() && externalFrontier.isEmpty())
			{
				throw new InternalSvaceProjectException(
						"Svace tried to merge warning's states which do not had common ancestor. It's impossible");
			}
			List<CommitStack> nextFrontier = new LinkedList<CommitStack>();
			for (CommitStack stack : currentFrontier)
			{
				SvaceHash commitHash = SvaceHash.makeSvaceHash(stack.commitHash,
						SvaceObjectsType.WARNING_COMMIT);
				WarnCommit c = (WarnCommit) dbEngine.get(commitHash);
				if (c == null)
				{
					throw new InternalSvaceProjectException(
							(new StringBuilder("Inconsistent DB: failed to retrieve data <"))
									.append(commitHash).append(">").toString());
				}
				// The loaded commit is kept on the stack so unrollStack can read it without
				// fetching it again.
				stack.setCommit(c);
				// The current side is checked first in each round, so an ancestor both sides reach
				// in the same round is found here.
				if (knownExternalCommits.containsKey(stack.commitHash))
				{
					currentSearchResult = stack;
					externalSearchResult = knownExternalCommits.get(stack.commitHash);
					break search;
				} else
				{
					knownCurrentCommits.put(stack.commitHash, stack);
				}
				for (String parent : c.getParents())
				{
					// Each parent entry links back to the commit it came from, so the chain leads
					// from the ancestor to the head.
					nextFrontier.add(new CommitStack(parent, stack));
				}
			}
			currentFrontier = nextFrontier;
			nextFrontier = new LinkedList<CommitStack>();

			for (CommitStack stack : externalFrontier)
			{
				SvaceHash commitHash = SvaceHash.makeSvaceHash(stack.commitHash,
						SvaceObjectsType.WARNING_COMMIT);
				WarnCommit c = (WarnCommit) dbEngine.get(commitHash);
				if (c == null)
				{
					throw new InternalSvaceProjectException(
							(new StringBuilder("Inconsistent DB: failed to retrieve data <"))
									.append(commitHash).append(">").toString());
				}
				stack.setCommit(c);
				if (knownCurrentCommits.containsKey(stack.commitHash))
				{
					externalSearchResult = stack;
					currentSearchResult = knownCurrentCommits.get(stack.commitHash);
					break search;
				} else
				{
					knownExternalCommits.put(stack.commitHash, stack);
				}
				for (String parent : c.getParents())
				{
					nextFrontier.add(new CommitStack(parent, stack));
				}
			}
			externalFrontier = nextFrontier;
		}

		// step 2: unroll stacks back to their heads
		WarnModification currentMod = unrollStack(currentSearchResult);
		WarnModification externalMod = unrollStack(externalSearchResult);
		// The conflict pairs the current and external modifications, in that order, for one
		// warning.
		return (new Conflict(new WarnModification[]
		{ currentMod, externalMod }, warndiff.wid));
	}

	/**
	 * Replays the path from the common ancestor forward to the head, collecting attribute changes.
	 * The actual commit ends as the head's hash, or as the ancestor's when the head is the
	 * ancestor itself.
	 */
	private WarnModification unrollStack(CommitStack history) throws InternalSvaceProjectException
	{
		WarnModification result = new WarnModification();
		String parent = history.getCommit().getHash().getAsciiHash();
		result.setActualCommit(parent);
		history = history.child;
		while (history != null)
		{
			WarnCommit commit = history.getCommit();
			if (commit == null)
			{
				throw new InternalSvaceProjectException(
						"Svace forgot to fetch commit for warning history oO");
			}
			result.setActualCommit(commit.getHash().getAsciiHash());
			switch (commit.getCommitType())
			{
			// Run and hide commits change no attributes.
			case RUN:
			case HIDE:
				break;
			case MERGE:
				MergeWarnCommit mwc = (MergeWarnCommit) commit;
				// A merge commit reports the attributes it changed relative to the parent this
				// path came through.
				Map<String, String> doneAttributes = mwc.getAttributeChanges(parent);
				for (Map.Entry<String, String> attrChange : doneAttributes.entrySet())
				{
					result.setAttribute(attrChange.getKey(), attrChange.getValue());
				}
				break;
			case ATTRIBUTE:
				// An attribute commit's decoded data is applied as a whole.
				result.setAttributes(AttributeWarnCommit.decodeData(commit.getData()));
				break;
			default:
				throw new InternalSvaceProjectException(
						(new StringBuilder("Unsupported commit type: ")).append(commit).toString());
			}
			parent = commit.getHash().getAsciiHash();
			history = history.child;
		}
		return result;
	}

	/**
	 * Conflicts not already solved go to the solver in one call. Afterwards every conflict must
	 * hold its two solutions, which are collected by warning id.
	 */
	private boolean solveConflicts(String[] branches, Collection<Conflict> conflicts,
			HashMap<String, Pair<WarnModification, WarnModification>> solution, Solver solver)
			throws InternalSvaceProjectException
	{ // step 1: separate manual works
		HashSet<Conflict> manualConflicts = new HashSet<Conflict>();
		for (Conflict c : conflicts)
		{
			if (!c.isSolved())
			{
				manualConflicts.add(c);
			}
		}
		// step 2: try auto solve conflicts
		String goodSourceBranch = null;
		// The first non-empty name becomes the source branch; for example, names {null, dev} give
		// dev.
		for (String branch : branches)
		{
			if (branch != null && !branch.isEmpty())
			{
				goodSourceBranch = branch;
				break;
			}
		}

		if (!manualConflicts.isEmpty())
		{
			if (!solver.solve(manualConflicts, DBPool.this, goodSourceBranch))
			{
				return false;
			}
		}
		// step 3: collect solutions
		for (Conflict c : conflicts)
		{
			if (c.isSolved())
			{
				// A second solution for the same warning id is an error rather than an overwrite.
				if (solution.put(c.getWarnID(), new Pair<WarnModification, WarnModification>(c.solutions[0],
						c.solutions[1])) != null)
				{
					throw new InternalSvaceProjectException(
							"Internal merge error: inconsistent data; some modification we overridden");
				}

			} else
			{
				throw new InternalSvaceProjectException(
						"Conflict solver did not provide solutions for all conflicts");
			}
		}
		return true;
	}

	/**
	 * Puts each parent of the item into the frontier, keyed by height and linked to the item as
	 * its child. A null item, from a height where that side had no slice, adds nothing.
	 */
	private void processFront(SliceStack currentItem, TreeMap<Long, SliceStack> frontierCollector)
			throws SvaceProjectException
	{
		if (currentItem == null)
			return;
		for (String parentHashS : currentItem.element.getParents())
		{
			SvaceHash parentHash = SvaceHash.makeSvaceHash(parentHashS, SvaceObjectsType.WARNINGS_SLICE);
			Slice parent = (Slice) dbEngine.get(parentHash);
			if (parent == null)
			{
				throw new SvaceProjectException((new StringBuilder("Failed to get parent state <"))
						.append(parentHash).append("> for state <").append(currentItem.element.getHash())
						.append(">").toString(), "please check your db is in consistent state");
			} else
			{
				frontierCollector.put(parent.height, new SliceStack(parent, currentItem));
			}
		}
	}

	/**
	 * Planned outcomes of a sync: keep the head, fast-forward to the other side, or take merge
	 * commits.
	 */
	public enum MergeType
	{
		STILL, FAST_FORWARD, SYNC;
	}

	/**
	 * Picks the candidate parent slice whose history reaches the client's head by walking down
	 * from each candidate, breadth first, to the client's height. With no client head the first
	 * parent is returned; with a single parent it is returned directly.
	 */
	public SvaceHash selectParentSlice(List<SvaceHash> parents, SvaceHash clientHead)
			throws SvaceProjectException
	{
		if (parents.isEmpty())
		{
			return null;
		}
		if (clientHead == null)
		{
			return parents.get(0);
		}
		switch (parents.size())
		{
		case 0:
			return null;
		case 1:
			return parents.get(0);
		}
		Slice client = (Slice) getObject(clientHead);
		Queue<SliceStack> paths = new LinkedBlockingQueue<SliceStack>();

		for (SvaceHash parent : parents)
		{
			paths.add(new SliceStack((Slice) getObject(parent), null));
		}
		while (!paths.isEmpty())
		{
			SliceStack processing = paths.poll();
			// At the client's height only the client slice itself ends the search; other slices
			// there are dropped.
			if (processing.getHeight() == client.height)
			{
				if (processing.element.getHash().equals(clientHead))
				{
					// correct parent slice found, choosing its earliest
					// commit counting by parental hierarchy and returning it
					while (processing.hasChildChain())
					{
						processing = processing.childContainer;
					}
					// Returns the candidate at the top of the matching path, not the client slice.
					// For example, a candidate P at height 7 that reaches client head C at height
					// 5 gives P.
					return processing.element.getHash();
				} else
				{
					continue;
				}
			} else if (processing.getHeight() > client.height)
			{
				for (String parentStr : processing.element.getParents())
				{
					paths.add(new SliceStack(dbEngine.loadSlice(parentStr), processing));
				}
			}
		}
		// No candidate's history passed through the client's head.
		throw new InternalSvaceProjectException("Could not find timeline from current head to you state");
	}

	/**
	 * Stores the descriptor in its own locked transaction and returns the object that was stored.
	 */
	public ServerDescriptor addServerDescriptor(String host, int port, String path, String name, String branch)
			throws SvaceProjectException
	{
		dbEngine.lock();
		dbEngine.begin();
		try
		{
			ServerDescriptor result = new ServerDescriptor(name, host, port, path, branch);
			dbEngine.storeDescriptor(result);
			dbEngine.commit();
			return result;
		} finally
		{
			dbEngine.rollback();
		}
	}

	public List<ServerDescriptor> listServerDescriptors() throws SvaceProjectException
	{
		return dbEngine.listDescriptors();
	}

	/**
	 * Deletes every branch cloned from this remote, named with the descriptor name and a slash, in
	 * the same transaction as the descriptor. The result is the engine's answer for the
	 * descriptor.
	 */
	public boolean deleteServerDescriptor(String name) throws SvaceProjectException
	{
		dbEngine.lock();
		dbEngine.begin();
		try
		{// cleaning branches
			for (String existingBranch : listBranches().keySet())
			{
				if (existingBranch.startsWith((new StringBuilder(String.valueOf(name))).append("/")
						.toString()))
				{
					// The caller already holds the transaction, and remote names must be allowed
					// here.
					deleteBranch(existingBranch, true, true);
				}
			}
			boolean result = dbEngine.deleteServerDescriptor(name);
			dbEngine.commit();
			return result;
		} finally
		{
			dbEngine.rollback();
		}
	}

	/**
	 * Imports a pulled head as the remote clone branch named descriptor/branch. It then either
	 * syncs the local branch with it or replaces the local branch with a copy, all in one locked
	 * transaction. The clone is marked non-updatable, so a sync writes only the local side.
	 */
	public SyncData acceptPullAndSync(InfoData metaData, Solver solver, SvaceHash newHead,
			String remoteDescriptor, String remoteBranch, String localBranch, Runnable mergeInformer,
			DebugObject debug, boolean doSync) throws SvaceProjectException
	{// TODO: it does not select what we want. Options: local branch + cloned
	 // remote
		String remoteClone = (new StringBuilder(String.valueOf(remoteDescriptor))).append("/")
				.append(remoteBranch).toString();
		dbEngine.lock();
		try
		{
			dbEngine.begin();
			acceptPull(newHead, remoteClone);
			dbEngine.flush();
			if (mergeInformer != null)
			{
				// Runs after the pull is imported and before the local branch is touched.
				mergeInformer.run();
			}
			SyncData collector = new SyncData(localBranch, remoteClone);
			collector.setNonUpdatable(remoteClone);
			if (doSync)
			{
				// Inside the open transaction, with fast-forward over RUN slices allowed.
				syncBranch(collector, metaData, solver, new DebugObject(), true, true);
			} else
			{
				// deleting local branch before cloning the remote one into it
				try
				{
					deleteBranch(localBranch, true, false);
				} catch (BranchException e)
				{
					// "No such branch" exception is OK here, as it is used to
					// CREATE new
					// branch upon Pull operation
				}
				cloneBranch(remoteClone, localBranch, true);
			}
			dbEngine.commit();
			if (debug != null)
				debug.concurrentChange();
			return collector;
		} finally
		{
			dbEngine.rollback();
		}
	}

	/**
	 * Rebuilds the named branch so its head becomes newHead. If newHead descends from the old
	 * head, only the new slices are replayed; otherwise the branch is recreated and newHead's
	 * whole history is replayed.
	 */
	private void acceptPull(SvaceHash newHead, String branchName) throws SvaceProjectException
	{
		// step 2a: get current stack
		Slice newHeadSlice = newHead == null ? null : (Slice) getObject(newHead);
		SliceStack path = newHead == null ? null : new SliceStack(newHeadSlice, null);
		SvaceHash oldHead = null;
		try
		{
			// A missing branch leaves oldHead null and takes the full-rebuild path.
			oldHead = getHistoryHead(branchName).head;
		} catch (BranchException e)
		{
			// branch does not exist -- it is ok, it will be
			// recreated from scratch below
		}
		// With no new head, the branch is recreated empty, since replaying a null path does
		// nothing.
		if (newHead == null || oldHead == null)
		{
			if (path != null)
			{ // situation when git remote branch is empty was singled out due
				// to
				// missing objects exception
				path = unrollToDepth(path, 0);
			}
			dbEngine.deleteBranch(branchName);
			dbEngine.createBranch(branchName, null, null);
			replayStack(path, branchName);
			return;
		}

		Slice oldHeadSlice = (Slice) getObject(oldHead);
		// Walks newHead's history down to the old head's height to see whether it passes through
		// the old head.
		path = unrollToDepth(path, oldHeadSlice.height);
		if (!path.element.getHash().equals(oldHead))
		{ // rebase
			path = unrollToDepth(path, 0); // using nonzero does not work
			// properly for
			// Slices -- they get mixed up
		} else
		{ // fast-forward
			// The old head is already applied, so only the slices above it are replayed. For
			// example, with an old head at height 4 and a new head at 6, slices 5 and 6 are
			// replayed.
			path = path.childContainer;
			replayStack(path, branchName);
			return;
		}

		// rebase: just delete local branch or make a new empty branch, and
		// replay
		// history
		dbEngine.deleteBranch(branchName);
		dbEngine.createBranch(branchName, null, null);
		replayStack(path, branchName);
	}

	/**
	 * Extends the path downward by following each slice's first parent until the height is at most
	 * depth. It returns the new bottom, with the original path above it. Example: a head at height
	 * 3 and depth 0 add stacks for heights 2, 1 and 0.
	 */
	public SliceStack unrollToDepth(SliceStack path, long depth) throws SvaceProjectException
	{
		while (path.getHeight() > depth)
		{
			Iterator<String> parents = path.element.getParents().iterator();
			Slice nextSlice;
			if (parents.hasNext())
			{
				SvaceHash nextHash = SvaceHash.makeSvaceHash(parents.next(),
						SvaceObjectsType.WARNINGS_SLICE);
				nextSlice = (Slice) getObject(nextHash);
			} else
			{
				throw new InternalSvaceProjectException("Found non-base event in timeline with no parents");
			}
			path = new SliceStack(nextSlice, path);
		}
		return path;
	}

	/**
	 * Wraps replayStack in its own locked transaction.
	 */
	@Deprecated
	public void replayStack2(SliceStack path, String branchName) throws SvaceProjectException
	{// TODO: lock here, archive to replayStack for sync mode
		dbEngine.lock();
		dbEngine.begin();
		try
		{
			replayStack(path, branchName);
			dbEngine.commit();
		} finally
		{
			dbEngine.rollback();
		}
	}

	/**
	 * Walks from the given slice toward its children, applying each slice's commits to the branch
	 * and moving the head after every slice, so the head ends on the last slice replayed. A null
	 * path does nothing.
	 */
	private void replayStack(SliceStack path, String branchName) throws SvaceProjectException
	{
		while (path != null)
		{
			// fast-forwarding beahves like if it was just simple
			// set of commits
			Slice update = path.element;
			for (SvaceHash cmthash : update.getChangedWarnCommits())
			{
				WarnCommit cmt = (WarnCommit) getObject(cmthash);
				updateWarning(cmt, branchName);
			}
			dbEngine.setLastSlice(branchName, update.getHash(), update.buildData);
			path = path.childContainer;
		}
	}

	/**
	 * Follows previousRun links from the given run, or from the branch's last build, and collects
	 * at most count runs, newest first. It stops early at a run with no predecessor, so count 3 on
	 * a history of two runs gives two. A count of 0 or less gives an empty list.
	 */
	public LinkedList<Run> listSnapshots(String branch, String from, int count) throws SvaceProjectException
	{
		LinkedList<Run> result = new LinkedList<Run>();
		if (from == null)
		{
			from = dbEngine.getLastBuild(branch, false);
		}
		while (count-- > 0)
		{
			SvaceHash snapshotHash = SvaceHash.makeSvaceHash(from, SvaceObjectsType.ANALYSIS_RESULTS_V2);
			Run head = dbEngine.getSnapshotMetadata(snapshotHash);
			result.add(head);
			if (head.previousRun == null)
			{
				break;
			} else
			{
				from = head.previousRun.getAsciiHash();
			}
		}
		return result;
	}

	/**
	 * A null snapshot means the branch's last build.
	 */
	public SvaceDirectoryEntry listFiles(String branch, String snapshot) throws SvaceProjectException
	{
		if (snapshot == null)
		{
			snapshot = dbEngine.getLastBuild(branch, false);
		}
		return dbEngine.listFiles(snapshot);
	}

	public Set<String> getCheckerList(String snapshot) throws SvaceProjectException
	{
		return dbEngine.listCheckers(snapshot);
	}

	/**
	 * This pool keeps no files, so adding one always throws.
	 */
	@Override
	public SvaceHash addFile(File target, SvaceObjectsType fileType) throws SvaceProjectException
	{
		throw new SvaceProjectException((new StringBuilder(
				"Adding non-file object <")).append(fileType)
				.append("> as file: unsupported.").toString(), "Please do not do this.");
	}

}
