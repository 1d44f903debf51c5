/*
 * A primitive STRING type with no child fields; it equals FieldType.STRING because equality
 * compares names.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.Collections;

public class TypePrimitiveString
    extends FieldType {

  public TypePrimitiveString() {
    super("STRING", true);
  }

  @Override public Collection<NamedResponseField> getDependencies() {
    return Collections.emptySet();
  }
}
