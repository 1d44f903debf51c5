/*
 * Fields that specifiers fill in; any left null can be filled by saturate.
 */
package ru.lanbetor.svace.settings;

public class LangPropSpecifiersBuilder {
    public WarnVisibilityType visibility = null;
    public Reliability reliability = null;
    public Severity severity = null;
}
