/*
 * Reads the format written by SvaceOutputStream over a Java ObjectInputStream. Primitive and byte
 * reads pass straight through. Strings arrive as a flag byte followed by modified UTF-8. Hashes
 * are read as such strings and turned into a SvaceHash of the requested type.
 */
package ru.lanbetor.svace.projectdir.network.streams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

public class SvaceInputStream {
	private final ObjectInputStream wrapped;
	static final boolean DEBUG = false;

	public SvaceInputStream(InputStream stream) throws IOException {
		// ObjectInputStream's constructor reads and checks the stream header, so this blocks until
		// the peer's ObjectOutputStream has written its own.
		wrapped = new ObjectInputStream(stream);
	}

	/**
	 * BufferedInputStream reads ahead up to bufSize bytes, so bytes pulled into it are no longer
	 * seen by this object's other read methods.
	 */
	public InputStream createBufferedInputStream(int bufSize) {
		return new BufferedInputStream(wrapped, bufSize);
	}

	public Byte readByte() throws IOException {
		return wrapped.readByte();
	}

	public Integer readInt() throws IOException {
		return wrapped.readInt();
	}

	public String readString() throws IOException {
		byte hasData = wrapped.readByte();
		String res;
		// Only zero means null; the writer uses 1 for present, but any nonzero byte is accepted.
		if (hasData == 0)
			res = null;
		else {
			// readUTF reads a two-byte length first, so a string is limited to 65535 encoded
			// bytes.
			res = wrapped.readUTF();
		}
		return res;
	}

	public void readFully(byte[] buf) throws IOException {
		wrapped.readFully(buf);
	}

	public long readLong() throws IOException {
		return wrapped.readLong();
	}

	/**
	 * May fill fewer than buf.length bytes, or return -1 at end of stream; use readFully for an
	 * exact count.
	 */
	public int read(byte[] buf) throws IOException {
		return wrapped.read(buf);
	}

	public int read() throws IOException {
		return wrapped.read();
	}

	public SvaceHash readHash(SvaceObjectsType type) throws IOException {
		try {
			// A null string from the flag byte is passed on to makeSvaceHash as null. Only its
			// InternalSvaceProjectException is turned into an IOException.
			return SvaceHash.makeSvaceHash(this.readString(), type);
		} catch (InternalSvaceProjectException e) {
			throw new IOException("Corrupted Svace Hash read; cannot proceed");
		}
	}

}
