/*
 * Languages a warning type can target. Applying one adds it to the builder's language set, and
 * create builds a LangProp for it.
 */
package ru.lanbetor.svace.settings;

import java.util.Locale;

public enum Language implements WarnTypePropSpecifier {
    CXX, JAVA, KOTLIN,
    CSHARP, GO,
    NONE;

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        warn.langs.add(this);
    }

    @Override
    public String toString() {
        return name();
    }

    /**
     * Name lookup that ignores case. For example, "java" gives JAVA and "c_cpp" gives CXX, while
     * null or an unknown name gives null.
     */
    public static Language fromString(String name) {
        if (name != null) {
            for (Language val : Language.values()) {
                if (val.toString().toUpperCase(Locale.ROOT).equals(name.toUpperCase(Locale.ROOT))) {
                    return val;
                }
            }
            switch (name.toUpperCase(Locale.ROOT)) {
                case "C_CPP":
                    return CXX;
            }
        }
        return null;
    }

    public LangProp create(LangPropSpecifier ... specifierList) {
        return LangProp.create(this, specifierList);
    }

    /**
     * setVal also clears the default flag, so the returned property reports isDefault as false.
     */
    public LangProp create(WarnVisibilityType visibility, LangPropSpecifier ... specifierList) {
        LangProp prop =  LangProp.create(this, specifierList);
        prop.setVal(visibility);
        return prop;
    }
}
