/*
 * Turns an attribute trace into a linked chain of display elements, each holding a message and a
 * location. The constructor recurses into the trace's previous step first, so one call builds the
 * element and all of its predecessors. Only the outermost element gets the role name; nested ones
 * pass null.
 */
package ru.lanbetor.svace.projectdir.api;

import ru.lanbetor.svace.location.SourceAndHashLocation;
import ru.lanbetor.svace.trace.IAttributeTrace;

public class SvaceWarningEntryTraceElement {
    public final String message;
    public final SvaceLocation location;
    public final SvaceWarningEntryTraceElement children;

    SvaceWarningEntryTraceElement(String roleName, IAttributeTrace trace, String snapshot) {
        IAttributeTrace prev = trace.getPrevious();
        // The chain stops at the first step with no predecessor or whose predecessor's location is
        // a specification, so specification steps never appear as children.
        if (prev != null && !prev.getLocation().isSpecification()) {
            this.children = new SvaceWarningEntryTraceElement(null, prev, snapshot);
        } else {
            this.children = null;
        }

        String hash = null;
        // Only locations of the source-and-hash kind carry a file hash; for any other kind the
        // cast fails, the exception is swallowed and the hash stays null.
        try {
            hash = ((SourceAndHashLocation) trace.getLocation()).fileHash;
        } catch (ClassCastException ignored) {
        }
        this.location = new SvaceLocation(trace.getLocation(), hash, snapshot);

        String message = trace.getInfo().toString();
        // With role "source" and message "value read", the result is "[source] value read"; with a
        // null message, the role alone becomes the message.
        if (roleName != null) {
            if (message != null) {
                if (message.startsWith(roleName)) {
                    // Messages that already start with the role name are kept as they are
                    message = message;
                } else {
                    message = "[" + roleName + "] " + message;
                }
            } else {
                message = roleName;
            }
        }

        // Messages that already mention a position via " at " are left alone, so the location is
        // not appended twice; for example "value read" becomes "value read at " plus the
        // location's short text.
        if (message != null) {
            if (!message.contains(" at ")) {
                message += " at " + trace.getLocation().toShortString();
            }
        } else {
            message = trace.getLocation().toShortString();
        }

        this.message = message;
    }
}
