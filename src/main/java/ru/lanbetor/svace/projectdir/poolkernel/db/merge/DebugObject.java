/*
 * Empty hook whose concurrentChange method does nothing.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

public class DebugObject
{
    public void concurrentChange()
    {
        
    }
}
