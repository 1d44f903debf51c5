/*
 * A bit set of language flags used as a warning-type specifier, where applying several instances
 * to one builder ORs their flags together. DEFAULT holds every language flag except ALL and is
 * marked as default, so the first explicit extension applied replaces it instead of being merged
 * into it.
 */
package ru.lanbetor.svace.settings;

import java.io.Serializable;

/**
 * Extension allows to specify languages in more compact way.
 * For example
 * Extension.C
 * Extension.CPP
 * Extension.JAVA
 * Extension.GO
 * Extension.ALL
 *
 * Can't be created explicitly
 */
public class Extension implements WarnTypePropSpecifier, Serializable {
    private static final long serialVersionUID = 8794702576041608282L;

    private static final int ALL_FLAG = 0x1;
    private static final int C_FLAG = 0x2;
    private static final int CPP_FLAG = 0x4;
    private static final int JAVA_FLAG = 0x8;
    private static final int GO_FLAG = 0x10;
    private static final int KOTLIN_FLAG = 0x20;

    /* Extensions */
    public static final Extension C = new Extension(C_FLAG);
    public static final Extension CPP = new Extension(CPP_FLAG);
    public static final Extension JAVA = new Extension(JAVA_FLAG);
    public static final Extension GO = new Extension(GO_FLAG);
    public static final Extension KOTLIN = new Extension(KOTLIN_FLAG);
    public static final Extension ALL = new Extension(ALL_FLAG);

    public static final Extension DEFAULT = new Extension();

    private int extensionFlag;
    private final boolean isDefault;

    private Extension(int flag) {
        this.extensionFlag = flag;
        this.isDefault = false;
    }

    private Extension() {
        this.extensionFlag = (C_FLAG | CPP_FLAG | JAVA_FLAG | GO_FLAG | KOTLIN_FLAG);
        this.isDefault = true;
    }


    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        if (warn.extension.isDefault) {
            // A new instance is stored instead of this one because later applies OR into
            // warn.extension. Storing this would change a shared constant such as C.
            warn.extension = new Extension(this.extensionFlag);
        }
        else {
            warn.extension.extensionFlag |= this.extensionFlag;
        }
    }

    /**
     * True when every bit of e is set here. For example, DEFAULT holds 0x3E, so
     * DEFAULT.hasExtension(JAVA) is true, but hasExtension(ALL) is false because bit 0x1 is
     * absent.
     */
    public boolean hasExtension(Extension e) {
        if ((extensionFlag & e.extensionFlag) == e.extensionFlag) {
            return true;
        }
        return false;
    }
}
