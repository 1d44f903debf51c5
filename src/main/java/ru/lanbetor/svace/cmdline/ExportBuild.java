/*
 * Copies one build, and every object reachable from it through object closures, out of the project
 * folder named by SVACE_DIR into a new destination folder. main wraps entryPoint in
 * MainFunctionTemplate, which turns thrown exceptions into console messages and exit codes.
 * entryPoint parses the arguments and opens a shared project session. It then creates one
 * subfolder per object type code and walks a queue of hashes starting at the build, writing each
 * object once to its type folder under its ASCII hash. The session is closed before the two
 * destination-folder failures and in a finally around the walk.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.SvaceProjectDir;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.AbstractFileObject;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.util.IO;
import ru.lanbetor.svace.projectdir.util.cli.ProgArgException;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * Exports a build together with all objects it depends on into a folder.
 */
public class ExportBuild {
    /**
     * Used both to name the default log files and in the '--help' hint printed for argument
     * errors.
     */
    private static final String TOOL_NAME = "export-build";

    public static void main(String[] args) {
        MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(String[] args) throws Exception {
                // The int that entryPoint returns is dropped here; the template's
                // exceptionMainWithCode reports 0 once this returns normally.
                entryPoint(args);
            }
        };
        template.mainTemplate(args, TOOL_NAME);
    }

    /**
     * SneakyThrows lets any checked exception the body throws propagate without being declared;
     * the template still catches it by type.
     */
    @SneakyThrows
    private static int entryPoint(String[] args) throws IOException {
        // The project folder comes only from the SVACE_DIR environment variable, not from the
        // arguments, and is read before argument parsing so logging is set up first.
        String svaceDirString = System.getenv("SVACE_DIR");
        if (svaceDirString == null) {
            throw new ProgArgException("no project folder specified");
        }
        CommonSvLogUtils.setDefaultFilesProvider(svaceDirString, TOOL_NAME);

        String destDirName = null;
        String hash = null;
        boolean move = false;
        // Options may come in any order, and a later repeat overrides an earlier one. A value
        // option given last with nothing after it resets its value to null, so 'export-build
        // --path out --build' fails with 'no build identifier specified'.
        for (int idx = 0; idx < args.length; idx++) {
            if (args[idx].equals("--build")) {
                if (++idx < args.length) {
                    hash = args[idx];
                } else {
                    hash = null;
                }
            } else if (args[idx].equals("--path")) {
                if (++idx < args.length) {
                    destDirName = args[idx];
                } else {
                    destDirName = null;
                }
            } else if (args[idx].equals("--move")) {
                move = true;
            } else {
                throw new ProgArgException("unexpected argument '" + args[idx] + "'");
            }
        }
        if (destDirName == null) {
            throw new ProgArgException("no destination folder specified");
        }
        if (hash == null) {
            throw new ProgArgException("no build identifier specified");
        }

        // A null result means no usable project was found, which is reported with the advice to
        // run 'svace init'.
        SvaceProjectDir svacedir = SvaceProjectDir.fromApproxPathAndCheck(new File(svaceDirString));
        if (svacedir == null) {
            throw new SvaceProjectException("no suitable project folder found", "Please run 'svace init'");
        }
        ProjectDirectorySession session = ProjectDirectorySession.createShared(svacedir, new SysErrLogger());

        // check and create destination folder
        File destDir = new File(destDirName);
        // An existing destination is refused rather than merged into, so earlier exports are never
        // overwritten; the session is closed by hand here because the try/finally below is not yet
        // entered.
        if (destDir.exists()) {
            session.close();
            throw new IOException("destination folder already exists");
        }
        if (!destDir.mkdirs()) {
            session.close();
            throw new IOException("unable to create destination folder");
        }

        Map<Byte,File> destDirType = CollectionUtils.createHashMap();
        // Folders are named by the numeric type code, e.g. a type with code 3 gets destDir/3; the
        // map lets the loop find the folder from a hash's type.
        for (SvaceObjectsType type : SvaceObjectsType.values()) {
            Byte code = type.getCode();
            File dir = new File(destDir, code.toString());
            SvLog.debug.println("Creating " + dir + " for " + type + "... ");
            destDirType.put(code, dir);
            dir.mkdir();
        }

        SvLog.console.println("Exporting build " + hash + " into " + destDirName);

        ProjectDirectoryPool pool = session.getPool();

        // The build identifier from the command line becomes a hash of type BUILD, which seeds the
        // work queue.
        SvaceHash buildHash = SvaceHash.makeSvaceHash(hash, SvaceObjectsType.BUILD);
        Set<SvaceHash> visited = CollectionUtils.createHashSet2();
        LinkedList<SvaceHash> needExporting = CollectionUtils.createLinkedList();
        needExporting.add(buildHash);

        try {
        // pop takes from the head and add appends to the tail, so objects are exported
        // breadth-first from the build. A hash can be queued several times through different
        // dependents; the visited set turns the second and later pops into no-ops.
        while (!needExporting.isEmpty()) {
            SvaceHash curHash = needExporting.pop();
            SvLog.debug.println("Processing " + curHash + "... ");
            if (!visited.add(curHash)) {
                SvLog.debug.println("  skipped");
                continue;
            }

            SvaceObject curObject = pool.getObject(curHash);
            // Every hash in the closure is queued, including ones already exported; filtering
            // happens only on pop.
            for (SvaceHash newHash : curObject.getClosure()) {
                SvLog.debug.println("  dependency: " + newHash);
                needExporting.add(newHash);
            }

            // export
            File dest = new File(destDirType.get(curHash.getType().getCode()), curHash.getAsciiHash());
            // Objects backed by a file on disk are copied, or with --move moved by commons-io,
            // which removes the source from the project folder. Everything else, including file
            // objects whose getFile is null, is fetched again as a streamable object and written
            // byte for byte.
            if ((curObject instanceof AbstractFileObject) && (((AbstractFileObject)curObject).getFile() != null)) {
                File src = ((AbstractFileObject)curObject).getFile();
                if (move) {
                    FileUtils.moveFile(src, dest);
                } else {
                    IO.copyFile(src, dest);
                }
            } else {
                curObject = pool.getStreamableObject(curHash);
                // Both streams are closed by try-with-resources even when copying fails.
                try (OutputStream output = new FileOutputStream(dest); InputStream input = curObject.getStream()) {
                    IOUtils.copy(input, output);
                }
            }

            SvLog.debug.println("  done");
        }
        } finally {
            // Runs whether the walk finishes or an object fails to load or write, and leaves any
            // files already exported in place.
            session.close();
        }
        return 0;
    }

}
