/*
 * Callback told the size of each object sent; the empty one ignores it.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

public interface SvaceTransferCallbacks {
    
    void notifyObjectSent(long size);
    
    public static SvaceTransferCallbacks createEmptyCallback() {
        return size -> {};
    }
    
}
