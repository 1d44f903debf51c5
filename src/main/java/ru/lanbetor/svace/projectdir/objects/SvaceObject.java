package ru.lanbetor.svace.projectdir.objects;

import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

/**
 * This is the base interface of all Svace objects.
 *
 */
public interface SvaceObject {

    /**
     * @return object's type
     */
    public SvaceObjectsType getType();
    
    /**
     * Get hash of this svaceObject
     * @return object's hash
     */
    public SvaceHash getHash();
    
    /**
     * This method gives access to the closure of the object.
     * @return hashes of the objects this object refers to
     */
    public Iterable<SvaceHash> getClosure();
    
    /**
     * PARTIAL means the object's closure may refer to objects removed from the object database.
     * COMPLETE means no such removal is recorded. The status is stored separately and is not
     * derived from getClosure().
     */
    public enum ClosureStatus { COMPLETE, PARTIAL }
    /**
     * Find the status of Closure - storage, when some object was removed from the object DB.
     * @return closure status
     */
    public ClosureStatus getClosureStatus();
    
    /**
     * Set the status of Closure - storage, when some object was removed from the object DB.
     * @param status closure status
     */
    public void setClosureStatus(ClosureStatus status);

    /**
     * Gives a stream of the object's raw data.
     */
    public InputStream getStream() throws SvaceProjectException;
    
    /**
     * Size of the object's raw data.
     */
    public long getSize() throws SvaceProjectException;


}
