/*
 * Rewrites an svres file in another format version. The target version string is parsed and
 * checked before the input is loaded, and the loaded results are re-wrapped with that version so
 * that save writes them in it.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.text.ParseException;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.serialization.SvResFormatHelper;
import ru.lanbetor.svace.svresapi.SvResVersion;

public class SvresConverterTool {
    public static void main(String[] args){
        try {
            // A ParseException marks a wrong argument count; the catch prints only the usage for
            // it, while any other failure prints its message first.
            if (args.length != 3) {
                throw new ParseException("", 0);
            }
            String toVersion = args[0];
            String inFileName = args[1];
            String outFileName = args[2];

            SvResVersion version = SvResVersion.fromString(toVersion);
            if (version == null) {
                throw new RuntimeException("Failed to parse version string [" + toVersion + "]");
            }
            SvResFormatHelper.checkVersionSupported(version);

            MultiProjectsAnalysisResults data = SvResFormatHelper.load(new File(inFileName));
            data = new MultiProjectsAnalysisResults(data.resultList(), version);
            SvResFormatHelper.save(new File(outFileName), data);
        } catch(Exception e) {
            if (!(e instanceof ParseException)) {
                System.err.println("Error occured: " + e.getMessage());
            }
            usage();
        }
    }

    public static void usage(){
        System.out.println("Svres conversion tool. Allows converting analysis results into old (or new) formats. Mostly used for debugging purpose.");
        System.out.println("\nUSAGE:\n\tsvace convert-svres VERSION IN-FILE OUT-FILE (VERSION as MAJOR.MINOR:DESCRIPTION, e.g. 2.4:Svace results format)");
    }
}
