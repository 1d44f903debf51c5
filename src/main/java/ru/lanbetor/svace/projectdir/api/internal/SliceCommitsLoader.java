/*
 * Loads a slice from the pool and resolves its data into a description for the slice cache. It
 * fetches each changed warn commit by hash, in the order the slice lists them, and turns the
 * parent names into slice-typed hashes.
 */
package ru.lanbetor.svace.projectdir.api.internal;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;

class SliceCommitsLoader implements Callable<SliceDescription> {

	private final SvaceHash sliceHash;
	private final ProjectDirectoryPool pool;

	public SliceCommitsLoader(SvaceHash sliceHash, ProjectDirectoryPool pool) {
		this.sliceHash = sliceHash;
		this.pool = pool;
	}

	@Override
	public SliceDescription call() throws Exception {
		LinkedList<WarnCommit> result = new LinkedList<WarnCommit>();
		// The object stored under this hash must be a slice; otherwise the cast throws, and the
		// cache reports the failure as a load error.
		Slice current = (Slice) pool.getObject(sliceHash);
		for (SvaceHash warnCommitHash : current.getChangedWarnCommits()) {
			WarnCommit wc = (WarnCommit) pool.getObject(warnCommitHash);
			result.add(wc);
		}
		List<SvaceHash> parents = new LinkedList<SvaceHash>();
		for (String parent : current.getParents()) {
			// Parents are stored as strings and are converted back into hashes of the
			// warnings-slice type.
			parents.add(SvaceHash.makeSvaceHash(parent, SvaceObjectsType.WARNINGS_SLICE));
		}
		return new SliceDescription(result, parents);
	}
}
