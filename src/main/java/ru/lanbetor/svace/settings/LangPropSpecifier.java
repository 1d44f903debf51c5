/*
 * A step that sets fields of a LangPropSpecifiersBuilder while a LangProp is created.
 */
package ru.lanbetor.svace.settings;

public interface LangPropSpecifier {
    void apply(LangPropSpecifiersBuilder langProp);
}
