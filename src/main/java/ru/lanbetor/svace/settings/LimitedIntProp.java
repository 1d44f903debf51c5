/*
 * An integer option whose value is capped by another integer option each time it is read. For
 * example, a stored 10 with a limit of 4 reads as 4. storeVal still writes the uncapped value.
 */
package ru.lanbetor.svace.settings;

/**
 * Integer prop limited by other integer prop.
 */
public class LimitedIntProp extends IntProp {
    private final IntPropI limitedProp;

    public LimitedIntProp(int defValue, IntPropI limitedProp, String... comment) {
        super(defValue, comment);
        this.limitedProp = limitedProp;
    }

    public static IntPropI create(int defValue, IntPropI limitedProp, String... comment) {
        return new LimitedIntProp(defValue, limitedProp, comment);
    }

    @Override
    public int getVal() {
        final int maxVal = limitedProp.getVal();
        final int origVal = super.getVal();
        return Math.min(maxVal, origVal);
    }
}
