/*
 * Loadable results source; SvResAPI.readFile calls load() before exposing its projects.
 */
package ru.lanbetor.svace.svresapi;

import java.io.IOException;
import java.util.Iterator;

public interface SvResReader {
	void load() throws IOException, ClassNotFoundException;
	Iterator<ProjectResult> projectIterator();
}
