/*
 * Describes a branch object in responses; its only field is name, a STRING, held in a set sorted
 * by name.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class FieldTypeBranch
    extends FieldType {

  public FieldTypeBranch() {
    super("BRANCH", false);
  }

  @Override
  public Collection<NamedResponseField> getDependencies() {
    SortedSet<NamedResponseField> result = new TreeSet<>();
    result.add(new NamedResponseField("name", "Name of this branch.", STRING));
    return result;
  }
}
