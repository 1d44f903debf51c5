/*
 * Three-state option whose text form is true, auto or false. The converter is applied to the
 * default at construction and again whenever auto is loaded, so it can turn Auto into a concrete
 * value; DEF_CONVERTOR returns its input unchanged. Explicit true and false bypass the converter.
 * isDefault compares the current value with the unconverted default: with a default of Auto and a
 * converter that returns True, the value starts as True and isDefault is false.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.util.debug.DebugSerializable;

class AutoBoolProp extends OptionProperty implements AutoBoolPropI {
    private static final long serialVersionUID = -3119686175921578296L;

    // cannot use boolean in order to have AUTO
    public static enum Value {
        True {
            @Override public String toString() {
                return "true";
            }
        },
        Auto {
            @Override public String toString() {
                return "auto";
            }
        },
        False {
            @Override public String toString() {
                return "false";
            }
        },
    }

    @Override
    public String possibleValuesHint() {
        return "true, false, auto";
    }

    public static interface AutoPropConverter extends DebugSerializable {
        Value convert(Value value);
    }

    /**
     * The current value, already passed through the converter when it came from auto.
     */
    private Value value;
    /**
     * Kept unconverted, so storeDefaultVal can print auto even when value holds something else.
     */
    private final Value defValue;

    private final AutoPropConverter convertor;

    AutoBoolProp(Value defValue, AutoPropConverter convertor) {
        this(defValue, convertor, new String[0]);
    }

    AutoBoolProp(Value defValue, AutoPropConverter convertor, String... comment) {
        super(comment);
        this.defValue = defValue;
        // The default goes through the converter too, so a converter that resolves Auto takes
        // effect from construction.
        this.value = convertor.convert(defValue);
        this.convertor = convertor;
    }

    public static final AutoPropConverter DEF_CONVERTOR = new AutoPropConverter() {
        private static final long serialVersionUID = -528034476707431260L;
        @Override
        public Value convert(Value value) {
            return value;
        }
    };

    @Override
    public boolean isOff() {
        if (value == Value.False) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean isOn() {
        if (value == Value.True) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAuto() {
        if (value == Value.Auto) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Value getVal() {
        return value;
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
    public String storeVal() {
        return value.toString();
    }

    @Override
    public String storeDefaultVal() {
        return defValue.toString();
    }

    @Override
    public boolean loadVal(String strVal) {
        // Matching is exact and case-sensitive; TRUE or an empty string returns false and leaves
        // the value unchanged.
        if (strVal.equals("true")) {
            value = Value.True;
            return true;
        } else if (strVal.equals("auto")) {
            value = convertor.convert(Value.Auto);
            return true;
        } else if (strVal.equals("false")) {
            value = Value.False;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void copy(Property orig) {
        // Only the current value is copied, not the default or the converter; any other Property
        // type causes a ClassCastException.
        AutoBoolProp prop = (AutoBoolProp) orig;
        this.value = prop.value;
    }

}
