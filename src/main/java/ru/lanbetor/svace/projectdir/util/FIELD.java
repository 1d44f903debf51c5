/*
 * Lists nine fixed names; the constants carry no data or behaviour of their own.
 */
package ru.lanbetor.svace.projectdir.util;

public enum FIELD {
    BC,
    GO_MODULE,
    GO_CALL_GRAPH,
    GOA,
    JAVAC,
    KOTLINC,
    PLIST,
    CSA_CMD,
    ANDROID_MANIFEST;
}
