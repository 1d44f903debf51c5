/*
 * Writes a tab-indented JSON object to a file or stream. It holds the root object's hash and type,
 * then a "dependencies" array with one type/hash object for each hash in the object's closure.
 * Commas are placed by hand: header fields get one appended, and array elements get one printed
 * before each element except the first.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

/*
 * Dumps hashes of a build command and its dependencies into a file
 * using json format.
 */
public class BuildObjectHashesDumper {

    /**
     * The object whose hash, type and closure are dumped.
     */
    private final SvaceObject obj;

    private static final String TAB_STR = "\t";

    public BuildObjectHashesDumper(SvaceObject obj) {
        this.obj = obj;
    }

    public void dump(File file) throws IOException {
        // Closing the try resources flushes the buffered bytes to the file; the PrintStream on top
        // is not closed itself.
        try (FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bufStream = new BufferedOutputStream(fos)) {
            dump(new PrintStream(bufStream));
        }
    }

    public void dump(PrintStream out) throws FileNotFoundException {
        printLine(out, 0, "{");
        printHeader(out);
        printDependencies(out);
        printLine(out, 0, "}");
    }

    private void printHeader(PrintStream out) {
        String rootLine = getHashStr(obj.getHash());
        String typeLine = getTypeStr(obj.getType());

        printLineWithComma(out, 1, rootLine);
        printLineWithComma(out, 1, typeLine);
    }

    private void printDependencies(PrintStream out) {
        printLine(out, 1, "\"dependencies\": [");
        Iterator<SvaceHash> it = obj.getClosure().iterator();
        boolean isFirst = true;
        while (it.hasNext()) {
            // The separator goes before each element after the first, so no comma follows the last
            // element.
            if (isFirst)
                isFirst = false;
            else
                out.println(",");

            SvaceHash dep = it.next();
            printDependency(out, dep);
        }
        // Ends the last element's line; with an empty closure this prints a blank line inside the
        // array.
        out.println();
        printLine(out, 1, "]");
    }

    private void printDependency(PrintStream out, SvaceHash dep) {
        printLine(out, 2, "{");

        String typeStr = getTypeStr(dep.getType());
        String hashStr = getHashStr(dep);

        printLineWithComma(out, 3, typeStr);
        printLine(out, 3, hashStr);

        // Printed without a newline so that the caller's "," or final newline lands right after
        // the "}".
        printString(out, 2, "}");
    }

    private static String getHashStr(SvaceHash hash) {
        return "\"hash\": \"" + hash.getAsciiHash() + "\"";
    }

    private static String getTypeStr(SvaceObjectsType type) {
        // The type is written through its toString.
        return "\"type\": \"" + type + "\"";
    }

    private void printLineWithComma(PrintStream out, int tabNum, String line) {
        printLine(out, tabNum, line + ",");
    }

    private void printLine(PrintStream out, int tabNum, String line) {
        while (tabNum-- > 0)
            out.print(TAB_STR);
        out.println(line);
    }

    private void printString(PrintStream out, int tab, String str) {
        while (tab-- > 0)
            out.print(TAB_STR);
        out.print(str);
    }

}
