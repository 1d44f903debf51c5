package ru.lanbetor.svace.serialization;

import java.io.Serializable;

/** Интерфейс, обозначающий сериализуемый объект. */
public interface IProcedureSerializable extends Serializable {
    
}
