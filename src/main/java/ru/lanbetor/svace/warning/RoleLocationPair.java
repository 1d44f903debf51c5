/*
 * Pairs a warning role with where it arose: either a single source location or a whole attribute
 * trace. The abstract base holds the role and forces subclasses to define equals and hashCode. The
 * private location-backed subclass is built by the create overloads, and trace-backed pairs go to
 * RoleTracePair. The overloads differ in three ways: whether a one-node trace collapses to a plain
 * location, whether null input yields null, and whether the role name is written into the trace
 * text.
 */
package ru.lanbetor.svace.warning;

import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.trace.AttributeTrace;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.trace.TraceInfo;
import ru.lanbetor.svace.trace.TraceNode;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.debug.DebugSerializable;
import ru.lanbetor.svace.util.debug.DeterministicHashCode;

@DeterministicHashCode
public abstract class RoleLocationPair implements DebugSerializable {
	private static final long 		serialVersionUID = -8008936309561180988L;
	/**
	 * Set once and checked non-null with requireStrict in the constructor.
	 */
	private final WarningClassRole 	role;
	
	protected RoleLocationPair(WarningClassRole role) {
		ShorthandUtils.requireStrict(role != null, "No role");
		this.role = role;
	}

	/**
	 * Location-only pair; both the role and the location are required at construction.
	 */
	private static class RoleLocationPairImpl extends RoleLocationPair {
		private static final long serialVersionUID = 8760163941213225565L;
		private final SourceLocation location;
		
		protected RoleLocationPairImpl(WarningClassRole role, SourceLocation location) {
			super(role);
			ShorthandUtils.requireStrict(location != null, "No location");
			this.location = location;
		}
		
		@Override
		public SourceLocation getLocation() {
			return location;
		}

		/**
		 * Builds a fresh one-node trace on every call, labeled with the role name at the stored
		 * location.
		 */
		@Override
		public IAttributeTrace getTrace() {
			return TraceNode.createTraceAt(location, getRole().getName());
		}
		
		@Override
		public String toString() {
			return location.toString();
		}
		
		/**
		 * Combines location and role with the usual multiplier of 31, and must agree with equals,
		 * which compares the same two fields.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((location == null) ? 0 : location.hashCode());
			result = prime * result + ((getRole() == null) ? 0 : getRole().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires the exact same class, so a location pair never equals another
			// RoleLocationPair subclass, even one with the same role and location.
			if (getClass() != obj.getClass())
				return false;
			final RoleLocationPairImpl other = (RoleLocationPairImpl) obj;
			if (location == null) {
				if (other.location != null)
					return false;
			} else if (!location.equals(other.location))
				return false;
			if (getRole() == null) {
				if (other.getRole() != null)
					return false;
			} else if (!getRole().equals(other.getRole()))
				return false;
			return true;
		}
	}
	
	// Utils
	
	public static RoleLocationPair create(WarningClassRole role, SourceLocation location) {
		return new RoleLocationPairImpl(role, location);
	}
	
	public static RoleLocationPair create(String role, SourceLocation location) {
		return create(new NamedRole(role), location);
	}
	
	/**
	 * A trace with no previous node collapses to a location pair whose role is named after that
	 * node's info text. A longer chain keeps the whole trace. info must not be null.
	 */
	public static RoleLocationPair create(IAttributeTrace info) {
		if (info.getPrevious() == null)
			return create(new NamedRole(info.getInfo().toString()), info.getLocation());
		else 
			return new RoleTracePair(info.getInfo().toString(), info);
	}
	
	/**
	 * A null trace gives null rather than an exception. A non-null trace is always wrapped, even a
	 * single node.
	 */
	public static RoleLocationPair create(WarningClassRole role, IAttributeTrace trace) {
		if (trace == null)
			return null;
		return new RoleTracePair(role, trace);
	}
	
	/**
	 * With a single node, the trace info is dropped and only the location is kept. Otherwise, when
	 * addRoleInfoToTrace is set, the head node is rebuilt with the role name in front. For
	 * example, role "dereference" with head text "p is null" gives a new head "dereference: p is
	 * null" at the same location, linked to the same previous node.
	 */
	public static RoleLocationPair create(WarningClassRole role, IAttributeTrace trace, boolean addRoleInfoToTrace) {
		IAttributeTrace prev = trace.getPrevious();
		if (prev == null)
			return create(role, trace.getLocation());
		else {
			if (addRoleInfoToTrace) {
				final TraceInfo traceInfo = TraceInfo.createTextInfo(role.getName() + ": " + trace.getInfo().toString());
				final IAttributeTrace updatedTrace = AttributeTrace.create(trace.getLocation(), traceInfo, prev);
				return new RoleTracePair(role, updatedTrace);
			} else
				return new RoleTracePair(role, trace);
		}
	}
	
	public static RoleLocationPair create(String role, IAttributeTrace trace) {
		if (trace == null)
			return null;
		return create(new NamedRole(role), trace);
	}
	
	/**
	 * Builds a one-node trace carrying infoMessage. Because it goes through create(String,
	 * IAttributeTrace), the result is a trace pair, not a collapsed location pair.
	 */
	public static RoleLocationPair create(String role, String infoMessage, SourceLocation loc) {
		final TraceInfo info = TraceInfo.createTextInfo(infoMessage);
		final IAttributeTrace trace = TraceNode.createTrace(loc, info);
		final RoleLocationPair warnLoc = create(role, trace);
		return warnLoc;
	}
	
	/**
	 * Same as the String-role form, but reuses the given role object instead of wrapping a name.
	 */
	public static RoleLocationPair create(WarningClassRole role, String infoMessage, SourceLocation loc) {
		final TraceInfo info = TraceInfo.createTextInfo(infoMessage);
		final IAttributeTrace trace = TraceNode.createTrace(loc, info);
		final RoleLocationPair warnLoc = create(role, trace);
		return warnLoc;
	}
	
	/**
	 * Stub locations give null, so callers must accept a missing pair. For fieldName "count", the
	 * trace text is "field 'count' is declared" under role DECLARATION.
	 */
	public static RoleLocationPair createFieldDecl(String fieldName, SourceLocation loc) {
		if (AbstractSourceLocation.isStub(loc))
			return null;
		final IAttributeTrace tr = TraceNode.createTraceAt(loc, "field '" + fieldName + "' is declared");
		return create(NamedRole.DECLARATION, tr);
	}
	
	public final WarningClassRole getRole() {
		return role;
	}
	
	public abstract SourceLocation getLocation();
	
	/**
	 * Defaults to null; the location pair overrides it with a one-node trace, so callers of the
	 * base type must handle null.
	 */
	public IAttributeTrace getTrace() {
		return null;
	}

	/**
	 * Left abstract so every subclass defines its own equality together with a matching hash.
	 */
	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();
}
