/*
 * JUnit 3 tests of the SvaceProjectDir path helpers on a fixed slash-separated path. They check
 * the directory itself, the settings.txt and warn-settings.txt paths under it, the name taken from
 * the parent folder, and the preset prefix for a null, an empty and a named preset.
 */
package ru.lanbetor.svace.projectdir;

import java.io.File;

import junit.framework.TestCase;

public class SvaceProjectDirTest extends TestCase {

	public void testGetPath() {
		File file = new File("/aaa/bbb/ccc/.svace_dir");
		SvaceProjectDir projectDir = new SvaceProjectDir(file);
		assertEquals(file, projectDir.getPath());
	}

	public void testGetConfigPath() {
		File file = new File("/aaa/bbb/ccc/.svace_dir");
		SvaceProjectDir projectDir = new SvaceProjectDir(file);
		// The expected strings use / as the separator, so these checks hold only where File uses
		// /.
		assertEquals("/aaa/bbb/ccc/.svace_dir/settings.txt", projectDir.getConfigPath().getPath());
	}

	public void testGetWarningConfigPath() {
		File file = new File("/aaa/bbb/ccc/.svace_dir");
		SvaceProjectDir projectDir = new SvaceProjectDir(file);
		// Expects no preset prefix, so it relies on SVACE_CONFIG_PRESET_NAME being unset or empty
		// when the test runs.
		assertEquals("/aaa/bbb/ccc/.svace_dir/warn-settings.txt", projectDir.getWarningConfigPath().getPath());
	}

	public void testGetName() {
		File file = new File("/aaa/bbb/ccc/.svace_dir");
		SvaceProjectDir projectDir = new SvaceProjectDir(file);
		// ccc is the parent folder of .svace_dir, and getName returns the parent folder's name.
		assertEquals("ccc", projectDir.getName());
	}

	public void testGetConfigPresetPrefix() {
		assertEquals("", SvaceProjectDir.getConfigPresetPrefix(null));
		assertEquals("", SvaceProjectDir.getConfigPresetPrefix(""));
		assertEquals("aaa-", SvaceProjectDir.getConfigPresetPrefix("aaa"));
	}

}
