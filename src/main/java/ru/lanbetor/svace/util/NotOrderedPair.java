/*
 * Serializable pair of two non-null elements whose equality ignores order, so <a,b> equals <b,a>.
 * hashCode is symmetric to match, which lets it be used as a key for an unordered relation.
 */
package ru.lanbetor.svace.util;

import java.io.Serializable;

public class NotOrderedPair<O1, O2> implements Serializable {

    private static final long serialVersionUID = -4265108959310874199L;

    private final O1 o1;
    private final O2 o2;

    /**
     * Checks the same non-null rule as the public constructor, so both ways of creating a pair
     * enforce it.
     */
    public static <O1, O2> NotOrderedPair<O1, O2> valueOf(O1 o1, O2 o2) {
        ShorthandUtils.require(o1 != null && o2 != null);
        return new NotOrderedPair<O1, O2>(o1, o2);
    }

    public NotOrderedPair(O1 o1, O2 o2) {
        ShorthandUtils.require(o1 != null && o2 != null);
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
        if (!(o instanceof NotOrderedPair<?, ?>)) {
            return false;
        }
        NotOrderedPair<?, ?> p = (NotOrderedPair<?, ?>) o;
        // Equal in either element order
        if ((o1.equals(p.o1) && o2.equals(p.o2))
                || (o1.equals(p.o2) && o2.equals(p.o1))) {
            return true;
        }
        return false;
    }

    /**
     * XOR is symmetric, so (a, b) and (b, a) get the same hash, as equals requires. A pair of two
     * equal elements, such as (a, a), hashes to 0.
     */
    public int hashCode() {
        int h1 = o1 == null ? 0 : o1.hashCode();
        int h2 = o2 == null ? 0 : o2.hashCode();
        return h1 ^ h2;
    }

}
