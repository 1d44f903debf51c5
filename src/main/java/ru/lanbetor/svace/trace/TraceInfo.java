/*
 * Describes what one trace node says. The base class supplies defaults: not a function call, the
 * Dummy event, the unknown symbol name, and an exception from the accessors that only call-related
 * subclasses can answer. Equality is built on equalsImpl, which compares hash codes and symbol
 * names, and each subclass adds its own field check. Two text-only variants are nested here,
 * together with a helper that rewrites a function name's qualifier.
 */
package ru.lanbetor.svace.trace;

import java.util.List;
import java.util.regex.Pattern;

import ru.lanbetor.svace.exception.SvaceUnsupportedOperationException;
import ru.lanbetor.svace.naming.SymbolName;
import ru.lanbetor.svace.naming.UnknownSymbolName;
import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.HashUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.StringCache;

/**
 * Интерфейс для описания информации о ноде трейса.
 */
public abstract class TraceInfo implements IAnnotSerializable {
    private static final long serialVersionUID = 3099017001028272116L;

    /**
     * Полное текстовое описание этой ноды
     * @return текст
     */
    public abstract String toString();

    /**
     * Текстовое описание этой ноды в виде: <текст>
     * @return текст
     */
    public abstract String makeText();

    /**
     * Если нода описывает вызов функции
     * @return признак
     */
    public boolean isFuncCall() {
        return false;
    }

    /**
     * Если нода описывает передачу аргумента
     * @return признак
     */
    public boolean isFunCallForParam() {
        return false;
    }

    /**
     * Имя функции передачи аргумента
     * @return имя функции
     */
    public SymbolName getFunName() {
        // Not answerable here; this throws unless a subclass overrides it, and getCallerName and
        // getParamIndex behave the same way.
        throw new SvaceUnsupportedOperationException();
    }

    /**
     * Имя ?? аргумента.
     * @return имя ?? аргумента
     */
    public String getCallerName() {
       throw new SvaceUnsupportedOperationException();
    }

    /**
     * Если нода присваивает трассу к чему-то
     * @return собитие деколирования
     */
    public TraceEvent getTraceEvent() {
        return TraceEvent.Dummy;
    }

    /**
     * Номер аргумента для INFO узла
     * @return номер параметра
     */
    public int getParamIndex() {
        throw new SvaceUnsupportedOperationException();
    }

    /**
     * The hashCode() comparison uses the subclass's override, so it rejects most unequal objects
     * before the symbol names are compared; o must not be null.
     */
    protected boolean equalsImpl(Object o){
        if(hashCode() != o.hashCode())
            return false;
        if(!(o instanceof TraceInfo))
            return false;
        TraceInfo that = (TraceInfo)o;
        return ShorthandUtils.equalsOrNull(that.getSymbolName(), getSymbolName());
    }

    @Override
    public int hashCode() {
        // Without an override, every node hashes as the shared unknown symbol name.
        return getSymbolName().hashCode();
    }

    /**
     * Здесь возвращает обычный UnknownSymbolName
     *
     * @return имя символа
     */
    public SymbolName getSymbolName() {
        return UnknownSymbolName.getInstance();
    }

    public abstract boolean equals(Object o);

    public String getExpression() {
        return UnknownSymbolName.getInstance().getDisplayName();
    }

    static class SimpleTextTraceInfo extends TraceInfo {
        private static final long serialVersionUID = 2057195138841073327L;
        final private String text;

        public SimpleTextTraceInfo(String text) {
            this.text = text;
        }

        public String makeText() {
           return toString();
        }

        public String toString() {
            return text;
        }

        /**
         * Adds 7 to the text hash and XORs the result with the base symbol-name hash, so equal
         * texts give equal hashes.
         */
        public int hashCode() {
            return super.hashCode() ^ (text.hashCode()+7);
        }

        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof SimpleTextTraceInfo))
                return false;
            if(!super.equalsImpl(o))
                return false;

            SimpleTextTraceInfo that = (SimpleTextTraceInfo) o;
            return that.text.equals(this.text);
        }
    }

    public static class UninitTextTraceInfo extends TraceInfo {
        private static final long serialVersionUID = 1645489484654548778L;

        /**
         * Each part passes through StringCache.intern, and equals tries a reference match before
         * String.equals.
         */
        final private List<String> msg = CollectionUtils.createLinkedList();

        public UninitTextTraceInfo(String... parts) {
            initializeMessage(parts);
        }

        private void initializeMessage(String... parts) {
            for (int i = 0; i < parts.length; i++) {
                msg.add(StringCache.intern(parts[i]));
            }
        }

        public String toString() {
            StringBuilder s = new StringBuilder();
            for(int i = 0; i < msg.size(); i++) {
                s.append(msg.get(i));
            }
            return s.toString();
        }
        public String makeText() {
           return toString();
        }

        public int hashCode() {
            // Depends only on the number of parts, so messages with the same part count share a
            // hash and equals must compare them part by part.
            return HashUtils.hash(msg.size());
        }

        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof UninitTextTraceInfo))
                return false;
            if(!super.equalsImpl(o))
                return false;

            UninitTextTraceInfo that = (UninitTextTraceInfo) o;
            if (that.msg.size() != this.msg.size())
                return false;

            boolean isEquals = true;
            // Stops at the first differing part; each pair of parts is compared by reference
            // first, then by content.
            for (int i = 0; i < this.msg.size() && isEquals; i++)
                isEquals = (this.msg.get(i) == that.msg.get(i)) || (this.msg.get(i).equals(that.msg.get(i)));
            return isEquals;
        }
    }

    /**
     * Заменяет квалификатор в имени функции на callerName, например "AClass.aMeth" => "bObj.aMeth".
     * Часть после первой "(" сохраняется.
     */
    public static String addCallerToFun(String funcName, String callerName){
        // With an empty callerName the name is returned unchanged. For "AClass.aMeth(int)" and
        // "bObj", splitting at "(" gives "AClass.aMeth" and "int)". Splitting the first piece at
        // "." leaves the last segment "aMeth", and the result is "bObj.aMeth(int)".
        if(!callerName.isEmpty()){
            String[] strBracesList = funcName.split(Pattern.quote("("));
            String[] strPointsList = strBracesList[0].split(Pattern.quote("."));
            StringBuilder sb = new StringBuilder();
            if(strBracesList.length > 0 && strPointsList.length > 0){
                // Only the last dotted segment is kept, so "ns.AClass.aMeth" with "bObj" also
                // becomes "bObj.aMeth".
                sb.append(callerName + "." + strPointsList[strPointsList.length - 1]);
                // split drops the separators, so each later piece is put back behind a "(".
                for (int i = 1; i < strBracesList.length; i++) {
                    sb.append("(");
                    sb.append(strBracesList[i]);
                }
                return sb.toString();
            }
            return funcName;
        }
        return funcName;
    }

    /**
     * The result keeps the unknown symbol name, so two such text infos are equal exactly when
     * their texts are equal.
     */
    public static TraceInfo createTextInfo(String text) {
        return new SimpleTextTraceInfo(text);
    }

}
