/*
 * Turns mangled C++ symbol names into readable text, and answers questions about what kind of
 * class member a symbol is, by piping each request as one line through a pool of long-running
 * external demangler processes. Public methods either return non-"_Z" names unchanged or prefix
 * the name with a query tag ("x:", "q:", "c:", "y:" and so on) and pass it to
 * demangleSynchronized. That method checks a shared cache, and on a miss demangleImpl borrows a
 * process from the queue, writes one line and reads one line back. The pool grows lazily up to
 * PROCESS_NUM processes, and a failed start is queued as an empty Optional so later callers fail
 * instead of waiting. Settings read when a process starts choose between svacefilt and c++filt,
 * and between the patched and regular c++filt.
 */
package ru.lanbetor.svace.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.lanbetor.svace.exception.SvaceCriticalRuntimeException;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.containers.SimpleCache;
import ru.lanbetor.svace.util.debug.NonDeterministic;

public class CppFiltWrapper {

	enum ProcedureType { Ctor, CCtor, Dtor, AssignOp, Other }

	/**
	 * The codes of the first six constants are the same prefixes that defineMemberType looks for
	 * in a "q:" reply.
	 */
	enum ClassMemberType {
		Ctor          ("c"),
		CCtor         ("cC"),
		MoveCtor      ("cM"),
		AssignOp      ("a"),
		MoveAssignOp  ("aM"),
		Dtor          ("d"),
		Other         ("?");
		private final String code;

		ClassMemberType(String code) {
			this.code = code;
		}
	}

	/**
	 * Read once when the class loads; it caps how many tool processes takeFiltProcess will ever
	 * start.
	 */
	private static int PROCESS_NUM = CommonStaticScope.getSettings().THREAD_NUMBER.getVal();

	private static class CppFiltProcess {
		final Process filtProc;
		final BufferedReader input;
		final OutputStream out;

		/**
		 * Both branches start the tool, then read its stdout as UTF-8 and write requests to its
		 * stdin; only the program path and arguments differ.
		 */
		CppFiltProcess() throws IOException {
			if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
				String toolName = "svacefilt";
				File toolFolder = buildChildFolder(CommonStaticScope.getRunEnv().getClangDir(), "bin");
				File llvmToolFile = new File(toolFolder, toolName);
				String[] llvmCmd = {llvmToolFile.getAbsolutePath(), "--no-strip-underscore"};
				filtProc = Runtime.getRuntime().exec(llvmCmd);
				input = new BufferedReader(new InputStreamReader(filtProc.getInputStream(), StandardCharsets.UTF_8));
				out = filtProc.getOutputStream();
			} else {
				String distroHost = CommonStaticScope.getSettings().BUILD_HOST.getVal();
				String initialToolName = "c++filt";
				String patchedToolName = "c++filt-patched";
				File toolFolder = buildChildFolder(CommonStaticScope.getRunEnv().getSvaceDist(), "external-tools", distroHost, "bin");
				File regToolFile = new File(toolFolder, initialToolName);
				File patchedToolFile = new File(toolFolder, patchedToolName);
				File toolFile;
				// If the patched binary is missing, the setting is switched off for the whole run,
				// and testSpecific's require checks that setting.
				if (CommonStaticScope.getSettings().USE_NEW_DEMANGLER.isOn()) {
					toolFile = patchedToolFile;
					if (!toolFile.exists()) {
						SvLog.warning.println("Warning: cannot find patched c++filt binary. Using standard c++filt");
						toolFile = new File(toolFolder, initialToolName);
						CommonStaticScope.getSettings().USE_NEW_DEMANGLER.setVal(false);
					}
				} else {
					toolFile = regToolFile;
					// When neither binary exists, the missing regular path is still run and exec
					// fails with IOException, which startCppFilt turns into an empty Optional.
					if (!toolFile.exists() && patchedToolFile.exists()) {
						SvLog.warning.println("Warning: cannot find regular c++filt binary. Using patched c++filt");
						toolFile = patchedToolFile;
					}
				}
				String[] cmd = {toolFile.getAbsolutePath(), "-p", "-i", "-n", "-s", "gnu-v3"};
				filtProc = Runtime.getRuntime().exec(cmd);
				input = new BufferedReader(new InputStreamReader(filtProc.getInputStream(), StandardCharsets.UTF_8));
				out = filtProc.getOutputStream();
			}
		}
	}
	/**
	 * Idle processes wait here; an empty Optional marks a failed start and is re-queued by unwrap,
	 * so every later taker also fails instead of blocking.
	 */
	private static final LinkedBlockingQueue<Optional<CppFiltProcess>> filtProcesses = new LinkedBlockingQueue<>();
	/**
	 * Counts processes started or being started; a slot is reserved before the start is tried and
	 * is never given back.
	 */
	private static final AtomicInteger numProc = new AtomicInteger(0);
	/**
	 * Frames each request and reply as one line, and is also the text demangleImpl rejects inside
	 * names.
	 */
	private static final String newLine = System.getProperty("line.separator");

	private static final String nonVirtualThunkTo = "non-virtual thunk to ";
	private static final String virtualThunkTo = "virtual thunk to ";
	public static boolean isThunk(String demangledName)
	{
		return demangledName.startsWith(nonVirtualThunkTo) || demangledName.startsWith(virtualThunkTo);
	}

	//consider making multi-level cache
	private static final SimpleCache<String, String> names = SimpleCache.create(CommonStaticScope.getSettings().CPPFILT_CACHE_SIZE.getVal());

	/**
	 * With svacefilt off, "main" comes back as "main" without calling a process; with svacefilt
	 * on, every name goes to the tool.
	 */
	public static String demangle(String mangledName) {

		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOff() && !mangledName.startsWith("_Z")) {
			// names without the _Z prefix are treated as C names
			return mangledName;
		} else {
			return demangleSynchronized(mangledName);
		}
	}

	public static String demangleFull(String mangledName) {

		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOff() && !mangledName.startsWith("_Z")) {
			// names without the _Z prefix are treated as C names
			return mangledName;
		} else {
			// The tag is removed only if the reply still begins with it, so a reply without it is
			// returned as is.
			String ans = demangleSynchronized("x:" + mangledName);
			if (ans.startsWith("x:"))
				ans = ans.substring(2);
			return ans;
		}
	}

	public static boolean testCtor(String mangledName)
	{
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			// A "cC" or "cM" reply also starts with "c", so copy and move constructors count as
			// constructors here.
			return demangleSynchronized("q:" + mangledName).startsWith("c");
		} else {
			return testSpecific("c:", mangledName);
		}
	}

	public static boolean testDtor(String mangledName)
	{
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			return demangleSynchronized("q:" + mangledName).startsWith("d");
		} else {
			return testSpecific("d:", mangledName);
		}
	}

	public static boolean testCopyCtor(String mangledName)
	{
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			return demangleSynchronized("q:" + mangledName).startsWith("cC");
		} else {
			return testSpecific("y:", mangledName);
		}
	}

	public static boolean testMoveCtor(String mangledName)
	{
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			return demangleSynchronized("q:" + mangledName).startsWith("cM");
		} else {
			return false;
		}
	}

	public static boolean testAssignmentOp(String mangledName)
	{
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			// An "aM" reply also starts with "a", so move assignment counts too.
			return demangleSynchronized("q:" + mangledName).startsWith("a");
		} else {
			return testSpecific("a:", mangledName);
		}
	}

	public static boolean testMoveAssignmentOp(String mangledName) {
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			return demangleSynchronized("q:" + mangledName).startsWith("aM");
		} else {
			return false;
		}
	}

	public static ClassMemberType defineMemberType(String mangledName)
	{
		// The two-letter prefixes are tested before their one-letter forms, since "cM" would
		// otherwise match "c"; without svacefilt the result is always Other.
		if (CommonStaticScope.getSettings().USE_SVACEFILT.isOn()) {
			String res = demangleSynchronized("q:" + mangledName);
			if (res.startsWith("cC"))
				return ClassMemberType.CCtor;
			if (res.startsWith("cM"))
				return ClassMemberType.MoveCtor;
			if (res.startsWith("c"))
				return ClassMemberType.Ctor;
			if (res.startsWith("aM"))
				return ClassMemberType.MoveAssignOp;
			if (res.startsWith("a"))
				return ClassMemberType.AssignOp;
			if (res.startsWith("d"))
				return ClassMemberType.Dtor;
		}
		return ClassMemberType.Other;
	}

	/**
	 * The patched c++filt answers the tagged query with a line, and only the exact reply "yes"
	 * counts as true.
	 */
	private static boolean testSpecific(String prefix, String mangledName)
	{
		ShorthandUtils.require(CommonStaticScope.getSettings().USE_NEW_DEMANGLER.isOn());
		if (!mangledName.startsWith("_Z")) {
			// names without the _Z prefix are treated as C names
			return false;
		} else {
			String res = demangleSynchronized(prefix + mangledName);
			return res.equals("yes");
		}
	}

	/**
	 * No lock is held, so two threads can both miss the cache and both run the tool for the same
	 * key; the key keeps its query tag, so "q:" and plain answers never collide.
	 */
	@NonDeterministic
	private static String demangleSynchronized(String mangledName) {

		String cachedName = names.get(mangledName);
		if (cachedName != null)
			return cachedName;
		
		String name = demangleImpl(mangledName);

		// Fallback answers such as "<unknown>" are cached too, so a failed name is not retried.
		names.put(mangledName, name);
			
		return name;
	}
	
	private static File buildChildFolder(File base, String... paths) {
		File res = base;
		for (String path: paths) {
			res = new File(res, path);
		}
		return res;
	}

	/**
	 * The empty Optional is put back before throwing, so the next taker blocked in take wakes up
	 * and fails as well.
	 */
	private static CppFiltProcess unwrap(Optional<CppFiltProcess> p) {
		if (p.isEmpty()) {
			filtProcesses.add(p);
			throw new SvaceCriticalRuntimeException("Detected failure of c++filt (re)start");
		}
		return p.get();		
	}
	
	private static Optional<CppFiltProcess> startCppFilt() {
		try {
			return Optional.of(new CppFiltProcess());
		} catch(IOException ioe) {
			SvLog.error.println("ERROR! Cannot start c++filt, reason: " + ioe.getMessage());
			ioe.printStackTrace(SvLog.error);
			return Optional.empty();
		}		
	}
	
	private static CppFiltProcess takeFiltProcess() {
		Optional<CppFiltProcess> p = filtProcesses.poll();
		if (p != null) {
			return unwrap(p);
		} else {
			int curNumProc;
			// The loop ends when the cap is reached or the CAS wins; with PROCESS_NUM 4 and a
			// count of 3, the CAS sets 4 and curNumProc stays 3, so a process starts; with a count
			// of 4, the caller blocks on take.
			while ((curNumProc = numProc.get()) < PROCESS_NUM && !numProc.compareAndSet(curNumProc, curNumProc+1)) {}
			if (curNumProc < PROCESS_NUM) {
				p = startCppFilt();
			} else {
				try {
					p = filtProcesses.take();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			return unwrap(p);
		}		
	}
	
	private static void returnFiltProcess(CppFiltProcess cppFiltProcess) {
		filtProcesses.add(Optional.of(cppFiltProcess));
	}

	private static String demangleImpl(String mangledName) {
		// The tool answers one line per input line, so a name with an embedded separator would
		// leave extra replies unread and desync the process.
		if (mangledName.indexOf(newLine) != -1) {
			SvLog.error.println("Got mangledName with newLine! Deadlock expected! = {{{");
			SvLog.error.println(mangledName + "}}}");
			return "IgnoredDueToNewLineCharacters";
		}
		
		CppFiltProcess cppFiltProcess = takeFiltProcess();
		
		try {
			return getResultFromCppFilt(cppFiltProcess, mangledName);
		} catch (IOException e) {
			printToErrLog(e, mangledName, cppFiltProcess);
			cppFiltProcess.filtProc.destroy();
			// Clearing the variable first keeps finally from pooling the destroyed process if the
			// restart throws.
			cppFiltProcess = null;
			// The new process goes back to the pool in finally, and this call still returns
			// "<unknown>".
			cppFiltProcess = unwrap(startCppFilt());
		} finally {
			if (cppFiltProcess != null)
				returnFiltProcess(cppFiltProcess);
		}
		return "<unknown>";
	}

	private static String getResultFromCppFilt(CppFiltProcess cppFiltProcess, String mangledName) throws IOException {
		cppFiltProcess.out.write(Utils.toUTF8(mangledName + newLine));
		// Flushing makes the tool see the request now; otherwise readLine could block forever on
		// buffered input.
		cppFiltProcess.out.flush();
		String line = cppFiltProcess.input.readLine();
		
		// A null line means the tool closed its output, and demangleImpl turns that into a
		// restart.
		if (line == null)
			throw new IOException("Unexpected EOF");
		
		return line;
	}

	private static void printToErrLog(IOException e, String mangledName, CppFiltProcess cppFiltProcess) {
		String text = "An error is occurred while demangling a C++ name '" + 
				mangledName + "' with c++filt utility: " + e.getMessage();
		SvLog.error.println(text);
		e.printStackTrace(SvLog.error);

		int exitCode = getExiCode(cppFiltProcess);
		SvLog.error.println("c++filt exit code: " + exitCode);
	}

	private static int getExiCode(CppFiltProcess cppFiltProcess) {
		try {
			// Blocks until the tool exits; an interrupt becomes an AssertionError.
			return cppFiltProcess.filtProc.waitFor();
		} catch (InterruptedException e1) {
			throw new AssertionError(e1);
		}
	}

}
