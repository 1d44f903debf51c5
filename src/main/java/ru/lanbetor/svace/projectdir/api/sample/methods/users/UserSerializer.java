/*
 * Describes a user as a JSON object and writes one out. As a FieldType named USER it reports the
 * object's two fields, and as an ItemSerializer it appends those same fields for one SvaceUser to
 * a shared StringBuilder.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;

class UserSerializer
    extends FieldType
    implements ItemSerializer<SvaceUser> {

  public UserSerializer() {
    super("USER", false);
  }

  @Override
  public void serialize(SvaceUser item, StringBuilder out) {
    out.append("{\"user_id\":");
    out.append(item.uID);
    out.append(",\"user_name\":");
    WebAPI.jsonise(item.name, out);
    out.append("}");
  }

  @Override
  public Collection<NamedResponseField> getDependencies() {
    TreeSet<NamedResponseField> result = new TreeSet<NamedResponseField>();
    result.add(new NamedResponseField("user_id", "Unique numerical ID of this user", NUMBER));
    result.add(new NamedResponseField("user_name", "Unique login name of this user", STRING));
    return result;
  }
}
