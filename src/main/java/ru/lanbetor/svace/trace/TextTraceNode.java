package ru.lanbetor.svace.trace;

import java.util.Map;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.SvLog;

/**
 * Узел трассы без предыдущих узлов. Текстовый.
 * Нужен для того, чтобы добавить в нулевой AttrubuteTrace (предыдущие для него - это сам этот TraceNode) в трассу
 */
public class TextTraceNode implements IAttributeTrace {
    /**
     * Root node of a trace: getPrevious always returns null.
     */
    private static final long serialVersionUID = -9081917938997266075L;
    private final SourceLocation loc;   //позиция декорированного объекта
    private final String text; //текст декорирования

    /**
     * Создает новую трассу.
     * @param loc позиция
     * @param text текст
     */
    TextTraceNode(SourceLocation loc, String text) {
        this.loc = loc;
        this.text = text;
    }

    @Override
    public SourceLocation getLocation() {
        return loc;
    }

    @Override
    public TraceInfo getInfo() {
        // Builds a new TraceInfo on every call. Results are equal by text but are not the same
        // object.
        return TraceInfo.createTextInfo(text);
    }

    @Override
    public IAttributeTrace getPrevious() {
        return null;
    }

    @Override
    public IAttributeTrace createWithNewSource(Map<String, String> old2new) {
        final String oldSrc = loc.getSourceFile();
        final String newSrc = old2new.get(oldSrc);
        // When the map has no entry for the file, the error is logged and a copy with the
        // unchanged location is returned.
        if (newSrc == null) {	// should not be
            SvLog.error.println("Failed to change source for " + oldSrc);
            return new TextTraceNode(loc, text);
        }
        final SourceLocation newLoc = loc.createWithNewSource(newSrc);
        return new TextTraceNode(newLoc, text);
    }

    @Override
    public int hashCode() {
        return loc.hashCode()*1603 + text.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Equal only to another TextTraceNode, never to an AttributeTrace with the same location
        // and text.
        if (!(o instanceof TextTraceNode))
            return false;
        TextTraceNode that = (TextTraceNode) o;

        if (!loc.equals(that.loc) || !text.equals(that.text))
            return false;

        return true;
    }

    @Override
    public String toString() {
        return loc.toShortString() + ":" + text;
    }
}
