/*
 * Encodes and decodes values in a compact binary format: nullable strings and 20-byte hashes each
 * start with a presence byte, and integers are 4 bytes big-endian. Dependency lists have two
 * forms: ':'-joined text, or 21-byte flagged records closed by a zero byte. Maps are an entry
 * count followed by key and value strings. Each writer has a matching reader, and they must be
 * called in the same order on a stream.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.util.Utils;

public class Serialization {

    /**
     * A presence byte of 0, or end of stream, yields null. Otherwise a length comes from readInt
     * and exactly that many bytes are read, throwing if the stream ends early. For example, "ab"
     * is stored as 1, 0,0,0,2, 'a','b'.
     */
    public static String readString(InputStream str) throws IOException {
        int flag = str.read();
        if (flag == 0 || flag == -1)
            return null;
        int size = readInt(str);

        byte[] data = new byte[size];

        for (int i=0; i<size; i++) {
            int next = str.read();
            if (next < 0)
                throw new IOException("Stream ended");
            data[i] = (byte) next;
        }

        return Utils.fromUTF8(data);
    }

    /**
     * Uses the same presence-byte layout as readString, but the payload is always 20 bytes with no
     * length field; hashType is attached to the built hash.
     */
    public static SvaceHash readSvaceHash(InputStream iin, SvaceObjectsType hashType) throws IOException {
        int flag = iin.read();
        if (flag == 0 || flag == -1) {
            return null;
        }
        int size = 20;
        byte[] data = new byte[size];
        for (int i=0; i<size; i++) {
            int next = iin.read();
            if (next < 0)
                throw new IOException("Stream ended");
            data[i] = (byte) next;
        }
        return SvaceHash.makeSvaceHash(data,hashType);
    }

    /**
     * Matches writeSvaceHash: a null hash takes one zero byte, and any other hash takes a flag
     * byte plus 20 bytes.
     */
    public static int hashSize(SvaceHash data) {
        return data == null ? 1 : 21;
    }

    public static int readInt(InputStream str) throws IOException {
        // Bytes are combined high byte first, so the bytes 0,0,1,2 give 258.
        return (str.read() << 24) + (str.read() << 16) + (str.read() << 8) + str.read();
    }

    public static void writeString(String s, OutputStream str) throws IOException {
        if (s == null) {
            // A single 0 byte is the null marker, which readString turns back into null.
            str.write(0);
        } else {
            str.write(1);
            byte[] data = Utils.toUTF8(s);
            writeInt(data.length, str);
            str.write(data);
        }
    }

    public static void writeInt(int i, OutputStream str) throws IOException {
        // Writes the high byte first, which is the order readInt expects.
        str.write(new byte[] {(byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte) i});
    }

    public static byte[] writeSvaceHash(SvaceHash s) {
        if(s == null) {
            return new byte[1];
        } else {
            byte[] result = new byte[21];
            result[0] = 1;
            // Only the first 20 bytes of getByteHash are copied, after the flag 1 at index 0.
            System.arraycopy(s.getByteHash(), 0, result, 1, 20);
            return result;
        }
    }

    public static void writeSvaceHash(SvaceHash s, OutputStream str) throws IOException {
        str.write(writeSvaceHash(s));
    }

    /**
     * Serializes a collection of strings, each followed by ':'.
     * @param parents strings in collection
     * @return serialized representation of a collection
     */
    public static String serializeDependenciesString(Iterable<String> parents) {
        StringBuilder result = new StringBuilder();
        for (String parent : parents) {
            result.append(parent).append(':');
        }
        return result.toString();
    }

    public static List<String> deserializeDependenciesString(String data) {
        if (data == null || data.isEmpty())
            return Collections.emptyList();
        // String.split drops trailing empty parts, so the serialized "a:b:" returns [a, b]; the
        // list returned by Arrays.asList is fixed-size.
        return Arrays.asList(data.split(":"));
    }

    /**
     * Read serialized data of the following protocol:
     * 1 byte : 0 - done, 1 - more data
     * 20 bytes : parent hash
     * if flag==0, return end
     * Repeat for each parent
     * @param stream data stream
     * @param type type for created hashes
     * @return list of hashes in string format
     * @throws java.io.IOException error occurred during read
     */
    static public List<String> deserializeDependenciesBytes(DataInputStream stream, SvaceObjectsType type) throws IOException {
        List<String> parents = new LinkedList<>();
        // Any nonzero flag byte means another record; readFully throws EOFException if fewer than
        // 20 bytes remain.
        while (stream.readByte() != 0) {
            byte[] parentData = new byte[20];
            stream.readFully(parentData);
            String parentHash = SvaceHash.makeSvaceHash(parentData, type).getAsciiHash();
            parents.add(parentHash);
        }
        return parents;
    }

    static public byte[] serializeDependenciesBytes(Collection<String> data) throws InternalSvaceProjectException {
        // Each entry takes 21 bytes, plus one terminating byte, so two parents give 43 bytes with
        // the zero at index 42.
        byte[] result = new byte[data.size() * 21 + 1];
        int offset = 0;
        for (String parent:data) {
            result[offset++] = 1;
            System.arraycopy(SvaceHash.stringToBytes(parent), 0, result, offset, 20);
            offset += 20;
        }
        result[offset] = 0;
        return result;
    }

    public static byte[] writeMap(Map<String, String> attributes) throws InternalSvaceProjectException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        IOException err;
        try {
            // Entries are written in the map's own iteration order, key before value, and each may
            // be null through writeString.
            writeInt(attributes.size(), data);
            for (Map.Entry<String, String> attr : attributes.entrySet()) {
                writeString(attr.getKey(), data);
                writeString(attr.getValue(), data);
            }
            data.flush();
        } catch (IOException e) {
            err = e;
            throw new InternalSvaceProjectException("Failed to serialize data", err);
        }
        return data.toByteArray();
    }

    public static Map<String, String> readMap(byte[] in) throws InternalSvaceProjectException {
        ByteArrayInputStream data = new ByteArrayInputStream(in);
        IOException err;
        try {
            int size = readInt(data);
            // The result is a TreeMap, so keys come back sorted whatever order they were written
            // in; a repeated key keeps its last value.
            TreeMap<String, String> result = new TreeMap<>();
            while (size-- > 0) {
                String key = readString(data);
                String value = readString(data);
                result.put(key, value);
            }
            return result;
        } catch (IOException e) {
            err = e;
            throw new InternalSvaceProjectException("Failed to deserialize data", err);
        }
    }

}
