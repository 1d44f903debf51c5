/*
 * Feeds data into a digest from SvaceHash.createDigest and turns the result into a string or a
 * typed SvaceHash. Strings are encoded as UTF-8, and ints are split into four bytes, low byte
 * first. Both finishing methods call digest(), which resets a MessageDigest, so each run of
 * updates yields one hash; finishing again without new updates gives the hash of empty input.
 */
package ru.lanbetor.svace.projectdir.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

/**
 * Можно вычислить хэш от данных. Имеет интерфейс, похожий на {@link MessageDigest}, т.к.
 * SvaceHash :)) не является MessageDigest.
 */
public class SvaceHashBuilder {

    private final MessageDigest md = SvaceHash.createDigest();

    public void update(String str) {
        update(stringToBytes(str));
    }

    public void update(byte[] bytes) {
        md.update(bytes);
    }

    public void update(byte value) {
        md.update(value);
    }

    /**
     * 0x01020304 is fed as 04, 03, 02, 01; only the low byte is taken after each shift, so the
     * sign of a negative value has no effect.
     */
    public void update(int val) {
        md.update((byte) val);
        val >>= 8;
        md.update((byte) val);
        val >>= 8;
        md.update((byte) val);
        val >>= 8;
        md.update((byte) val);
    }

    public void update(byte[] bytes, int offset, int len) {
        md.update(bytes, offset, len);
    }

    private static byte[] stringToBytes(String text) {
        Charset charset = StandardCharsets.UTF_8;
        return text.getBytes(charset);
    }

    public String getStrHash() {
        byte[] digest = md.digest();
        return SvaceHash.bytesToString(digest, 0);
    }

    public SvaceHash getSvaceHash(SvaceObjectsType type) {
        return SvaceHash.makeSvaceHash(md.digest(), type);
    }

}
