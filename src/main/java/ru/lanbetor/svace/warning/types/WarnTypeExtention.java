/*
 * Wraps a suffix name; only classes in this package can construct one.
 */
package ru.lanbetor.svace.warning.types;

public class WarnTypeExtention {

    private final String name;

    WarnTypeExtention(String name) {
        this.name = name;
    }

    public String getExt() {
        return name;
    }
}
