/*
 * Writes a small warn-to-cwe XML file to a temporary folder and parses it with CweFileParser. It
 * checks that a listed warning type gets its CWE ids in document order and that an unlisted type
 * gets an empty list rather than null.
 */
package ru.lanbetor.svace.warning.cwe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CweFileParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listedTypeGetsItsCwesAndUnknownTypeNone() throws Exception {
        File file = tmp.newFile("warn-to-cwe.xml");
        Files.write(file.toPath(), (
                "<warn-to-cwe>\n" +
                "    <warning name=\"DEREF_OF_NULL\">\n" +
                "        <cwe>CWE-476</cwe>\n" +
                "        <cwe>CWE-690</cwe>\n" +
                "    </warning>\n" +
                "</warn-to-cwe>\n").getBytes(StandardCharsets.UTF_8));

        CweFileParser parser = new CweFileParser();
        parser.parse(file);

        // The order of the cwe elements is kept: CWE-476 comes before CWE-690.
        assertEquals(Arrays.asList("CWE-476", "CWE-690"), parser.getCWEForWarningType("DEREF_OF_NULL"));
        assertTrue(parser.getCWEForWarningType("NO_SUCH_TYPE").isEmpty());
    }
}
