package ru.lanbetor.svace.util.containers;

import java.util.Collection;

/** Map interface without mutation methods. For fool-proof use.
 */
public interface IReadOnlyMap<Key, Value> {
      public Collection<Key> keySet();
      public Value get(Key key);
      public int size();
}
