/*
 * Map guarded by its own monitor whose writes can be deferred per thread. addDelayed queues a
 * key-value pair for the calling thread, and the pair reaches the backing map only when that
 * thread makes its next call, or when resolveAllDelayed or serialization drains every thread's
 * queue. A DelayedCommiter decides how each deferred value is merged: it can skip the key or
 * combine the old and new values. Serialization writes only the resolved map and the resolver, and
 * the per-thread queues are rebuilt empty on reading.
 */
package ru.lanbetor.svace.util.containers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Pair;

public class DelayedMultithreadMap<K, V> implements Map<K, V>, Serializable {
      private static final long serialVersionUID = -5206079316438344960L;
      /** don't allow to use single DelayedCache to serialize two different feature caches */
      private static ThreadLocal<String> alreadyInSerializaion = new ThreadLocal<>();

      private Map<K, V> map = CollectionUtils.createLinkedHashMap();
      /**
       * Pending pairs keyed by the thread that queued them; transient, so readObject must recreate
       * it.
       */
      private transient Map<Thread, List<Pair<K, V>>> delayed = CollectionUtils.createLinkedHashMap();

      private DelayedCommiter<K, V> resolver;
      private final String dbgName;

      public DelayedMultithreadMap(DelayedCommiter<K, V> resolver, String dbgName) {
            this.resolver = resolver;
            this.dbgName = dbgName;
      }

      /**
       * Creates the calling thread's list on first use, so callers never get null.
       */
      private List<Pair<K, V>> getThreadDelayed() {
            Thread currentThread = Thread.currentThread();
            List<Pair<K, V>> res = delayed.get(currentThread);
            if (res == null) {
                  res = CollectionUtils.createArrayList();
                  delayed.put(currentThread, res);
            }
            return res;
      }

      private synchronized void writeObject(ObjectOutputStream out) throws IOException {
            // The thread-local marker makes a second DelayedMultithreadMap reached on the same
            // thread, while this one is being written, throw instead of serializing; finally
            // clears the marker so later serializations on this thread are allowed.
            if (alreadyInSerializaion.get() == null) {
                  alreadyInSerializaion.set(dbgName);
                  try {
                        // Draining every thread's queue first means the written map includes all
                        // pending pairs.
                        resolveAllDelayed();
                        out.writeObject(map);
                        out.writeObject(resolver);
                  } finally {
                        alreadyInSerializaion.set(null);
                  }
            } else {
                  throw new SvaceIllegalStateException(
                          "During serialization DelayedMultithreadMap for "
                                  + alreadyInSerializaion.get() + " we deside to serialize for "
                                  + dbgName
                  );
            }
      }


      private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            delayed = CollectionUtils.createLinkedHashMap();
            map = (Map<K, V>) in.readObject();
            resolver = (DelayedCommiter) in.readObject();
      }

      private void resolveCurDelayed() {
            List<Pair<K, V>> curDelayed = getThreadDelayed();
            resolveDelayed(curDelayed);
      }

      /**
       * For each pair that is not skipped, commit gets the current value (null if absent) and the
       * queued value. The map is written only when the returned reference differs from the current
       * one, so returning oldVal leaves the entry untouched. Example: with nothing stored,
       * commit(k, null, v) returning v puts v.
       */
      private void resolveDelayed(List<Pair<K, V>> curDelayed) {
            for (Pair<K, V> pair : curDelayed) {
                  K key = pair.first();
                  if (resolver.needSkip(key)) {
                        continue;
                  }
                  V oldVal = map.get(key);
                  V val = pair.second();
                  val = resolver.commit(key, oldVal, val);
                  if (val != oldVal) {
                        map.put(key, val);
                  }
            }
            curDelayed.clear();
      }

      public synchronized void resolveAllDelayed() {
            for (List<Pair<K, V>> del : delayed.values()) {
                  resolveDelayed(del);
            }
      }

      /**
       * Resolving this thread's earlier pairs first leaves at most one pending pair per thread
       * after this call.
       */
      public synchronized void addDelayed(K key, V value) {
            resolveCurDelayed();
            getThreadDelayed().add(Pair.valueOf(key, value));
      }

      /**
       * Each query resolves only the calling thread's pending pairs, so values queued by other
       * threads stay invisible until they are flushed.
       */
      @Override
      public synchronized int size() {
            resolveCurDelayed();
            return map.size();
      }

      @Override
      public synchronized boolean isEmpty() {
            resolveCurDelayed();
            return map.isEmpty();
      }

      @Override
      public synchronized boolean containsKey(Object key) {
            resolveCurDelayed();
            return map.containsKey(key);
      }

      @Override
      public synchronized boolean containsValue(Object value) {
            resolveCurDelayed();
            return map.containsValue(value);
      }

      @Override
      public synchronized V get(Object key) {
            resolveCurDelayed();
            return map.get(key);
      }

      @Override
      public synchronized V put(K key, V value) {
            resolveCurDelayed();
            return map.put(key, value);
      }

      @Override
      public synchronized V remove(Object key) {
            resolveCurDelayed();
            return map.remove(key);
      }

      @Override
      public synchronized void putAll(Map<? extends K, ? extends V> m) {
            resolveCurDelayed();
            map.putAll(m);
      }

      @Override
      public synchronized void clear() {
            // Pending pairs of all threads are discarded, not committed.
            map.clear();
            delayed.clear();
      }

      @Override
      public synchronized Set<K> keySet() {
            resolveCurDelayed();
            return map.keySet();
      }

      @Override
      public synchronized Collection<V> values() {
            resolveCurDelayed();
            return map.values();
      }

      @Override
      public synchronized Set<Entry<K, V>> entrySet() {
            resolveCurDelayed();
            return map.entrySet();
      }

      /**
       * needSkip drops a pair outright; otherwise commit returns the value to keep.
       */
      public interface DelayedCommiter<K, V> extends Serializable {
            public V commit(K key, V oldVal, V val);
            public boolean needSkip(K key);
      }

}
