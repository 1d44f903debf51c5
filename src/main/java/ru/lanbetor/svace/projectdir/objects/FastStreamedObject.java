/*
 * Svace object whose hash, type and size are fixed at construction and which refers to no other
 * objects; subclasses supply only the raw data stream.
 */
package ru.lanbetor.svace.projectdir.objects;

import java.io.InputStream;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public abstract class FastStreamedObject extends AbstractSvaceObject {
    private final long size;
    private final SvaceObjectsType type;

    public FastStreamedObject(SvaceHash mask, long size) {
	this.size = size;
	// The type comes from the given hash, so getType always agrees with getHash.
	this.type = mask.type;
	this.hash = mask;
    }

    /* (non-Javadoc)
     * @see ru.lanbetor.svace.projectdir.objects.SvaceObject#getType()
     */
    @Override
    public SvaceObjectsType getType() {
	return type;
    }
    
    
    @Override
    public Iterable<SvaceHash> getClosure() {
	// Returns a new empty set on each call, so the closure is always empty.
	return new TreeSet<>();
    }
    
    @Override
    public long getSize() {
	return size;
    }

    @Override
    public abstract InputStream getStream() throws SvaceProjectException;

}
