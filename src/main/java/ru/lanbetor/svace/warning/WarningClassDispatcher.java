package ru.lanbetor.svace.warning;

import java.util.Map;

import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Holds all warning classes that used during life cycle.
 */
public class WarningClassDispatcher {
    /**
     * Keyed by getName(), not by user name.
     */
    private final Map<String, WarningClass> warningClassPool = CollectionUtils.createHashMap();

    /**
     * Get singleton instance of warning class from WarningClassDispatcher: returns prototype if appropriate instance
     * not found.
     *
     * @param prototype instance for getting from dispatcher
     * @return appropriate instance from dispatcher or prototype if not found instance
     */
    public WarningClass getPooledInstance(WarningClass prototype) {
        // The first instance seen under a name becomes the pooled one, and later prototypes with
        // that name are discarded in its favour. checkStrict fails if the later prototype is of a
        // different Java class.
        WarningClass pooled = warningClassPool.get(prototype.getName());
        if (pooled == null) {
            warningClassPool.put(prototype.getName(), prototype);
            return prototype;
        }
        ShorthandUtils.checkStrict(pooled.getClass() == prototype.getClass(),
                "Two different warning classes with the same name: " + prototype.getClass() + "," + pooled.getClass());
        return pooled;
    }
}
