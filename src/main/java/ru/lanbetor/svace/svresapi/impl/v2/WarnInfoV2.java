/*
 * Serializable base record of one warning, holding id, class, line, file, message, status, details
 * and comment. createWarning rebuilds a Warning from these fields and is the first step of a
 * chain. Each subclass calls its parent's version, then builds a new Warning that adds the fields
 * it stores.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.Warning;

public class WarnInfoV2 implements ISvaceSerializable {
    private static final long serialVersionUID = -3850729096615448707L;

    private final long id;
    private final String warnClass;
    private final int line;
    private final String file;
    private final String msg;
    private final String status;
    private final String details;
    private final String comment;

    public WarnInfoV2(Warning warn) {
        this.id = warn.getId();
        this.warnClass = warn.getWarnClass();
        this.line = warn.getLine();
        this.file = warn.getFile();
        this.msg = warn.getMsg();
        this.status = warn.getStatus();
        this.details = warn.getDetails();
        this.comment = warn.getComment();
    }

    public Warning createWarning() {
        // Going by the argument order the subclasses fill, the empty strings take the tags,
        // template id, tool, language and function slots, and flags is 0; later subclasses replace
        // them.
        return new Warning(id, warnClass, "", "", "", "", line, file, "", msg, status, details, 0, comment);
    }

    public long getId() {
        return id;
    }

    public int getLine() {
        return line;
    }

    public String getWarnClass() {
        return warnClass;
    }

    public String getFile() {
        return file;
    }

    public String getMsg() {
        return msg;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public String getDetails() {
        return details;
    }
}
