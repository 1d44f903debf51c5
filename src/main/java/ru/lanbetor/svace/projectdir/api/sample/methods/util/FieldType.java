/*
 * Models the types of API response fields as a tree, where each type has a name, a primitive flag
 * and the named child fields it contains. The three shared primitives have no children, and types
 * are equal, hashed and ordered by name alone.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.Collections;

public abstract class FieldType
    implements Comparable<FieldType> {

  public static final FieldType STRING = makePrimitive("STRING");
  public static final FieldType NUMBER = makePrimitive("NUMBER");
  public static final FieldType BOOLEAN = makePrimitive("BOOLEAN");

  public static FieldType makePrimitive(String name) {
    // An anonymous subclass lets each primitive exist without a class of its own, and its
    // dependency set is empty and immutable.
    return new FieldType(name, true) {
      @Override public Collection<NamedResponseField> getDependencies() {
        return Collections.emptySet();
      }
    };
  }

  public final String name;

  public final boolean isPrimitive;

  public FieldType(String name, boolean isPrimitive) {
    this.name = name;
    this.isPrimitive = isPrimitive;
  }

  public abstract Collection<NamedResponseField> getDependencies();

  /**
   * Only the name is compared, so a TypePrimitiveString equals STRING because both are named
   * "STRING".
   */
  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof FieldType) {
      return ((FieldType) obj).name.equals(name);
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    return name.hashCode();
  }

  @Override public String toString() {
    return name;
  }

  public int compareTo(FieldType o) {
    return name.compareTo(o.name);
  }
}
