/*
 * Adapts a HashMap to the IMap interface. create() returns a new empty wrapper, and each method
 * forwards straight to the backing map, so null keys, null values and the null that get returns
 * for an absent key all behave as in HashMap.
 */
package ru.lanbetor.svace.util.containers;

import java.util.HashMap;
import java.util.Map;

/**
 * IMap over a plain in-memory java.util.Map.
 */
public class MapWrapper<Key, Value> implements IMap<Key, Value> {
      private final Map<Key, Value> map = new HashMap<>();

      public static <K, V> IMap<K, V> create() {
            return new MapWrapper<K, V>();
      }

      public Value get(Key key) {
            return map.get(key);
      }

      public void put(Key key, Value value) {
            map.put(key, value);
      }

      public void removeKey(Key key) {
            map.remove(key);
      }

      public int size() {
            return map.size();
      }

      public void clear() {
            map.clear();
      }
}
