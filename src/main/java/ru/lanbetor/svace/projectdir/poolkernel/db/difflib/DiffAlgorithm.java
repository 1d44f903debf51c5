/*
 * Contract for computing a difflib Patch between two sequences, given either as arrays or as
 * lists.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.difflib;

import java.util.List;

import difflib.Patch;

public interface DiffAlgorithm {

    public abstract Patch diff(Object[] first, Object[] second);

    public abstract Patch diff(List<?> first, List<?> second);
}
