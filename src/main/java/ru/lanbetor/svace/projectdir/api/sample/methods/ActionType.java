/*
 * Describes the ACTION field type for method documentation: an object with a string name and a
 * numeric id.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

class ActionType extends FieldType {
	public ActionType() {
		super("ACTION", false);
	}
	@Override
	public Collection<NamedResponseField> getDependencies() {
		// The TreeSet orders entries by NamedResponseField's own ordering, not by insertion order.
		TreeSet<NamedResponseField> result = new TreeSet<NamedResponseField>();
		
		result.add(new NamedResponseField("name", "Name of this Action value.", FieldType.STRING));
		result.add(new NamedResponseField("id", "ID of this Action value.", FieldType.NUMBER));
		
		return result;
	}

}
