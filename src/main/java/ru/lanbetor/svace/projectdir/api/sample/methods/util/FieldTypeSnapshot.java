/*
 * Describes a snapshot object in responses, listing its ID, previous snapshot ID, description,
 * author and creation time, all as STRING fields.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class FieldTypeSnapshot
    extends FieldType {

  public FieldTypeSnapshot() {
    super("SNAPSHOT", false);
  }

  @Override
  public Collection<NamedResponseField> getDependencies() {
    // A TreeSet reports the fields sorted by name rather than in the order they are added. The
    // names must differ, since the set keeps only the first field with a given name.
    SortedSet<NamedResponseField> result = new TreeSet<>();
    result.add(new NamedResponseField("snapshot_id","Unique literal ID of this snapshot.", STRING));
    result.add(new NamedResponseField("previous_snapshot_id",
        "ID of the snapshot this snapshot was applied on top of.", STRING));
    result.add(new NamedResponseField("description", "String description for this snapshot."
        + "By default it contains snapshot import date; may be overriden by using "
        + "'--name' flag with 'svace [remote] history import'.", STRING));
    result.add(new NamedResponseField("author",
        "Name of user created this snapshot. "
        + "May not be related to the user DB on this machine.", STRING));
    result.add(new NamedResponseField("create_time",
        "String representation of the date this snapshot was imported on.", STRING));
    return result;
  }
}
