/*
 * Describes a source code location object with five fields for path, hash, short name, line number
 * and snapshot override, returned in a set sorted by field name.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class FieldTypeLocation
    extends FieldType {

  public FieldTypeLocation() {
    super("LOCATION", false);
  }

  @Override
  public Collection<NamedResponseField> getDependencies() {
    // The TreeSet orders fields by NamedResponseField.compareTo, so they come out as file_path,
    // hash, line, short_name, snapshot_override whatever order they are added in. A second field
    // with a name already present would be dropped.
    SortedSet<NamedResponseField> result = new TreeSet<>();
    result.add(
        new NamedResponseField("file_path", "Contains full path to the file this location is "
            + "located in. E.g., /home/user/file.c.", STRING));
    result.add(new NamedResponseField("hash", "Contains unique hash of the file this location is "
        + "located in. May be used to retrieve source code. May be null in case if this file "
        + "was not intercepted by svace on build.", STRING));
    result.add(new NamedResponseField("short_name", "Contains file name and line this location is "
        + "located in. E.g., file.c:5.", STRING));
    result.add(new NamedResponseField("line", "String number this location points to.", NUMBER));
    result.add(new NamedResponseField("snapshot_override", "If this field is present and set, "
        + "you must use its value as snapshot_id to retrieve source code markup data "
        + "rather then your current snapshot_id.", STRING));
    return result;
  }
}
