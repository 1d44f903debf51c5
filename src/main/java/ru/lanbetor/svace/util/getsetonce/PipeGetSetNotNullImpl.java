package ru.lanbetor.svace.util.getsetonce;

import java.io.Serializable;

import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Default implementation of {@link PipeGetSet} interface. The value of
 * type <code>M</code> set by {@link #setOnce(Object)} method is stored
 * in {@link #m} field.
 * 
 * @param <M>
 *            type of object to be get/set
 */
public class PipeGetSetNotNullImpl<M>
implements PipeGetSet<M>, Serializable
{
    private static final long serialVersionUID = -4305598414772062491L;

    /**
     * Object of a type M to be get with {@link PipeGetSet#getOnce()} method.
     * Must be set first with {@link #setOnce(Object)} method.
     */
    private M m = null;

    public PipeGetSetNotNullImpl() { }

    /**
     * A non-null value is required here, so getOnce works at once and any later setOnce fails its
     * check.
     */
    public PipeGetSetNotNullImpl(M m)
    {
        ShorthandUtils.require (m != null);
        this.m = m;
    }

    @Override
    public M getOnce()
    {
        ShorthandUtils.check (m != null);
        return m;
    }

    @Override
    public void setOnce(M m)
    {
        // Only an unset value may be replaced. Passing null leaves it unset, so another setOnce is
        // still accepted and getOnce still fails.
        ShorthandUtils.check (this.m == null);
        this.m = m;
    }
}
