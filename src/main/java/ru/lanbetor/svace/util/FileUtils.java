package ru.lanbetor.svace.util;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.serialization.XStreamFormat;

/** File and path related utilities, often with
  * @link ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException wrapping adapter
  */
public class FileUtils {
	
	/** Adds newer entry to existing path-like string
	  * @param entry new entry to be added to head
	  * @param pathLike existing path string to be joined
	  * @param pathLike may be null
	  */
	public static String prependToPathLikeString(String entry, String pathLike)
	{
		// A null pathLike yields entry alone. On Unix "a" and "b:c" give "a:b:c", and an empty
		// pathLike leaves a trailing separator.
		if(pathLike == null)
			return entry;
		else
			return entry + File.pathSeparator + pathLike;
	}
	
	/** Adds newer entry to existing path-like string
	  * @param entry new entry to be added to head
	  * @param pathLike existing path string to be joined
	  * @param pathLike may be null
	  */
	public static String prependToPathLikeString(File entry, String pathLike)
	{
		return prependToPathLikeString(entry.getPath(), pathLike);
	}
	
	/**
	 * Join two path components in one: the absolute path of dir, the separator and fileName.
	 * 
	 * @param dir
	 * @param fileName
	 * @return path
	 */
	public static File createNewFileInDir(File dir, String fileName) {
		// fileName is appended as is, so separators or ".." in it are not resolved.
		File newFile = new File(dir.getAbsolutePath() + File.separator + fileName);
		return newFile;
	}

	/**
	 * Convert to absolute path if necessary
	 * 
	 * @param workingDir
	 * @param filePath
	 * @return path
	 */
	public static String combineSourcePath(String workingDir, String filePath) {
		boolean linuxAbsolutePath = filePath.startsWith("/");
		// Windows forms counted as absolute are a drive letter at index 1, as in "C:x" (more than
		// two characters needed), or a prefix of two backslashes.
		boolean windowsAbsolutePath = (filePath.length() > 2 && filePath
				.charAt(1) == ':' || filePath.startsWith("\\\\"));
		String absolutePath;// should it be canonicalized?
		if (windowsAbsolutePath || linuxAbsolutePath) {
			absolutePath = filePath;
		} else {
			// Relative paths are joined with "/" on every platform: "/home/u" and "src/a.c" give
			// "/home/u/src/a.c".
			absolutePath = workingDir + "/" + filePath;
		}

		return makeUniqueFilePath(absolutePath);
	}

	/**
	 * Git ls-files outputs files with it's own path format: /X_/path_to_file
	 * where X is disk letter
	 * 
	 * @param gitPath
	 * @return unified path
	 */
	public static String canonicalizeGitPath(String gitPath) {
		// Only uppercase drive letters match, and the first character is not checked.
		// "/C_/dir/f.c" becomes "C:/dir/f.c", keeping the slash after the underscore.
		if (gitPath.length() >= 4 && 
			gitPath.charAt(2) == '_' &&
			gitPath.charAt(1) >= 'A' && gitPath.charAt(1) <= 'Z' &&
			gitPath.charAt(3) == '/') {
			return (gitPath.charAt(1) + ":" + gitPath.substring(3));
		}
		return gitPath;
	}

	/**
	 * Resolves "." and ".." components of the path.<br>
	 * The path is returned unchanged if it has no such components.
	 * 
	 * @param path
	 * @return path without "." and ".." components
	 */
	public static String makeUniqueFilePath(String path) {
		if (path.isEmpty()) {
			return path;
		}
		// split takes a regex, so the Windows backslash must be escaped.
		String splitRegexp = File.separator.equals("\\") ? "\\\\" : File.separator;
		String[] parts = path.split(splitRegexp);
		StringBuilder sb = new StringBuilder();
		// split drops trailing empty strings, so a trailing separator is remembered here and
		// restored when rebuilding.
		boolean endsWithSep = File.separator.equals(path.substring(path.length() - 1));
		// components collected from the end of the path
		List<String> filteredRevParts = CollectionUtils.createArrayList();
		int ignoreNum = 0;
		boolean hasDots = false;
		// Components are walked from the end so each ".." cancels the next real component to its
		// left. "a/b/../c" keeps c, counts one skip, drops b and keeps a, giving "a/c". A ".."
		// with nothing left to cancel is dropped, so "../x" becomes "x".
		for (int i = parts.length - 1; i >= 0; i--) {
			String part = parts[i];
			if (part.equals(".")) {
				hasDots = true;
			} else if (part.equals("..")) {
				ignoreNum++;
				hasDots = true;
			} else if (ignoreNum > 0 && !(i == 0 && part.isEmpty())) {
				ignoreNum--;
			} else {
				// The empty first component left by a leading separator is kept, so "/a/../b"
				// rebuilds to "/b".
				filteredRevParts.add(part);
			}
		}
		// Without "." or ".." the input is returned as is, doubled separators included.
		if (!hasDots) {
			return path;
		}
		for (int i = filteredRevParts.size() - 1; i >= 0; i--) {
			sb.append(filteredRevParts.get(i));
			if (i > 0 || endsWithSep) {
				sb.append(File.separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Holds the list passed in without copying it.
	 */
	public static class EnumerateUniformRes {
		public final List<File> fileList;
		public EnumerateUniformRes(List<File> fileList) {
			this.fileList = fileList;
		}
	}
	
	public static EnumerateUniformRes enumerateUniformSbaFilesRec(File dir) throws IOException {
		List<File> spotBugsResultsList = enumerateFilesRec(dir, new SpotBugsResultsFilenameFilter());
		return new EnumerateUniformRes(spotBugsResultsList);
	}

	/**
	 * Enumerates all files for project under dir which satisfy specified filter.
	 * 
	 * @param dir
	 * @param filter
	 * @return enumerated module files
	 * @throws IOException
	 */
	public static EnumerateUniformRes enumerateUniformModuleFilesRec(
			File dir, FilenameFilter filter)
			throws IOException {
		List<File> irList = enumerateFilesRec(dir, filter);
		return new EnumerateUniformRes(irList);
	}

	public static EnumerateUniformRes enumerateUniformCSAResultPlistFilesRec(File dir) throws IOException {
		List<File> plistList = enumerateFilesRec(dir, new ClangStaticAnalyzerPlistResultsFilenameFilter());
		return new EnumerateUniformRes(plistList);
	}
	

	/**
	 * Recursively enumerates files in the directory without resolving symlinks.<br>
	 * Non-directories are not allowed.<br>
	 * It invokes enumerateFilesDirect() with predefined filter.
	 * @throws IOException 
	 * 
	 * @param dir
	 */
	public static List<File> enumerateFilesRec(final File dir,
			final FilenameFilter filter) throws IOException {
		// Only a directory is accepted here, unlike enumerateFilesDirect, which also takes a
		// single file.
		if (!dir.isDirectory()) {
			throw new IOException( "Not a directory: " + dir);
		}
		final TreeSet<String> restrictedDirs =new TreeSet<String>(Arrays.asList(new String[] {".svn", ".git", ".svace-dir"}));
		// Directories must pass this filter or listFiles would drop them before recursion. The
		// caller's filter is applied only to non-directories.
		return enumerateFilesDirect(dir, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File child = new File(dir, name);
				if(child.isDirectory() )
				{
					if(restrictedDirs.contains(name)) return false;
					// A directory holding svace-dir.version is skipped whatever its name.
					if(new File(child, "svace-dir.version").isFile()) return false;
					return true;
				}
				return filter.accept(dir, name);
			}
		});
	}

	/**
	 * Recursively enumerates files in the directory without resolving symlinks.<br>
	 * Non-directories are allowed.<br>
	 * Given path may be relative or direct.<br>
	 * <br>
	 * Symlinks (including recursive) are allowed.
	 * 
	 * @param path
	 * @param filter
	 * @return 
	 * @throws IOException 
	 */
	private static List<File> enumerateFilesDirect(
			File path, FilenameFilter filter) throws IOException {
		// remember absolute canonical files
		Set<File> revisitedDirs = CollectionUtils.createLinkedHashSet();
		return enumerateFilesDirectImpl(path, revisitedDirs, filter);
	}


	/**
	 * Depth-first walk behind enumerateFilesDirect. Each directory is keyed by its canonical
	 * parent plus its own name. A symlink loop such as a/link -> a therefore yields the key a/link
	 * again at a/link/link, and recursion stops one level down.
	 */
	private static List<File> enumerateFilesDirectImpl(
			File path,
			Set<File> revisitedDirs, FilenameFilter filter) throws IOException {
		List<File> result = new ArrayList<File>();
		if (path.isDirectory()) {
			File absPath = getCanonicalFileEx(path)
					.getAbsoluteFile();
			// don't process already seen canonical dir
			if (!revisitedDirs.add(absPath)) {
				return result;
			}

			File[]  srcList = path.listFiles(filter);

			// listFiles returns null when the directory cannot be read; that becomes an exception
			// rather than an empty result.
			if (srcList == null) 
				throw new IOException( "Can't access a directory: "
						+ path);

			for (File file : srcList) {
				if (file.isDirectory()) {
					result.addAll(enumerateFilesDirectImpl(file, 
							revisitedDirs, filter));

				} else {
					result.add(file);
				}
			}
			return result;
		} else {
			ShorthandUtils.check(filter.accept(path.getParentFile(), path
					.getName()), path.toString());

			result.add(path);
			return result;
		}
	}

	/**
	 * Returns file with canonical parent directory.<br>
	 * The name of the file itself is not resolved.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static File getCanonicalFileEx(File file) throws IOException {
		// Only the parent is canonicalized; the last name stays unresolved even if it is a
		// symlink. A path with no parent is returned unchanged.
		return file.getParent() == null ?
				file : new File(file.getParentFile().getCanonicalFile(), file.getName());
	}
	
	/**Checkes files for equality
	  * @param file1
	  * @param file2
	  * @return true if files contents are equal
	  */
	public static boolean isDuplicates(File file1, File file2) {
		BufferedInputStream bis1 = null;
		BufferedInputStream bis2 = null;
		try {
			bis1 = new BufferedInputStream(new FileInputStream(file1));
			bis2 = new BufferedInputStream(new FileInputStream(file2));
			byte[] buffer1 = new byte[8192];
			byte[] buffer2 = new byte[8192];
			while (true) {
				int read1 = bis1.read(buffer1);
				int read2 = bis2.read(buffer2);
				if (read1 != read2)
					return false;
				// Both streams return -1 at end, so equal counts with no earlier mismatch mean
				// equal contents.
				if (read1 <= 0)
					return true;
				// Whole buffers are compared, not just read1 bytes. Bytes past read1 are left from
				// an earlier round in which both buffers already matched, so they do not change
				// the result.
				if (!Arrays.equals(buffer1, buffer2))
					return false;
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (bis1 != null)
					bis1.close();
				if (bis2 != null)
					bis2.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**Non-alphanumeric characters allowed in legal paths
	  */
	private static final Set<Character> legalChars = CollectionUtils.createHashSet();
	static {
		legalChars.add('/');
		legalChars.add('\\');
		legalChars.add('.');
		legalChars.add('!');
	}

	/**
	 * @param path
	 *            path to convert to the legal path
	 * @return the converted legal path
	 */
	public static String convertToLegalPath(String path) {
		boolean isLegal = isLegalPath(path);
		if (isLegal) {
			return path;
		} else {
			return convertToLegalPathImpl(path);
		}
	}

	public static boolean isLegalPath(String path) {
		for (int i = 0; i < path.length(); i++) {
			char ch = path.charAt(i);
			// Any Unicode letter or digit passes, not only ASCII; the empty string counts as
			// legal.
			if (!Character.isLetterOrDigit(ch) && !legalChars.contains(ch)) {
				return false;
			}
		}
		return true;
	}

	private static String convertToLegalPathImpl(String path) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char ch = path.charAt(i);
			convertChar(sb, ch);
		}
		return sb.toString();
	}

	private static void convertChar(StringBuilder out, char ch) {
		if (!Character.isLetterOrDigit(ch) && !legalChars.contains(ch)) {
			// Each other character becomes two letters: low four bits added to 'A', code/16 added
			// to 'H'. Space (32) becomes "AJ" and '_' (95) becomes "PM". Both outputs are
			// uppercase letters only for codes below 304.
			int code = (int) ch;
			char ch1 = (char) ('A' + code % 16);
			char ch2 = (char) ('H' + (code / 16));
			out.append(ch1);
			out.append(ch2);
		} else {
			out.append(ch);
		}
	}

	/**Counts lines in source
	  * @param currFile source file
	  * @return source file lines count
	  */
	private static int countFileLines(File currFile) {
		int currLineNum = 0;
		BufferedReader input = null;
		try {
			String line = null;
			input = new BufferedReader(new FileReader(currFile));
			while ((line = input.readLine()) != null) {
				currLineNum++;
			}
		} catch (FileNotFoundException ex) {
			CommonSvLogUtils.writeExceptionToErrLog(
					"An error occurred while accessing file '"
							+ currFile.getPath() + "'.", ex);
			// After a read error, the count of lines read so far is returned.
			currLineNum = 0;
		} catch (IOException ex) {
			CommonSvLogUtils.writeExceptionToErrLog(
					"An error occurred while accessing file '"
							+ currFile.getPath() + "'.", ex);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				CommonSvLogUtils.writeExceptionToErrLog(
						"An error occurred while accessing file '"
								+ currFile.getPath() + "'.", ex);
			}
		}

		return currLineNum;
	}

	public static String readSingleLineFromFile(File file) {
		return readSingleLineFromFile(file, "UTF-8");
	}
	

	public static String readSingleLineFromFile(File file, String encoding) {
		// Returns null both for an empty file and for any I/O failure, including a missing file or
		// an unknown encoding name.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding))) {
			return br.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public static List<String> readFileLineByLine(File file) {
		return readFileLineByLine(file, "UTF-8");
	}
	/**Reads file contents to list of lines
	  * @param file source file
	  * @return file contents as strings list 
	  */
	public static List<String> readFileLineByLine(File file, String encoding) {
		List<String> result = CollectionUtils.createArrayList();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			String line = null;
			// readLine strips line terminators, so original line endings are lost.
			while ((line = br.readLine()) != null) {
				result.add(line);
			}
			return result;
		} catch (IOException e) {

			throw new SvaceProjectException(
					"IO error: " + e.getMessage(),
					"Some problem with file system or svace directory content", e);
		} finally {
			closeStream(br, "Could not close stream for " + file);
		}
	}

	public static class SourceCodeStat {
		/**
		 * sourceLineNum is fixed at construction, while filesNum can be updated later.
		 */
		public final long sourceLineNum;
		public int filesNum;

		public SourceCodeStat(long sourceLineNum, int filesNum) {
			super();
			this.sourceLineNum = sourceLineNum;
			this.filesNum = filesNum;
		}

	}

	/**Tests if location is from C file
	  * @param loc location
	  * @return true if source in C
	  */
	public static boolean isCFile(SourceLocation loc) {
		// Case-sensitive suffix test, so ".C" does not match.
		return loc.getSourceFile().endsWith(".c");
	}

	/**Removes analysis directory content.<br>
	  * The directory itself is kept.
	  * @param annotDir analysis directory
	  */
	public static void clearFilesAtFolder(File annotDir) {
		try {
			org.apache.commons.io.FileUtils.cleanDirectory(annotDir);
		} catch (IOException e) {
			// Failures are printed, not thrown, so callers cannot tell whether the directory was
			// cleared.
			e.printStackTrace(SvLog.error);
		}
	}

	/**Copies single file from source to destination disk
	  * @param in source
	  * @param out destination
	  */
	public static void copyFile(File in, File out) {
		// Parent directories are created first, and any copy failure is rethrown unchecked.
		out.getParentFile().mkdirs();
		try {
			IO.copyFile(in, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes UTF-8 up to end of stream and leaves the stream open for the caller.
	 */
	public static String readInputStream(InputStream is) throws IOException {
		char[] buffer = new char[1024];
		StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(is, "UTF-8");
		for (;;) {
			int rsz = in.read(buffer, 0, buffer.length);
			if (rsz < 0)
				break;
			out.append(buffer, 0, rsz);
		}
		return out.toString();
	}

	public static String readFile(File f) throws IOException {
		FileInputStream iStream = new FileInputStream(f);
		try {
			FileChannel fc = iStream.getChannel();
			// The whole file is mapped and decoded with the platform default charset, not UTF-8.
			// FileChannel.map refuses sizes above Integer.MAX_VALUE.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			iStream.close();
		}
	}

	/**If there is enough disk free space for given snapshots list
	  * @param outputDirectory potential results location
	  * @param modList module snapshots list
	  * @return true if there is enough disk space for given snapshots 
	  */
	public static boolean isEnoughFreeDiskSpace(File outputDirectory, Iterable<File> modList) {
		if (CommonStaticScope.getSettings().CHECK_FREE_DISK_SPACE.isOn()) {
			long modListTotalSize = 0;

			do {
				// getUsableSpace gives 0 for a path that does not exist, so the check first climbs
				// to the nearest existing ancestor. If none exists the loop ends and the check
				// passes.
				if (outputDirectory.exists()) {
					// there is such an option which uses serialization by
					// xstream
					long annotationSizeMultiplerEstimate;
					if(CommonStaticScope.getSettings().COMPRESS_ANNOTATIONS.isOn()) {
						annotationSizeMultiplerEstimate = 3L;
					} else if(CommonStaticScope.getSettings().USE_XML_SERIALIZATION.isOn()){
						annotationSizeMultiplerEstimate = 100L;
					} else {
						annotationSizeMultiplerEstimate = 10L;
					}
					for (File mod : modList)
						modListTotalSize += mod.length();

					if (modListTotalSize * annotationSizeMultiplerEstimate > outputDirectory
							.getUsableSpace()) {

						System.err.println("Low disk space, analysis may take more than "
								+ modListTotalSize * annotationSizeMultiplerEstimate
								/ 1024 / 1024 + "MB.");

						System.err.println("Please free more space.");
						System.err.println("CHECK_FREE_DISK_SPACE option can be turned off in settings.txt to skip this check.");
						return false;
					}
					return true;
				} else {
					outputDirectory = outputDirectory.getParentFile();
				}

			} while (outputDirectory != null);
		}
		return true;
	}

	/**Create directories structure at destination disk with given project name
	  * @param path root path
	  * @param subdirName first generated directory name
	  * @return first generated directory with created project figure
	  */
	public static File getOrMakeSubdirDirWithProjectName(File path, String subdirName) {
		File pdir = new File(path, subdirName);
		File dir = new File(pdir, CommonStaticScope.getRunEnv().getProjectName());
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				SvLog.error.println("Error creating output directory");
				// Returns null, not an exception, when the directories cannot be created.
				return null;
			}
		}
		return dir;
	}

	/**Tests if file has one of given extensions and starts with given magic numbers
	  * @param dir parent directory location
	  * @param name shorthand filename
	  * @param header magic numbers
	  * @param extensions list of extensions
	  * @return true if file headers equals
	  */
	public static boolean acceptFileWithExtAndHeader(File dir, String name, byte[] header,
			String... extensions) {
		File file = new File(dir, name);
		if (!file.isFile()) {
			return false;
		}
		boolean ok = false;
		for (String extension : extensions) {
			// Suffix match only, so extension "c" also matches "abc". With no extensions nothing
			// is accepted.
			if (name.endsWith(extension)) {
				ok = true;
				break;
			}
		}
		if (!ok) {
			return false;
		}
		boolean res = false;
		try (InputStream is = new FileInputStream(file)) {
			byte[] sign = new byte[header.length];
			// One read may return fewer bytes than the header, and a short file is then rejected.
			// An empty header reads zero bytes and accepts any file with a matching extension.
			int nRead = is.read(sign);
			if (nRead != header.length) {
				return false;
			}
			res = Arrays.equals(header, sign);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	/**Closes i/o stream with exceptions handling
	  * @param resource i/o stream
	  * @param messageForErr error message to pass
	  */
	public static void closeStream(Closeable resource, String messageForErr) {
		try {
			// A null resource is ignored. Close failures are logged and swallowed so they do not
			// hide an exception already in flight.
			if (resource != null) {
				resource.close();
			}
		} catch (IOException e) {
			CommonSvLogUtils.writeExceptionToErrLog(messageForErr, e);
		}
	}

	/**Check file location for existance
	  * @param path file path
	  * @return filesystem path or error
	  */
	public static File getFileAndCheckForExistance(String path) {
		// Null yields null. Directories are rejected like missing files.
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.isFile()) {
			throw new RuntimeException("File " + path + " not found.");
		}
		return file;
	}

	/**Save line to path
	  * @param file destination file
	  * @param str string to write
	  */
	public static void writeStringToFile(File file, String str) {
		BufferedWriter writer = null;
		try {
			// FileWriter uses the platform default charset and truncates an existing file.
			// Failures are only logged.
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(str);
		} catch (IOException ex) {
			CommonSvLogUtils.writeExceptionToErrLog(
					"An error occurred while accessing file '"
							+ file.getPath() + "'.", ex);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				CommonSvLogUtils.writeExceptionToErrLog(
						"An error occurred while accessing file '"
								+ file.getPath() + "'.", ex);
			}
		}
	}
	
	/**Serialize the object
	  * @param obj object to serialize
	  * @param file file to save object
	  * @param cause error message prefix
	  * @param advice advice shown on error
	  */
	public static void serializeObjectByXstream(Object obj, File file, String cause, String advice) {
		XStream xstream = XStreamFormat.createXstream();
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			file.getParentFile().mkdirs(); // if mkdirs() fail we generate FileNotFoundException in following operation	

			fos = new FileOutputStream(file);
			// writer for output stream with explicitly specified encoding
			OutputStreamWriter wtr = new OutputStreamWriter(fos, "UTF8");
			oos = xstream.createObjectOutputStream(wtr);
			oos.writeObject(obj);
			oos.flush();
		}  catch (Exception e) {
			throw new SvaceProjectException(cause + e.getMessage(), advice, e);
		} finally {
			// Closing the object stream also closes the writer and file stream beneath it. The file
			// stream is closed on its own too, for when the object stream was never made.
			closeStream(oos, "Could not close serialization stream for " + file);
			closeStream(fos, "Could not close serialization stream for " + file);
		}
	}
	
	/**Deserialize the object
	  * @param file file with object
	  * @param cause error message prefix
	  * @param advice advice shown on error
	  * @return serialized object
	  */
	public static Object readSerialyzedObjectByXstream(File file, String cause, String advice) {
		XStream xstream = XStreamFormat.createXstream();
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// reader for input stream with explicitly specified encoding
			InputStreamReader rdr = new InputStreamReader(fis, "UTF8");
			ois = xstream.createObjectInputStream(rdr);
			return ois.readObject();
		} catch (Exception e) {
			throw new SvaceProjectException(cause + e.getMessage(), advice,	e);
		} finally {
			closeStream(ois, "Could not close serialization stream for " + file);
			closeStream(fis, "Could not close serialization stream for " + file);
		}
	}

	/**Save object to disk
	  * @param obj object to save
	  * @param file file to save object
	  * @param cause error message prefix
	  * @param advice advice shown on error
	  */
	public static void serializeObject(Object obj, File file, String cause, String advice) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			file.getParentFile().mkdirs(); // if mkdirs() fail we generate FileNotFoundException in following operation	

			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			oos.flush();
		} catch (Exception e) {
			throw new SvaceProjectException(cause + e.getMessage(), advice, e);
		} finally {
			closeStream(oos, "Could not close serialization stream for " + file);
			closeStream(fos, "Could not close serialization stream for " + file);
		}
	}
	
	/**Reads streamed object
	  * @param is object steam
	  * @param cause error message prefix
	  * @param advice advice shown on error
	  * @return resulting object
	  */
	public static Object readSerialyzedObject(InputStream  is, String cause, String advice) {
		// The stream is not closed here; the File overload closes it in its finally block.
		try {
			ObjectInputStream oin = new ObjectInputStream(is);
			Object obj = oin.readObject();
			return obj;
		} catch (Exception e) {
			throw new SvaceProjectException(cause + e.getMessage(), advice, e);
		}
	}

	/**Read single object from file
	  * @param file object file
	  * @param cause error message prefix
	  * @param advice advice shown on error
	  * @return object
	  */
	public static Object readSerialyzedObject(File file, String cause, String advice) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return readSerialyzedObject(is, cause, advice);
		} catch (Exception e) {
			throw new SvaceProjectException(cause + e.getMessage(), advice,e);
		} finally  {
			closeStream(is, "Could not close serialization stream for " + file);
		}
	}

	/**Appends single line to target file
	  * @param file target file
	  * @param line single line
	  */
	public static void appendLineToFile(File file, String line) {
		// Always "\n" whatever the platform, appended to the end of the file.
		try (Writer output = new BufferedWriter(new FileWriter(file, true))) {
			output.write(line + "\n");
		} catch (IOException e) {
			throw new SvaceProjectException("Error of reading to file "
					+ file.getName() + ": "
					+ e.getMessage(), "", e);
		}
	}

	/**Deletes existing file at target disk
	  * @param file file to delete
	  * @return true if successfully deleted
	  */
	public static boolean deleteFile(File file) {
		boolean success = true;
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				success &= deleteFile(f);
		}
		// &= keeps deleting after a failure, and the result is false if any entry was not deleted.
		success &= file.delete();
		return success;
	}

	/**Clears directory
	  * @param file  dir
	  * @param deleteDirItself delete the directory itself too
	  * @return flag
	  */
	public static boolean deleteDirectoryContent(File file, boolean deleteDirItself) {
		boolean success = true;
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				success &= deleteFile(f);
		}
		// When file is not a directory and deleteDirItself is false, nothing is deleted and true
		// is returned.
		if (deleteDirItself) {
			success &= file.delete();
		}

		return success;
	}

	/**Move file only
	  * @param src source path
	  * @param dst destination path
	  * @return true if successful
	  */
	public static boolean moveOnlyFile(File src, File dst) {
		boolean success = true;
		// Only files move. The source directory tree stays behind.
		if (src.isDirectory()) {
			for (File subSrc : src.listFiles()) {
				File subDst = new File(dst, subSrc.getName());
				success &= moveOnlyFile(subSrc, subDst);
			}
		} else {
			// createPath makes the missing parents of dst. An existing dst is replaced.
			if (!dst.exists())
				FileUtils.createPath(dst);
			try  {
				Files.move(src.toPath(), dst.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				SvLog.console.println("Failed to move " + src.getAbsolutePath()
						+ " to " + dst.getAbsolutePath());
				SvLog.error.print(e.getMessage());
				success = false;
			}
		}

		return success;
	}

	/**Create local warning reproduction dir
	  * @param fileName full warnings file path
	  * @return created directory
	  */
	public static File createDirForReprWarn(String fileName) {
		File reprDir = new File(fileName);
		// Old contents are removed so the directory starts empty. A failed delete throws rather
		// than mixing old and new data.
		if (reprDir.exists()) {
			if (!deleteFile(reprDir)) {
				String message = "Can't delete old data from directory for warnings reproducing.";
				throw new SvaceIllegalStateException(message);
			}
		}
		reprDir.mkdirs();
		return reprDir;
	}

	/**Collect analysis dir files for diagnostic
	  * @param files
	  */
	public static void saveForSCGAnalysis(Set<File> files) {
		if (CommonStaticScope.saveSvaceObjs()) {
			File reprDir = CommonStaticScope.getReprDir();
			for (File f : files) {
				String absp = f.getAbsolutePath();
				File tmpDir = reprDir;
				// The path after ".svace-dir" and its separator is rebuilt under the repro dir one
				// directory at a time. Existing copies are overwritten.
				String path = absp.substring(absp.indexOf(".svace-dir")
						+ ".svace-dir".length() + 1);
				int sepPos;
				while ((sepPos = path.indexOf(File.separator)) != -1) {
					String dir = path.substring(0, sepPos);
					tmpDir = FileUtils.createNewFileInDir(tmpDir, dir);
					tmpDir.mkdir();
					path = path.substring(sepPos + 1);
				}
				try {
					File newF = FileUtils.createNewFileInDir(tmpDir, path);
					Files.copy(f.toPath(), newF.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					SvLog.console
							.println("Bytecode files: Problem detected: " + e.getMessage());
				}
			}
		}
	}

	/**Collect analysis dir files for diagnostic
	  * @param obj
	  */
	public static void saveForSCGAnalysis(File obj) {
		if (CommonStaticScope.saveSvaceObjs()) {
			String absp = obj.getAbsolutePath();
			String path = absp.substring(absp.indexOf(".svace-dir")
					+ ".svace-dir".length() + 1);
			File reprDir = CommonStaticScope.getReprDir();
			int lastSep = path.lastIndexOf(File.separator);
			if (lastSep != -1)
				reprDir = FileUtils.createNewFileInDir(reprDir, path.substring(0, lastSep));
			
			if(!reprDir.exists() )
				reprDir.mkdirs();
				
			File target = FileUtils.createNewFileInDir(reprDir, 
					path.substring(lastSep + 1));
			try {
				// There is no REPLACE_EXISTING here, so an existing target makes the copy fail and
				// the error is only logged.
				Files.copy(obj.toPath(), target.toPath());
			} catch (IOException e) {
				SvLog.error
						.println("Build object files: Problem detected: " + e.getMessage());
			}
		}
	}

	
	/**
	 * Unlike the other overloads, this one does not check saveSvaceObjs. Sources are stored flat
	 * by file name, so same-named sources overwrite each other.
	 */
	public static void saveForSCGAnalysis(String path2source) {
		File reprDir = CommonStaticScope.getReprDir();
		File sourceDir = FileUtils.createNewFileInDir(reprDir, "source");
		if (!sourceDir.exists())
			sourceDir.mkdir();
		int sepPos = path2source.lastIndexOf(File.separator);
		if (sepPos == -1) {
			/**
			 * return for weird path without separator in name
			 */
			return;
		}
		File src = new File(path2source);
		if (src.exists()) {
			String sourceName = path2source.substring(sepPos + 1);
			File dst = FileUtils.createNewFileInDir(sourceDir, sourceName);
			try {
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				SvLog.console
						.println("Local source files: Problem detected: " + e.getMessage());
			}
		} else {
			// Sources not found locally are only recorded, one path per line appended to
			// copy_us.log. createNewFile does nothing if the log exists.
			File logFile = FileUtils.createNewFileInDir(sourceDir,
					"copy_us.log");
			path2source = path2source + "\n";
			try {
				logFile.createNewFile();
				Files.write(Paths.get(logFile.getAbsolutePath()), Utils.toUTF8(path2source),
						StandardOpenOption.APPEND);
			} catch (IOException e) {
				SvLog.console
						.println("Remote source files: Problem detected: " + e.getMessage());
			}

		}
	}

	/**Prepare directory structure for file save
	  * @param file file to save
	  */
	public static void createPath(File file) {
		File parentDir = file.getParentFile();
		List<File> dirs = CollectionUtils.createArrayList();
		while (parentDir != null && !parentDir.exists()) {
			dirs.add(parentDir);
			parentDir = parentDir.getParentFile();
		}
		// Missing ancestors were gathered bottom-up, so they are created in reverse, top first.
		// mkdir results are not checked.
		for (int i = dirs.size() - 1; i >= 0; --i) {
			File dir = dirs.get(i);
			dir.mkdir();
		}
	}

	/**Delete file
	  * @param dir parent directory of the file
	  * @param fileName file shorthand name
	  * @return reference
	  */
	public static File deleteFile(File dir, String fileName) {
		File fileRef = new File(dir, fileName);
		// The delete result is ignored, and the reference is returned whether or not the file
		// existed.
		fileRef.delete();
		return fileRef;
	}

	/**Saves string to disk without throwing exception
	  * @param name string location
	  * @param str string to save
	  * @param errorPrefix error pattern
	  */
	public static void saveStringInFileSafe(File name, String str, String errorPrefix) {
		try  {
			Utils.saveUTF8StringInFile(name, str);
		} catch (IOException e) {
			SvLog.error.println(errorPrefix + name);
			e.printStackTrace();
		}
	}

	/**Removes files from location
	  * @param root source
	  * @param removeOnlyEmpty flag
	  * @throws Exception uncaught exceptions
	  */
	public static void removeAll(Path root, final boolean removeOnlyEmpty) throws Exception {
		SimpleFileVisitor<Path> deleteVisitor = new SimpleFileVisitor<Path>() {
			@Override 
			public FileVisitResult visitFile(Path filePath,
					BasicFileAttributes attrs) throws IOException {
				
				File fileFile = filePath.toFile();
				
				// With removeOnlyEmpty set, only zero-length files are deleted. Other files stay
				// and keep their directories alive.
				if (!removeOnlyEmpty || (fileFile.length()== 0)) 
					fileFile.delete();
				return FileVisitResult.CONTINUE;
			}

			@Override 
			public FileVisitResult postVisitDirectory(Path dir,
					IOException ioe) throws IOException {
				// An error while listing a directory aborts the whole walk instead of skipping
				// that directory.
				if (ioe != null)
					throw ioe;
				
				try {
					// This runs after all children are visited, so an emptied directory is
					// removed, root included.
					Files.delete(dir);
				} catch (DirectoryNotEmptyException e) { 
					// directories with remaining files are kept
				}
				return FileVisitResult.CONTINUE;
			}
		};

		Files.walkFileTree(root, deleteVisitor);
	}

}
