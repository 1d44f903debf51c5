package ru.lanbetor.svace.util.debug;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that {@code hashCode} method of a class is intended to be
 * implemented in a deterministic way, so that hash codes of created
 * objects should not depend on their history of usage.
 * <p>
 * Note: this annotation is only for cases where determinism is <b>desired</b>.
 * Marker {@link NonDeterministic}
 * designates cases where we <b>know</b> behaviour is non-deterministic.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DeterministicHashCode
{
    // empty body here
}
