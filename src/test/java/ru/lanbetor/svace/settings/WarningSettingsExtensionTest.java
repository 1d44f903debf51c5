package ru.lanbetor.svace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Warning types read from extension files and merged into the built-in ones.
 */
public class WarningSettingsExtensionTest {

    @Test
    public void extensionTypesAndMergedOldNamesAreKept() throws Exception {
        // A version 9 extension file may give its warning the Portability type.
        XMLSuppressionSettings extension = new XMLSuppressionSettings("warn-x.xml");
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(extension);
        reader.setErrorHandler(extension);
        reader.parse(new InputSource(new StringReader("<SettingsExtension><Version>9</Version><Sections><Section>"
                + "<Name>S</Name><Warnings><Warning><Name>W</Name><Type>Portability</Type></Warning></Warnings>"
                + "</Section></Sections></SettingsExtension>")));
        assertEquals(1, extension.getWarnSettings().keySet().size());

        // A built-in type merged with an extension type of its name keeps its own old names.
        WarnTypeProp merged = WarnTypeProp.merge(WarnTypeProp.create(new OldWarnTypeName("OLD.NAME")),
                List.of(WarnTypeProp.create()));
        assertTrue(merged.getOldNameSet().contains("OLD.NAME"));
    }
}
