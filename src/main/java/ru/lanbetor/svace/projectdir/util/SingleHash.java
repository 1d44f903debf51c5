/*
 * Holds its own copy of a 20-byte hash; a shorter source array makes the constructor throw.
 */
package ru.lanbetor.svace.projectdir.util;

class SingleHash extends KnownHashes {
  final byte[] hash = new byte[20];
  public SingleHash(byte[] hash) {
    System.arraycopy(hash, 0, this.hash, 0, 20);
  }
}
