/*
 * An immutable trace step that pairs a required source location with trace info and has no
 * predecessor, so it stands as a one-element trace. The static factories build steps: createTrace
 * wraps structured info in a TraceNode, and createTraceAt wraps plain text in a TextTraceNode.
 * Equality and hashing use both the location and the info. createWithNewSource rebuilds the node
 * with its source file renamed through a lookup map and keeps the info unchanged.
 */
package ru.lanbetor.svace.trace;

import java.util.Map;
import java.util.Objects;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;

public final class TraceNode implements IAttributeTrace {
    private static final long serialVersionUID = -3305876003826257459L;

    private final SourceLocation loc;
    private final TraceInfo info;

    TraceNode(SourceLocation loc, TraceInfo info) {
        ShorthandUtils.require(loc != null);

        this.loc = loc;
        this.info = info;
    }

    @Override
    public SourceLocation getLocation() {
        return loc;
    }

    @Override
    public TraceInfo getInfo() {
        return info;
    }

    @Override
    public IAttributeTrace getPrevious() {
        // A null previous link marks this node as the start of its trace.
        return null;
    }

    @Override
    public int hashCode() {
        // Mixes both parts so nodes at one location with different info usually hash apart; for
        // example, a location hash of 2 and an info hash of 5 give 2 * 603 + 5 = 1211.
        return loc.hashCode() * 603 + info.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The class is final, so this test matches only TraceNode itself and equality stays
        // symmetric.
        if (!(o instanceof TraceNode)) {
            return false;
        }

        final TraceNode that = (TraceNode) o;

        if (loc.equals(that.loc) && info.equals(that.info)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return loc.toShortString() + ":" + info.toString();
    }

    /**
     * createTraceAt turns text equal to this marker into an empty string after the empty-text
     * check has run, so a caller can request empty text without failing that check.
     */
    public static String EMPTY_STR_STUB = "empty-string";

    public static IAttributeTrace createTraceAt(SourceLocation loc, String text) {
        ShorthandUtils.requireStrict(loc != null);
        // Empty text fails only when the location is not a specification and test analysis is on;
        // null and non-empty text always pass.
        ShorthandUtils.requireStrict(text == null || !text.isEmpty() || loc.isSpecification() || !CommonStaticScope.isTests(),
                                     "Empty text in trace!");
        if (Objects.equals(text, EMPTY_STR_STUB)) {
            text = "";
        }

        return new TextTraceNode(loc, text);
    }

    public static IAttributeTrace createTrace(SourceLocation loc, TraceInfo info) {
        ShorthandUtils.requireStrict(loc != null);
        return new TraceNode(loc, info);
    }

    @Override
    public IAttributeTrace createWithNewSource(Map<String, String> old2new) {
        String oldSrc = loc.getSourceFile();
        String newSrc = old2new.get(oldSrc);
        // When the map has no entry for this file, the error is logged and an equal node with the
        // original location is returned instead of failing.
        if (newSrc == null) {
            SvLog.error.println("Failed to change source for " + oldSrc);
            return new TraceNode(loc, info);
        }
        SourceLocation newLoc = loc.createWithNewSource(newSrc);
        final TraceInfo newInfo = this.info;
        return new TraceNode(newLoc, newInfo);
    }
}
