/*
 * Common view of a debug-info entry: name, source location, type info and conversion to a variable
 * entry, serializable through IAnnotSerializable.
 */
package ru.lanbetor.svace.debuginfo;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.serialization.IAnnotSerializable;

/**
 * Debug info value
 *
 */
public interface DebugInfo extends IAnnotSerializable {
    String getName();
    SourceLocation getLocation();
    TypeDebugInfo getTypeInfo();
    IVarDebugInfo convertToVar();
}
