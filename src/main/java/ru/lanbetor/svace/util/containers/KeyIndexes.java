/*
 * Assigns dense integer indexes to keys, keeping a key-to-index map and a list of keys in the
 * order they were added. getIndex gives an unseen key maxIndex+1, and putIndex records an index
 * chosen by the caller. After setUnmodifiable, both are checked against the flag before adding
 * anything.
 */
package ru.lanbetor.svace.util.containers;

import java.util.List;
import java.util.Map;

import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

public class KeyIndexes<Key> implements IAnnotSerializable {
      private static final long serialVersionUID = 72678173207390028L;

	private final Map<Key, Integer> indexes = CollectionUtils.createHashMap2();

      protected final List<Key> keys = CollectionUtils.createArrayList();
	protected int maxIndex = -1;

      private boolean unmodifiable = false;
	
	protected int getMaxIndex() {
        return  maxIndex;
	}

	/**
	 * Example: on a fresh instance getIndex(a) is 0 and getIndex(b) is 1, while getIndex(a) again
	 * returns 0 without changing anything; a new key must be non-null.
	 */
	public int getIndex(Key key) {
            
            Integer index = indexes.get(key);
            if (index != null) {
                  return index;
            }
            
            ShorthandUtils.checkStrict(key != null && !unmodifiable);
            
		keys.add(key);
		indexes.put(key, ++ maxIndex);

		return maxIndex;
	}

      public void putIndex(Key key, int ind) {
            ShorthandUtils.checkStrict(!unmodifiable);
            // An existing key may only be put again with the same index. maxIndex grows to cover
            // ind, so getSize counts up to the largest index seen.
            Integer old = indexes.put(key, ind);
            if (old != null) {
                  ShorthandUtils.checkStrict(old == ind);
            } else {
                  keys.add(key);
            }

            if (ind > maxIndex) {
                  maxIndex = ind;
            }
      }

      /**
       * Работает так же как getIndex, но требует что бы ключ был. Иначе - падает.
       */
      public int getExistingIndex(Key key) {
            Integer index = indexes.get(key);
            ShorthandUtils.checkStrict(index != null);
            return index;
      }

      public boolean containsKey(Object key) {
            return indexes.containsKey(key);
      }

	/**
	 * Only a range check against maxIndex, not a lookup.
	 */
	public boolean containsIndex(int index) {
		return index >= 0 && index <= maxIndex;
	}
	
	public Key getKey(int index) {
		ShorthandUtils.require(index >= 0 && index <= maxIndex);
		return keys.get(index);
	}

      public int getSize() {
		return maxIndex + 1;
	}
	
      /**
       * Returns the internal list itself, so the caller sees later additions.
       */
      public List<Key> getKeys() {
        return keys;
      }

      public void setUnmodifiable() {
            this.unmodifiable = true;
      }

      public void clear() {
            keys.clear();
            indexes.clear();
            maxIndex = -1;
      }
}
