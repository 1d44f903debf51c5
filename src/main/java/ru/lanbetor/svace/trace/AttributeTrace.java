package ru.lanbetor.svace.trace;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Контекст декорированного объекта. Имеет позицию, текст (причина декорирования) и ссылку на предыдущий (менее свежий).
 * Если последний = null, то это корень.
 */
public class AttributeTrace implements IAttributeTrace {
    private static final long serialVersionUID = -5683048408077804822L;
    private final SourceLocation loc;   //позиция декорированного объекта
    private final TraceInfo info;   //текст декорирования
    /**
     * Never null for this class because the constructor requires it. Roots are made through
     * TraceNode.createTrace instead.
     */
    private final IAttributeTrace previous; //предыдущий (менее свежий) контекст (не null у всех, кроме TraceNode)

    /**
     * Закрытый конструктор
     *
     * @param loc       позиция объекта
     * @param info      причина декорирования
     * @param oldTrace  менее свежий контекст (не может быть null)
     */
    private AttributeTrace(SourceLocation loc, TraceInfo info, IAttributeTrace oldTrace) {
        ShorthandUtils.require(loc != null);
        ShorthandUtils.require(oldTrace != null);
        this.loc = loc;
        this.info = info;
        this.previous = oldTrace;
    }

    /**
     * @return Новую трассу, которая получается отсечением первого (за исключением TraceNode, оставляет как есть).
     */
    public static IAttributeTrace cutFirstTrace(IAttributeTrace trace) {
        // Keeps only the location and info of the given node and drops all its predecessors. The
        // result is always a single root node.
        return TraceNode.createTrace(trace.getLocation(), trace.getInfo());
    }

    /**
     * Создает новую трассу, начиная со списка точек на трассе.
     * Трасса подлиньше (с большим индексом), должна старше
     *
     * @param traces подпоследовательность трассы со всеми ссылками (по возрастанию длины)
     * @return Возвращает трассу с указанными узлами
     */
    public static IAttributeTrace create(List<IAttributeTrace> traces) {
        // The list is ordered freshest first, and an empty list fails this check. For [a, b, c], c
        // is reused as is, b is rebuilt on top of c, then a on top of b.
        ShorthandUtils.require(!traces.isEmpty());
        ListIterator<IAttributeTrace> it = traces.listIterator(traces.size());
        IAttributeTrace trace = it.previous();
        while (it.hasPrevious()) {
            trace = create(it.previous(), trace);
        }
        return trace;
    }

    /**
     * Создает новую трассу, используя существующую в качествей prevTrace.
     * Позиция и информация берутся из trace
     */
    public static IAttributeTrace create(IAttributeTrace trace, IAttributeTrace oldTrace) {
        return create(trace.getLocation(), trace.getInfo(), oldTrace);
    }

    /**
     * Создает новую трассу.
     *
     * @param loc       позиция
     * @param text      текст
     * @param prevTrace предыдущий контекст (if null -> TraceNode)
     * @return Возвращает трассу, указанную с позицией loc и текстом text
     */
    public static IAttributeTrace create(SourceLocation loc, String text, IAttributeTrace prevTrace) {
        // Empty text is accepted only for a specification location or outside tests. The stub
        // passes this check and is then turned into empty text.
        ShorthandUtils.requireStrict(!text.isEmpty() || loc.isSpecification() || !CommonStaticScope.isTests(),
                "Empty text in trace!");
        if (text.equals(TraceNode.EMPTY_STR_STUB))
        	text = "";
        TraceInfo info = TraceInfo.createTextInfo(text);
        return create(loc, info, prevTrace);
    }

    /**
     * Создает новую трассу.
     *
     * @param loc       позиция
     * @param info      текст
     * @param prevTrace предыдущий контекст (if null -> TraceNode)
     * @return Возвращает трассу, указанную с позицией loc и текстом info
     */
    public static IAttributeTrace create(SourceLocation loc, TraceInfo info, IAttributeTrace prevTrace) {
        if (prevTrace == null)
            return TraceNode.createTrace(loc, info);

        // A node equal to its predecessor in location and info is not added, so repeated steps
        // collapse and the chain does not grow.
        if (loc.equals(prevTrace.getLocation()) && info.equals(prevTrace.getInfo()))
            return prevTrace;

        return new AttributeTrace(
                loc, //создаваемый будет самым свежим
                info,
                prevTrace);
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
        return previous;
    }

    @Override
    public IAttributeTrace createWithNewSource(Map<String, String> old2new) {
        // Predecessors are remapped first, recursively down to the root. A source missing from the
        // map keeps the old location while its predecessors are still remapped.
        final IAttributeTrace newPrev = previous.createWithNewSource(old2new);
        final String oldSrc = loc.getSourceFile();
        final String newSrc = old2new.get(oldSrc);
        if (newSrc == null) {	// should not be
            SvLog.error.println("Failed to change source for " + oldSrc);
            return create(loc, info, newPrev);
        }
        final SourceLocation newLoc = loc.createWithNewSource(newSrc);
        return create(newLoc, info, newPrev);
    }

    @Override
    public int hashCode() {
        // The hash folds in the whole chain, so its cost grows with the chain length.
        int prevHashCode = previous == null ? 7154 : previous.hashCode();    //WARNING давать одинаковый хэш на null и на существующий (TraceNode)
        int fullHash = prevHashCode * 92361 + loc.hashCode();
        return fullHash * 107 + info.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AttributeTrace))
            return false;
        AttributeTrace that = (AttributeTrace) o;

        if (!loc.equals(that.loc) || !info.equals(that.info)) //простые проверки
            return false;

        // Compares the whole chain of predecessors recursively.
        if (!ShorthandUtils.equalsOrNull(previous, that.previous))
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Prints the freshest node first, with each node followed by a backslash.
        if (previous != null)
            return loc.toShortString() + ":" + info.toString() + "\\" + previous;
        else
            return loc.toShortString() + ":" + info.toString() + "\\";
    }
}
