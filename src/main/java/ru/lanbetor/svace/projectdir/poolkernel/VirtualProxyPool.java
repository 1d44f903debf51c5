/*
 * Overlays two or more object pools behind one IObjectPool. Writes go only to the first pool.
 * Reads, removal and assembly first copy a missing object from the later pools into the first one,
 * then act on the first. cleanup and flush are applied to every subpool, while close releases
 * nothing at this level.
 */
package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.File;
import java.util.Arrays;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

public class VirtualProxyPool extends IObjectPool{
    private final IObjectPool[] subpools;
    private final IObjectPool primaryPool;

    public VirtualProxyPool(ILogger logger, IObjectPool ... subpools) throws SvaceProjectException {
        super("", false, logger);
        // Fewer than two pools is rejected. The array is copied so that later changes to the
        // caller's array do not affect this pool, and its first element becomes the primary.
        if (subpools.length < 2) throw new InternalSvaceProjectException("This class was designed to overlap " +
                "2 or more pools; " + subpools.length + " were used. Definitely internal svace problem.");
        this.subpools = Arrays.copyOf(subpools, subpools.length);
        this.primaryPool = this.subpools[0];
    }

    /**
     * When the primary lacks the hash, later pools are scanned in order and every one that holds
     * it is copied in; with three pools and the hash in the second and third, addObject on the
     * primary runs twice.
     */
    private void fixObjectsPool(SvaceHash hash) {
        if(primaryPool.hasObject(hash)) {
            return; // do nothing
        }
        for(int i=1; i<subpools.length; i++) {
            if(subpools[i].hasObject(hash)) {
                primaryPool.addObject(subpools[i].getObject(hash));
            }
        }
    }

    @Override
    protected void initPoolConnection(String initData, boolean doCreateNewPool) throws SvaceProjectException {
        // Empty -- subpools was created earlier
    }

    @Override
    public void close() throws SvaceProjectException {
    }

    @Override
    public void addObject(SvaceObject object) throws SvaceProjectException {
        primaryPool.addObject(object);
    }

    @Override
    public void addObject(SvaceObject object, AddPoolObjectMode mode) throws SvaceProjectException {
        primaryPool.addObject(object, mode);
    }

    @Override
    public boolean hasObject(SvaceHash hash) throws SvaceProjectException {
        fixObjectsPool(hash);
        // This is true if any subpool held the object, because it has just been copied into the
        // primary.
        return primaryPool.hasObject(hash);
    }

    @Override
    public SvaceObject getObject(SvaceHash hash) throws SvaceProjectException {
        fixObjectsPool(hash);
        return primaryPool.getObject(hash);
    }

    @Override
    protected void removeObject(SvaceHash hash) throws SvaceProjectException {
        fixObjectsPool(hash);
        // Only the primary copy is removed; later subpools still hold the object, so the next
        // lookup copies it back.
        primaryPool.removeObject(hash);
    }

    @Override
    public void cleanup() throws SvaceProjectException {
        for(IObjectPool sub : subpools) {
            sub.cleanup();
        }
    }

    @Override
    public SvaceObject getStreamableObject(SvaceHash hash) throws SvaceProjectException {
        fixObjectsPool(hash);
        return primaryPool.getStreamableObject(hash);
    }

    @Override
    protected void flush() throws SvaceProjectException {
        for(IObjectPool sub : subpools) {
            sub.flush();
        }
    }

    @Override
    public void assemble(SvaceHash svaceHash, ProjectDirectoryPool context) throws SvaceProjectException {
        fixObjectsPool(svaceHash);
        primaryPool.assemble(svaceHash, context);
    }

    @Override
    public SvaceHash addFile(File target, SvaceObjectsType fileType) throws SvaceProjectException {
        // New files go only to the primary pool.
        return primaryPool.addFile(target, fileType);
    }
}
