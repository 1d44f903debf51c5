package ru.lanbetor.svace.settings;

/**
 * Description of comma-separated string set
 * For example: a,b,c
 * If empty, any string satisfies
 */
public class DebugConstraintsProp extends StringSetProp {
    /**
     * Comma-separated set where an empty set accepts every string.
     */
    private static final long serialVersionUID = -2349569971749300878L;

    public DebugConstraintsProp(String ... comment) {
        super(comment);
    }

    @Override
    public boolean isSatisfy(String str) {
        // An empty set means no constraint, so every string passes.
        if (strings.isEmpty())
            return true;
        return strings.contains(str);
    }
}
