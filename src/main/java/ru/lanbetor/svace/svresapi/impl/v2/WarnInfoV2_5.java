/*
 * Adds the tags as the last layer of the chain, copying every other field from the parent's
 * Warning; null tags map to an empty string, so a warning stored without tags rebuilds with empty
 * tags.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoV2_5 extends WarnInfoV2_4 {
    private static final long serialVersionUID = -2987167194446538393L;

    private final String tags;

    public WarnInfoV2_5(Warning warn) {
        super(warn);
        this.tags = warn.getTags();
    }

    @Override
    public Warning createWarning() {
        Warning warn = super.createWarning();
        return new Warning(warn.getId(), warn.getWarnClass(), tags == null ? "" : tags, warn.getMessageTemplateId(), warn.getTool(), warn.getLang(), warn.getLine(), warn.getFile(), warn.getFunction(), warn.getMsg(), warn.getStatus(), warn.getDetails(), warn.getFlags(), warn.getComment());
    }
}
