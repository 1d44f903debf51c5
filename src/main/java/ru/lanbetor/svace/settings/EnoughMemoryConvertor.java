/*
 * Resolves an Auto value to True when the JVM's maximum heap exceeds 50 GB. Every other input, and
 * Auto on a smaller heap, is returned unchanged.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.settings.AutoBoolProp.AutoPropConverter;
import ru.lanbetor.svace.settings.AutoBoolProp.Value;

public class EnoughMemoryConvertor implements AutoPropConverter {
    private static final long serialVersionUID = 9201000207544819666L;

    /**
     * Heuristics:
     *  - if max memory in gb exceeds ENOUGH_MEMORY_GB, Auto is converted to True
     */
    private static final int ENOUGH_MEMORY_GB = 50;

    @Override
    public Value convert(Value value) {
        if (value.equals(Value.Auto)) {
            // Integer division truncates, so a 50.9 GB heap gives 50 and stays Auto; at least 51
            // whole GB is needed.
            long memGb = Runtime.getRuntime().maxMemory() / 1024 / 1024 / 1024;
            if (memGb > ENOUGH_MEMORY_GB)
                return Value.True;
        }
        return value;
    }
}
