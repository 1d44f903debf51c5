/*
 * Builds a CRC32 checksum over the hash codes of a sequence of objects and can also record each
 * object in order. The record lets two differing checksums be compared element by element.
 * updateHash feeds each hash code into the checksum, getValue reads the result, and
 * findFirstHashDiff walks two recorded lists in step to find where they first differ.
 */
package ru.lanbetor.svace.util;

import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;

public class CRC32HashUpdater<T> {
    public final CRC32 crc;
    public final List<T> objects;

    /**
     * Without the record, objects stays null and findFirstHashDiff throws for this updater.
     */
    public CRC32HashUpdater(boolean saveObjList) {
        this.crc = new CRC32();
        if (saveObjList) {
            this.objects = CollectionUtils.createArrayList();
        } else {
            this.objects = null;
        }
    }

    public void updateHash(T obj) {
        // CRC32.update(int) consumes only the low eight bits of its argument, so all four bytes
        // of the hash code are fed in explicitly.
        final int hash = obj.hashCode();
        // Bytes go from high to low, so 0x0A0B0C0D feeds 0A, 0B, 0C, 0D.
        this.crc.update(new byte[] {(byte) (hash >>> 24), (byte) (hash >>> 16), (byte) (hash >>> 8), (byte) hash});
        if (objects != null) {
            this.objects.add(obj);
        }
    }

    public long getValue() {
        return this.crc.getValue();
    }

    /**
     * Returns the first same-position pair whose hash codes differ. If one list is a prefix of the
     * other, it returns the first extra element paired with null; for [a, b] against [a, b, c]
     * that is (null, c). It returns null when lengths and all hash codes match. Only hash codes
     * are compared, so unequal objects with equal hashes count as matching.
     */
    public static <T> Pair<T, T> findFirstHashDiff(
        CRC32HashUpdater<T> first, CRC32HashUpdater<T> second
    ) {
        if (first.objects == null) {
            throw new SvaceIllegalStateException("No log of added objects");
        }
        if (second.objects == null) {
            throw new SvaceIllegalStateException("No log of added objects");
        }

        final Iterator<T> it1 = first.objects.iterator();
        final Iterator<T> it2 = second.objects.iterator();

        T obj1, obj2;

        while (true) {
            if (!it1.hasNext() || !it2.hasNext()) {
                break;
            }
            obj1 = it1.next();
            obj2 = it2.next();

            if (obj1.hashCode() != obj2.hashCode()) {
                return new Pair<>(obj1, obj2);
            }
        }

        // The loop exits only once at least one iterator is exhausted, so one of these three
        // branches always returns.
        if (!it1.hasNext() && !it2.hasNext()) {
            return null;
        } else if (!it1.hasNext()) {
            final T extraSecond = it2.next();
            return new Pair<>(null, extraSecond);
        } else if (!it2.hasNext()) {
            final T extraFirst = it1.next();
            return new Pair<>(extraFirst, null);
        }

        throw new SvaceIllegalStateException("This line should be unreachable!");
    }
}
