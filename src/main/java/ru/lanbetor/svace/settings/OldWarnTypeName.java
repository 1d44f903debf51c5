/*
 * A warning-type specifier that adds a former name to the builder's old-name list. The constructor
 * requires, through requireStrict, that the name contain no double underscore.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Specify old name for warn type
 */
public class OldWarnTypeName implements WarnTypePropSpecifier {
    private final String oldName;

    public OldWarnTypeName(String oldName) {
        ShorthandUtils.requireStrict(!oldName.contains("__"), "Use dots instead of double underscores in OldWarnTypeName");
        this.oldName = oldName;
    }

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        warn.oldNames.add(oldName);
    }
}
