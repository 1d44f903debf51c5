/*
 * Holds the locations a run uses, read from environment variables set by the svace scripts, along
 * with the project name, the output directory and an optional config preset. loadSvaceDirEnvVars
 * sets the distribution directory and the two config directories, and ends the process if any of
 * them is missing; it then sets the preset when one is given. setProjectNameAndOutputDir records
 * the project outputs and registers a log-file provider with CommonSvLogUtils. Most tool paths are
 * rebuilt on each call from the distribution directory and the build host triple in the global
 * settings, so they reflect whatever those hold at call time. Config file lookups add the preset
 * prefix only to the warning settings file.
 */
package ru.lanbetor.svace.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.FilesProvider;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;

/**
 * Class which encapsulates various locations where configs and binaries are stored. They are taken from environment
 * variables defined in svace scripts.
 *
 */
public class RunEnvironment {
	private File svaceDist;
	private File svaceSystemConfigDir;
	private File svaceGlobalConfigDir;
	/**
	 * Empty until setProjectNameAndOutputDir runs; the log provider returns null if this is null.
	 */
	private String projectName = "";
	/**
	 * Null until setProjectNameAndOutputDir runs; getOutputDir checks it, and the log provider
	 * returns null while it is unset.
	 */
	private File outputDir = null;
	private File dataDir = null;
	/**
	 * Defaults to the current working directory until setSvaceTrunkDir replaces it.
	 */
	private File svaceTrunkDir = new File(".");
	private ProjectDirectorySession session;
	/**
	 * Empty means no preset. setConfigPresetName never stores null or empty, so
	 * getConfigPresetPrefix can call isEmpty without a null check.
	 */
	private String configPresetName = "";
	/**
	 * Built by setFilesProvider and stays null until setProjectNameAndOutputDir runs.
	 */
	private FilesProvider analysisLogFilesProvider = null;

	public File getSvaceDist() {
		return svaceDist;
	}

	public String getProjectName() {
		return projectName;
	}

	public File getSvaceTrunkDir() {
		return svaceTrunkDir;
	}

	public File getSvaceBinDepsDir() {
		// Resolved under the trunk directory, not under the distribution directory.
		return new File(svaceTrunkDir, "svace-binary-deps-lfs");
	}

	public File getSvaceSystemConfigDir() {
		return svaceSystemConfigDir;
	}

	public File getSvaceGlobalConfigDir() {
		return svaceGlobalConfigDir;
	}

	public File getSvaceLibDir() {
		return new File(svaceDist, "lib");
	}

	public File getDistroBuildConfigPath() {
		return FileUtils.getFile(svaceDist, "scripts", "config.json");
	}

	private DistroBuildConfig distroBuildConfig;

	/**
	 * Loads the distro build config on first use and caches it.
	 */
	public DistroBuildConfig getDistroBuildConfig() {
		// The config is read from scripts/config.json only on first use; later changes to
		// svaceDist do not reload it.
		if (distroBuildConfig == null) {
			distroBuildConfig = DistroBuildConfig.load(getDistroBuildConfigPath());
		}
		return distroBuildConfig;
	}

	public ProjectDirectorySession getSvaceProjectSession() {
		return session;
	}

	public void setProjectNameAndOutputDir(String projectName, File outputDir, File dataDir) {
		this.projectName = projectName;
		this.outputDir = outputDir;
		this.dataDir = dataDir;
		// The provider must exist before it is handed to CommonSvLogUtils on the next line.
		setFilesProvider();
		CommonSvLogUtils.setFilesProvider(analysisLogFilesProvider, true);
	}

	private void setFilesProvider() {
		// The anonymous provider reads projectName and outputDir from the enclosing instance on
		// each call, so later changes to these fields show up in the paths it returns.
		analysisLogFilesProvider = new FilesProvider() {
			@Override
			public File getOutputFile(String subFolderName, String logSuffix) {
				if (projectName == null || outputDir == null) {
					return null;
				}
				// Creates the subfolder as a side effect. For example, outputDir /out, subfolder
				// logs, project p and suffix .log give /out/logs/p.log.
				new File(outputDir, subFolderName).mkdirs();
				return new File(outputDir, subFolderName + "/" + projectName + logSuffix);
			}

			@Override
			public File getOutputFile(String logSuffix) {
				if (projectName == null || outputDir == null) {
					return null;
				}
				// Creates the output directory if needed. For example, project p with suffix .txt
				// gives outputDir/p.txt.
				outputDir.mkdirs();
				return new File(outputDir, projectName + logSuffix);
			}
		};
	}

	public void setSvaceDist(File svaceDist) {
		this.svaceDist = svaceDist;
	}

	public void setSvaceSystemConfigDir(File svaceSystemConfigDir) {
		this.svaceSystemConfigDir = svaceSystemConfigDir;
	}

	public void setSvaceGlobalConfigDir(File svaceGlobalConfigDir) {
		this.svaceGlobalConfigDir = svaceGlobalConfigDir;
	}

	public void setProjectDirectorySession(ProjectDirectorySession session) {
		this.session = session;
	}

	public void setSvaceTrunkDir(File svaceTrunkDir) {
		this.svaceTrunkDir = svaceTrunkDir;
	}

	private String getConfigPresetName() {
		return configPresetName;
	}

	private String getConfigPresetPrefix() {
		// With preset fast the prefix is "fast-", so warn-settings.txt becomes
		// fast-warn-settings.txt. With no preset the name is left unchanged.
		return configPresetName.isEmpty() ? configPresetName : configPresetName + "-";
	}

	public File getSystemConfigFile(String fileName) {
		// Only the warning settings file is preset-specific; every other name resolves directly in
		// the system config directory.
		if (fileName.equals("warn-settings.txt")) {
			fileName = getConfigPresetPrefix() + fileName;
		}
		return new File(getSvaceSystemConfigDir(), fileName);
	}

	public File getSystemConfigFileAndCheckPresets(String fileName) {
		File file = getSystemConfigFile(fileName);
		// A missing preset file is reported, but the path is still returned to the caller.
		checkThatPresetFileIsExist(getConfigPresetName(), file, "system");
		return file;
	}

	public File getGlobalConfigFile(String fileName) {
		// Applies the same preset renaming as getSystemConfigFile, but resolves the name in the
		// global config directory.
		if (fileName.equals("warn-settings.txt")) {
			fileName = getConfigPresetPrefix() + fileName;
		}
		return new File(getSvaceGlobalConfigDir(), fileName);
	}

	static public void checkThatPresetFileIsExist(final String configPresetName,
			final File warnSettingsFile, final String configFileName) {
		// Without a preset nothing is checked. With one, a missing file only prints a console
		// message, and nothing is thrown.
		if (configPresetName != null && !configPresetName.isEmpty()) {
			if (!warnSettingsFile.exists()) {
				final String checkPrompt = "No warning " + configFileName + " file for preset '" + configPresetName
						+ "': ";
				SvLog.console.println(checkPrompt + warnSettingsFile.getPath());
			}
		}
	}

	public void setConfigPresetName(String name) {
		// A null or empty name leaves any earlier preset in place rather than clearing it.
		if (name != null && !name.isEmpty()) {
			configPresetName = name;
		}
	}

	public FilesProvider getFilesProvider() {
		return analysisLogFilesProvider;
	}

	/**
	 * Needs to have called {@link RunEnvironment#setProjectNameAndOutputDir} before
	 */
	public File getOutputDir() {
		// check only logs a failed assertion when assertions are disabled, so this can still
		// return null if the setter was never called.
		ShorthandUtils.check(outputDir != null);
		return outputDir;
	}

	public File getDataDir() {
		// no check, may be null
		return dataDir;
	}

	/**
	 * @return dist_dir/compilers/clang-<номер версии>-<host triple>
	 */
	public File getClangDir() {
		// The clang version is fixed here. With host triple T the result is
		// dist/compilers/clang-12-T.
		String clangVer = "12";
		return FileUtils.getFile(getSvaceDist(), "compilers",
				"clang-" + clangVer + "-" + getDistroHostTriple());
	}

	/**
	 * @return dist_dir/compilers/golangc-<host triple>
	 */
	public File getGoCompilerDir() {
		return FileUtils.getFile(getSvaceDist(), "compilers", "golangc-" + getDistroHostTriple());
	}

	/**
	 * @return dist_dir/compilers/clang-<номер версии>-<host triple>/bin/clang
	 */
	public File getClangExe() {
		return FileUtils.getFile(getClangDir(), "bin", "clang");
	}

	public File getExternalToolsDir() {
		return new File(getSvaceDist(), "external-tools");
	}

	public File getJavaHome() {
		return FileUtils.getFile(getExternalToolsDir(), getDistroHostTriple(), "jre17");
	}

	public File getJavaExe() {
		return FileUtils.getFile(getJavaHome(), "bin", "java");
	}

	public int getJavaVersion() {
		// Matches the jre17 directory used by getJavaHome.
		return 17;
	}

	public File getSpotBugsHome() {
		return new File(getSvaceDist(), "spotbugs");
	}

	/**
	 * Returns dist_dir/share/java directory, the path to directory is returned
	 * regardless whether the directory exists or not.
	 */
	public File getTagsJavacHome() {
		return FileUtils.getFile(getSvaceDist(), "share", "java");
	}

	public File getTagsJavacJar() {
		return new File(getTagsJavacHome(), "tags-javac.jar");
	}

	// TODO: Refactor
	public String getExeName(String exePathWithoutExt) {
		// Non-Windows hosts get the path back unchanged.
		if (!isWindowsDistro()) {
			return exePathWithoutExt;
		}

		File basePathFile = new File(exePathWithoutExt);
		String basePathDir = basePathFile.getParent();
		String baseName = basePathFile.getName();

		int lastDot = baseName.lastIndexOf('.');
		// A dot after the first character counts as an extension, so tool.cmd is kept as is. A
		// name such as tool or .hidden gets .exe appended, so bin/tool becomes bin/tool.exe.
		if (lastDot > 0) {
			return exePathWithoutExt;
		}

		String name = baseName + ".exe";
		// A bare name has no parent, so it is returned without joining.
		if (basePathDir != null) {
			return Utils.getPath(basePathDir, name);
		} else {
			return name;
		}
	}

	public String getDistroHostTriple() {
		// Read from the global settings on every call, not cached in this object.
		return CommonStaticScope.getSettings().BUILD_HOST.getVal();
	}

	/**
	 * A triple ending in -windows selects Windows naming for executables and for the Python path.
	 */
	public boolean isWindowsDistro() {
		// TODO: Refactor
		return getDistroHostTriple().endsWith("-windows");
	}

	public boolean is32bitDistro() {
		// A triple beginning with x86- counts as 32-bit; any other prefix does not.
		return getDistroHostTriple().startsWith("x86-");
	}

	public File getZstdExe() {
		return FileUtils.getFile(getExternalToolsDir(), getDistroHostTriple(), "zstd", "zstd");
	}

	public File getPythonExe() {
		// Windows builds keep python.exe at the top of python-3.8; other builds use bin/python3
		// inside it.
		return FileUtils.getFile(getExternalToolsDir(), getDistroHostTriple(), "python-3.8",
		        isWindowsDistro() ? "python.exe" : "bin/python3");
	}

	/**
	 * Reads environment variables set by svace run script and initializes
	 * the corresponding locations.
	 */
	public void loadSvaceDirEnvVars() {
		// The three required variables are set first and the optional preset last, so the process
		// exits before any preset is applied if a required variable is missing.
		setUpDistPath();
		setUpSystemConfig();
		setUpGlobalConfig();
		setUpPresetConfig();
	}

	private void setUpDistPath() {
		String svacePath = System.getenv("SVACE_DIST");
		if (svacePath == null || svacePath.isEmpty()) {
			System.err.println("Internal error: SVACE_DIST environment variable not specified");
			// Ends the whole JVM with status 1, so no caller ever continues with an unset
			// distribution directory.
			System.exit(1);
		}
		File svaceDirFile = new File(svacePath);
		setSvaceDist(svaceDirFile);
	}

	private void setUpSystemConfig() {
		String svaceSettingsPath = System.getenv("SVACE_SYSTEM_CONFIG");
		if (svaceSettingsPath == null || svaceSettingsPath.isEmpty()) {
			System.err.println("Internal error: SVACE_SYSTEM_CONFIG environment variable not specified");
			System.exit(1);
		}
		File svaceSettingsDirFile = new File(svaceSettingsPath);
		setSvaceSystemConfigDir(svaceSettingsDirFile);
	}

	private void setUpGlobalConfig() {
		String svaceSettingsPath = System.getenv("SVACE_GLOBAL_CONFIG");
		if (svaceSettingsPath == null || svaceSettingsPath.isEmpty()) {
			System.err.println("Internal error: SVACE_GLOBAL_CONFIG environment variable not specified");
			System.exit(1);
		}
		File svaceSettingsDirFile = new File(svaceSettingsPath);
		setSvaceGlobalConfigDir(svaceSettingsDirFile);
	}

	private void setUpPresetConfig() {
		String configPresetName = System.getenv("SVACE_CONFIG_PRESET_NAME");
		// An unset or empty preset keeps the default empty name.
		if (configPresetName == null || configPresetName.isEmpty()) {
			// not an error
			return;
		}
		setConfigPresetName(configPresetName);
	}
}
