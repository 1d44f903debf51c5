/*
 * Runs an interactive console over a shared project directory pool. mainWithRet opens a session
 * with a logger that drops every message, exceptionMain reads stdin lines until "exit" or end of
 * input, and handleLine sends each line to help, the "ls" command, or an object lookup. An object
 * reference is "[TYPE]" followed by a 40-character hash: readData splits and checks it,
 * parseSvaceHash turns it into a SvaceHash, and processObject prints the object, its closure and a
 * count per type of that closure. The session is closed in a finally block whether the loop ended
 * normally or failed.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;
import ru.lanbetor.svace.projectdir.poolkernel.ResultsFile;

public class SvaceExplorer {
    public static void main(String[] args) {
        // The process exit status is whatever mainWithRet returns: 1 for a wrong argument count or
        // a SvaceProjectException, otherwise 0.
        System.exit(mainWithRet(args));
    }

    public static int mainWithRet(String[] args) {
        // Exactly one argument, the session initializer for createShared, is accepted; any other
        // count returns 1 before a session is opened.
        if (args.length != 1) {
            System.err.println("[E] Exploring service started wrong way. exiting.");
            return 1;
        }
        String initializer = args[0];
        // будет даже игнорировать все остальные сообщения из стандартных логгеров пулл
        ILogger logger = createSilentLogger();
        Thread.currentThread().setName("Svace exploring service");
        // Stays null if createShared fails, so the finally block closes only a session that was
        // actually created.
        ProjectDirectorySession session = null;
        try {
            session = ProjectDirectorySession.createShared(initializer, logger);
            // A SvaceProjectException from a pool lookup is not caught in handleLine, so it
            // propagates out of exceptionMain and ends the program here with status 1.
            exceptionMain(session.getPool());
        } catch (SvaceProjectException e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (session != null) {
                try {
                    // A failure while closing is ignored, so the status already chosen (0, or 1
                    // from the catch) is still the one returned.
                    session.close();
                } catch (SvaceProjectException e) {
                }
            }
        }
        return 0;
    }

    private static ILogger createSilentLogger() {
        return new ILogger() {
            @Override
            public void log(String message, MessageType messageType) {
            }
        };
    }

    public static void exceptionMain(ProjectDirectoryPool pool) throws SvaceProjectException {
        BufferedReader inputreader = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("'exit' to exit, 'help' for help. Enjoy.");
        String line;
        try {
            // makeRequest prints the prompt before each read, and a null from readLine at end of
            // input ends the loop the same way "exit" does. Matching is exact, so " exit" with a
            // space goes to handleLine and is parsed as an object reference.
            while ((line = makeRequest(inputreader)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("exit")) {
                    return;
                }
                handleLine(line, pool);
            }
        } catch (IOException e) {
            // Wrapping the read error lets mainWithRet's single catch handle it and return 1.
            throw new SvaceProjectException(
                    "An error occurred while reading stdin: " + e.getMessage(), "sorry");
        }
    }

    public static SvaceHash parseSvaceHash(String line) {
        String[] data = readData(line);
        // For "[T]" followed by 40 characters, data[0] is "[T" and substring(1) drops its first
        // character to give "T". valueOf throws IllegalArgumentException for a name that is not a
        // constant, and handleLine reports that as an unknown type.
        SvaceObjectsType type = SvaceObjectsType.valueOf(data[0].substring(1));
        return SvaceHash.makeSvaceHash(data[1], type);
    }

    /**
     * Checks "help" first, then keyword commands. Any other line is treated as an object
     * reference, and a bad format or unknown type is reported without ending the session.
     */
    private static void handleLine(String line, ProjectDirectoryPool pool) {
        if (line.equals("help")) {
            printHelp(System.out);
        } else if (parseCommands(pool, line)) {
            return;
        } else {
            SvaceHash read;
            try {
                read = parseSvaceHash(line);
            } catch (SvaceProjectException e) {
                System.err.println(e.getMessage());
                return;
            } catch (IllegalArgumentException e) {
                System.err.println("Unknown object type: '" + line + "'");
                return;
            }
            processObject(pool, read);
        }
    }

    /**
     * "ls" is the only command. A new command needs its own case that returns true, or its text
     * falls through to object parsing and is reported as malformed.
     */
    private static boolean parseCommands(ProjectDirectoryPool pool, String line) {
        switch (line) {
            case "ls":
                showBuilds(pool);
                return true;
        }
        return false;
    }

    private static void showBuilds(ProjectDirectoryPool pool) {
        ResultsFile builds = pool.getBuilds();
        // Builds are listed first, then analysis results, each under its own heading.
        showResults("Build", builds);
        ResultsFile resuts = pool.getAnalysisResults();
        showResults("Analysis", resuts);
    }

    private static void showResults(String resultsName, ResultsFile resultsFile) {
        PrintStream out = System.out;
        String indent = "  ";
        out.println(resultsName + ":");
        Optional<SvaceHash> lastRes = resultsFile.getLastRes();
        // With no latest result the old results are not printed at all, and no blank line follows.
        if (lastRes.isEmpty()) {
            out.println(indent + "empty");
            return;
        }
        out.println(indent + lastRes.get());
        // The old results follow the latest one, in the order getOldResults returns them.
        for (SvaceHash oldRes : resultsFile.getOldResults()) {
            out.println(indent + oldRes);
        }
        out.println();
    }

    private static void printHelp(PrintStream out) {
        out.println("This tool prints descriptions of svace objects.");
        out.println("Objects are specified by their type and hash, [TYPE]40symbolhash");
        out.println("Types kinds:");
        printSvaceObjectsTypes(out);
        out.println("");
        out.println("Commands:");
        out.println("  ls");
    }

    private static void printSvaceObjectsTypes(PrintStream out) {
        for (SvaceObjectsType type : SvaceObjectsType.values()) {
            String typeName = type.toString();
            out.println("\t" + typeName);
        }
    }

    private static String[] readData(String line) {
        // Limit 2 splits only at the first ']', so any later ']' stays in data[1], which must be
        // exactly 40 characters. "[T]abc" gives data[1] "abc" of length 3 and is rejected, a line
        // with no ']' yields a single element, and a leading ']' leaves data[0] empty.
        String[] data = line.split("]", 2);
        if (data.length != 2 || data[0].isEmpty() || data[1].length() != 40) {
            throw new SvaceProjectException("Malformed input: '" + line + "'",
                    "please make sure your input is formatted as [TYPE]40symbolhash");
        }
        return data;
    }

    private static void processObject(ProjectDirectoryPool pool, SvaceHash hash)
            throws SvaceProjectException {
        SvaceObject obj = pool.getObject(hash);
        // An unknown hash is reported on stderr and the console keeps running.
        if (obj == null) {
            System.err.println("No such object!");
            return;
        }
        System.out.println("Object description:");
        System.out.println(obj.toString());
        // TreeMap orders enum keys by declaration order, so the stats print in that order whatever
        // order the closure has.
        Map<SvaceObjectsType, Integer> stats = new TreeMap<SvaceObjectsType, Integer>();
        findAndPrintDependencies(obj, stats);
        printStat(stats);
    }

    private static void findAndPrintDependencies(SvaceObject obj, Map<SvaceObjectsType, Integer> stats) {
        boolean wroteHeader = false;
        // The header is written only when the closure has at least one element; an empty closure
        // also leaves stats empty, and printStat then prints nothing.
        for (SvaceHash dep : obj.getClosure()) {
            if (!wroteHeader) {
                wroteHeader = true;
                System.out.println("\nObject dependencies:");
            }
            System.out.println("\t" + dep);
            // Every closure entry is counted, repeats included: two hashes of one type and one of
            // another give counts 2 and 1.
            Integer num = stats.get(dep.getType());
            if (num == null) {
                num = 0;
            }
            stats.put(dep.getType(), num + 1);
        }
    }

    private static void printStat(Map<SvaceObjectsType, Integer> stats) {
        if (stats.isEmpty()) {
            return;
        }
        System.out.println("\nObject dependencies stats:");
        for (Map.Entry<SvaceObjectsType, Integer> entry : stats.entrySet()) {
            System.out.println("\n" + entry.getKey() + ": " + entry.getValue());
        }
    }

    private static String makeRequest(BufferedReader in) throws IOException {
        System.out.print("> ");
        return in.readLine();
    }
}
