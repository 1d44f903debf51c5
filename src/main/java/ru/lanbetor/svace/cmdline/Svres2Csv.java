/*
 * Converts an svres result file into delimited text. The constructor registers option handlers
 * that fill the instance fields; main parses the command line, and doIt then loads the warnings
 * grouped by type and writes one header row plus one row per warning. The type list comes from the
 * -l settings file when given, otherwise from all types found in the file, and rows are grouped by
 * type in sorted order. Output goes to the -o file or to standard output.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 *
 * Converts "svres" to "csv" format
 *
 */
public class Svres2Csv extends CommandLineInterface {
    /**
     * Filled only by the -l handler, with the names of the types enabled in the settings file.
     */
    private final List<String> checkerList = CollectionUtils.createArrayList();
    private File srcFile = null;
    private File dstFile = null;
    /**
     * Default column separator, replaced by the -d option.
     */
    private String delimiter = "|";
    private boolean compact = false;

    public static void main(String[] args) {
        Svres2Csv opts = new Svres2Csv();
        boolean ok = opts.parseCmdLine(args);
        if(!ok) {
            System.exit(-1);
        }

        try {
            opts.doIt(System.out);
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    }

    public Svres2Csv() {
        super(500, 500,
                "Tool for convertion svres files to csv file.",
                "Usage: svres2csv src.svres -o dst.csv\n"
                        + "Usage: svres2csv src.svres"
        );

        addHelp(System.out, lists("-h", "-help", "--help"));
        add1Arg(lists("-l", "--checker-list"), "", "path to file with checker list. ", new OneArgOption() {
            @Override
            public void apply(String path) {
                File settingsFile = new File(path);

                SuppressionSettings settings = new SuppressionSettings();
                // Disabling everything first means only the types the file turns on end up in
                // checkerList, not types that are enabled by default.
                settings.disableAll();

                // If reading fails, the trace is printed and the tool exits.
                // An empty list later means every type is exported.
                try {
                    settings.applyFile(settingsFile);
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                    System.exit(-1);
                }

                for(WarnTypePropI prop : settings.getWarningTypeList()) {
                    if(prop.isEnabled())
                        checkerList.add(prop.getName());
                }
            }
        });

        add1Arg(lists("-o", "--out"), "", "path to saving results. If not specified stdandart output will be used.", new OneArgOption() {
            @Override
            public void apply(String path) {
                dstFile = new File(path);
            }
        });

        add1Arg(lists("-d", "--delimiter"), "", "Delmiter in csv file.", new OneArgOption() {
            @Override
            public void apply(String delimiter) {
                Svres2Csv.this.delimiter = delimiter;
            }
        });

        add0Arg(lists("-c", "--compact"), "compact output", new ZeroArgOption() {
            @Override
            public void apply() {
                compact = true;
            }
        });

        // The first free argument is the source file; a second one prints the help to stderr and
        // exits with -1.
        addFreeOption(new OneArgOption() {
            @Override
            public void apply(String arg) {
                if (srcFile == null) {
                    srcFile = new File(arg);
                } else {
                    System.out.println("Problem: wrong format of the command.");
                    Svres2Csv.this.printHelp(System.err);
                    System.exit(-1);
                }
            }
        });
    }

    private void doIt(PrintStream out) throws ClassNotFoundException, IOException {
        out.println("Loading svres file...");
        Multimap<String, Warning> warnsByType = QualityReport.loadSvResAndSplitByType(srcFile);
        List<String> typeList = CollectionUtils.createArrayList();
        // When a list is given, typeList aliases checkerList, so the sort below reorders
        // checkerList itself.
        if(checkerList.isEmpty())
            typeList.addAll(warnsByType.keySet());
        else
            typeList = checkerList;
        Collections.sort(typeList);
        // Progress text ('Loading svres file...' and 'end') always goes to out, so without -o it
        // shares standard output with the CSV rows.
        PrintStream output = dstFile == null ? out : new PrintStream(dstFile);

        // Header columns must match the order used by write: checker, then file name, line, status
        // and comment unless compact, then message. For example, compact mode with '|' gives
        // 'checker|message'.
        output.print("checker"); output.print(delimiter);
        if(!compact){
            output.print("file name"); output.print(delimiter);
            output.print("line"); output.print(delimiter);
            output.print("status"); output.print(delimiter);
            output.print("comment"); output.print(delimiter);
        }
        output.println("message");

        for(String type : typeList){
            write(output, warnsByType.getValueSet(type));
        }

        output.flush();
        // Only a file stream is closed; standard output is just flushed.
        if(dstFile != null)
            output.close();
        out.print("end");
    }

    private void write(PrintStream out, Set<Warning> warnings) {
        for (Warning warn : warnings) {
            String type = warn.getWarnClass();
            String file = warn.getFile();
            int line = warn.getLine();
            String status = warn.getStatus();
            String comment = warn.getComment();
            String message = warn.getMsg();

            out.print(type); out.print(delimiter);
            if(!compact) {
                out.print(file); out.print(delimiter);
                out.print(line); out.print(delimiter);
                out.print(status); out.print(delimiter);
                out.print(comment); out.print(delimiter);
            }
            out.println(message);
        }
    }
}
