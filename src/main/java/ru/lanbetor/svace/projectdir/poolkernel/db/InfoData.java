/*
 * Holds an author name and a timestamp and converts them to and from a binary record: an 8-byte
 * time in milliseconds, a 4-byte author byte count, then the author's UTF-8 bytes. A null author
 * becomes empty, and an author longer than 100 characters is cut to 97 plus "..." before encoding,
 * so getSize always equals the length that serialize produces.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.util.Utils;

public class InfoData {
	public final String author;
	public final Date unixTime;
	private final byte[] authorBytes;
	
	public InfoData(String author) throws InternalSvaceProjectException {
		this(author,Calendar.getInstance().getTime());
	}

	public InfoData(String author, Date time) throws InternalSvaceProjectException {
		if(author == null)
			author = "";
		final int maximumLength = 100;
		if(author.length()>maximumLength)
			author = author.substring(0, maximumLength-3)+"...";
		authorBytes = Utils.toUTF8(author);
		this.author = author;
		this.unixTime = time;
		
	}
	
	public int getSize()
	{
		return authorBytes.length+4+8;
	}
	
	public byte[] serialize()
	{
		byte[] result = new byte[authorBytes.length+4+8];
		System.arraycopy(authorBytes, 0, result, 4+8, authorBytes.length);
		// ByteBuffer writes big-endian by default, the same order the stream constructor reads
		// back after wrapping the 12 header bytes.
		System.arraycopy(ByteBuffer.allocate(4+8).putLong(unixTime.getTime()).putInt(authorBytes.length).array(),0,result,0,4+8);
		return result;
	}
	
	public InfoData(DataInputStream di) throws IOException {
		byte[] massiv =  new byte[8+4];
		di.readFully(massiv);
		ByteBuffer buffer = ByteBuffer.wrap(massiv);
		unixTime = new Date(buffer.getLong());
		authorBytes = new byte[buffer.getInt()];
		di.readFully(authorBytes);
		author = Utils.fromUTF8(authorBytes);
	}
	
	@Override
	public String toString() {
		return author+"@["+unixTime.toString() + "]";
	}
}
