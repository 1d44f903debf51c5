/*
 * Critical unchecked exception for cache failures; both constructors pass straight through to the
 * critical base class.
 */
package ru.lanbetor.svace.exception;

public class SvaceCacheException extends SvaceCriticalRuntimeException{
    private static final long serialVersionUID = 4062817812590584358L;
    public SvaceCacheException() {
		super();
	}

	public SvaceCacheException(String message) {
		super(message);
	}

}
