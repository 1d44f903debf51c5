package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.util.HashMap;
import java.util.Map;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Расширение записи о предупреждении для коммита
 *
 */
public class CommittedWarningRecord extends WarningRecord {
    /**
     * Keep this value fixed so records serialized earlier still read back.
     */
    private static final long serialVersionUID = 9005334132726918909L;

    /**
     * Название поля атрибутов, куда будет сохранен хеш коммита
     */
    public static final String COMMIT_ATTRIBUTE_KEY = ".svace.commit";

    /**
     * Название поля атрибутов, куда будет сохранен хеш объекта предупреждения
     */
    public static final String WID_ATTRIBUTE_KEY = ".svace.warnid";

    /**
     * Название поля атрибутов, куда будет сохранено значение хеша обрабатываемых предупреждением файлов
     */
    public static final String FILE_HASH_ATTRIBUTE_KEY = ".svace.filehash";

    /**
     * Название поля атрибутов, куда будет сохранено значение статуса предупреждения
     */
    public static final String TS_ATTRIBUTE_KEY = ".svace.TS";

    /**
     * Название поля атрибутов, куда будет сохранено значение переопределения для DXR
     */
    public static final String DXR_ATTRIBUTE_KEY = ".svace.dxrovvr";

    /**
     * Хеш коммита
     */
    public SvaceHash actualCommit;

    /**
     * ID предупреждения внутри системы
     */
    public String dbWarnID;

    /**
     * Значение хеша обрабатываемых предупреждением файлов
     */
    public String fileHash;

    /**
     * Статус предупреждения
     */
    public final TriagedStatus triagedStatus;

    /**
     * Значения переопределение для DXR
     */
    public final String dxrOverride;

    /**
     * Конструктор расширения записи о предупреждении для коммита
     *
     * @param wrapRecord                    Расширяемая запись о предупреждении
     * @param actualCommit                  Хеш коммита
     * @param warnHash                      Хеш предупреждения
     * @param fileHash                      Значение хеша обрабатываемых предупреждением файлов
     * @param triagedStatus                 Статус предупреждения
     * @param dxrOverride                   Значения переопределение для DXR
     * @param fillExtraFieldsAsAttributes   Флаг добавления расширяемых полей текущей записи в соответствующие атрибуты записи
     */
    public CommittedWarningRecord(WarningRecord wrapRecord, SvaceHash actualCommit, String warnHash, String fileHash, TriagedStatus triagedStatus, String dxrOverride, boolean fillExtraFieldsAsAttributes) {
        super(wrapRecord.getWarningClass(), wrapRecord.getTags(), wrapRecord.getFunctionName(), wrapRecord.getModuleName(), wrapRecord.getMessage(),
                "", "", wrapRecord.getLang(), wrapRecord.getDetails(), wrapRecord.getEvalWarningStatus(), wrapRecord.getAllLocations(), wrapRecord.isNewIssue());

        setAutofixInfo(wrapRecord.getAutofixInfo());
        setUserComment(wrapRecord.getUserComment());
        Map<String, String> attributes = wrapRecord.getAttributes();
        if (fillExtraFieldsAsAttributes) {
            // The copy keeps the five added keys out of the map object returned by wrapRecord.
            attributes = new HashMap<String, String>(attributes);
            // With the flag set, actualCommit and triagedStatus must be non-null.
            attributes.put(COMMIT_ATTRIBUTE_KEY, actualCommit.getAsciiHash());
            attributes.put(WID_ATTRIBUTE_KEY, warnHash);
            // The status is stored as its numeric ID in text form.
            attributes.put(TS_ATTRIBUTE_KEY, String.valueOf(triagedStatus.toID()));
            attributes.put(DXR_ATTRIBUTE_KEY, dxrOverride);
            attributes.put(FILE_HASH_ATTRIBUTE_KEY, fileHash);
        }
        setAttributes(attributes);
        this.actualCommit = actualCommit;
        this.dbWarnID = warnHash;
        this.fileHash = fileHash;
        this.triagedStatus = triagedStatus;
        this.dxrOverride = dxrOverride;
    }


    @Override
    public int hashCode()
    {
        // Only the commit hash is used, matching equals. Records for different warnings in the
        // same commit hash alike, and actualCommit must be non-null.
        return this.actualCommit.getAsciiHash().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (this == obj) return true;
        try {
            // A non-CommittedWarningRecord argument or a null actualCommit throws here and yields
            // false. Equality depends on actualCommit alone.
            return this.actualCommit.equals(((CommittedWarningRecord)obj).actualCommit);
        }
        catch (Throwable ignored) {
            return false;
        }
    }

}
