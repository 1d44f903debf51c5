package ru.lanbetor.svace.util.getsetonce;

/**
 * An interface supporting calling the method {@link #setOnce(Object)}
 * at most one time during an instance lifetime.
 */
public interface OnceSetter<T>
{
    /**
     * Set the field to be returned by {@link OnceGetter#getOnce()}.<br>
     * 
     * This method is called at most 1 time throughout the instance lifetime.
     * 
     * @param m
     *            New value of object of generic type.
     */
    void setOnce(T m);
}
