/*
 * Pairs a warning class role with a whole attribute trace. The location and the text come from the
 * trace, and equality and hashing combine the trace with the role.
 */
package ru.lanbetor.svace.warning;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * A pair that holds a whole trace. Its location is the trace's top node.
 */
public class RoleTracePair extends RoleLocationPair {
	private static final long serialVersionUID = 3265126183305129371L;
	private final IAttributeTrace trace;

	public RoleTracePair(WarningClassRole role, IAttributeTrace trace) {
		super(role);
		// A null trace is rejected here, so the other methods can dereference trace without
		// checking it.
		ShorthandUtils.requireStrict(trace != null, "No trace");
		this.trace = trace;
	}

	public RoleTracePair(String role, IAttributeTrace trace) {
		this(new NamedRole(role), trace);
	}

	@Override
	public SourceLocation getLocation() {
		return trace.getLocation();
	}

	@Override
	public IAttributeTrace getTrace() {
		return trace;
	}

	@Override
	public String toString() {
		return trace.toString();
	}

	@Override
	public int hashCode() {
		// Mixes the trace and then the role with the usual 31 multiplier, which matches equals
		// since both compare the same two parts.
		final int prime = 31;
		int result = 1;
		result = prime * result + trace.hashCode();
		result = prime * result + getRole().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requiring the exact same class means a subclass instance never equals a RoleTracePair,
		// which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		final RoleTracePair other = (RoleTracePair) obj;
		return trace.equals(other.trace) && getRole().equals(other.getRole());
	}
}
