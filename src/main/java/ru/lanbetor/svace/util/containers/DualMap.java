/*
 * Keeps two hash maps, forward and backward, as mirror images so each key can be looked up from
 * either side. put checks that neither key is already paired with a different object, which keeps
 * the pairing one-to-one, and each removal deletes from both maps.
 */
package ru.lanbetor.svace.util.containers;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

/** For two-sided Map: Mapping from A to B and from B to A<br>
 * !Do not add null values to the DualMap!
 */
public class DualMap<F, B> implements Serializable {
      private static final long serialVersionUID = -8144563731179624967L;

      private final Map<F, B> forward = CollectionUtils.createHashMap();
      private final Map<B, F> backward = CollectionUtils.createHashMap();

      private DualMap() {
      }

      public static <F, B> DualMap<F, B> createInstance() {
            return new DualMap<>();
      }

      public void put(F f, B b) {
            // Both checks compare by reference: putting the same pair again passes, while put(a,
            // y) after put(a, x) fails the first check.
            ShorthandUtils.requireStrict(forward.get(f) == null || forward.get(f) == b);
            ShorthandUtils.requireStrict(backward.get(b) == null || backward.get(b) == f);
            forward.put(f, b);
            backward.put(b, f);
      }

      public Set<F> getForwardKeySet() {
            return Collections.unmodifiableSet(forward.keySet());
      }

      public Set<B> getBackwardKeySet() {
            return Collections.unmodifiableSet(backward.keySet());
      }

      public B getForward(F f) {
            return forward.get(f);
      }

      public F getBackward(B b) {
            return backward.get(b);
      }

      private static <D, R> void remove(Map<D, R> direct, Map<R, D> reverse, D d) {
            // The paired value must be read before direct.remove drops it, or the reverse entry
            // could not be found.
            reverse.remove(direct.get(d));
            direct.remove(d);
      }

      public void removeForwardKey(F f) {
            remove(forward, backward, f);
      }

      public void removeBackwardKey(B b) {
            remove(backward, forward, b);
      }

      public Set<Map.Entry<F, B>> entryset() {
            return forward.entrySet();
      }

      public Set<Map.Entry<B, F>> backwardentryset() {
            return backward.entrySet();
      }
}
