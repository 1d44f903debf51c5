/*
 * Describes an object of user-defined warning attributes. Its single wildcard field stands for any
 * number of entries, each keyed by an attribute name and holding a STRING value.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class UserAttributeCumulativeModifications
    extends FieldType {

  public UserAttributeCumulativeModifications() {
    super("USER_ATTRIBUTE_CUMULATIVE_MODIFICATION", false);
  }

  @Override public Collection<NamedResponseField> getDependencies() {
    SortedSet<NamedResponseField> result = new TreeSet<>();
    result.add(new NamedResponseField("*any_user_attribute_name*",
        "Multiple entries of this kind do define some user-defined and "
            + "user-set attributes of the warning.", STRING));
    return result;
  }
}
