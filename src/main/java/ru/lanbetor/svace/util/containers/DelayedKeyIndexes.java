/*
 * Queues keys and gives them indexes in KeyIndexes only when something is next read. add only
 * appends to delayed, and every query first runs resolveDelayed, so pending keys get indexes in
 * the order they were added.
 */
package ru.lanbetor.svace.util.containers;

import java.util.List;

import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.util.CollectionUtils;

public class DelayedKeyIndexes<Key> implements IAnnotSerializable {
      private static final long serialVersionUID = -5438727690263620337L;
      private KeyIndexes<Key> keyIndexes = new KeyIndexes<>();

      private List<Key> delayed = CollectionUtils.createArrayList();

      /**
       * Example: after add(x) and add(y), getIndex(z) resolves x to 0 and y to 1 before z gets 2;
       * keys that already have an index keep it.
       */
      public void resolveDelayed() {
            for (Key key : delayed) {
                  resolveKey(key);
            }
            delayed.clear();
      }
      /**
       * Protected so a subclass can change what resolving each queued key does.
       */
      protected void resolveKey(Key key) {
            keyIndexes.getIndex(key);
      }
      public void add(Key key) {
            delayed.add(key);
      }

      public int getIndex(Key key) {
            resolveDelayed();
            return keyIndexes.getIndex(key);
      }
      public int getExistingIndex(Key key) {
            resolveDelayed();
            return keyIndexes.getExistingIndex(key);
      }
      public boolean containsKey(Object key) {
            resolveDelayed();
            return keyIndexes.containsKey(key);
      }
      public boolean containsIndex(int index) {
            resolveDelayed();
            return keyIndexes.containsIndex(index);
      }
      public Key getKey(int index) {
            resolveDelayed();
            return keyIndexes.getKey(index);
      }
      public int getSize() {
            resolveDelayed();
            return keyIndexes.getSize();
      }
      public List<Key> getKeys() {
            resolveDelayed();
            return keyIndexes.getKeys();
      }

      /**
       * Pending keys are dropped without ever being indexed.
       */
      public void clear() {
            keyIndexes.clear();
            delayed.clear();
      }

}
