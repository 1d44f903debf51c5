/*
 * Builds one entry of a tree listing as a fixed byte record, assembled once in the constructor: a
 * type prefix, the UTF-8 name, a zero byte and the hash bytes. Entries sort by name, with a slash
 * appended to directory names before comparing.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.tree;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.util.Utils;

public class treeItem implements Comparable<treeItem> {

	private final static byte[] dirPrefix  = new byte[]{(byte) '4', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) ' '};
	private final static byte[] filePrefix = new byte[]{(byte) '1', (byte) '0', (byte) '0', (byte) '6', (byte) '4', (byte) '4', (byte) ' '};
	public final String name;
	SvaceHash hash;

	public final boolean isDirectory;
	private final String dirName;
	byte[] representation;

	public byte[] getRepresentation() {
		return representation.clone();
	}

	public long getDataLength()
	{
		return representation.length;
	}

	public treeItem(String nameStr,SvaceHash hash,boolean isDirectory)
	{
		this.name = nameStr;
		byte[] namebts =  Utils.toUTF8(nameStr);
		this.hash =hash;
		this.isDirectory = isDirectory;
		this.dirName = nameStr + (isDirectory ? "/" : "");
		// The size is the prefix (6 for a directory, 7 for a file), plus the name bytes, plus the
		// zero separator, plus 20 for the hash; a file named "a" gives 7+1+1+20 = 29 bytes.
		representation = new byte[6+(isDirectory ?  0:1)+namebts.length+1+20];
		int offset = 0;
		if(isDirectory)
		{
			System.arraycopy(dirPrefix, 0, representation, 0, 6);
			offset+=6;
		}
		else
		{
			System.arraycopy(filePrefix, 0, representation, 0, 7);
			offset+=7;
		}

		System.arraycopy(namebts, 0, representation, offset, namebts.length);
		offset+=namebts.length;
		representation[offset++] = 0;
		final byte[] hashRepr = hash.getByteHash();
		System.arraycopy(hashRepr, 0, representation, offset, hashRepr.length );

	}

	@Override
	public int compareTo(treeItem o) {
		// A directory "a" compares as "a/", so a file "a.txt" sorts before it because '.' comes
		// before '/'.
		return dirName.compareTo(o.dirName);
	}

	public SvaceHash getHash() {
		return hash;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " " + hash;
	}
}
