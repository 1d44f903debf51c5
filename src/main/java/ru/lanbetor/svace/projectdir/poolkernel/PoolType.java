package ru.lanbetor.svace.projectdir.poolkernel;

/** List of kernel pools' types. */
public enum PoolType {
	/** Intermediate Representation */IR,
	/** Original sources */SOURCECODE,
	/** Data dir */DATAFILES, 
    /** History db */HISTORYDB
}
