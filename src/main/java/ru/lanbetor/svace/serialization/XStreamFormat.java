package ru.lanbetor.svace.serialization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

public class XStreamFormat {

    public static XStream createXstream() {
        XStream xstream = new XStream(new Xpp3Driver());
        // Starts from XStream's default security, then permits all types in ru.lanbetor.svace and its
        // subpackages.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {"ru.lanbetor.svace.**"});
        return xstream;
    }

    public static void safeMakeAlias(XStream xstream, String alias, Class<?> cl) {
        xstream.alias(alias, cl);
    }

    public static void applyFormat(XStream xstream) {
        // Classes in ru.lanbetor.svace.warning are written under the shorter "warning" package name.
        xstream.aliasPackage("warning", "ru.lanbetor.svace.warning");
    }

}
