/*
 * Warning class built straight from a name string; fromString passes the value through unchanged
 * and adds nothing beyond SimpleWarningClass.
 */
package ru.lanbetor.svace.warning;

public class GenericWarningClass extends SimpleWarningClass {
	private static final long serialVersionUID = -2773350266127522079L;

	public GenericWarningClass(String name) {
		super(name);
	}
	

	public static WarningClass fromString(String value) {
		String name = value;
		return new GenericWarningClass(name);
	}
}
