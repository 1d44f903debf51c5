/*
 * Integer option that also accepts the words min, auto and max, which the converter resolves to a
 * number. The default is resolved in the same way, so value and default are always plain ints.
 * storeVal writes the resolved number, so a saved file holds for example 8 rather than auto.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.util.debug.DebugSerializable;

public class AutoIntProp extends OptionProperty implements IntPropI  {
    private static final long serialVersionUID = 1084033125775483480L;

    public static enum SpecialValues {
        Min, Auto, Max;
        /**
         * Exact, case-sensitive match; any other string gives null, and loadVal then tries to
         * parse it as an integer.
         */
        static SpecialValues convertFromString(String str) {
            if (str.equals("min")) {
                return Min;
            } else if (str.equals("auto")) {
                return Auto;
            } else if (str.equals("max")) {
                return Max;
            } else {
                return null;
            }
        }
    }

    @Override
    public String possibleValuesHint() {
        return "min, max, auto; integer value";
    }

    public static interface AutoPropConverter extends DebugSerializable {
        int convertToInt(SpecialValues specialValue);
    }

    private int value;
    private final int defValue;
    private final AutoPropConverter converter;

    AutoIntProp(int defValue, AutoPropConverter converter) {
        this(defValue, converter, new String[0]);
    }

    public AutoIntProp(int defValue, AutoPropConverter converter, String... comment) {
        super(comment);
        this.defValue = defValue;
        this.value = defValue;
        this.converter = converter;
    }

    AutoIntProp(SpecialValues specValue, AutoPropConverter converter) {
        this(specValue, converter, new String[0]);
    }

    /**
     * The special default is turned into an int here, so isDefault later compares two ints.
     */
    public AutoIntProp(SpecialValues specValue, AutoPropConverter converter, String... comment) {
        super(comment);
        int specIntValue = converter.convertToInt(specValue);
        this.value = specIntValue;
        this.defValue = specIntValue;
        this.converter = converter;
    }

    @Override
    public int getVal() {
        return value;
    }

    /**
     * Returns the previous value and does no range check.
     */
    @Override
    public int setVal(int val) {
        int oldVal = value;
        value = val;
        return oldVal;
    }

    @Override
    public boolean isDefault() {
        if (defValue == value) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean loadVal(String strVal) {
        // For example: auto becomes the converter's number, 42 becomes 42, while 4x, MIN or
        // 3000000000 (int overflow) return false and leave the value unchanged.
        SpecialValues values = SpecialValues.convertFromString(strVal);
        if (values != null) {
            value = converter.convertToInt(values);
        } else {
            try {
                value = Integer.parseInt(strVal);
            } catch (NumberFormatException e) {
                return false;
            }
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

    @Override
    public void copy(Property orig) {
        // Copies only the value; the default and the converter stay as they are.
        AutoIntProp prop = (AutoIntProp) orig;
        this.value = prop.value;
    }

}
