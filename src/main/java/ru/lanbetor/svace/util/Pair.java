/*
 * Immutable, serializable, final pair that allows null elements. Equality compares elements by
 * position, and a null equals only null.
 */
package ru.lanbetor.svace.util;

import java.io.Serializable;

public final class Pair<O1, O2> implements Serializable {

    private static final long serialVersionUID = -2980694031844206880L;

    private final O1 o1;
    private final O2 o2;

    public static <O1, O2> Pair<O1, O2> valueOf(O1 o1, O2 o2) {
        return new Pair<O1, O2>(o1, o2);
    }

    public Pair(O1 o1, O2 o2) {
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

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Pair<?, ?>)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // If either side is null, the elements are compared by reference, so they match only when
        // both are null.
        if (o1 != null && p.o1 != null) {
            if (!o1.equals(p.o1)) {
                return false;
            }
        } else if (o1 != p.o1) {
            return false;
        }
        if (o2 != null && p.o2 != null) {
            if (!o2.equals(p.o2)) {
                return false;
            }
        } else if (o2 != p.o2) {
            return false;
        }
        return true;
    }

    /**
     * The + 1 makes (null, null) hash to 1 instead of 0. For example, (null, x) hashes to
     * x.hashCode() + 1.
     */
    public int hashCode() {
        int h1 = o1 == null ? 0 : o1.hashCode();
        int h2 = o2 == null ? 0 : o2.hashCode();
        return h1 * 3051 + h2 + 1;
    }

}
