/*
 * Describes a value that may be any of several types; its name joins the alternatives' names with
 * " | ", such as "STRING | NUMBER".
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.HashSet;

public class FieldTypeOr
    extends FieldType {

  private final Collection<NamedResponseField> subs;

  public FieldTypeOr(FieldType... subs) {
    super(constructName(subs), true);
    // Each alternative is wrapped as a field named internal. The HashSet keeps every one because
    // NamedResponseField does not override equals, but their iteration order is not fixed.
    this.subs = new HashSet<>();
    for (FieldType elmnt : subs) {
      this.subs.add(new NamedResponseField("internal", "internal", elmnt));
    }
  }

  private static String constructName(FieldType... subs) {
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (FieldType sub : subs) {
      if (!first) {
        result.append(" | ");
      }
      result.append(sub.name);
      first = false;
    }
    return result.toString();
  }

  @Override public Collection<NamedResponseField> getDependencies() {
    return subs;
  }
}
