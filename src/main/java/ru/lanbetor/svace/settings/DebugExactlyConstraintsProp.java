/*
 * A string-set constraint that matches only the listed strings. It also accepts a "*" wildcard:
 * once loaded, every string matches, and the value is stored back as "*".
 */
package ru.lanbetor.svace.settings;

import java.util.Collection;

public class DebugExactlyConstraintsProp extends StringSetProp {
    private static final long serialVersionUID = -4977942160340804147L;

    /**
     * Set only by loading "*" and never reset afterwards. While it is set, the listed strings are
     * ignored, and an empty set matches nothing.
     */
    private boolean all = false;

    public DebugExactlyConstraintsProp(String ... comment) {
        super(comment);
    }

    public DebugExactlyConstraintsProp(Collection<String> strings, String ... comment) {
        super(comment);
        this.strings.addAll(strings);
    }

    @Override
    public boolean isSatisfy(String str) {
        if (all)
            return true;
        return strings.contains(str);
    }

    @Override
    public String storeVal() {
        if (all)
            return "*";

        return super.storeVal();
    }

    @Override
    public boolean loadVal(String strVal) {
        if (strVal.equals("*")) {
            all = true;
            return true;
        }
        return super.loadVal(strVal);
    }
}
