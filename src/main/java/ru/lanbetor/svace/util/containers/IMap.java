/*
 * Minimal mutable key-value map contract, returned by the in-memory cache factory.
 */
package ru.lanbetor.svace.util.containers;

public interface IMap<Key, Value> {
      public Value get(Key key);
      public void put(Key key, Value value);
      public void removeKey(Key key);
      public int size();
      public void clear();
}
