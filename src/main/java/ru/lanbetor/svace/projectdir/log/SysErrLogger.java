/*
 * PrintStreamLogger bound to SvLog's console stream and SvLog's error stream.
 */
package ru.lanbetor.svace.projectdir.log;

import ru.lanbetor.svace.log.SvLog;

public class SysErrLogger extends PrintStreamLogger {

	public SysErrLogger() {
		super(SvLog.console, SvLog.error);
	}
}
