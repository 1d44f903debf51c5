/*
 * Writes an item's text form by appending it to the given builder.
 */
package ru.lanbetor.svace.projectdir.api.sample.util;

public interface ItemSerializer<T> 
{
    void serialize(T item, StringBuilder to);
}
