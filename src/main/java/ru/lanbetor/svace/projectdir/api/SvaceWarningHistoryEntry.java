/*
 * Converts one warning commit into a read-only history record with its description, attribute
 * changes, hash, parent, author and formatted time. Only attribute commits contribute attribute
 * changes; any other commit gets an empty map.
 */
package ru.lanbetor.svace.projectdir.api;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;

public class SvaceWarningHistoryEntry {
    public final String event;
    public final Map<String, String> attributeChanges;
    public final String ID;
    public final String parentID;
    public final String author;
    public final String date;

    SvaceWarningHistoryEntry(WarnCommit cmt) {
        if (cmt instanceof AttributeWarnCommit) {
            event = cmt.toString();
            attributeChanges = ((AttributeWarnCommit) cmt).getAttributeChanges();
        } else {
            event = cmt.toString();
            attributeChanges = Collections.emptyMap();
        }
        ID = cmt.getHash().getAsciiHash();
        parentID = cmt.getBestParent();
        author = cmt.metaData.author;
        // SimpleDateFormat keeps internal state while formatting and is shared across all
        // instances, so each use is serialized on the formatter itself.
        synchronized (formatter) {
            date = formatter.format(cmt.metaData.unixTime);
        }
    }

    @Override
    public String toString() {
        return event + " " + author + " " + date;
    }

    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
