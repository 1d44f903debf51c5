/*
 * Stores a base name and an optional suffix, and getFullName concatenates them.
 */
package ru.lanbetor.svace.warning.types;

public class WarnTypeName {

    private final String name;

    private final String extensions;

    WarnTypeName(String name, String extensions) {
        this.name = name;
        this.extensions = extensions;
    }

    WarnTypeName(String name) {
        this(name, "");
    }

    /**
     * A subclass gets its own simple class name.
     */
    WarnTypeName() {
        this.name = getClass().getSimpleName();
        this.extensions = "";
    }

    public String getFullName() {
        return name + extensions;
    }

    public WarnTypeName addExt(WarnTypeExtention newExt) {
        // Replaces any existing suffix: NULL_AFTER_DEREF plus RET gives NULL_AFTER_DEREF.RET.
        return new WarnTypeName(this.name, "." + newExt.getExt());
    }

}
