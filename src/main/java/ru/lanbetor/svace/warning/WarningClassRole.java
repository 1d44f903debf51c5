package ru.lanbetor.svace.warning;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.debug.DebugSerializable;
import ru.lanbetor.svace.util.debug.DeterministicHashCode;

/**
 * A warning can contain several traces that connected by traces to not primary elements. Warning trace has attached
 * role that show who trace that for (primary, variable source, dereference and so on). This class contains description
 * of trace's role and how to process it (suppress, calculate warning message and other).
 */
@DeterministicHashCode
public abstract class WarningClassRole implements ISvaceSerializable, DebugSerializable {
    private static final long serialVersionUID = 3542650745333294L;
    private final String name;

    public WarningClassRole(String name) {
        // Interned so that roles with equal names share one String instance.
        this.name = name.intern();
    }

    public String getName() {
        return name;
    }

    /**
     * The default throws. Roles asked to build message text must override this.
     */
    public String constructMessageText(IAttributeTrace trace) {
        throw new UnsupportedOperationException();
    }

    public boolean isForRevertedTrace() {
        return false;
    }

    public boolean isForDeref() {
        return false;
    }

    /**
     * Equality and hash depend only on the name, so roles of different subclasses with the same
     * name are equal, and lookups by role match on the name alone.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o instanceof WarningClassRole) && name.equals(((WarningClassRole) o).name)
           ) {
            return true;
        }
        return false;
    }

}
