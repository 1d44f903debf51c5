package ru.lanbetor.svace.util.containers;

import java.io.Serializable;

/** Словарь, позволяющий связать объекты, не имеющие сквозных номеров с целыми числами.
 * Однозначно устанавливает соответствие объект - номер. Номера присваиваются автоматически, начиная с 1.
 * Класс оптимизирован для самых простых типов ключей (таких как long, String), для которых операции сравнения выполняются за O(1).
 * Для других типов медленно работают методы getId и addObject. Используйте шаблон геттера, чтобы избежать ненужных вызовов операций get
 * (именно get, а не addObject). Операция addObject выполняет неявный get.
 *
 * @param <T> объект
 *
 */
public class IdMap<T> implements Serializable {
      private static final long serialVersionUID = -6162936145180027000L;

      private DualMap<T, Integer> dualMap = DualMap.createInstance();

      /**
       * Ids start at 1 so that 0 can mean "absent" in getId; with no removal, ids are never
       * reused.
       */
      private int nextIndex = 1;

      /** @return новый словарь номеров */
      public static <T> IdMap<T> getInstance() {
            return new IdMap<>();
      }

      /** получение номера объекта, если нет такого, возвращается 0 **/
      public int getId(T obj) {
            Integer res = dualMap.getForward(obj);
            return (res == null ? 0 : res);
      }

      /** получение объекта номеру, если нет такого, возвращается null **/
      public T getObject(int id) {
            // Id 0, or any id not yet issued, gives null.
            return dualMap.getBackward(id);
      }

      /** добавление объекта, возвращается сквозной номер объекта.
       * Если такой объект уже был - то он не добавляется и возвращается номер, который ему был назначен ранее.
       * Если объект был в словаре, идентификатор для него выдается тот, который был назначен ранее.
       */
      public int addObject(T obj) {
            // Adding a, b, a returns 1, 2, 1 and leaves nextIndex at 3.
            int id = getId(obj);
            if (id == 0) {
                  id = nextIndex;
                  dualMap.put(obj, id);
                  nextIndex++;
            }
            return id;
      }
}
