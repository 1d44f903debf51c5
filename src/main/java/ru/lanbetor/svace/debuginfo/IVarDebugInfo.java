/*
 * Variable debug-info entry that adds its scope plus volatile and local-static flags, and
 * redeclares toString, hashCode and equals.
 */
package ru.lanbetor.svace.debuginfo;

import ru.lanbetor.svace.location.Scope;

/**
 * Debug info: Variable
 *
 */
public interface IVarDebugInfo extends DebugInfo {

    Scope getScope();
    boolean isVolatile();
    boolean isLocalStaticVar();
    @Override
    String toString();
    @Override
    int hashCode();
    @Override
    boolean equals(Object obj);
}
