/*
 * Holds one analysis task, made of a build hash, command arguments, warning settings and general
 * settings, and converts it to and from a small XML document. fromStream parses with a StAX reader
 * and counts element depth. Depth 2 picks a Section, and deeper elements go to that section's
 * processElement, which fills a TaskStub; compile turns the TaskStub into a task. toStream goes
 * the other way and produces the document lazily, one element string per chunk, with settings and
 * warning types sorted. getSettingsStream separately writes the explicitly set settings as
 * name=value lines.
 */
package ru.lanbetor.svace.projectdir;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.implementations.util.ByteArraysConcatStream;
import ru.lanbetor.svace.settings.Settings;
import ru.lanbetor.svace.settings.SettingsKey;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.util.Utils;

public class SvaceAnalysisTask {

    public SvaceAnalysisTask(SvaceHash build, String commandArgs,
                             SuppressionSettings warnSettings,
                             Settings settings) {
        // Treats every key reported by settings.getKeyList() as explicitly set, so
        // getSettingsStream writes all of them.
        this(build, commandArgs, warnSettings, settings, settings.getKeyList());
    }

    public SvaceAnalysisTask(SvaceHash build, String commandArgs,
                             SuppressionSettings warnSettings,
                             Settings settings, Set<String> setSettings) {
        this.build = build;
        this.commandArgs = commandArgs;
        this.warnSettings = warnSettings;
        this.settings = settings;
        this.setSettings = setSettings;
    }

    /**
     * Each constant decides what to do with elements at depth 3 and deeper inside its top-level
     * section. HEAD and LIFECYCLE throw on any child element, which matches the empty elements
     * toStream writes for them. UNKNOWN ignores everything.
     */
    private enum Section {
        HEAD {
            @Override
            void processElement(TaskStub context, String name, int depth, XMLStreamReader reader) throws InternalSvaceProjectException {
                throw new InternalSvaceProjectException("Svace process is processing a task with elements this svace version does not support yet.");
            }
        },
        LIFECYCLE {
            @Override
            void processElement(TaskStub context, String name, int depth, XMLStreamReader reader) throws InternalSvaceProjectException {
                throw new InternalSvaceProjectException("Svace process is processing a task with elements this svace version does not support yet.");
            }
        },
        ANALYSIS {
            private final static int SUBSECTION_SETTINGS = 0;
            private final static int SUBSECTION_WARNSETTINGS = 1;

            @Override
            void processElement(TaskStub context, String name, int depth, XMLStreamReader reader) {
                // A depth-3 element either opens a subsection or is read on the spot. build and
                // command take their data from attributes and then reset the subsection, so any
                // children they have are ignored. Any other unrecognised name also resets the
                // subsection.
                switch (depth) {
                    case 3:
                        if (name.equals(XML_ANALYSIS_SETTINGS)) {
                            context.currentSubSection = SUBSECTION_SETTINGS;
                        } else if (name.equals(XML_ANALYSIS_WARNSETTINGS)) {
                            context.currentSubSection = SUBSECTION_WARNSETTINGS;
                        } else if (name.equals(XML_ANALYSIS_BUILD)) {
                            context.setBuildHash(reader);
                            context.currentSubSection = TaskStub.SUBSECTION_UNKNOWN;
                        } else if (name.equals(XML_ANALYSIS_COMMAND)) {
                            context.setCommandArgs(reader);
                            context.currentSubSection = TaskStub.SUBSECTION_UNKNOWN;
                        } else {
                            context.currentSubSection = TaskStub.SUBSECTION_UNKNOWN;
                        }
                        break;
                    default:
                        // Deeper elements are interpreted by the subsection picked by the last
                        // depth-3 element. Only setting elements at depth 4 count, so anything
                        // nested further down is skipped.
                        switch (context.currentSubSection) {
                            case TaskStub.SUBSECTION_UNKNOWN:
                                break;
                            case SUBSECTION_SETTINGS:
                                if (depth == 4 && name.equals(XML_SETTING)) {
                                    String propName = reader.getAttributeValue(null, XML_SETTING_NAME);
                                    String propVal = reader.getAttributeValue(null, XML_SETTING_VAL);
                                    // A setting that lacks either attribute is skipped silently
                                    // instead of failing the parse.
                                    if (propName == null || propVal == null)
                                        return;
                                    context.addSetting(propName, propVal);
                                }
                                break;
                            case SUBSECTION_WARNSETTINGS:
                                if (depth == 4 && name.equals(XML_SETTING)) {
                                    String propName = reader.getAttributeValue(null, XML_SETTING_NAME);
                                    String propVal = reader.getAttributeValue(null, XML_SETTING_VAL);
                                    if (propName == null || propVal == null)
                                        return;

                                    context.addWarnSetting(propName, propVal);
                                }
                                break;
                        }
                }
            }
        },
        UNKNOWN {
            @Override
            void processElement(TaskStub context, String name, int depth, XMLStreamReader reader) {
            }
        };

        abstract void processElement(TaskStub context, String name, int depth, XMLStreamReader reader) throws InternalSvaceProjectException;
    }

    /**
     * Created once when the class loads, and shared by every fromStream call.
     */
    private static XMLInputFactory inputFactory = XMLInputFactory.newFactory();

    static {
        // Task files carry no DTD, so external entities are never needed
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private final static String XML_ROOT = "root";
    private final static String XML_HEAD_SECTION = "head";
    private final static String XML_LIFECYCLE_SECTION = "lifecycle";
    private final static String XML_ANALYSIS_SECTION = "analysis";

    private final static String XML_ANALYSIS_SETTINGS = "settings";
    private final static String XML_ANALYSIS_WARNSETTINGS = "warn-settings";
    private final static String XML_ANALYSIS_BUILD = "build";
    protected final static String XML_ANALYSIS_BUILD_HASH = "hash";
    protected final static String XML_ANALYSIS_COMMAND = "command";
    protected final static String XML_ANALYSIS_CMD_ARGS = "args";
    private final static String XML_SETTING = "setting";
    private final static String XML_SETTING_NAME = "name";
    private final static String XML_SETTING_VAL = "val";

    /**
     * The opening root tag. It is the first chunk of every stream from toStream and is encoded as
     * ASCII, while later chunks are encoded as UTF-8.
     */
    static private final byte[] headSection = Utils.toASCII("<" + XML_ROOT + ">\n");

    private final SvaceHash build;
    private final String commandArgs;
    private final SuppressionSettings warnSettings;
    private final Settings settings;
    /**
     * Names of the settings given explicitly. getSettingsStream writes only these, in this set's
     * iteration order.
     */
    private final Set<String> setSettings;

    public static SvaceAnalysisTask fromStream(InputStream stream) throws InternalSvaceProjectException {
        Section currentSection = Section.UNKNOWN;
        TaskStub stub = new TaskStub();
        try {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
            // Incremented on each start tag and decremented on each end tag, so the root element
            // is at depth 1 and section elements are at depth 2.
            int depth = 0;
            while (reader.hasNext()) {
                int eventType = reader.next();
                String name;
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        depth++;
                        // Names are compared in lower case, so <Analysis> matches analysis.
                        // QName.toString puts any namespace in braces before the local name, so a
                        // namespaced element matches none of the constants.
                        name = reader.getName().toString().toLowerCase();
                        // depth 1 is the root, depth 2 selects the section, deeper elements belong to it
                        switch (depth) {
                            case 1:
                                break;
                            case 2:
                                if (name.equals(XML_HEAD_SECTION)) {
                                    currentSection = Section.HEAD;
                                } else if (name.equals(XML_LIFECYCLE_SECTION)) {
                                    currentSection = Section.LIFECYCLE;
                                } else if (name.equals(XML_ANALYSIS_SECTION)) {
                                    currentSection = Section.ANALYSIS;
                                } else
                                    currentSection = Section.UNKNOWN;
                                break;
                            default:
                                // The section set by the latest depth-2 element handles this
                                // element. Before any section has been seen, UNKNOWN ignores it.
                                currentSection.processElement(stub, name, depth, reader);
                                break;
                        }

                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        depth--;
                        break;
                    default:

                }
            }
            // compile throws if no build hash was read or if any build hash failed to parse; that
            // exception is wrapped below like any other.
            return stub.compile();
        } catch (Exception e) {
            // Every failure is wrapped here, including parser errors and the
            // InternalSvaceProjectException from HEAD or LIFECYCLE, whose message then gets this
            // prefix added.
            throw new InternalSvaceProjectException("Unexpected error while deserializing analysis task: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new stream on each call and prepares nothing up front. Each getNextSource call
     * yields the next element string: the empty head and lifecycle elements, then the analysis
     * stages, then the closing root tag once, and after that null.
     */
    public InputStream toStream() {
        return new ByteArraysConcatStream(headSection) {

            Section nextSection = Section.HEAD;
            Iterator<SettingsKey> settingsIterator;
            Iterator<WarnTypePropI> warningsIterator;
            // The position inside the analysis section. Only getNextAnalisysElement advances it.
            int analisysStage = ANALISYS_STAGE_PRE;
            private final static int ANALISYS_STAGE_PRE = 0;
            private final static int ANALISYS_STAGE_IN_SETTINGS = 1;
            private final static int ANALISYS_STAGE_IN_WARNSETTINGS = 2;
            private final static int ANALISYS_STAGE_BUILD = 3;
            private final static int ANALISYS_STAGE_CMD_ARGS = 4;
            private final static int ANALISYS_STAGE_AFTER = 5;
            // Makes sure the closing root tag is produced only once; every later call returns
            // null.
            boolean finished = false;

            @Override
            protected byte[] getNextSource() {
                String next = getNextElement();
                if (next == null) return null;
                return Utils.toUTF8(next);
            }

            private String getNextElement() {
                switch (nextSection) {
                    case HEAD:
                        nextSection = Section.LIFECYCLE;
                        return "\t<" + XML_HEAD_SECTION + "/>\n";
                    case LIFECYCLE:
                        nextSection = Section.ANALYSIS;
                        return "\t<" + XML_LIFECYCLE_SECTION + "/>\n";
                    case ANALYSIS:
                        return getNextAnalisysElement();
                    case UNKNOWN:
                    default:
                        if (finished) return null;
                        finished = true;
                        return "</" + XML_ROOT + ">\n";
                }
            }

            private String getNextAnalisysElement() {
                switch (analisysStage) {
                    case ANALISYS_STAGE_PRE:
                        analisysStage = ANALISYS_STAGE_IN_SETTINGS;
                        // Sorting by each key's string form keeps the output order the same from
                        // run to run. Because the comparator defines equality, two keys with the
                        // same string form count as one, and only the first is kept.
                        TreeSet<SettingsKey> sortedSettings = new TreeSet<>(new Comparator<SettingsKey>() {

                            @Override
                            public int compare(SettingsKey o1, SettingsKey o2) {
                                return o1.toString().compareTo(o2.toString());
                            }
                        });
                        sortedSettings.addAll(settings.getKeyList(false));
                        settingsIterator = sortedSettings.iterator();
                        // Opens the analysis section and its settings subsection in a single
                        // chunk, with the iterator ready for the next call.
                        return "\t<" + XML_ANALYSIS_SECTION + ">\n"
                                + "\t\t<" + XML_ANALYSIS_SETTINGS + ">\n";
                    case ANALISYS_STAGE_IN_SETTINGS:
                        if (!settingsIterator.hasNext()) {
                            analisysStage = ANALISYS_STAGE_IN_WARNSETTINGS;
                            // With no comparator, the TreeSet orders warning types by their
                            // natural ordering, so the elements must be Comparable or a
                            // ClassCastException is thrown.
                            warningsIterator = new TreeSet<>(warnSettings.getVisibleWarningTypeList()).iterator();
                            return "\t\t</" + XML_ANALYSIS_SETTINGS + ">\n"
                                    + "\t\t<" + XML_ANALYSIS_WARNSETTINGS + ">\n";
                        }
                        SettingsKey key = settingsIterator.next();
                        // Only the value goes through escapeAttribute; the name is written exactly
                        // as toString returns it. For example, a value a"b is written as a&quot;b.
                        return "\t\t\t<" + XML_SETTING + " " + XML_SETTING_NAME + "=\"" + key.toString() + "\" "
                                + XML_SETTING_VAL + "=\"" + escapeAttribute(key.storeVal()) + "\"/>\n";
                    case ANALISYS_STAGE_IN_WARNSETTINGS:
                        if (!warningsIterator.hasNext()) {
                            analisysStage = ANALISYS_STAGE_BUILD;
                            return "\t\t</" + XML_ANALYSIS_WARNSETTINGS + ">\n";
                        }
                        WarnTypePropI warn = warningsIterator.next();
                        return "\t\t\t<" + XML_SETTING + " " + XML_SETTING_NAME + "=\"" + warn.getName() + "\" "
                                + XML_SETTING_VAL + "=\"" + escapeAttribute(warn.getVal()) + "\"/>\n";
                    case ANALISYS_STAGE_BUILD:
                        analisysStage = ANALISYS_STAGE_CMD_ARGS;
                        // Written from getAsciiHash without escaping, into the same hash attribute
                        // that TaskStub reads back.
                        return "\t\t<" + XML_ANALYSIS_BUILD + " " + XML_ANALYSIS_BUILD_HASH + "=\"" + build.getAsciiHash() + "\"/>\n";
                    case ANALISYS_STAGE_CMD_ARGS:
                        analisysStage = ANALISYS_STAGE_AFTER;
                        // commandArgs is null when the task was parsed without an args attribute.
                        // String.valueOf then makes escapeAttribute write the text null.
                        return "\t\t<" + XML_ANALYSIS_COMMAND + " " + XML_ANALYSIS_CMD_ARGS + "=\"" + escapeAttribute(commandArgs) + "\"/>\n";
                    case ANALISYS_STAGE_AFTER:
                        // Switching to UNKNOWN makes the next getNextElement call return the
                        // closing root tag.
                        nextSection = Section.UNKNOWN;
                        return "\t</" + XML_ANALYSIS_SECTION + ">\n";
                    default:
                        throw new IllegalStateException();
                }
            }
        };
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeAttribute(Object value) {
        // "&" is replaced first so that the entities added next are not escaped again. For
        // example, a<b becomes a&lt;b; replacing "&" last would give a&amp;lt;b.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // Command arguments are left out; build, warning settings and settings appear in their own
        // toString forms.
        res.append("Svace analisys task\n\n");
        res.append("Build: ").append(build).append("\n\n");
        res.append("Warnsettings:\n").append(warnSettings.toString()).append("\n\n");
        res.append("Settings:\n").append(settings.toString()).append("\n");
        return res.toString();
    }

    public SvaceHash getBuild() {
        return build;
    }

    public String getCommandArgs() {
        return commandArgs;
    }

    public InputStream getSettingsStream() {
        // A new iterator is taken each time, so every returned stream walks setSettings from the
        // start.
        Iterator<String> settingIterator = setSettings.iterator();
        // Starts from an empty array. Each later chunk is one name=value line, and null is
        // returned once the names run out.
        return new ByteArraysConcatStream(new byte[0]) {

            @Override
            protected byte[] getNextSource() {
                if (settingIterator.hasNext()) {
                    String settingLine = settingString(settingIterator.next(), settings) + "\n";
                    return Utils.toUTF8(settingLine);
                }
                return null;
            }
        };
    }

    public Settings getSettings() {
        return settings;
    }

    private static String settingString(String key, Settings settings) {
        if (key == null) return null;
        // The value comes from the key looked up by name in settings. For example, a name k whose
        // stored value is v gives k=v.
        return key + "=" + settings.getKeyByName(key).storeVal();
    }

    public SuppressionSettings getWarnSettings() {
        return warnSettings;
    }
}
