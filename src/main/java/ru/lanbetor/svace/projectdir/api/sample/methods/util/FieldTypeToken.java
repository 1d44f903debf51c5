/*
 * Describes a source token object with numeric group, type, offset and length fields plus a nested
 * location field.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class FieldTypeToken
    extends FieldType {

  public FieldTypeToken() {
    super("TOKEN", false);
  }

  @Override
  public Collection<NamedResponseField> getDependencies() {
    SortedSet<NamedResponseField> result = new TreeSet<>();
    result.add(new NamedResponseField("token_group",
        "Numerical ID of a token group this token relates to.", NUMBER));
    result.add(new NamedResponseField("type", "Numerical ID of a type of token group of this token. "
        + "May be one of '0' for Macro token, '1' for Variable token, '2' for Function token, "
        + "'3' for Type token.", NUMBER));
    // This field's type has dependencies of its own, so the token's description nests the five
    // LOCATION fields. A new FieldTypeLocation is built on each call, but it equals any other one
    // by name.
    result.add(new NamedResponseField("location", "Source code location this token is located on.",
        new FieldTypeLocation()));
    result.add(new NamedResponseField("offset", "Offset from the beginning of the "
        + "source code line this token is located at.", NUMBER));
    result.add(new NamedResponseField("length", "Length of this token in the source code.", NUMBER));
    return result;
  }
}
