package ru.lanbetor.svace.warning.cwe;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.lanbetor.svace.util.CollectionUtils;

/**
 * Reads the mapping of warning types to CWE ids from the distribution's
 * config/cwe/warn-to-cwe.xml. The file lists each warning type by name with its CWE ids, which
 * are kept as written:
 * <pre>
 * &lt;warn-to-cwe&gt;
 *     &lt;warning name="DEREF_OF_NULL"&gt;
 *         &lt;cwe&gt;CWE-476&lt;/cwe&gt;
 *     &lt;/warning&gt;
 * &lt;/warn-to-cwe&gt;
 * </pre>
 * The name is the type's own name (WarnTypePropI.getName), not a user name given to it in
 * c-warn-names.txt. A type listed several times gets the ids of all its entries, in file order.
 */
public class CweFileParser {

    /**
     * CWE ids by warning type name, filled by parse.
     */
    private final Map<String, List<String>> cwes = CollectionUtils.createHashMap();

    /**
     * A missing file is not an error: the warning tool then shows no CWE ids, as it does when the
     * distribution directory is unknown. A file that exists but cannot be read or parsed is
     * reported with its path.
     */
    public void parse(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from the parsed file
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(file);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Failed to parse CWE file '" + file + "': " + e.getMessage(), e);
        }

        NodeList warnings = doc.getDocumentElement().getElementsByTagName("warning");
        for (int i = 0; i < warnings.getLength(); i++) {
            Element warning = (Element) warnings.item(i);
            String name = warning.getAttribute("name").trim();
            List<String> ids = cwes.computeIfAbsent(name, k -> CollectionUtils.createArrayList());
            NodeList cweNodes = warning.getElementsByTagName("cwe");
            for (int j = 0; j < cweNodes.getLength(); j++) {
                String id = cweNodes.item(j).getTextContent().trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
    }

    /**
     * Never null: a type that is not listed, or any type before parse, gets an empty list.
     */
    public List<String> getCWEForWarningType(String warningTypeName) {
        List<String> ids = cwes.get(warningTypeName);
        return ids == null ? Collections.emptyList() : Collections.unmodifiableList(ids);
    }
}
