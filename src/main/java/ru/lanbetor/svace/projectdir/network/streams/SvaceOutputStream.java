/*
 * Writes the format that SvaceInputStream reads, through an ObjectOutputStream whose constructor
 * emits the stream header at once. Strings go as a flag byte, 0 for null and 1 for present, then
 * writeUTF. Hashes are sent as their ASCII string. Written data can stay in the ObjectOutputStream
 * buffer until flush is called.
 */
package ru.lanbetor.svace.projectdir.network.streams;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class SvaceOutputStream {
	ObjectOutputStream wrapped;

	public SvaceOutputStream(OutputStream stream) throws IOException {
		wrapped = new ObjectOutputStream(stream);
	}

	public void writeByte(int val) throws IOException {
		wrapped.writeByte(val);
	}

	public void writeInt(int val) throws IOException {
		wrapped.writeInt(val);
	}

	public void writeString(String val) throws IOException {
		if (val == null) {
			// A fresh one-element array holds a single zero byte, the null flag.
			wrapped.write(new byte[1]);
		} else {
			wrapped.write(new byte[] { 1 });
			wrapped.writeUTF(val);
		}
	}

	public void write(byte[] buf) throws IOException {
		write(buf, buf.length);
	}

	/**
	 * Sends only the first read bytes, for a buffer that a partial read filled.
	 */
	public void write(byte[] buf, int read) throws IOException {
		wrapped.write(buf, 0, read);
	}

	public void writeLong(long val) throws IOException {
		wrapped.writeLong(val);
	}

	public void flush() throws IOException {
		wrapped.flush();
	}

	public void writeHash(SvaceHash hash) throws IOException {
		// A null hash throws a NullPointerException here rather than being sent as a null string.
		writeString(hash.getAsciiHash());
	}
}
