package ru.lanbetor.svace.util;

/**
 * A value that may be absent. Unlike java.util.Optional, just(null) is a present null value and
 * differs from nothing().
 */
public final class MaybeVal<T> {

    private static final MaybeVal<?> NOTHING = new MaybeVal<Object>(null, true);

    private final T val;
    private final boolean nothing;

    private MaybeVal(T val, boolean nothing) {
        this.val = val;
        this.nothing = nothing;
    }

    @SuppressWarnings("unchecked")
    public static <T> MaybeVal<T> nothing() {
        return (MaybeVal<T>) NOTHING;
    }

    public static <T> MaybeVal<T> just(T val) {
        return new MaybeVal<T>(val, false);
    }

    public boolean isNothing() {
        return nothing;
    }

    public T getVal() {
        return val;
    }
}
