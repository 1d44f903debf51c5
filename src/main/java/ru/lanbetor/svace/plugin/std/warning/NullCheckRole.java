/*
 * Warning class role labeled "null check", passed to the WarningClassRole constructor.
 */
package ru.lanbetor.svace.plugin.std.warning;

import ru.lanbetor.svace.warning.WarningClassRole;

public class NullCheckRole extends WarningClassRole {
	private static final long serialVersionUID = 6624086489335372707L;
	public NullCheckRole() {
		super("null check");
	}
}
