/*
 * Mixes int and object hash codes into well-spread int hashes and offers sign-only comparisons and
 * an MD5 hex name. The mixing hashes start from MAGIC_NUMBER1, then fold in each value as res =
 * MAGIC_NUMBER2 * res + part, wrapping on int overflow. The three seeds are read from
 * CommonStaticScope settings when the class loads. In tests mode, object arguments that are enums
 * are rejected through checkNotEnum.
 */
package ru.lanbetor.svace.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collection;

public class HashUtils {

    private HashUtils() {
    }

    /**
     * XORs h with right-shifted copies of itself so that inputs that differ only in high bits also
     * differ in their low bits.
     */
    public static int hash(int h) {
        h = h ^ ((h>>>20) ^ (h>>>12));
        return h ^ (h>>>7) ^ (h>>>4);
    }

    /**
     * Set once in the static block, so every mixed hash depends on the settings in force when this
     * class loads.
     */
    private static final int MAGIC_NUMBER1;
    private static final int MAGIC_NUMBER2;
    private static final int MAGIC_NUMBER3;

    static {
        MAGIC_NUMBER1 = CommonStaticScope.getSettings().HASH_CODE_SEED1.getVal();
        MAGIC_NUMBER2 = CommonStaticScope.getSettings().HASH_CODE_SEED2.getVal();
        MAGIC_NUMBER3 = CommonStaticScope.getSettings().HASH_CODE_SEED3.getVal();
    }

    /**
     * Same as MAGIC_NUMBER2 * MAGIC_NUMBER1 + hash(h), computed with int wraparound.
     */
    public static int magicHash(int h) {
        int res = MAGIC_NUMBER1;
        res = MAGIC_NUMBER2 * res + hash(h);
        return res;
    }

    public static int hash(int val1, int val2) {
        int res = MAGIC_NUMBER1;
        res = MAGIC_NUMBER2 * res + hash(val1);
        res = MAGIC_NUMBER2 * res + hash(val2);
        return res;
    }


    /**
     * o must be non-null because its hashCode is called; the enum check runs only in tests mode.
     */
    public static int hash(Object o, int val) {
        if (CommonStaticScope.isTests()) {
            checkNotEnum(o);
        }
        return hash(o.hashCode(), val);
    }

    /**
     * Enum.hashCode is the identity hash and can change from run to run, so callers are pushed to
     * hash ordinal() instead.
     */
    private static void checkNotEnum(Object o) {
        ShorthandUtils.checkStrict(!(o instanceof Enum),
                "Use ordinal for enums");
    }

    public static int hash(Object o1, Object o2) {
        if (CommonStaticScope.isTests()) {
            checkNotEnum(o1);
            checkNotEnum(o2);
        }
        return hash(o1.hashCode(), o2.hashCode());
    }

    /**
     * Unlike the int arguments, o.hashCode() is folded in directly without passing through
     * hash(int).
     */
    public static int hash(Object o, int val1, int val2) {
        if (CommonStaticScope.isTests()) {
            checkNotEnum(o);
        }
        int res = MAGIC_NUMBER1;
        res = MAGIC_NUMBER2 * res + o.hashCode();
        res = MAGIC_NUMBER2 * res + hash(val1);
        res = MAGIC_NUMBER2 * res + hash(val2);
        return res;
    }

    /**
     * first is folded with MAGIC_NUMBER1 and skips the enum check. Later objects are folded with
     * MAGIC_NUMBER2. Null entries are skipped, but the order of the others matters.
     */
    public static int hash(Object first, Object... objects) {
        int res = MAGIC_NUMBER1;
        if (first != null) {
            res = MAGIC_NUMBER1 * res + first.hashCode();
        }
        boolean isTests = CommonStaticScope.isTests();
        for (Object obj : objects) {
            if (obj != null) {
                if (isTests) {
                    checkNotEnum(obj);
                }
                // hash(obj) resolves to this same varargs overload with no extra objects, so each
                // element contributes MAGIC_NUMBER1 * MAGIC_NUMBER1 + obj.hashCode().
                res = MAGIC_NUMBER2 * res + hash(obj);
            }
        }
        return res;
    }

    public static int hash(int seed, Collection<Object> collection) {
        return hash(MAGIC_NUMBER1 + seed, MAGIC_NUMBER2, collection);
    }

    /**
     * An empty collection returns seed unchanged. Nulls are skipped, so [a, null] and [a] hash the
     * same.
     */
    public static int hash(int seed, int koef, Collection<Object> collection) {
        int res = seed;
        boolean isTests = CommonStaticScope.isTests();
        for (Object obj : collection) {
            if (obj == null) {
                continue;
            }
            if (isTests) {
                checkNotEnum(obj);
            }
            res = koef * res + hash(obj);
        }
        return res;
    }


    /**
     * The flag selects the second value mixed with val: MAGIC_NUMBER2 for true and MAGIC_NUMBER3
     * for false.
     */
    public static int hash(int val, boolean flag) {
        return hash(val, flag ? MAGIC_NUMBER2 : MAGIC_NUMBER3);
    }

    /**
     * Returns the sign of a - b without subtracting. For a = Integer.MIN_VALUE and b = 1 it gives
     * -1, whereas a - b would wrap to a positive value.
     */
    public static int normalizedSub(int a, int b) {
        if (a > b) {
            return 1;
        }
        if (a < b) {
            return -1;
        }
        return 0;
    }

    public static int normalizedSub(long a, long b) {
        if (a > b) {
            return 1;
        }
        if (a < b) {
            return -1;
        }
        return 0;
    }

    /**
     * Signum 1 makes the digest an unsigned number. Leading zero hex digits are dropped, so the
     * name can be shorter than 32 characters.
     */
    public static String getMD5Name(String longName) {
        MessageDigest md5 = Utils.getMD5();
        byte[] digest = md5.digest(Utils.toUTF8(longName));
        BigInteger bigInt = new BigInteger(1, digest);
        return bigInt.toString(16);
    }
}
