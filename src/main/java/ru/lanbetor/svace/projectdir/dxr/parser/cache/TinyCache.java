/*
 * Stores serialized values by integer key in one append-only file; each record is a 4-byte
 * big-endian length followed by the payload from the subclass's write. The offsets map points each
 * stored key at its record. Read forgets the key once it has fetched it, so a second read returns
 * null until the key is stored again. The file is recreated empty on construction and deleted by
 * close.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.map.hash.TIntLongHashMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import ru.lanbetor.svace.log.SvLog;

public abstract class TinyCache<V> {
	private final RandomAccessFile access;
	private final File file;
	private final TIntLongHashMap offsets=new TIntLongHashMap();
	private long size=0;

	public TinyCache(File data) throws IOException {
		data.delete();
		data.createNewFile();
		file=data;
		access=new RandomAccessFile(data,"rw");
	}

	public void store(int key,V data) {
		try {
			// Storing the same key again appends a new record and points offsets at it.
			access.seek(size);
			offsets.put(key,size);

			byte[] serialized=write(data);
			byte[] size=new byte[4];
			toByta(serialized.length,size,0);
			access.write(size);
			access.write(serialized);

			// this.size is the field and the local size holds the length prefix, so each record
			// grows the file by the payload plus 4 bytes.
			this.size+=serialized.length+4;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public V read(int key) {
		if (!offsets.containsKey(key)) {
			// Returns null for keys that were never stored or were already read, and on I/O
			// failure.
			return null;
		}

		try {
			long dataOffset=offsets.remove(key);
			access.seek(dataOffset);

			byte[] sizeBytes=new byte[4];
			access.readFully(sizeBytes);
			int size=toInt(sizeBytes,0);

			byte[] data=new byte[size];
			access.readFully(data);

			return read(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract byte[] write(V data);
	public abstract V read(byte[] data);

	/**
	 * Writes the int big-endian, so 258 becomes the bytes 00 00 01 02.
	 */
	protected static void toByta(int data,byte[] collector,int offset) {
		collector[offset++]=(byte) ((data >> 24) & 0xFF);
		collector[offset++]=(byte) ((data >> 16) & 0xFF);
		collector[offset++]=(byte) ((data >> 8) & 0xFF);
		collector[offset++]=(byte) ((data >> 0) & 0xFF);
	}

	protected static void toByta(long data,byte[] collector,int offset) {
		collector[offset++]=(byte) ((data >> 56) & 0xFF);
		collector[offset++]=(byte) ((data >> 48) & 0xFF);
		collector[offset++]=(byte) ((data >> 40) & 0xFF);
		collector[offset++]=(byte) ((data >> 32) & 0xFF);
		collector[offset++]=(byte) ((data >> 24) & 0xFF);
		collector[offset++]=(byte) ((data >> 16) & 0xFF);
		collector[offset++]=(byte) ((data >> 8) & 0xFF);
		collector[offset++]=(byte) ((data >> 0) & 0xFF);
	}

	protected static int toInt(byte[] data,int offset) {
		// Masking each byte with 0xFF stops sign extension, so the byte 0x80 adds 128 rather than
		// -128.
		return (0xFF & data[offset]) << 24 | (0xFF & data[offset+1]) << 16 | (0xFF & data[offset+2]) << 8 | (0xFF & data[offset+3]) << 0;
	}

	protected static long toLong(byte[] data,int offset) {
		return (0xFFL & (long)data[offset+0]) << 56 |
				(0xFFL & (long)data[offset+1]) << 48 |
				(0xFFL & (long)data[offset+2]) << 40 |
				(0xFFL & (long)data[offset+3]) << 32 |
				(0xFFL & (long)data[offset+4]) << 24 |
				(0xFFL & (long)data[offset+5]) << 16 |
				(0xFFL & (long)data[offset+6]) << 8 |
				(0xFFL & (long)data[offset+7]) << 0;
	}

	public void close() {
		try {
			access.close();
		} catch (IOException e) {
			SvLog.console.println("Failed to close DXR cache: "+e.getMessage());
		}
		file.delete();
	}
}
