/*
 * Maps source positions to warning group IDs through a Multimap keyed by "file:line" text.
 * register builds the key from plain values, while deregister and getValueSet build it from a
 * SourceLocation, so both must produce the same text, e.g. "a.c:12".
 */
package ru.lanbetor.svace.cmdline;

import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.util.containers.Multimap;

class CheckerData {
    Multimap<String,Long> data = Multimap.createInstance();

    public void register(String wfile, int wline, long groupID) {
        String key = wfile + ":" + String.valueOf(wline);
        // One key can hold several group IDs.
        data.put(key, groupID);
    }

    public void deregister(SourceLocation primaryLocation, long gid) {
        data.remove(primaryLocation.getSourceFile() + ":" + String.valueOf(primaryLocation.getSourceLine()), gid);
    }

    public Set<Long> getValueSet(SourceLocation primaryLocation) {
        return data.getValueSet(primaryLocation.getSourceFile() + ":" + String.valueOf(primaryLocation.getSourceLine()));
    }
}
