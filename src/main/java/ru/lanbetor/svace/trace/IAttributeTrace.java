package ru.lanbetor.svace.trace;

import java.util.Map;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.serialization.IAnnotSerializable;

/**
 * Описывает контекст декорированного объекта. Имеет позицию, текст (причина декорирования) и ссылку на предыдущий (менее свежий).
 * Если последний = null, то это корень.
 */
public interface IAttributeTrace extends IAnnotSerializable  {
    /**
     * @return позиция объекта.
     */
    public SourceLocation getLocation();
    
    /**
     * @return причина декорирования.
     */
    public TraceInfo getInfo();
    
    /**
     * @return менее свежий контекст
     */
    public IAttributeTrace getPrevious();

    /**
     * Создание трейса с новыми сорсами (маппит старые в новые)
     */
    public IAttributeTrace createWithNewSource(Map<String, String> old2new);
}
