/*
 * Reads extra warning settings and extra properties from the distribution's config directory, at
 * most once per instance. The first call to read allocates both collections and then parses,
 * against an XSD schema, every file whose name starts with warn- and ends with .xml. Errors are
 * not thrown; they are collected in a list for callers to inspect. When neither SVACE_DIST nor the
 * DISTPATH system property is set, nothing is read and the collections stay empty.
 */
package ru.lanbetor.svace.settings;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

class AdditionalConfigReader {

    // exceptions while reading additionalWarnings
    private final List<Throwable> additionalWarningsLoadingExceptions = CollectionUtils.createArrayList();
    /**
     * Null until read runs, so the getters return null before the first read.
     */
    private Map<SilentSection, List<WarnTypeProp>> additionalWarnings  = null;
    private Set<Property> additionalProperties = null;
    public List<Throwable> getAdditionalWarningsLoadingExceptions() {
        return additionalWarningsLoadingExceptions;
    }

    public Map<SilentSection, List<WarnTypeProp>> getAdditionalWarnings() {
        return additionalWarnings;
    }

    public Set<Property> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Synchronized so that concurrent callers cannot both start loading; the non-null map marks
     * that loading already happened, even if it failed.
     */
    public synchronized void read() {
        if (additionalWarnings == null) {
            // Both collections are always allocated together, so a null properties set here is an
            // invariant.
            ShorthandUtils.check(additionalProperties == null);
            additionalWarnings = CollectionUtils.createHashMap();
            additionalProperties = CollectionUtils.createHashSet();
        } else {
            return;
        }
        // Any failure while setting up, such as a bad schema, is recorded and stops the whole
        // directory; failures in a single file are handled inside readXmlFile instead.
        try {
            File configDir = getConfigDir();
            readConfigDir(configDir);
        } catch (Exception e) {
            additionalWarningsLoadingExceptions.add(e);
        }
    }

    private File getConfigDir() {
        // The environment variable takes precedence over the system property.
        String distPathString = System.getenv("SVACE_DIST");
        if (distPathString == null) {
            distPathString = System.getProperty("DISTPATH");
        }
        if (distPathString == null) {
            return null;
        }
        File distDir = new File(distPathString);
        File configDir = new File(distDir, "config");
        return configDir;
    }

    private void readConfigDir(File configDir) throws ParserConfigurationException, SAXException {
        if (configDir == null) {
            return;
        }

        File schemaFile = new File(configDir, "warn-settings-schema.xsd");
        XMLReader xmlReader = createXmlReader(schemaFile);
        
        // The match is case-insensitive, so Warn-Extra.XML is read. If configDir is not a
        // directory, listFiles returns null and the exception that follows is recorded by read.
        File configXMLFiles[] = configDir.listFiles((dir, name) -> name.toLowerCase().startsWith("warn-") && name.toLowerCase().endsWith(".xml"));
        // Sorting by path fixes the processing order, and later files replace the sections of
        // earlier ones in the map.
        Arrays.sort(configXMLFiles);
        for (File config : configXMLFiles) {
            fillAdditionalWarningsAndProperties(xmlReader, config);
        }
    }

    private static XMLReader createXmlReader(File schemaFile) throws ParserConfigurationException, SAXException {
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // The schema file must exist and parse, otherwise SAXException ends the whole read.
        Schema schema = sf.newSchema(schemaFile);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // external entities are not resolved
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // With the schema attached, every parse validates, and validation problems go to the error
        // handler set for each file.
        spf.setSchema(schema);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        return xmlReader;
    }

    private void fillAdditionalWarningsAndProperties(XMLReader xmlReader, File config) {
        Optional<XMLSuppressionSettings> curSettings = readXmlFile(xmlReader, config);
        if (curSettings.isPresent()) {
            fillAdditionalWarnings(curSettings.get());
            Set<Property> nonWarnSettings = curSettings.get().getNonWarnSettings();
            additionalProperties.addAll(nonWarnSettings);
        } 
    }

    private void fillAdditionalWarnings(XMLSuppressionSettings curSettings) {
        for (Map.Entry<SilentSection, Set<WarnTypeProp>> entry : curSettings.getWarnSettings().entrySet()) {
            // A section seen in an earlier file is replaced by this file's list, while properties
            // from all files are merged into one set.
            additionalWarnings.put(entry.getKey(), CollectionUtils.createArrayList(entry.getValue()));
        }
    }

    private Optional<XMLSuppressionSettings> readXmlFile(XMLReader xmlReader, File config) {
        // A fresh handler is used per file, and the shared reader is pointed at it before each
        // parse.
        XMLSuppressionSettings curSettings = new XMLSuppressionSettings(config.getName());
        xmlReader.setContentHandler(curSettings);
        xmlReader.setErrorHandler(curSettings);
        try (FileInputStream is = new FileInputStream(config)) {
            xmlReader.parse(new InputSource(is));
        } catch (Exception e) {
            additionalWarningsLoadingExceptions.add(e);
            return Optional.empty();
        }
        return Optional.of(curSettings);
    }
}
