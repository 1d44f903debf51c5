/*
 * Scope a permission applies to, stored as a byte: SERVER 0, GROUP 1, PROJECT 2.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;

public enum PermScope
{
	PROJECT, GROUP, SERVER;
	/**
	 * Ordered by byte code, so frombyte(asbyte(s)) returns s; for example, index[1] is GROUP.
	 */
	private static final PermScope[] index = {SERVER, GROUP, PROJECT};
	
	public byte asbyte()
	{
		switch(this)
		{
		case PROJECT:
			return 2;
		case GROUP:
			return 1;
		case SERVER:
			return 0;
		default:
			return -1;
		}
	}
	
	public static PermScope frombyte(final byte data) throws SvaceAPIException
	{
		// Codes outside 0..2 are rejected before indexing.
		if(data > 2 || data < 0) throw new SvaceAPIException("Corrupt data; bad scope");
		return index[data];
	}
}
