package ru.lanbetor.svace.uniqueid;

import ru.lanbetor.svace.serialization.IAnnotSerializable;

/**
 * This is a immutable interface for unique identifiers of
 * analysed objects (warnings, source files, parts of a program etc).
 * Identifier must provide fast operation of equality regarding the
 * identifiers of the same class.
 * Identifiers should be fully serializable. There should be an easy way
 * to repair deserialized identifiers.
 */
public interface UniqueId extends IAnnotSerializable {

}
