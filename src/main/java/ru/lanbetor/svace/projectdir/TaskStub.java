/*
 * A mutable holder that the ANALYSIS section of SvaceAnalysisTask fills during fromStream.
 * Settings and warning settings are applied as they arrive, and the build hash and command
 * arguments are read from element attributes. currentSubSection carries the active subsection from
 * one element to the next. compile checks that a build hash was read without any failure and
 * passes the collected objects to a new SvaceAnalysisTask.
 */
package ru.lanbetor.svace.projectdir;

import java.util.Set;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamReader;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.settings.Settings;
import ru.lanbetor.svace.settings.SuppressionSettings;

class TaskStub {

    public final static int SUBSECTION_UNKNOWN = -1;
    /**
     * Counts build elements whose hash was missing or rejected. It is never reset, so one failure
     * makes compile throw even if a later build element succeeded.
     */
    int failures = 0;
    private SvaceHash build = null;
    private String commandArgs = "";
    private final SuppressionSettings warnSettings = new SuppressionSettings();
    private final Settings settings = new Settings();
    /**
     * Names of the settings seen so far. The TreeSet keeps them sorted and collapses duplicate
     * names into one.
     */
    private final Set<String> setSettings = new TreeSet<>();
    /**
     * Carries the subsection between processElement calls. It holds SUBSECTION_UNKNOWN or one of
     * the subsection codes defined in Section.ANALYSIS.
     */
    public int currentSubSection = SUBSECTION_UNKNOWN;

    public void setBuildHash(XMLStreamReader reader) {
        build = makeHash(SvaceObjectsType.BUILD, reader);
    }

    public void setCommandArgs(XMLStreamReader reader) {
        commandArgs = readCommandArgs(reader);
    }

    public void addSetting(String propName, String propVal) {
        settings.applyProperty(propName, propVal);
        setSettings.add(propName);
    }

    public void addWarnSetting(String propName, String propVal) {
        // An unknown warning type is logged and skipped, and parsing continues.
        if (!warnSettings.applyPropertyIfExist(propName, propVal)) {
            SvLog.error.println("Can't find warning type '" + propName + "'.");
        }
    }

    private SvaceHash makeHash(SvaceObjectsType type, XMLStreamReader reader) {
        String hash = reader.getAttributeValue(null, SvaceAnalysisTask.XML_ANALYSIS_BUILD_HASH);
        if (hash != null)
            try {
                return SvaceHash.makeSvaceHash(hash, type);
            } catch (InternalSvaceProjectException e) {
                // A hash that makeSvaceHash rejects is printed here, then counted as a failure
                // below, the same as a missing attribute.
                e.printStackTrace();
            }
        failures++;
        return null;
    }

    private String readCommandArgs(XMLStreamReader reader) {
        // Returns null when the args attribute is absent, which replaces the empty default.
        return reader.getAttributeValue(null, SvaceAnalysisTask.XML_ANALYSIS_CMD_ARGS);
    }

    // Fails when the build hash is missing or could not be parsed
    public SvaceAnalysisTask compile() throws Exception {
        if (build == null)
            throw new Exception();
        if (failures != 0)
            throw new Exception();
        return new SvaceAnalysisTask(build, commandArgs, warnSettings, settings, setSettings);
    }
}
