/*
 * Converts a Svace results file into a SARIF 2.1 document, either on standard output or in a named
 * file. The constructor registers the options with the CommandLineInterface base, and its
 * callbacks fill the two file-name fields during parsing. The main method parses arguments,
 * stopping the process if they are bad, then calls convert. Convert builds a warning-type rank
 * provider from the shared suppression settings, reads the results file and hands both to
 * SarifWriter.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.warning.sarif.SarifWriter;
import ru.lanbetor.svace.warning.sarif.WarnTypeRankProvider;

public class SvRes2Sarif extends CommandLineInterface {

    /**
     * An empty string means no input file was given, and parseArgsAndcheckErrors rejects that case
     * after parsing.
     */
    private String inFileName = "";
    /**
     * An empty string means no -o or --out option was given, and convert then writes to standard
     * output.
     */
    private String outFileName = "";

    public SvRes2Sarif() {
        super(100, 30,
                "svres2sarif [options] FILENAME",
                "svres2sarif is a converter from Svace results format to Sarif 2.1 format.");
        addFreeHelpItem("FILENAME", "path to the file to be converted");
        addHelp(System.out, lists("-h", "-help", "--help"));
        add1Arg(lists("-o", "--out"), "OUT_FILENAME",
                "path to the file where converted results will be stored. " +
                        "If this option is not used, stdout will be used for this purpose",
                (String arg) -> outFileName = arg);
        // Only one positional argument is allowed: the first fills inFileName and any second one
        // prints help and exits with -1.
        addFreeOption(arg -> {
            if (inFileName.isEmpty()) {
                inFileName = arg;
            } else {
                System.err.println("Problem: wrong format of the command. Exit.");
                printHelp(System.err);
                System.exit(-1);
                }
            }
        );
    }

    /**
     * IOException gets its message and a stack trace, while ClassNotFoundException gets only the
     * message; both end with exit code -1.
     */
    public static void main(String[] args) {
        SvRes2Sarif thisApplication = new SvRes2Sarif();
        thisApplication.parseArgsAndcheckErrors(args);
        try {
            thisApplication.convert();
        } catch (IOException e) {
            System.err.println("Problem: " + e.getMessage());
            e.printStackTrace(System.err);
            System.exit(-1);
        } catch (ClassNotFoundException e) {
            System.err.println("Problem: " + e.getMessage());
            System.exit(-1);
        }
    }

    /**
     * Must run before convert, because it is the only place that enforces a non-empty input path.
     */
    private void parseArgsAndcheckErrors(String[] args) {
        boolean ok = parseCmdLine(args);
        if (!ok) {
            System.exit(-1);
        }
        if (inFileName.isEmpty()) {
            System.err.println("Problem: wrong format of the command. Exit.");
            printHelp(System.err);
            System.exit(-1);
        }
    }

    public void convert() throws IOException, ClassNotFoundException {
        WarnTypeRankProvider provider = createRankProvider();
        SarifWriter sarifWriter = new SarifWriter(readSvRes(), provider);
        if (outFileName.isEmpty()) {
            sarifWriter.write(System.out);
        } else {
            File sarifFile = new File(outFileName);
            sarifWriter.write(sarifFile);
        }
    }

    /**
     * Warning-type names are loaded into CommonStaticScope before WarnTypeRankProvider.create is
     * called with the suppression settings.
     */
    private WarnTypeRankProvider createRankProvider() throws IOException {
        SuppressionSettings supSettings = CommonStaticScope.getSuppressionSettings();
        CommonStaticScope.loadWarnTypeNames();
        return WarnTypeRankProvider.create(supSettings);
    }

    private SvResResults readSvRes() throws IOException, ClassNotFoundException {
        File svresFile = new File(inFileName);
        // A missing input file ends the process here with -1 instead of throwing, so callers never
        // see an exception for it.
        if (!svresFile.exists()) {
            System.err.println("File '" + inFileName + "' does not exist.");
            System.exit(-1);
        }
        SvResResults svaceResults = new SvResAPI().readFile(svresFile);
        return svaceResults;
    }
}
