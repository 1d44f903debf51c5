/*
 * Checked exception with no message; UserManagement turns it into a not-found error.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

public class NoSuchDataException extends Exception
{
	private static final long serialVersionUID = -5986052183707722298L;
}
