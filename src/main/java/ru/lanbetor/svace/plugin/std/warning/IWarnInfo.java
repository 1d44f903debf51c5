package ru.lanbetor.svace.plugin.std.warning;

import java.util.List;

import ru.lanbetor.svace.warning.Lang;
import ru.lanbetor.svace.warning.RoleLocationPair;

/**
 * Common interface for warnings of different types.
 */
public interface IWarnInfo {
	/**
	 * Message text in the requested language.
	 */
	String getMessage(Lang lang);
	List<RoleLocationPair> getLocations();
	String getDetails();
}
