/*
 * Describes a kind of warning by its internal name, its user-facing name and several flags; a
 * derived kind reports its base kind through getMainWarningClass, which by default returns the
 * kind itself.
 */
package ru.lanbetor.svace.warning;

import ru.lanbetor.svace.svresapi.ISvaceSerializable;

public interface WarningClass extends ISvaceSerializable
{
	public String getName();
	public String getUserName();
	public boolean isTestWarning();
	public boolean isTestStatusWarning();
	public boolean isDebugWarning();
	public boolean isStatistic();
	public boolean isExternal();

	//For example C_UB_UNINIT_ALWAYS_TRUE -> C_UB
	default public WarningClass getMainWarningClass() {
	    return this;
    }
}
