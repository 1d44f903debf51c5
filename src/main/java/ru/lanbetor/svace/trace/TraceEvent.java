package ru.lanbetor.svace.trace;

import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.symbol.ISymbol;

/**
 * Абстракция действия со значением при трассировке. Обычно содержит реальное событие (например, присваивание или умножение)
 */
public abstract class TraceEvent implements IAnnotSerializable {
    /**
     * Events are compared with equals. Two simple events with the same name are equal, and so are
     * two function-call events with the same function name.
     */
    private static final long serialVersionUID = -983818197967690993L;
    public static final TraceEvent PtrShift = new TraceEventSimple("PtrShift");
    public static final TraceEvent Add = new TraceEventSimple("Add");
    public static final TraceEvent Sub = new TraceEventSimple("Sub");
    public static final TraceEvent Mul = new TraceEventSimple("Mul");
    public static final TraceEvent Div = new TraceEventSimple("Div");
    public static final TraceEvent Mod = new TraceEventSimple("Mod");
    public static final TraceEvent Join = new TraceEventSimple("Join");    //в результате проект на один из операндов прежде, чем присвоить его, соединением с которым он получился
    public static final TraceEvent JoinTheSame = new TraceEventSimple("JoinTheSame");
    /**
     * The printed name "Dereference" differs from the field name. Deref, AssignNull, CompareInFunc
     * and Spec likewise print other names.
     */
    public static final TraceEvent Deref = new TraceEventSimple("Dereference"); //значение разыменовывают
    public static final TraceEvent Assign = new TraceEventSimple("Assign"); //значение присваивают
    public static final TraceEvent AssignInt = new TraceEventSimple("AssignInt"); //значение присваивают, когда одна сторона является целочисленной
    public static final TraceEvent AssignNull = new TraceEventSimple("Assign null"); //значение присваивают
    public static final TraceEvent FuncPass = new TraceEventSimple("FuncPass"); //в результате проект на аргумент функции перед ее вызовом
    public static final TraceEvent AllocFunc = new TraceEventSimple("AllocFunc"); //когда алок
    public static final TraceEvent SpecFunc = new TraceEventSimple("SpecFunc"); //когда спецфункция
    public static final TraceEvent CompareInFunc = new TraceEventSimple("CompareFunc"); // когда сравнение в функции
    /**
     * The only constant that is a function-call event: isFuncCall returns true and getObjectName
     * returns "dynamic_cast". The other constants return false and null.
     */
    public static final TraceEvent DynCastFunc = new FuncCallTraceEvent("dynamic_cast"); // когда это вызов функции dynamic_cast
    public static final TraceEvent Spec = new TraceEventSimple("Specification");
    public static final TraceEvent Compare = new TraceEventSimple("Compare");
    public static final TraceEvent Other = new TraceEventSimple("Other");
    public static final TraceEvent Dummy = new TraceEventSimple("Dummy");

    /**
     * Простое событие, реализуется как класс, хранящий одну строку.
     */
    private static class TraceEventSimple extends TraceEvent {
        private static final long serialVersionUID = -7592249154862427819L;
        private final String name;

        public TraceEventSimple(String name) {
            // The name is interned, but equals still compares with equals, so non-interned names
            // behave the same.
            this.name = name.intern();
        }

        public int hashCode() {
            return name.hashCode();
        }

        public boolean equals(Object o) {
            if (this == o)
                return true;
            // Events of different classes are never equal, even with the same string. A simple
            // "dynamic_cast" is not equal to DynCastFunc.
            if (!(o instanceof TraceEvent.TraceEventSimple))
                return false;
            return name.equals(((TraceEventSimple) o).name);
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Вызов функции не расширяет трассу, но там вызывается доступ к памяти, для которой отвечает эта трасса
     */
    private static class FuncCallTraceEvent extends TraceEvent {
        private static final long serialVersionUID = 2736856706662704032L;
        private final String funcName;

        public FuncCallTraceEvent(String funcName) {
            this.funcName = funcName;
        }

        @Override
        public boolean isFuncCall() {
            return true;
        }

        @Override
        public String getObjectName() {
            return funcName;
        }

        @Override
        public int hashCode() {
            return funcName.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof FuncCallTraceEvent))
                return false;
            return funcName.equals(((FuncCallTraceEvent) o).funcName);
        }

        public String toString() {
            return "Call " + funcName;
        }
    }

    /**
     * Обращение к буферу, связанному с символом
     */
    private static class BufferAccessExTraceEvent extends TraceEvent {
        private static final long serialVersionUID = -1548616166564590675L;
        private final ISymbol bufSymb;

        public BufferAccessExTraceEvent(ISymbol bufSymb) {
            this.bufSymb = bufSymb;
        }

        @Override
        public boolean isBufferAccess() {
            return true;
        }

        @Override
        public String getObjectName() {
            return bufSymb.getName();
        }

        public ISymbol getAssociatedSymbol() {
            return bufSymb;
        }

        @Override
        public int hashCode() {
            return bufSymb.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof BufferAccessExTraceEvent))
                return false;
            return bufSymb.equals(((BufferAccessExTraceEvent) o).bufSymb);
        }

        public String toString() {
            return "Access to " + bufSymb;
        }
    }

    /**
     * Creates a new object on every call. It is equal to any other call-event with the same name,
     * including DynCastFunc for "dynamic_cast".
     */
    public static TraceEvent funcCall(String name) {
        return new FuncCallTraceEvent(name);
    }

    /**
     * Equality and hash follow the symbol's own equals and hashCode.
     */
    public static TraceEvent bufferAccess(ISymbol bufSymb) {
        return new BufferAccessExTraceEvent(bufSymb);
    }

    /**
     * @return является ли это вызовом функции
     */
    public boolean isFuncCall() {
        return false;
    }

    /**
     * @return предназначена ли для того, чтобы отметить передачу объекта в какую-то функцию
     */
    public boolean isFuncPass() {
        return false;
    }

    /**
     * @return соответствует ли обращению к буферу (Symbol + смещение) из спецификации
     */
    public boolean isBufferAccess() {
        return false;
    }

    /**
     * @return имя функции, если isFuncCall
     */
    public String getObjectName() {
        // Returns null for simple events, which therefore have no object name.
        return null;
    }

    /**
     * @return соответствующий символ, если это isBufferAccess
     */
    public ISymbol getAssociatedSymbol() {
        return null;
    }
}
