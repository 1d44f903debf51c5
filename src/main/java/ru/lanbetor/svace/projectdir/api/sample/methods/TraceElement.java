/*
 * Describes one step of a warning's trace, registered as TRACE_ELEMENT: a generated message, a
 * source location and an optional child step that caused it. The child field nests another
 * TraceElement, so a trace forms a chain of any length.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldType;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeLocation;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;

@SuppressWarnings("unused")
class TraceElement extends FieldType {
	public TraceElement () {
		super("TRACE_ELEMENT", false);
	}

	@Override
	public Collection<NamedResponseField> getDependencies() {
		Set<NamedResponseField> result = new TreeSet<NamedResponseField>();
		result.add(new NamedResponseField("message", "Some note svace generated about this code point.", STRING));
		result.add(new NamedResponseField("location", "Source code location this trace element is located on.", new FieldTypeLocation()));
		// Constructing the child does not call its getDependencies, so this set is built without
		// recursion.
		result.add(new NamedResponseField("child", "Trace element which caused current element. Note: this field may be missing if current element has no cause.", new TraceElement()));
		return result;
	}

}
