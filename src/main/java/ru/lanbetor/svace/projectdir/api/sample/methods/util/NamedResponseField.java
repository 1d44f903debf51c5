/*
 * Pairs a response field's name and description with its FieldType. Ordering uses the name alone,
 * so sorted sets keep one field per name.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

public class NamedResponseField
    implements Comparable<NamedResponseField> {

  public final String name;
  public final String desc;
  public final FieldType type;

  public NamedResponseField(String name, String desc, FieldType type) {
    this.name = name;
    this.desc = desc;
    this.type = type;
  }

  @Override public int compareTo(NamedResponseField o) {
    return name.compareTo(o.name);
  }
}
