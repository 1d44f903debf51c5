/*
 * Renders a role as a JSON object with its ID, name and description, and, as a FieldType,
 * documents those three fields. APIMethod_rolelist uses one instance for both jobs.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;

class RoleSerializer extends FieldType implements ItemSerializer<SvaceRole> {
	public RoleSerializer() {
		super("ROLE", false);
	}

	@Override
	public void serialize(SvaceRole item, StringBuilder builder) {
		// Keys come out in this fixed order. A role with gID 3 starts as {"role_id":3,"role_name":
		// and is followed by the name and description written by WebAPI.jsonise.
		builder.append("{\"role_id\":");
		builder.append(item.gID);
		builder.append(",\"role_name\":");
		WebAPI.jsonise(item.name, builder);
		builder.append(",\"role_description\":");
		WebAPI.jsonise(item.description, builder);
		builder.append("}");
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		// The TreeSet sorts the field descriptions by NamedResponseField's ordering, so their
		// listed order may differ from the key order that serialize writes.
		TreeSet<NamedResponseField> result = new TreeSet<NamedResponseField>();

		result.add(new NamedResponseField("role_id", "Unique numerical ID of this role.", FieldType.NUMBER));
		result.add(new NamedResponseField("role_name", "Unique name of this role.", FieldType.STRING));
		result.add(new NamedResponseField("role_description", "Description of this role.", FieldType.STRING));

		return result;
	}
}
