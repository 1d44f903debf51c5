/*
 * Loads a JSON object from a file once through load and reads version and git revision fields from
 * it, joining them into a display string.
 */
package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

import ru.lanbetor.svace.version.SvaceVersion;

public class DistroBuildConfig {

	private final Map<String, ?> cfg;
	
	private DistroBuildConfig(Map<String, ?> cfg) {
		this.cfg = cfg;
	}
	
	public static DistroBuildConfig load(File path) {
		try (FileReader in = new FileReader(path, StandardCharsets.UTF_8)) {
			// A top-level value that is not an object fails this cast with ClassCastException,
			// which the catch does not wrap.
			Map<String, ?> cfg = (Map<String, ?>) JSONValue.parseWithException(in);
			return new DistroBuildConfig(cfg);
		} catch (IOException | ParseException e) {
			throw new RuntimeException("Failed to load '" + path + "'", e);
		}
	}

	public SvaceVersion getSvaceVersion() {
		return SvaceVersion.fromString((String)cfg.get("svace_version"));
	}
	
	public Optional<String> getSvaceGitRevision() {
		String rev = (String)cfg.get("svace_git_revision");
		// The key must be present; an empty value means no revision is known.
		return rev.isEmpty() ? Optional.empty() : Optional.of(rev);
	}
	
	public Optional<String> getSvaceGitRevisionDate() {
		String date = (String)cfg.get("svace_git_revision_date");
		return date.isEmpty() ? Optional.empty() : Optional.of(date);
	}
	
	public String getFullSvaceVersion() {
		// With revision "abc" and date "d" the text is "<version> (git rev abc d)"; an empty
		// revision gives "(git rev unknown)"; a non-empty revision needs a non-empty date, since
		// get() throws on empty.
		String gitInfo = getSvaceGitRevision().
				map(rev -> rev + " " + getSvaceGitRevisionDate().get()).
				orElse("unknown");
		return getSvaceVersion().toString() + " (git rev " +  gitInfo + ")";
	}
	
}
