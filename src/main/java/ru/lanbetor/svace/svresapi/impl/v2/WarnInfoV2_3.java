/*
 * Adds the language: createWarning reads the template id and tool back from the parent's Warning
 * and sets the language slot, leaving tags empty and flags as the parent gave them.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoV2_3 extends WarnInfoV2_2 {
    private static final long serialVersionUID = 276379557114663516L;
    private final String lang;

    public WarnInfoV2_3(Warning warn) {
        super(warn);
        this.lang = warn.getLang();
    }

    @Override
    public Warning createWarning() {
        Warning warn = super.createWarning();
        return new Warning(warn.getId(), warn.getWarnClass(), "", warn.getMessageTemplateId(), warn.getTool(), lang, warn.getLine(), warn.getFile(), function, warn.getMsg(), warn.getStatus(), warn.getDetails(), warn.getFlags(), warn.getComment());
    }
}
