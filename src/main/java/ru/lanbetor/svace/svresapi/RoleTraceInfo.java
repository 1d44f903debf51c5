/*
 * Groups a warning's ordered trace locations under one role name, is serializable, and gets its
 * content only through the constructor.
 */
package ru.lanbetor.svace.svresapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoleTraceInfo implements ISvaceSerializable {
	private static final long serialVersionUID = 5421410659641217304L;
	
	private final String role;
	private final List<LocInfo> locations = new ArrayList<LocInfo>();

	/**
	 * The locations are copied into the object's own list, so later changes to the caller's list
	 * don't reach it.
	 */
	public RoleTraceInfo(String role_, List<LocInfo> locations_) {
		assert(role_ != null);
		role = role_;
		locations.addAll(locations_);
	}

	public String getRole() { return role; }
	/**
	 * Callers get a read-only view, and writing to it throws UnsupportedOperationException.
	 */
	public List<LocInfo> getLocations() { return Collections.unmodifiableList(locations); }
}
