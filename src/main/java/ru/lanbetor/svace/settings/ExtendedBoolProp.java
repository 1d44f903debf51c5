/*
 * A boolean option that also carries an extra-info string, fixed at construction and exposed
 * through getExtraInfo.
 */
package ru.lanbetor.svace.settings;

public class ExtendedBoolProp extends BoolProp implements ExtendedBoolPropI {
    private static final long serialVersionUID = -694472225026061322L;

    protected final String extraInfo;

    @Override
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * This package-private form uses an empty extra-info string.
     */
    ExtendedBoolProp(boolean defValue) {
        this(defValue, "");
    }

    public ExtendedBoolProp(boolean defValue, String info, String ... comment) {
        super(defValue, comment);
        this.extraInfo = info;
    }
}
