/*
 * Static helpers that build, hash and read back stream representations of hashes, ints, strings
 * and flat lists of these. A list is written as its int count followed by each item, with -1
 * standing for a null list. The read methods decode the same layout in the same order.
 */
package ru.lanbetor.svace.projectdir.objects.implementations.stream;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.util.Pair;

public final class StreamRepresentations {
    // Base methods

    public static SvaceHash getHash(SvaceObjectsType type, StreamRepresentation repr) {
        MessageDigest md = SvaceHash.createDigest();
        repr.updateDigest(md);
        return SvaceHash.makeSvaceHash(md, type);
    }

    public static Pair<SvaceHash,Long> getHashAndSize(SvaceObjectsType type, StreamRepresentation repr) {
        return new Pair<>(getHash(type, repr), repr.size());
    }

    // Storing base types (hash, int, string)

    public static StreamRepresentation createFor(SvaceHash hash) {
        return new SvaceHashStreamRepresentation(hash);
    }

    public static StreamRepresentation createFor(Integer val) {
        return new IntStreamRepresentation(val);
    }

    public static StreamRepresentation createFor(String val) {
        return StringStreamRepresentation.make(val);
    }

    /**
     * Dispatches on the runtime class. A null value fails every instanceof check and then throws
     * NullPointerException at val.getClass(), and any other class, including a nested collection,
     * gets IllegalArgumentException.
     */
    public static <T> StreamRepresentation createFor(T val) {
        if (val instanceof SvaceHash)
            return createFor((SvaceHash) val);
        if (val instanceof Integer)
            return createFor((Integer) val);
        if (val instanceof String)
            return createFor((String) val);
        throw new IllegalArgumentException("Can't create stream representation for objects of class " + val.getClass());
    }

    // Storing lists

    public static <T> StreamRepresentation createFor(Collection<T> list) {
        if (list == null)
            return new IntStreamRepresentation(-1);
        List<StreamRepresentation> reprs = new ArrayList<>(list.size() + 1);
        reprs.add(createFor(list.size()));
        // Items have static type T, so each goes through the generic createFor and is dispatched
        // at runtime.
        for (T t : list)
            reprs.add(createFor(t));
        return new StreamSequence(reprs);
    }

    // Reading base types

    public static int readInt(InputStream in) throws IOException {
        return new IntStreamRepresentation(in).val;
    }

    public static String readString(InputStream in) throws IOException {
        return new StringStreamRepresentation(in).data;
    }

    public static SvaceHash readSvaceHash(InputStream in) throws IOException {
        return new SvaceHashStreamRepresentation(in).svaceHash;
    }

    /**
     * The class is matched by identity, so subclasses and unlisted types get
     * IllegalArgumentException.
     */
    public static <T> T readObject(InputStream in, Class<T> clazz) throws IOException {
        if (clazz == SvaceHash.class)
            return clazz.cast(readSvaceHash(in));
        if (clazz == Integer.class)
            return clazz.cast(readInt(in));
        if (clazz == String.class)
            return clazz.cast(readString(in));
        throw new IllegalArgumentException("Can't read object of class " + clazz);
    }

    // Reading lists

    public static <T> List<T> readList(InputStream in, Class<T> itemClass) throws IOException {
        // -1 is the null-list marker written by createFor; any other negative count is rejected.
        int length = readInt(in);
        if (length == -1)
            return null;
        if (length < 0)
            throw new IOException("Negative list length");
        List<T> list = new ArrayList<>();
        for (int i = 0; i < length; i++)
            list.add(readObject(in, itemClass));
        return list;
    }

    public static List<SvaceHash> readSvaceHashList(InputStream in) throws IOException {
        return readList(in, SvaceHash.class);
    }

    public static List<String> readStringList(InputStream in) throws IOException {
        return readList(in, String.class);
    }
}
