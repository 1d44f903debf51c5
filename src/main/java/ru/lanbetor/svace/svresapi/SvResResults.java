package ru.lanbetor.svace.svresapi;

import java.util.Iterator;

/**
 * Holds a format version and the project results it carries.
 */
public interface SvResResults {
	SvResVersion getVersion();
	Iterator<ProjectResult> projectIterator();
}
