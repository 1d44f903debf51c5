/*
 * Queries about the type of a symbolic value: its kind (pointer, array, slice, structure, integer,
 * float, boolean, function), the type reached by dereference, the origin type, and the bit size
 * and signedness. Only isTuple has a default, which returns false.
 */
package ru.lanbetor.svace.type;

import ru.lanbetor.svace.serialization.IAnnotSerializable;

/**
 * Represents the type of symbolic value.
 */
public interface SymbolType extends IAnnotSerializable {
    public SymbolType getTypeOfDereference();
    public boolean isUnknown();
    public boolean isCompound();
    public SymbolType getOriginType();
    public boolean isPointer();
    public boolean isArray();
    public boolean isSlice();
    public boolean isStructure();
    default boolean isTuple() {
        return false;
    }
    public boolean isInteger();
    public boolean isFunction();
    public boolean isFloat();
    public boolean isBoolean();
    public int getBitSize();
    public boolean isUnsigned();
}
