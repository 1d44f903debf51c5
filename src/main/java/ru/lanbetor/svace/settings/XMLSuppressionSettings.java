/*
 * Reads an XML settings file that groups warning types into sections, and builds a warning
 * property object for each warning type. startElement checks nesting with boolean flags and
 * records which leaf element is open. characters gathers the element's text, and endElement turns
 * that text into scratch fields. When a WARNING closes, those fields become a WarnTypeProp, which
 * is registered by name and filed under the current section. VERSION has to close before any
 * version-gated element or value appears, because version stays 0 until then and every gate
 * rejects it. After parsing, callers read the results through getWarnSettings and
 * getNonWarnSettings.
 */
package ru.lanbetor.svace.settings;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;

public class XMLSuppressionSettings extends DefaultHandler implements ErrorHandler {
  /**
   * Used for a bad element value or an unsupported version, while structural errors are thrown as
   * plain SAXException.
   */
  private static class SAXWrongValue extends SAXException {
    private static final long serialVersionUID = 5170869197972974466L;

    public SAXWrongValue(String msg) {
      super(msg);
    }
  }

  /**
   * Used only to identify the file in parser warning and error messages.
   */
  private String id;

  /**
   * Keyed by upper-cased warning name across the whole file, so one name may appear only once,
   * even in different sections.
   */
  private Map<String, WarnTypeProp> warnings = CollectionUtils.createHashMap();
  /**
   * Each warning is filed under the SilentSection that was current when its end tag was reached;
   * getWarnSettings returns this map itself.
   */
  private Multimap<SilentSection, WarnTypeProp> warnSect = Multimap.createInstance();
  /**
   * Holds the autofix BoolProps created at WARNING end; a failed add is reported as a duplicate
   * property.
   */
  private Set<Property> settings = CollectionUtils.createHashSet();

  /**
   * Each nesting flag is set by its start tag and cleared by its matching end tag, and
   * startElement checks them to reject elements in the wrong place.
   */
  private boolean isSections = false;
  private boolean isWarnings = false;
  private boolean isSection = false;

  private boolean isWarning = false;
  private boolean isTools = false;
  private boolean isLanguages = false;

  /**
   * Upper-cased name of the open leaf element, used only in error messages about bad values; it is
   * reset to "" after every end tag.
   */
  private String curElementName;
  /**
   * Holds only the text since the most recent start or end tag, because both handlers clear it.
   */
  private String curElementChars;

  private SilentSection curSection;

  /**
   * Stays 0 until VERSION closes, so every gated element (INTERNALNAME needs 4, AUTOFIX 7, GROUP
   * 8) and every gated value is rejected before that.
   */
  private int version = 0;
  /**
   * Accepts 3 through 9 inclusive; for example, 2 or 10 throws SAXWrongValue.
   */
  private void checkVersion(Integer version) throws SAXWrongValue {
    if (version < 3 || version > 9) {
      throw new SAXWrongValue("Unsupported XML settings version [" + version + "]");
    }
  }

  /**
   * Scratch fields shared by section and warning parsing. SECTION start resets name, group and
   * description, and WARNING start resets name, description and the warning fields below.
   */
  private String name;
  private String[] description;
  private String group;

  /**
   * WARNING start gives these defaults, so a warning with no SEVERITY ends up as
   * Severity.Undefined and one with no VISIBILITY as Enabled.
   */
  private WarnVisibilityType visibility;
  private WarnSituationType situation;
  private Severity severity;
  private Reliability reliability;

  private EnumSet<DetectionTool> tools;
  private EnumSet<Language> langs;
  private String internalName;
  /**
   * Null means no autofix. The AUTOFIX end tag stores a placeholder, which WARNING end replaces
   * with one wrapping a registered property.
   */
  private HasAutofix hasAutofix;

  public XMLSuppressionSettings(String id) {
    this.id = id;
  }

  public Multimap<SilentSection, WarnTypeProp> getWarnSettings() {
    return warnSect;
  }

  public Set<Property> getNonWarnSettings() {
    return settings;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Element names match case-insensitively. Upper-casing with Locale.ROOT keeps the result
    // independent of the default locale.
    switch (qName.toUpperCase(Locale.ROOT)) {
      case "SECTIONS":
        // SECTIONS and VERSION are accepted only outside any section or warning.
        if (!isSections && !isWarnings && !isSection && !isWarning) {
          isSections = true;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "VERSION":
        if (!isSections && !isWarnings && !isSection && !isWarning) {
          curElementName = "VERSION";
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "SECTION":
        // Clears the section scratch fields so a section without GROUP or DESCRIPTION does not
        // inherit them from the previous section.
        if (isSections) {
          isSection = true;
          name = "";
          group = "";
          description = new String[0];
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "GROUP":
        // The version gate comes before the position check, so a file older than version 8 gets
        // "Unknown element" rather than "Unexpected element".
        if (version < 8) {
          throw new SAXException("Unknown element " + qName);
        }
        if (isSection) {
          curElementName = qName.toUpperCase(Locale.ROOT);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "NAME":
      case "DESCRIPTION":
        // NAME and DESCRIPTION are valid at both levels; which values they fill depends on which
        // start tag last reset the scratch fields.
        if (isSection || isWarning) {
          curElementName = qName.toUpperCase(Locale.ROOT);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "WARNINGS":
        if (isSection) {
          isWarnings = true;
          // Takes a snapshot of the section's name, group and description now, because the first
          // WARNING start resets them. With name "A" and empty group, the key section is built
          // from "A" in all three name slots.
          curSection = new SilentSection(group.isEmpty() ? name : group, name, name, description);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "WARNING":
        // The !isWarning check forbids nested WARNING elements.
        if (isWarnings && !isWarning) {
          isWarning = true;
          name = "";
          internalName = "";
          description = new String[0];
          visibility = WarnVisibilityType.Enabled;
          situation = WarnSituationType.Quality;
          severity = Severity.Undefined;
          reliability = Reliability.Unknown;
          tools = EnumSet.noneOf(DetectionTool.class);
          langs = EnumSet.noneOf(Language.class);
          hasAutofix = null;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "INTERNALNAME":
        if (version < 4) {
          throw new SAXException("Unknown element " + qName);
        }
        // fall through: handled like the other warning-level elements
      case "TYPE":
      // These leaf elements are accepted only inside a WARNING; their values are decoded in
      // endElement.
      case "VISIBILITY":
      case "SEVERITY":
      case "RELIABILITY":
        if (isWarning) {
          curElementName = qName.toUpperCase(Locale.ROOT);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "AUTOFIX":
        // The version gate is checked before placement, as with GROUP.
        if (version < 7) {
          throw new SAXException("Unknown element " + qName);
        }
        if (isWarning) {
          curElementName = qName.toUpperCase(Locale.ROOT);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;


      // TOOLS and LANGUAGES are accepted only inside a warning, and their flags make TOOL and
      // LANGUAGE valid.
      case "TOOLS":
        if (isWarning) {
          isTools = true;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "TOOL":
        if (isTools) {
          curElementName = qName.toUpperCase(Locale.ROOT);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "LANGUAGES":
        if (isWarning) {
          isLanguages = true;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "LANGUAGE":
        if (isLanguages) {
          curElementName = qName.toUpperCase(Locale.ROOT);
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      // Accepted at any depth and ignored, so it can wrap the rest of the content.
      case "SETTINGSEXTENSION":
        break;

      default:
        throw new SAXException("Unknown element " + qName);
    }
    // Clears the buffer so whitespace before this start tag is not counted in this element's
    // value.
    curElementChars = "";
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    switch (qName.toUpperCase(Locale.ROOT)) {
      case "SECTION":
        if (isSections) {
          isSection = false;
          // The check uses the shared name field, so it sees whatever value NAME last set within
          // this section.
          if (name.isEmpty()) {
            throw new SAXException("Required field NAME isn't present");
          }
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "SECTIONS":
        if (isSections) {
          isSections = false;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "VERSION":
        // The value is trimmed before parsing. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException rather than a SAXException.
        version = Integer.parseInt(curElementChars.trim());
        checkVersion(version);
        break;

      case "WARNING":
        if (isWarning) {
          isWarning = false;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        if (name.isEmpty()) {
          throw new SAXException("Required field name isn't present");
        }
        // Builds the specifier list. The four scalar fields are always added, then one entry for
        // each language and each tool. Description, internal name and autofix are added only when
        // present.
        List<WarnTypePropSpecifier> specList = CollectionUtils.createArrayList();
        specList.add(visibility);
        specList.add(situation);
        specList.add(severity);
        specList.add(reliability);
        specList.addAll(langs);
        for (DetectionTool tool : tools) {
          specList.add(new DetectionToolForConfig(tool));
        }
        if (description.length > 0) {
          specList.add(new WarnTypeDescription(description));
        }
        if (!internalName.isEmpty()) {
          specList.add(new InternalWarnTypeName(internalName));
        }
        if (hasAutofix != null) {
          // Creates a true-valued property whose name is derived from the warning name and
          // registers it in settings. It then wraps that property in HasAutofix, replacing the
          // placeholder.
          BoolProp autofixProp = new BoolProp(true);
          autofixProp.setName(SuppressionSettings.createAutofixPropName(name));
          if (!settings.add(autofixProp)) {
            throw new SAXException("Duplicate property " + autofixProp.getName());
          }
          hasAutofix = new HasAutofix(autofixProp);
          specList.add(hasAutofix);
        }
        WarnTypeProp newWarn = WarnTypeProp.createForConfig(specList);
        newWarn.setName(name);
        // Duplicates are detected only after the property is built; for example, a second warning
        // named "X" in any section fails here.
        if (warnings.containsKey(name)) {
          throw new SAXException("Duplicate warning name " + name);
        }
        warnings.put(name, newWarn);
        warnSect.put(curSection, newWarn);
        break;
      case "WARNINGS":
        if (isWarnings) {
          isWarnings = false;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "NAME":
        // Names are upper-cased, so "foo" and "FOO" count as the same warning. Text is not
        // trimmed, so only a completely empty NAME is rejected.
        name = curElementChars.toUpperCase(Locale.ROOT);
        if (name.isEmpty()) {
          throw new SAXException("Empty name provided");
        }
        break;

      case "DESCRIPTION":
        // Splits on runs of CR/LF, so "a\r\n\r\nb" becomes ["a","b"]. Text that starts with a
        // newline keeps an empty first entry, and trailing empty entries are dropped.
        description = curElementChars.split("[\r\n]+");
        break;

      case "TYPE":
        // Values are compared untrimmed and case-insensitively. DUPLICATE, TESTING MESSAGE and
        // SUPPRESSED need version 7, and PORTABILITY and PERFORMANCE need version 9.
        switch (curElementChars.toUpperCase(Locale.ROOT)) {
          case "DUPLICATE":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            situation = WarnSituationType.Duplicate;
            break;
          case "QUALITY":
            situation = WarnSituationType.Quality;
            break;
          case "TESTING MESSAGE":
          case "TESTINGMESSAGE":
          case "TESTING_MESSAGE":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            situation = WarnSituationType.TestingMessage;
            break;
          case "CODING STYLE":
          case "CODINGSTYLE":
          case "CODING_STYLE":
            situation = WarnSituationType.CodingStyle;
            break;
          case "PORTABILITY":
            if (version < 9) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            situation = WarnSituationType.Portability;
            break;
          case "PERFORMANCE":
            if (version < 9) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            situation = WarnSituationType.Performance;
            break;
          case "SECURITY":
            situation = WarnSituationType.Security;
            break;
          case "SUPPRESSED":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            situation = WarnSituationType.Suppressed;
            break;
          default:
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "AUTOFIX":
        // TRUE and FALSE match case-insensitively, while "1" and "0" must match exactly. Any other
        // text, including surrounding whitespace, is rejected.
        if (curElementChars.toUpperCase(Locale.ROOT).equals("TRUE") || curElementChars.equals("1")) {
          // placeholder marker; the real property is attached when the warning ends
          hasAutofix = new HasAutofix(null);
        } else if (curElementChars.toUpperCase(Locale.ROOT).equals("FALSE") || curElementChars.equals("0")) {
          hasAutofix = null;
        } else {
          throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "INTERNALNAME":
        internalName = curElementChars;
        break;

      case "VISIBILITY":
        // Several synonyms map to each visibility. TRUE and FALSE are accepted as aliases for
        // enabled and disabled.
        switch (curElementChars.toUpperCase(Locale.ROOT)) {
          case "ON":
          case "ENABLED":
          case "YES":
            visibility = WarnVisibilityType.Enabled;
            break;
          case "OFF":
          case "DISABLED":
          case "NO":
            visibility = WarnVisibilityType.Disabled;
            break;
          case "HIDDEN":
            visibility = WarnVisibilityType.Hidden;
            break;
          case "TRUE":
            visibility = WarnVisibilityType.Enabled;
            break;
          case "FALSE":
            visibility = WarnVisibilityType.Disabled;
            break;
          case "TOP_SECRET":
          case "TOPSECRET":
            visibility = WarnVisibilityType.TopSecret;
            break;
          default:
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "SEVERITY":
        // UNDEFINED is accepted only from version 7, although WARNING start already uses it as the
        // default.
        switch (curElementChars.toUpperCase(Locale.ROOT)) {
          case "CRITICAL":
            severity = Severity.Critical;
            break;
          case "MAJOR":
            severity = Severity.Major;
            break;
          case "NORMAL":
            severity = Severity.Normal;
            break;
          case "MINOR":
            severity = Severity.Minor;
            break;
          case "UNDEFINED":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            severity = Severity.Undefined;
            break;
          default:
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "RELIABILITY":
        // The VERY HIGH spellings need version 5 and UNKNOWN needs version 7; the VERY LOW
        // spellings have no gate.
        switch (curElementChars.toUpperCase(Locale.ROOT)) {
          case "VERYHIGH":
          case "VERY HIGH":
          case "VERY_HIGH":
            if (version < 5) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            reliability = Reliability.VeryHigh;
            break;
          case "HIGH":
            reliability = Reliability.High;
            break;
          case "AVERAGE":
            reliability = Reliability.Average;
            break;
          case "LOW":
            reliability = Reliability.Low;
            break;
          case "VERYLOW":
          case "VERY LOW":
          case "VERY_LOW":
            reliability = Reliability.VeryLow;
            break;
          case "UNKNOWN":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            reliability = Reliability.Unknown;
            break;
          default:
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "TOOLS":
        if (isTools) {
          isTools = false;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "TOOL":
        // Tools go into an EnumSet, so repeating a TOOL has no extra effect. GOA needs version 6
        // or later (version > 5), and KOTLINC needs version 7.
        switch (curElementChars.toUpperCase(Locale.ROOT)) {
          case "SPOTBUGS":
          case "FINDBUGS":
            tools.add(DetectionTool.SpotBugs);
            break;
          case "GOA":
            if (version > 5) {
              tools.add(DetectionTool.Goa);
              break;
            }
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
          case "CSA":
          case "CLANG STATIC ANALYZER":
          case "CLANG":
            tools.add(DetectionTool.CSA);
            break;
          case "TAGS-JAVAC":
          case "TAGS_JAVAC":
          case "TAGSJAVAC":
            tools.add(DetectionTool.TagsJavac);
            break;
          case "KOTLINC":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            tools.add(DetectionTool.Kotlinc);
            break;
          case "ROSLYN":
            tools.add(DetectionTool.Roslyn);
            break;
          default:
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "LANGUAGES":
        if (isLanguages) {
          isLanguages = false;
        } else {
          throw new SAXException("Unexpected element " + qName);
        }
        break;

      case "LANGUAGE":
        // All C and C++ spellings map to one CXX language. GO and GOLANG need version 6 or later,
        // and KOTLIN needs version 7.
        switch (curElementChars.toUpperCase(Locale.ROOT)) {
          case "CPP":
          case "C++":
          case "C":
          case "CXX":
          case "CCPP":
          case "CC++":
          case "C_CPP":
            langs.add(Language.CXX);
            break;
          case "JAVA":
            langs.add(Language.JAVA);
            break;
          case "CSHARP":
          case "C#":
          case "C_SHARP":
            langs.add(Language.CSHARP);
            break;
          case "GOLANG":
          case "GO":
            if (version > 5) {
              langs.add(Language.GO);
              break;
            }
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
          case "KOTLIN":
            if (version < 7) {
              throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
            }
            langs.add(Language.KOTLIN);
            break;
          default:
            throw new SAXWrongValue("Unknown value " + curElementChars + " of element " + curElementName);
        }
        break;

      case "GROUP":
        // Group text is stored as written, unlike NAME, which is upper-cased.
        group = curElementChars;
        break;

      case "SETTINGSEXTENSION":
        break;
      default:
        throw new SAXException("Unknown element " + qName);

    }
    // Clears both buffers so that text between this end tag and the parent's end tag is all the
    // parent sees.
    curElementName = "";
    curElementChars = "";
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Appends rather than assigns because a SAX parser may deliver one text run in several calls.
    curElementChars += new String(ch, start, length);
  }

  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void warning(SAXParseException e) throws SAXException {
    // Parser warnings are only logged with file id, line and column, and parsing continues.
    SvLog.minor.println("Warning during parsing XML extension file " + id + ':' + e.getLineNumber() + ':' + e.getColumnNumber() + ": " +
        e.getMessage());
  }

  @Override
  public void error(SAXParseException e) throws SAXException {
    // Recoverable errors abort parsing just like fatal ones, with the same id:line:column prefix.
    throw new SAXException("Error during parsing XML extension file " +
        id + ':' + e.getLineNumber() + ':' + e.getColumnNumber() + ": " + e.getMessage());
  }

  @Override
  public void fatalError(SAXParseException e) throws SAXException {
    throw new SAXException("Error during parsing XML extension file " +
        id + ':' + e.getLineNumber() + ':' + e.getColumnNumber() + ": " + e.getMessage());
  }

}
