package ru.lanbetor.svace.warning;

import java.io.Serializable;

import ru.lanbetor.svace.location.SourceLocation;

/**
 * Contains warning autofix information for some language element such as function/method/class
 * and everything similar
 */
public class AutofixInfo implements Serializable
{
    private static final long serialVersionUID = -4082243016258675460L;

    public final SourceLocation loc;
    public final String additional;
    public final SourceLocation additionalLoc;

    /**
     * Construct autofix information for some source location
     * 
     * @param loc
     *            Source location for information
     */
    AutofixInfo(SourceLocation loc)
    {
        // Without extra text, additionalLoc is null and additional is empty. Readers of
        // additionalLoc must allow for null.
        this(loc, "", null);
    }

    /**
     * Construct autofix information for some source location
     * 
     * @param loc
     *            Source location for information
     * @param additional
     *            Additional string, for example "{" and "}"
     * @param additionalLoc
     *            Source location for additional string
     */
    AutofixInfo(SourceLocation loc, String additional, SourceLocation additionalLoc)
    {
        // Both constructors are package-private, so instances can be created only inside
        // ru.lanbetor.svace.warning.
        this.loc = loc;
        this.additional = additional;
        this.additionalLoc = additionalLoc;
    }
}
