/*
 * Supplies in-memory IMap instances built by MapWrapper.create.
 */
package ru.lanbetor.svace.util.containers;

public class CacheUtils {
      private CacheUtils() {}
      public static <K,V> IMap<K,V> createInmemCache() {
            return MapWrapper.create();
      }
}
