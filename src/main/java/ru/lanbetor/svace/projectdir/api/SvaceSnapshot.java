package ru.lanbetor.svace.projectdir.api;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Run;

/**
 * Read-only view of a Run as strings: its hash, its previous run's hash, name, author, time and
 * source data hash.
 */
public class SvaceSnapshot {
	public final String id;
	public final String parent_id;
	public final String description;
	public final String user;
	public final String date;
	public final String sourceData;

	
	SvaceSnapshot(Run run) {
		id = run.getHash().getAsciiHash();
		// A run with no previous run gives a null parent_id.
		parent_id = run.previousRun == null ? null : run.previousRun.getAsciiHash();
		description = run.name;
		user = run.metaData.author;
		// The date is the unixTime value's toString.
		date = run.metaData.unixTime.toString();
		// Null when the run has no source data.
		sourceData = run.sourceData == null ? null : run.sourceData.getAsciiHash();
	}
}
