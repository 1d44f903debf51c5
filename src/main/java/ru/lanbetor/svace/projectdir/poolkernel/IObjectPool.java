package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.File;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

/**
 * Interface to a storage for a type of objects
 * (sourcecode, data, intermediate representations)
 *
 */
public abstract class IObjectPool {
    /**
     * Volatile so that a change made on one thread is seen by the others without locking.
     */
    volatile boolean initialized = false;
    final ILogger logger;

    /**
     * Pool-populating mode.
     * Defines how a new object should be stored in a pool.
     * @see IObjectPool#addObject(SvaceObject, AddPoolObjectMode)
     */
    public enum AddPoolObjectMode{
		/** Make a copy of the object */COPY,
		/**
		 * Only COPY has a default path in addFile(File, SvaceObjectsType, AddPoolObjectMode); the
		 * base class rejects the other modes.
		 */
		MOVE,MOVE_ONLY,HARDLINK,CACHE,NOCACHE
    }

    /**
     * Constructor.
     * @param source Initialization data describing the pool location
     * @param createNewPool Whether a new pool should be created
     * @param logger A logger for the pool; a stderr logger is used if <code>null</code>
     * @throws SvaceProjectException If the pool cannot be opened
     */
    public IObjectPool(String source, boolean createNewPool,ILogger logger) throws SvaceProjectException{
        // A null logger becomes a stderr logger, so log() never dereferences null.
        if (logger == null){
            logger = new SysErrLogger();
        }
        this.logger = logger;
        // This overridable method runs from the superclass constructor, before any subclass field
        // initialisers. The logger is already set, but subclass fields are not.
        initPoolConnection(source,createNewPool);
    }

    protected abstract void initPoolConnection(String source, boolean createNewPool) throws SvaceProjectException;

    public abstract void close() throws SvaceProjectException;

    public abstract void addObject(SvaceObject obj) throws SvaceProjectException;
    public abstract void addObject(SvaceObject obj, AddPoolObjectMode populatingMode) throws SvaceProjectException;

	public abstract boolean hasObject(SvaceHash hash) throws SvaceProjectException;
    public abstract <T extends SvaceObject> T getObject(SvaceHash hash) throws SvaceProjectException;
    protected abstract void removeObject(SvaceHash hash) throws SvaceProjectException;
    public abstract void cleanup() throws SvaceProjectException;
    /**
     * Final so every subclass logs through the logger chosen in the constructor.
     */
    protected final void log(String msg, ILogger.MessageType level) {
        logger.log(msg, level);
    }

    /**
     * Constructs a SvaceObject for reading its data via streams.
     * Does not load the content into memory.
     * @param hash Object's hash
     * @return Object with data loaded upon request
     */
    public abstract SvaceObject getStreamableObject(SvaceHash hash) throws SvaceProjectException;
    protected abstract void flush() throws SvaceProjectException;

    
	/** Pull file system structure from underlying file system to IR
	 * @param hash File System Structure object
	 * @param isp The pool to restore IR to.
	 * @throws SvaceProjectException
	 */
	public abstract void assemble(SvaceHash hash, ProjectDirectoryPool isp) throws SvaceProjectException;
	
    
	/** Add file to pool. Hash calculated for file or it cached hash used.
	 * Behavior is equally to mode COPY in IObjectPool.AddPoolObjectMode enum
	 *
	 * @param target File to be added to pool
	 * @param svaceObjectType Type of svace object
	 * @return hash of file
	 */
	public abstract SvaceHash addFile(File target, SvaceObjectsType svaceObjectType) throws SvaceProjectException;
	
	/** Add file to pool. Hash calculated for file or it cached hash used.
	 * Behavior is defined by mode parameter.
	 * @param target File to be added to pool
	 * @param svaceObjectType Type of svace object
	 * @param mode Mode of adding file to pool (IObjectPool.AddPoolObjectMode)
	 * @return hash of file
	 */
	public SvaceHash addFile(File target, SvaceObjectsType svaceObjectType,AddPoolObjectMode mode) throws SvaceProjectException {
		// COPY maps onto the two-argument addFile. A subclass must override this method to support
		// any other mode.
		if(AddPoolObjectMode.COPY == mode) {
			return addFile(target,svaceObjectType);
		}
		else {
			// The message names the concrete pool class, so it shows which implementation lacks
			// the mode.
			throw new InternalSvaceProjectException("Mode " + mode + " is not implemented for " + this.getClass());
		}				
	}
}
