package ru.lanbetor.svace.util.debug;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark method as being non-deterministic and leading to system
 * non-deterministic behaviour when called. For instance, the method
 * uses {@link System#currentTimeMillis()} for producing output, so that
 * two calls of this method with the same arguments might produce
 * different results.
 */
@Target(value = 
    {ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR})
@Retention(value = RetentionPolicy.CLASS)
public @interface NonDeterministic
{
    // empty body here
}
