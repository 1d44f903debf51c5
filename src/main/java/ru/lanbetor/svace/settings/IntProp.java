/*
 * An integer option that keeps its construction-time default for isDefault and storeDefaultVal,
 * and reads and writes its value as decimal text.
 */
package ru.lanbetor.svace.settings;

/**
 * Integer property.
 */
public class IntProp extends OptionProperty implements IntPropI {
    private static final long serialVersionUID = -6725421052264661748L;

    private int value;
    private final int defValue;

    IntProp(int defValue) {
        this(defValue, new String[0]);
    }

    public IntProp(int defValue, String ... comment) {
        super(comment);
        this.defValue = defValue;
        this.value = defValue;
    }

    public int getVal() {
        return value;
    }

    public int setVal(int val) {
        final int oldVal = value;
        this.value = val;
        return oldVal;
    }

    @Override
    public String possibleValuesHint() {
        return "integer value";
    }

    @Override
    public boolean isDefault() {
        if (defValue == value)
            return true;
        return false;
    }

    /**
     * For text that Integer.parseInt rejects, such as "12a" or a number beyond the int range, the
     * method returns false and keeps the old value, because the assignment never runs.
     */
    @Override
    public boolean loadVal(String strVal) {
        try {
            value = Integer.parseInt(strVal);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    @Override
    public String storeVal() {
        return Integer.toString(value);
    }

    @Override
    public String storeDefaultVal() {
        return Integer.toString(defValue);
    }

    /**
     * Copies only the current value, not the default. An argument that is not an IntProp makes the
     * cast throw.
     */
    @Override
    public void copy(Property orig) {
        IntProp prop = (IntProp)orig;
        value = prop.value;
    }
}
