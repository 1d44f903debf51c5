/*
 * JUnit 3 base case whose setUp sends all SvLog output to a null stream, then runs the moreSetUp()
 * hook.
 */
package ru.lanbetor.svace.helpers;

import junit.framework.TestCase;

import ru.lanbetor.svace.log.SvLog;

public class InitSvLogTestCase extends TestCase {
	@Override
	protected void setUp() {
		SvLog.allLogsToNullStream();
		moreSetUp();
	}

	protected void moreSetUp() {
	}
}
