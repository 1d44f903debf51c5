/*
 * Instance fields grouping the suffix set and one named warning type.
 */
package ru.lanbetor.svace.warning.types;

public class WarnTypes {

    public final WarnExt EXT = new WarnExt();

    public final WarnTypeName NULL_AFTER_DEREF = new WarnTypeName("NULL_AFTER_DEREF");
}
