package ru.lanbetor.svace.symbol;

import ru.lanbetor.svace.debuginfo.DebugInfo;
import ru.lanbetor.svace.location.Scope;
import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.type.SymbolType;

/**
 * Интерфейс для символов в treeIR
 */
public interface ISymbol extends IAnnotSerializable {
    /**
     * @return Тип символа
     */
    SymbolType getType();

    /**
     * @return Отладочная информация о символе
     */
    DebugInfo getDebugInfo();

    /**
     * @return Линкуемое имя символа
     * Отличется от пользовательского имени для C++
     */
    String getLinkedName();

    /**
     * @return Пользовательское имя (для C++ полное)
     */
    String getName();

    /**
     * @return Имя для дебага
     */
    String getDebugName();

    /**
     * @return Признак, что символ не обрезан данными дебага.
     */
    boolean isKnown();

    /**
     * @return Символ с type cast, разименованный если необходимо
     */
    ISymbol getWithDeref();

    /**
     * @return Символ - параметр
     */
    boolean isParam();

    /**
     *
     * @return Символ, являющийся результатом вызова функции
     */
    boolean isFuncRes();

    /**
     * @return Символ, являющийся параметром - указателем, позволяющим изменение указуемого значения ("выходной" параметр)
     */
    boolean isOutputPar();

    /**
     * @return Символ, являющийся параметром, переданным по значению
     */
    boolean isByValPar();

    /**
     * @return true, если это ссылка на символ (вход)
     */
    boolean isPointerToGlobal();

    /**
     * @return true, если это ссылка на символ (вход, только для статических)
     */
    boolean isPointerToGlobalStatic();

    /**
     * @return true, если это ссылка на строковую константу
     */
    boolean isPointerToGlobalStr();

    /**
     * @return true, если это искуственный символ
     */
    boolean isArtificial();

    /**
     * @return true, если это ссылка на константный символ
     */
    boolean isPointerToGlobalConstant();

    /**
     * @return true, если этот символ кодирует результат инструкции alloca
     */
    boolean isAllocaRes();

    /**
     *
     * @return true, если символ, на который указывает, имеет специальный т.н. volatile доступ
     */
    boolean isVolatile();

    /**
     *
     * @return true, если символ неопределён
     */
    boolean isUndefSymbol();

    /**
     * @return true, если из символа можно только грузить
     */
    boolean isLocalRegistry();

    /**
     * @return true, если это слот в стэке с выставленным флагом dontLoadFromOpt
     */
    boolean isLoadFromAllocaWithoutDebugInfo();

    /**
     * @return Scope, если он задан
     */
    Scope getScope();
}
