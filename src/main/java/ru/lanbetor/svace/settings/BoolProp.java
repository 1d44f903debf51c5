/*
 * A two-state option that keeps the default it was built with, so isDefault compares against it.
 * loadVal and storeVal convert the value to and from the text "true" or "false".
 */
package ru.lanbetor.svace.settings;

/** Boolean property - true or false.
    Example:
    BoolProp(true, "NullDereference1,...")
*/
public class BoolProp extends OptionProperty implements BoolPropI {
    private static final long serialVersionUID = 6184935931563356149L;
    private boolean value;
    private final boolean defValue;

    BoolProp(boolean defValue) {
        this(defValue, new String[0]);
    }

    /**
     * The current value starts equal to the default, so a fresh property reports isDefault.
     */
    public BoolProp(boolean defValue, String ... comment) {
        super(comment);
        this.defValue = defValue;
        value = defValue;
    }

    public boolean isOn() {
        return value;
    }

    public boolean isOff() {
        return !value;
    }

    public boolean isDefault() {
        if (defValue == value)
            return true;
        return false;
    }

    /**
     * Returns the value held before the change, so a caller can restore it later.
     */
    public boolean setVal(boolean newValue) {
        final boolean prev = value;
        this.value = newValue;
        return prev;
    }

    /**
     * Only the exact lowercase words are accepted. Anything else, such as "True" or "1", returns
     * false and leaves the value unchanged.
     */
    public boolean loadVal(String strVal) {
        if (strVal.equals("true")) {
            value = true;
            return true;
        } else if (strVal.equals("false")) {
            value = false;
            return true;
        }
        return false;
    }

    @Override
    public String possibleValuesHint() {
        return "true, false";
    }

    @Override
    public String storeVal() {
        return Boolean.valueOf(value).toString();
    }

    public String storeDefaultVal() {
        return Boolean.valueOf(defValue).toString();
    }


    @Override
    public void copy(Property orig) {
        // Only the current value is copied and the default stays as constructed. An argument that
        // is not a BoolProp makes the cast throw ClassCastException.
        BoolProp prop = (BoolProp)orig;
        value = prop.value;
    }
}
