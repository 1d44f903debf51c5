/*
 * Describes an array of some element type, named "array of " plus the element's name, such as
 * "array of NUMBER".
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.Collections;

public class FieldTypeArray extends FieldType {

  private final FieldType child;

  public FieldTypeArray(FieldType element) {
    super("array of "+element.name, true);
    this.child = element;
  }

  /**
   * Reports a single child field called element whose type is the array's element type.
   */
  @Override public Collection<NamedResponseField> getDependencies() {
    return Collections.singleton(new NamedResponseField("element", "element of array", child));
  }
}
