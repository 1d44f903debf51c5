/*
 * Implements the import progress listener with every callback empty, so it can be passed wherever
 * a listener is required but nothing should be reported.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.util;

public class FakeDBPoolProgressListener implements DBImportProgressListener {
	@Override
	public void init(int uniqueWarnings) {

	}

	@Override
	public void magicStep() {

	}

	@Override
	public void storeCommonStep() {

	}

	@Override
	public void storeLockStep() {

	}

	@Override
	public void extraStore(int phase) {

	}

	@Override
	public void complete() {

	}
}
