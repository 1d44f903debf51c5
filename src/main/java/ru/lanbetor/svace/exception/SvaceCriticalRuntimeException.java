package ru.lanbetor.svace.exception;

/**
 * Exceptions that are "critical" - they make further execution of this program pointless,
 * e. g. resource cannot be read, a cache cannot be allocated and so on.
 */
public class SvaceCriticalRuntimeException extends SvaceRuntimeException {
    private static final long serialVersionUID = 4394356315102006176L;

    public SvaceCriticalRuntimeException() {
        super();
    }

    public SvaceCriticalRuntimeException(String message) {
        super(message);
    }

    /**
     * Overrides the base default, so callers checking isCritical() treat these as fatal.
     */
    @Override
    public boolean isCritical() {
        return true;
    }

    public void terminateProgramIfNeeded() {
    }
}
