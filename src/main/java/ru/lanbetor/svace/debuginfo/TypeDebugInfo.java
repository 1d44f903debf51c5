/*
 * Type debug-info entry with signedness, enum and union queries; its default convertToVar returns
 * null, so a type does not convert to a variable.
 */
package ru.lanbetor.svace.debuginfo;

/**
 * Debug info: Type
 *
 */
public interface TypeDebugInfo extends DebugInfo {
    boolean isUnsigned();
    boolean isEnum();
    long[] getEnumValues();
    boolean isUnion();
    @Override
    String toString();
    @Override
    int hashCode();
    @Override
    boolean equals(Object obj);

    @Override
    default IVarDebugInfo convertToVar() {
        return null;
    }
}
