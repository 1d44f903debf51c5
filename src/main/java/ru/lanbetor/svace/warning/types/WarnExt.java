/*
 * Holds four instance fields, each a WarnTypeExtention carrying a fixed suffix that
 * WarnTypeName.addExt can attach to a name.
 */
package ru.lanbetor.svace.warning.types;

public class WarnExt {

    public final WarnTypeExtention MACRO = new WarnTypeExtention("MACRO");

    public final WarnTypeExtention MIGHT = new WarnTypeExtention("MIGHT");

    public final WarnTypeExtention RET = new WarnTypeExtention("RET");

    public final WarnTypeExtention SHIFT = new WarnTypeExtention("SHIFT");

}
