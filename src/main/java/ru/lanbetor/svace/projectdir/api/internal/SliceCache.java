/*
 * Caches slice descriptions keyed by the slice hash's ASCII form, loading each one through a
 * commits loader on a miss. The default constructor gives no timeout, so an entry stays until the
 * soft reference is cleared or a load fails.
 */
package ru.lanbetor.svace.projectdir.api.internal;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;

public class SliceCache extends Cache<SliceDescription> {

	/**
	 * A new loader is created on each call, but it is run only when the cache has no usable entry
	 * for this hash.
	 */
	public SliceDescription loadSliceCommits(ProjectDirectoryPool pool, SvaceHash sliceHash) throws SvaceAPIException {
		return super.getFromCache(sliceHash.getAsciiHash(), new SliceCommitsLoader(sliceHash, pool));
	}
}
