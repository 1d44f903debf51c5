/*
 * Adds the message template id and the tool, filling those two slots in the Warning built by
 * WarnInfoV2_1 and keeping its other fields, with tags and language still empty.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoV2_2 extends WarnInfoV2_1 {
    private static final long serialVersionUID = 4769398047871517631L;
    private final String mtid;
    private final String tool;

    public WarnInfoV2_2(Warning warn) {
        super(warn);
        this.mtid = warn.getMessageTemplateId();
        this.tool = warn.getTool();
    }

    @Override
    public Warning createWarning() {
        Warning warn = super.createWarning();
        return new Warning(warn.getId(), warn.getWarnClass(), "", mtid, tool, "", warn.getLine(), warn.getFile(), function, warn.getMsg(), warn.getStatus(), warn.getDetails(), warn.getFlags(), warn.getComment());
    }
}
