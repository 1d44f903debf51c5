package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.util.Map;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;

/**
 * Вспомогательная структура для работы с данными итоговых операций коммита
 *
 */
class ExtraUpdateData {
    /**
     * The constructor stores all three values as given. The map is kept by reference, not copied.
     */
    SvaceHash hash;
    String warnID;
    Map<String, String> data;

    public ExtraUpdateData(SvaceHash hash, String warnID, Map<String, String> data) {
        this.hash = hash;
        this.warnID = warnID;
        this.data = data;
    }

}
