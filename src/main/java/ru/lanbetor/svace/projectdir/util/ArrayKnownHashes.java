/*
 * A set of byte-array hashes stored as a 256-way trie. Each node indexes by the byte at its depth,
 * and each slot holds either one SingleHash or a deeper node.
 */
package ru.lanbetor.svace.projectdir.util;

class ArrayKnownHashes extends KnownHashes {

    private final KnownHashes[] data = new KnownHashes[256];
    private final int depth;

    public ArrayKnownHashes(int depth) {
        this.depth = depth;
    }

    public boolean has(byte[] hash) {
        int idx = hash[depth]&0xFF;
        KnownHashes subData = data[idx];
        if (subData == null) {
            return false;
        }
        // A deeper node repeats the lookup on the next byte; a leaf needs a full byte-by-byte
        // match.
        if (subData instanceof ArrayKnownHashes) {
            return ((ArrayKnownHashes)subData).has(hash);
        } else {
            SingleHash oldSingleHash = (SingleHash) subData;
            for (int hidx=0; hidx < hash.length; hidx++)
                if (hash[hidx] != oldSingleHash.hash[hidx])
                    return false;
            return true;
        }
    }

    public boolean putIfAbsent(byte[] hash) {
        if (has(hash)) {
            return false;
        }
        int idx = hash[depth]&0xFF;
        KnownHashes subData = data[idx];
        if (subData == null) {
            data[idx] = new SingleHash(hash);
            return true;
        }
        if (subData instanceof ArrayKnownHashes) {
            return ((ArrayKnownHashes)subData).putIfAbsent(hash);
        } else {
            // On a collision, the stored hash and the new one move into a new node keyed by the
            // next byte. If they share that byte too, they split again: 12 34.. and 12 56..
            // collide at depth 0 and separate at depth 1.
            SingleHash oldSingleHash = (SingleHash) subData;
            ArrayKnownHashes subMap;
            data[idx] = subMap = new ArrayKnownHashes(depth+1);
            subMap.putIfAbsent(oldSingleHash.hash);
            subMap.putIfAbsent(hash);
            return true;
        }
    }

}
