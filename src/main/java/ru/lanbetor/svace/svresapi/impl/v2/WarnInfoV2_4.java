/*
 * Adds the flags, which replace the 0 set by the lower layers; tags are taken from the parent's
 * Warning, still empty at this level, and the function comes from the inherited field.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoV2_4 extends WarnInfoV2_3 {
    private static final long serialVersionUID = 5096202703461127238L;

    private final int flags;

    public WarnInfoV2_4(Warning warn) {
        super(warn);
        this.flags = warn.getFlags();
    }

    @Override
    public Warning createWarning() {
        Warning warn = super.createWarning();
        return new Warning(warn.getId(), warn.getWarnClass(), warn.getTags(), warn.getMessageTemplateId(), warn.getTool(), warn.getLang(), warn.getLine(), warn.getFile(), function, warn.getMsg(), warn.getStatus(), warn.getDetails(), flags, warn.getComment());
    }
}
