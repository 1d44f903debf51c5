/*
 * Writes one user permission as a JSON object of three numbers and, as a FieldType, documents
 * those fields. serialize emits the scope and the permission level as their asbyte codes, plus the
 * raw data value. getDependencies describes the same three keys.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.users;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.management.SvaceUserPermission;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;

class PermissionSerializer extends FieldType implements ItemSerializer<SvaceUserPermission> {
	public PermissionSerializer() {
		super("PERMISSION", false);
	}

	@Override
	public void serialize(SvaceUserPermission item, StringBuilder builder) {
		builder.append("{\"permission_scope\":");
		// Scope and level go out as numeric codes from asbyte rather than as names, so clients
		// compare numbers. The data value is appended as it is.
		builder.append(item.scope.asbyte());
		builder.append(",\"permission_data\":").append(item.data);
		builder.append(",\"permission\":").append(item.permission.asbyte());
		builder.append("}");
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		// The result comes back in TreeSet order, which NamedResponseField's comparison sets, not
		// the order of the add calls.
		TreeSet<NamedResponseField> result = new TreeSet<NamedResponseField>();

		result.add(new NamedResponseField("permission_scope", "Scope this permission to applies to. May be on of '0' (Server-wide permission), '1' (project group-wide permission) or '2' (project-wide permission).", FieldType.NUMBER));
		result.add(new NamedResponseField("permission_data", "Numerical ID of project group or project this permission applies to. If permission is server-wide, this field will have a value of '-1'.", FieldType.NUMBER));
		// The allowed level values in this description are read from Permission's asbyte at
		// runtime, so the documented codes follow the enum instead of being written out by hand.
		result.add(new NamedResponseField("permission", new StringBuilder("Permission level. May be one of '").append(Permission.ADMIN.asbyte()).append("' for admin permission,")
				.append(" '").append(Permission.MODIFY.asbyte()).append("' for write access permission,")
				.append(" '").append(Permission.READ.asbyte()).append("' for read permission.").toString(),
				FieldType.NUMBER));

		return result;
	}
}
