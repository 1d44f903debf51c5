package ru.lanbetor.svace.projectdir.api.management;

/**
 * This is the internal class that represents a user.
 */
public class SvaceUser {
	/**
	 * Neither field is checked, so name may be null.
	 */
	public final long uID;
	public final String name;

	/**
	 * The default constructor.
	 * 
	 * @param uID is a user ID;
	 * @param name is a user name.
	 */
	public SvaceUser(long uID, String name) {
		this.uID = uID;
		this.name = name;
	}

}
