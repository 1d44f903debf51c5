/*
 * Base unchecked exception for project-directory errors, pairing the message with user-facing fix
 * advice and the name of the thread that built it. toString prints all three, as "[thread]:
 * message" followed by the advice on its own line.
 */
package ru.lanbetor.svace.projectdir.exceptions;

public class SvaceProjectException extends RuntimeException {
    private static final long serialVersionUID = 4453185310060321715L;
    private final String fixAdvice, thrower;
	public SvaceProjectException(String message) {
		// Empty advice makes toString end with a bare trailing newline.
		this(message, "");
	}
	public SvaceProjectException(String message, String fixAdvice) {
        super(message);
		this.fixAdvice = fixAdvice;
        // Captured at construction time, so this is the creating thread, not necessarily the one
        // that later catches or logs it.
        this.thrower = Thread.currentThread().getName();
	}

	public SvaceProjectException(String message, String fixAdvice, Throwable cause) {
		super(message, cause);
		this.fixAdvice = fixAdvice;
        this.thrower = Thread.currentThread().getName();
	}

	@Override
	public String toString() {
		return "[" + thrower + "]: " + getMessage() + "\n" + fixAdvice;
	}

	public String getAdvice() {
		return fixAdvice;
	}
}
