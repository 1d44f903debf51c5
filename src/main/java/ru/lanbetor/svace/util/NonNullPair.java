/*
 * Immutable, serializable pair whose two elements must both be non-null. Equality and hashing
 * depend on element order.
 */
package ru.lanbetor.svace.util;

import java.io.Serializable;

public class NonNullPair<O1, O2> implements Serializable {

    private static final long serialVersionUID = 3654286484537214314L;

    private final O1 o1;
    private final O2 o2;

    public static <O1, O2> NonNullPair<O1, O2> valueOf(O1 o1, O2 o2) {
        return new NonNullPair<O1, O2>(o1, o2);
    }

    /**
     * Protected, so other code creates instances through valueOf or a subclass. The null check is
     * done with requireStrict.
     */
    protected NonNullPair(O1 o1, O2 o2) {
        ShorthandUtils.requireStrict(o1 != null && o2 != null);
        this.o1 = o1;
        this.o2 = o2;
    }

    public O1 first() {
        return o1;
    }

    public O2 second() {
        return o2;
    }

    public String toString() {
        return "<" + o1 + "," + o2 + ">";
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The test uses instanceof, so a subclass instance can compare equal to a plain
        // NonNullPair.
        if (!(obj instanceof NonNullPair<?, ?>)) {
            return false;
        }
        NonNullPair<?, ?> that = (NonNullPair<?, ?>) obj;
        if (o1.equals(that.o1) && o2.equals(that.o2)) {
            return true;
        }
        return false;
    }

    /**
     * Weighting o1 by 10117 makes (a, b) and (b, a) usually hash differently, which matches the
     * order-sensitive equals.
     */
    public int hashCode() {
        return o1.hashCode() * 10117 + o2.hashCode();
    }

}
