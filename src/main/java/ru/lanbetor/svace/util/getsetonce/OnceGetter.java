package ru.lanbetor.svace.util.getsetonce;

/**
 * An interface providing the method {@link #getOnce()} for obtaining
 * a stored object.
 */
public interface OnceGetter<T>
{
    /**
     * Get the stored object of type T.
     * 
     * @return
     * <p>The stored instance of an object.</p>
     */
    T getOnce();
}
