package ru.lanbetor.svace.svresapi;

import java.io.Serializable;

/**
 * Marker only; implementors are Java-serializable and pin their serialVersionUID.
 */
public interface ISvaceSerializable extends Serializable {
	// nothing is here
}
