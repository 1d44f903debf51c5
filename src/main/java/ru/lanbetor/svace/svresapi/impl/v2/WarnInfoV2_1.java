/*
 * Adds the function name: createWarning copies the parent's result, puts the function in its slot,
 * and keeps the parent's flags, which are 0.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoV2_1 extends WarnInfoV2 {
    private static final long serialVersionUID = -1070137701038429469L;
    /**
     * Protected so the later subclasses can pass it straight into the Warning they rebuild.
     */
    protected final String function;

    public WarnInfoV2_1(Warning warn) {
        super(warn);
        function = warn.getFunction();
    }

    @Override
    public Warning createWarning() {
        Warning warn = super.createWarning();
        return new Warning(warn.getId(), warn.getWarnClass(), "", "", "", "", warn.getLine(), warn.getFile(), function, warn.getMsg(), warn.getStatus(), warn.getDetails(), warn.getFlags(), warn.getComment());
    }
}
