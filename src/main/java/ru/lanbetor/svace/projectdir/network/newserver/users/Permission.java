/*
 * Permission levels stored as bytes, where a smaller code means more power: ADMIN 0, MODIFY 50,
 * READ 100. greater() compares these codes, and a 128-slot table built in the static block turns
 * codes back into levels.
 */
package ru.lanbetor.svace.projectdir.network.newserver.users;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;

public enum Permission
{
	READ("read"), MODIFY("modify"), ADMIN("admin");
	private final String name;
	
	Permission(final String name)
	{
		this.name = name;
	}
	
	public byte asbyte()
	{
		switch(this)
		{
		case READ:
			return 100;
		case MODIFY:
			return 50;
		case ADMIN:
			return 0;
		default:
			return (byte) 127;
		}
	}
	
	/**
	 * True when this level outranks perm. Every level outranks null, and a level never outranks
	 * itself. For example, MODIFY.greater(READ) compares 50 < 100 and is true.
	 */
	public boolean greater(final Permission perm)
	{
		final boolean result;
		if(perm == null) result = true;
		else if(perm == this) result = false;
		else result = this.asbyte() < perm.asbyte();
		return result;
	}
	
	private static final Permission[] index = new Permission[128];
	static
	{
		for(Permission perm : Permission.values())
			index[perm.asbyte()] = perm;
	}

	/**
	 * Only slots 0, 50 and 100 are filled; negative codes and any other slot raise the
	 * corrupt-data error.
	 */
	public static Permission frombyte(final byte data) throws SvaceAPIException
	{
		if(data < 0) throw new SvaceAPIException("Corrupt data; bad permission type");
		final Permission result = index[data];
		if(result==null) throw new SvaceAPIException("Corrupt data; bad permission type");
		return result;
	}
	
	/**
	 * Matches the lowercase names case-sensitively; returns null for unknown text.
	 */
	public static Permission fromString(final String permS)
	{
		for(Permission p : Permission.values())
			if(p.name.equals(permS)) return p;
		return null;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
