/*
 * IMap that can also list its keys.
 */
package ru.lanbetor.svace.util.containers;

import java.util.Collection;

public interface IMapEx<Key, Value> extends IMap<Key, Value> {
      public Collection<Key> keySet();
}
