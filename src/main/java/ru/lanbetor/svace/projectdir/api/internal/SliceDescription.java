/*
 * Holds the result of loading one slice: the warn commits it changed and the hashes of its parent
 * slices.
 */
package ru.lanbetor.svace.projectdir.api.internal;

import java.util.Collection;
import java.util.List;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;

public class SliceDescription {

	public final Collection<WarnCommit> commits;
	/**
	 * Despite the singular name, this holds every parent slice hash, in the order the slice lists
	 * them.
	 */
	public final List<SvaceHash> parent; 

	public SliceDescription(Collection<WarnCommit> commits, List<SvaceHash> parent) {
		this.commits = commits;
		this.parent = parent;
	}
}
