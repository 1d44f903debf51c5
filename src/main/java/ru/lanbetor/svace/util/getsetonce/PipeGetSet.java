package ru.lanbetor.svace.util.getsetonce;

/**
 * An interface for simple object of type T with 2 methods:<br>
 * 1. An object of type <code>T</code> must be set with
 * {@link OnceSetter#setOnce(Object)} method before it can be get with
 * {@link OnceGetter#getOnce()}.<br>
 * 2. {@link OnceGetter#getOnce()} must return the same instance of an object of
 * type <code>T</code> for the whole lifetime of an object.
 */
public interface PipeGetSet<T>
extends OnceGetter<T>, OnceSetter<T>
{
    // empty body here
}
