package ru.lanbetor.svace.projectdir.objects;

import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

/**
 * This class serves for generating SvaceObject by stored in object database raw data.
 *
 */
public class SvaceObjectFactory {

    /**
     * This method generates svaceObject
     * @param hash - hash of the object
     * @param dataStream - stream for raw data reading 
     * @param size - size of raw data
     * @return svaceObject
     * @throws SvaceProjectException
     */
    public static SvaceObject generateObject(SvaceHash hash, InputStream dataStream, long size) throws SvaceProjectException {
	if (hash != null){
	    // The hash's type picks the concrete object built from the stream and size, which are
	    // passed on unchanged.
	    return hash.getType().generate(hash, dataStream, size);
	}
	// A null hash is reported as an unsupported object, with a hint to align versions across
	// machines.
	throw new SvaceProjectException("Unsupported object received: [null]", "Please try to syncronyze svace version on all machines.");
    }

}
