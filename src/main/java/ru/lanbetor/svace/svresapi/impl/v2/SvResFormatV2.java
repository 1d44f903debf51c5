/*
 * Registers XStream names and attribute mappings for the version 2 results classes. Reading or
 * writing through that XStream then uses the short element names and stores the listed warning
 * fields as XML attributes rather than child elements. All six warning classes in the chain are
 * given the same alias name. Each field is mapped on the class that declares it, so subclasses
 * keep their parents' mappings.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import com.thoughtworks.xstream.XStream;

import ru.lanbetor.svace.serialization.XStreamFormat;

public class SvResFormatV2
{
    public static void makeAliases(XStream xstream) {
        XStreamFormat.safeMakeAlias(xstream, "SvResProjResults", SvResProjResultsV2.class);
        XStreamFormat.safeMakeAlias(xstream, "SvResProjResultsEx", SvResProjResultsExV2.class);

        XStreamFormat.safeMakeAlias(xstream, "WarnInfo", WarnInfoV2.class);
        XStreamFormat.safeMakeAlias(xstream, "WarnInfo", WarnInfoV2_1.class);
        XStreamFormat.safeMakeAlias(xstream, "WarnInfo", WarnInfoV2_2.class);
        XStreamFormat.safeMakeAlias(xstream, "WarnInfo", WarnInfoV2_3.class);
        XStreamFormat.safeMakeAlias(xstream, "WarnInfo", WarnInfoV2_4.class);
        XStreamFormat.safeMakeAlias(xstream, "WarnInfo", WarnInfoV2_5.class);

        // v2
        xstream.useAttributeFor(WarnInfoV2.class, "id");
        xstream.useAttributeFor(WarnInfoV2.class, "warnClass");
        xstream.useAttributeFor(WarnInfoV2.class, "line");
        xstream.useAttributeFor(WarnInfoV2.class, "file");
        xstream.useAttributeFor(WarnInfoV2.class, "msg");
        xstream.useAttributeFor(WarnInfoV2.class, "details");
        xstream.useAttributeFor(WarnInfoV2.class, "status");
        xstream.useAttributeFor(WarnInfoV2.class, "comment");

        // v2_1
        xstream.useAttributeFor(WarnInfoV2_1.class, "function");

        // v2_2
        xstream.useAttributeFor(WarnInfoV2_2.class, "mtid");
        xstream.useAttributeFor(WarnInfoV2_2.class, "tool");

        // v2_3
        xstream.useAttributeFor(WarnInfoV2_3.class, "lang");

        // v2_4
        xstream.useAttributeFor(WarnInfoV2_4.class, "flags");

        // v2_5
        xstream.useAttributeFor(WarnInfoV2_5.class, "tags");

        // Ex
        XStreamFormat.safeMakeAlias(xstream, "WarnInfoEx", WarnInfoExV2.class);
        // The extended record keeps id as an attribute; SvResResultsEx pairs it with the project
        // name to match each extended record to its standard warning. The traces field is not
        // mapped, so it stays a nested element.
        xstream.useAttributeFor(WarnInfoExV2.class, "id");
        xstream.useAttributeFor(WarnInfoExV2.class, "zRate");
        xstream.useAttributeFor(WarnInfoExV2.class, "userAttributes");
    }
}
