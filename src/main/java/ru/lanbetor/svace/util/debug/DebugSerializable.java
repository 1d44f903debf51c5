package ru.lanbetor.svace.util.debug;

import java.io.Serializable;

/**
 * Marker interface for debugging purposes only
 */
public interface DebugSerializable extends Serializable
{
    // empty body here
}
