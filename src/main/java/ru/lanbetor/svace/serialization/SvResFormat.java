/*
 * Writes analysis results to an XML svres stream through XStream. Each save checks the version,
 * then writes the version object followed by one or two result objects chosen by major and minor
 * version. makeXStream builds the XStream instance that save uses, with the element names,
 * attribute fields and version converter, and readers can reuse it to get the same mapping.
 * checkVersionSupported sets the highest accepted version, while saving is limited further to
 * major versions 1 and 2.
 */
package ru.lanbetor.svace.serialization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.impl.v2.LocInfo2;
import ru.lanbetor.svace.svresapi.impl.v2.SvResFormatV2;
import ru.lanbetor.svace.svresapi.impl.v2.SvResResultsEx;
import ru.lanbetor.svace.svresapi.impl.v2.SvResResultsV2;

public class SvResFormat {

    /**
     * Lets XStream write an SvResVersion as one text value using toString and read it back through
     * SvResVersion.fromString, instead of as nested fields.
     */
    private static class SvResVersionConverter implements SingleValueConverter {
        @Override
        public String toString(Object obj) {
            return obj.toString();
        }

        @Override
        public Object fromString(String str) {
            return SvResVersion.fromString(str);
        }

        @Override
        public boolean canConvert(Class type) {
            // Uses Class.equals, so only SvResVersion itself matches and a subclass does not use
            // this converter.
            return SvResVersion.class.equals(type);
        }
    }

    /**
     * Output buffer of 8 * 1024 * 1024 = 8,388,608 bytes for save(File, ...).
     */
    private static final int bufferSize = 8 * 1024 * 1024;

    public static class SvResFormatErrorException extends IOException {
        private static final long serialVersionUID = -4117562544378045844L;

        public SvResFormatErrorException(String message) {
            super(message);
        }
    }

    /**
     * Accepts every version up to 3.0: 2.5 and 3.0 pass, while 3.1 and 4.0 throw.
     */
    public static void checkVersionSupported(SvResVersion version) throws IOException {
        if (version.majorVersion() > 3 ||
                (version.majorVersion() == 3 && version.minorVersion() > 0)) {
            throw new IOException("Unsupported svres version [" + version + "]");
        }
    }

    /**
     * The version object is written first and the results after it, so a reader must read them in
     * that order. The version is checked before any stream is opened. Only major versions 1 and 2
     * can be saved; any other version is rejected before anything is written.
     */
    public static void save(OutputStream fos, SvResResults res) throws IOException {
        final SvResVersion version = res.getVersion();
        SvResFormat.checkVersionSupported(version);
        checkVersionSavable(version);
        try (OutputStreamWriter wtr = new OutputStreamWriter(fos, "UTF8");
             ObjectOutputStream oos = makeXStream().createObjectOutputStream(wtr)) {
            oos.writeObject(version);
            // Version 1.0 writes only SvResResultsV2, so the stream holds two objects. A 1.x
            // version with a nonzero minor, and every 2.x version, also write SvResResultsEx,
            // which gives three objects.
            switch (version.majorVersion()) {
                case 1:
                    oos.writeObject(new SvResResultsV2(res));
                    if (version.minorVersion() == 0) break;
                    oos.writeObject(new SvResResultsEx(res));
                    break;
                case 2:
                    oos.writeObject(new SvResResultsV2(res));
                    oos.writeObject(new SvResResultsEx(res));
                    break;
                default:
                    throw new IOException("Cannot save analysis results using given version.");
            }
        }
    }

    public static void save(File file, SvResResults res) throws IOException {
        // Checked before the FileOutputStream is created, so an unsavable version throws without
        // creating or emptying the target file.
        checkVersionSavable(res.getVersion());
        // The stream is closed by the inner save once writing finishes, and also here if it fails
        // earlier.
        try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file), bufferSize)) {
            save(fos, res);
        }
    }

    private static void checkVersionSavable(SvResVersion version) throws IOException {
        int major = version.majorVersion();
        // Rejects every major other than 1 and 2, so 3.0 cannot be saved even though
        // checkVersionSupported allows it.
        if (major != 1 && major != 2) {
            throw new IOException("Cannot save analysis results using given version.");
        }
    }

    /**
     * Each call returns a new XStream instance.
     */
    public static XStream makeXStream() {
        XStream xstream = XStreamFormat.createXstream();
        makeAliases(xstream);
        return xstream;
    }

    private static void makeAliases(XStream xstream) {
        XStreamFormat.safeMakeAlias(xstream, "SvResVersion", SvResVersion.class);
        SvResFormatV2.makeAliases(xstream);
        XStreamFormat.safeMakeAlias(xstream, "SvResResults", SvResResultsV2.class);
        XStreamFormat.safeMakeAlias(xstream, "RoleTraceInfo", RoleTraceInfo.class);
        XStreamFormat.safeMakeAlias(xstream, "LocInfo", LocInfo.class);
        // LocInfo and LocInfo2 are both written under the element name LocInfo.
        XStreamFormat.safeMakeAlias(xstream, "LocInfo", LocInfo2.class);
        XStreamFormat.safeMakeAlias(xstream, "SvResResultsEx", SvResResultsEx.class);
        // These fields are written as XML attributes of the location element, not as child
        // elements; col applies to LocInfo2.
        xstream.useAttributeFor(LocInfo.class, "file");
        xstream.useAttributeFor(LocInfo.class, "line");
        xstream.useAttributeFor(LocInfo.class, "spec");
        xstream.useAttributeFor(LocInfo.class, "info");
        xstream.useAttributeFor(LocInfo2.class, "col");
        xstream.useAttributeFor(RoleTraceInfo.class, "role");
        xstream.registerConverter(new SvResVersionConverter());
        XStreamFormat.applyFormat(xstream);
    }

}
