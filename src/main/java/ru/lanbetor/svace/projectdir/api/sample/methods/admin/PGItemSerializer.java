/*
 * Writes a full project group as JSON: name, description, three constant creation and owner
 * fields, and a nested array of its projects. Each project is rendered by ProjectHeaderSerializer
 * through WebAPIMethod.assembleArray. getDependencies describes the same six keys. Its projects
 * entry wraps that shared serializer in FieldTypeArray, so the nested fields are documented by the
 * same object that writes them.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.admin;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.WebAPIMethod;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeArray;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;

class PGItemSerializer extends FieldType implements ItemSerializer<SvaceProjectGroup>{

	public PGItemSerializer() {
		super("PROJECT_GROUP", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		TreeSet<NamedResponseField> result = new TreeSet<>();
		
		result.add(new NamedResponseField("name", "Name of this project group.", FieldType.STRING));
		result.add(new NamedResponseField("desc", "Description of this project group.", FieldType.STRING));
		result.add(new NamedResponseField("create_time", "Timestamp On when this project group was created. Currently this field is not filled.", FieldType.NUMBER));
		result.add(new NamedResponseField("owner_id", "ID of the user created this project group. Currently this field is not filled.", FieldType.NUMBER));
		result.add(new NamedResponseField("owner_name", "Name of the user created this project group. Currently this field is not filled.", FieldType.STRING));
		// The static field is declared further down but is initialised when the class loads,
		// before any instance exists, so it is not null when this method runs.
		result.add(new NamedResponseField("projects", "List of projects in this project group.", new FieldTypeArray(projectSerializer)));
		
		return result;
	}

	/**
	 * One instance is shared by serialize and getDependencies, so the written and the documented
	 * project shape come from the same object.
	 */
	private static final ProjectHeaderSerializer projectSerializer = new ProjectHeaderSerializer();
	
	@Override
	public void serialize(SvaceProjectGroup item, StringBuilder builder) {
		builder.append("{\"name\":");		
		WebAPI.jsonise(item.groupName, builder);
		builder.append(",\"desc\":");		
		WebAPI.jsonise(item.groupDescription, builder);
		
		// These three values are constants: every group is written with create_time 0, owner_id -1
		// and owner_name "unsupported", whatever the item holds.
		builder.append(",\"create_time\":0");
		builder.append(",\"owner_id\":-1");
		builder.append(",\"owner_name\":");
		WebAPI.jsonise("unsupported", builder);
		
		builder.append(",\"projects\":");
		// assembleArray receives item.projects and projectSerializer and appends the projects
		// array between the key above and the closing brace below.
		WebAPIMethod.assembleArray(item.projects, builder, projectSerializer);
		
		builder.append("}");
	}

}
