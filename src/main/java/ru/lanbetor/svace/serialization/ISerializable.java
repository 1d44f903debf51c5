package ru.lanbetor.svace.serialization;

/**
 * Интерфейс, обозначающий сериализуемый объект,
 * который можно сохранить в строку.
 */
public interface ISerializable<T> extends IAnnotSerializable {
    /**
     * Сохранить в строку.
     */
    public String saveToString();
}
