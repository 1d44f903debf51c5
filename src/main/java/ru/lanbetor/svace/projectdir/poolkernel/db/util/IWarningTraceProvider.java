/*
 * Looks up the role and location pairs of a warning trace by its identifier.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.util;

import java.util.List;

import ru.lanbetor.svace.warning.RoleLocationPair;

public interface IWarningTraceProvider {
	public List<RoleLocationPair> get(String traceId);
}
