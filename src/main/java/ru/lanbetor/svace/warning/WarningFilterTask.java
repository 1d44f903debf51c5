/*
 * A deferred unit of warning filtering, run by calling filter.
 */
package ru.lanbetor.svace.warning;

public interface WarningFilterTask {
    public void filter();

}
