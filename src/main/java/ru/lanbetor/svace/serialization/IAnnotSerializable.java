package ru.lanbetor.svace.serialization;

import java.io.Serializable;

/** Интерфейс, обозначающий сериализуемый объект.
 *  
 */
public interface IAnnotSerializable extends Serializable {
    
}
