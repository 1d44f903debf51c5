package ru.lanbetor.svace.projectdir.poolkernel.db.util;

/**
 * Progress listener interface for importing warnings into the DB
 */
public interface DBImportProgressListener {
    /**
     * Called for each processed warnings line in file.
     */
    void magicStep();
    
    /**
     * Called when storing of top warnings has started.
     * @param total amount of all top warnings.
     */
    void init(int total);
    
    /**
     * Called when each of top warnings is stored.
     * @param stored amount of stored top warnings.
     */
    void extraStore(int stored);
    
    /**
     * Called when all non-top warnings are prepared and now waiting for commit lock.
     */
    void storeLockStep();
    
    /**
     * Called when all buffered warnings are stored to DB.
     */
    void complete();

    /**
     * Called for each non top warning.
     */
    void storeCommonStep();
}
