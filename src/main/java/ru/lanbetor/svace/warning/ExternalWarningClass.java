/*
 * A GenericWarningClass whose isExternal answers true; fromString wraps any name without checks,
 * and equality still compares names only.
 */
package ru.lanbetor.svace.warning;

public class ExternalWarningClass extends GenericWarningClass {
	private static final long serialVersionUID = -4067901114230243383L;

	public ExternalWarningClass(String name) {
		super(name);
	}
	
	public static WarningClass fromString(String name) {
		return new ExternalWarningClass(name);
	}
	@Override
	public boolean isExternal() {
		return true;
	}
}
