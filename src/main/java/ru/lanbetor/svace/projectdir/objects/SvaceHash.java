package ru.lanbetor.svace.projectdir.objects;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.util.Utils;

/**
 * Implementation of SVACE object identifier.
 * Hash is mean SHA-1 fingerprint of the object data.
 *
 */
public class SvaceHash implements Comparable<SvaceHash>, ISvaceSerializable{
    private static final long serialVersionUID = -2831647266359114501L;
    final String hash;
    final SvaceObjectsType type;
    final byte[] byteHash;
    /**
     * Mean length of byte representation of the SvaceHash.
     * SvaceHash always SHA-1 fingerprint, so it is 20 bytes.
     */
    public static final int BYTE_LENGTH = 20;
    /**
     * Mean length of string hexadecimal hash representation.
     */
    public static final int HEX_LENGTH = 2*BYTE_LENGTH;

    /**
     * Creates a hash from the digest computed so far.
     */
    public static SvaceHash makeSvaceHash(MessageDigest md, SvaceObjectsType type){
        // digest() also resets md for reuse.
        return makeSvaceHash(md.digest(), type);
    }
    /**
     * Creates a hash from its lower-case hexadecimal string representation
     * of HEX_LENGTH chars.
     */
    public static SvaceHash makeSvaceHash(String string, SvaceObjectsType type) throws InternalSvaceProjectException{
        if (string == null) throw new InternalSvaceProjectException("Wrong hash string received: [" +string +"]");
        return makeSvaceHash(stringToBytes(string), type);
    }

    /**
     * Only '0'-'9' and lower-case 'a'-'f' are accepted, so upper-case hex throws. Example: 'c'
     * gives 12.
     */
    private static int toHex(byte b) throws InternalSvaceProjectException {
        if (b >= '0') {
            if (b <= '9') return b - '0';
            if (b >= 'a' && b <= 'f') return b+10-'a'; 
        }
        throw new InternalSvaceProjectException("Wrong hash string received, impossible char: <" + b +">");
    }

    public static SvaceHash makeSvaceHash(byte[] mdbytes, SvaceObjectsType type){
        return makeSvaceHash(mdbytes, 0, type);
    }

    private SvaceHash(String hash, byte[] byteHash, SvaceObjectsType type){
        this.hash = hash;
        this.type = type;
        this.byteHash = byteHash;
    }

    /**
     * Get the type of the hashed Svace object.
     * @return object type
     */
    public SvaceObjectsType getType() {
        return this.type;
    }


    /**
     * Get the hash of Svace object.
     * @return hash as 40 chars string in hexadecimal format
     */
    public String getAsciiHash() {
        return this.hash;
    }
    /**
     * Get the byte representation of the SvaceHash
     * @return an array of byte with length BYTE_LENGTH
     */
    public byte[] getByteHash() {
        // The caller gets a copy and cannot change the stored digest.
        return this.byteHash.clone();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        try {
            // Both the type and the hex string must match. A non-SvaceHash argument makes the cast
            // throw, which counts as not equal.
            return ((this.type == ((SvaceHash) obj).type)
            && (this.hash.equals(((SvaceHash)obj).hash)));
        } catch (Exception e){
            return false;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString (){
        return "[" + getType() + "]" + getAsciiHash();
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(SvaceHash o) {
        // The type is ignored here, so hashes of different types with the same digest compare as 0
        // though they are not equal. A sorted set keeps only one of them.
        return (this.hash.compareTo(o.hash));
    }
    
    public static SvaceHash fromStream(SvaceObjectsType type, InputStream stream) throws SvaceProjectException {
        byte[] buf = new byte[BYTE_LENGTH];
        for (int i=0; i<BYTE_LENGTH;i++){
            int c;
            try {
                c = stream.read() ;
            } catch (IOException e) {
                throw new InternalSvaceProjectException("Could not read svace hash from input stream!",e);
            }
            // A stream that ends before 20 bytes gives null, not an exception. The bytes already
            // read stay consumed.
            if (c<0) return null;
            buf[i] = (byte)c;
        }
        return SvaceHash.makeSvaceHash(buf, type);
    }

    public static MessageDigest createDigest() {
        return Utils.getSHA1();
    }

    public static SvaceHash makeSvaceHash(byte[] mdbytes, int offset, SvaceObjectsType type) {
        // Returns null when fewer than 20 bytes remain after offset, and ignores any bytes after
        // them. The copy keeps later changes to mdbytes out of the hash.
        if (mdbytes.length - offset < BYTE_LENGTH) return null;
        byte[] realBytes = new byte[BYTE_LENGTH];
        System.arraycopy(mdbytes, offset, realBytes, 0, BYTE_LENGTH);
        return new SvaceHash(bytesToString(mdbytes, offset), realBytes, type);
    }

    public static byte[] stringToBytes(String string) throws InternalSvaceProjectException {
        byte[] buf = new byte[BYTE_LENGTH];
        byte[] stringRepr = Utils.toASCII(string);
        if (stringRepr.length != HEX_LENGTH) throw new InternalSvaceProjectException("The length " + stringRepr.length +" of [" + string + "] is not the valid length of SvaceHash");        
        for (int i=0,idx=0; i<BYTE_LENGTH; i++) {
            // Two chars make one byte, high nibble first: "a5" gives 0xa5. The cast wraps values
            // above 127 to negative bytes.
            buf[i] = (byte) ((toHex(stringRepr[idx++]) << 4) + toHex(stringRepr[idx++]));
        }
        return buf;

    }

    static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String bytesToString (byte[] mdbytes, int offset) {
        if (mdbytes.length - offset < BYTE_LENGTH) return null;
        char[] buf = new char[HEX_LENGTH];
        for (int i=0,idx=0; i<BYTE_LENGTH; i++) {
            // Masking with 0xff keeps negative bytes from giving negative indexes. Byte -91
            // becomes 165 and is written "a5".
            int t = mdbytes[i+offset] & 0xff;
            buf[idx++] = HEX_CHARS[t >> 4];
            buf[idx++] = HEX_CHARS[t & 0xf];
            
        }
        return new String(buf);
    }

}
