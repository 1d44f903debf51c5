/*
 * Checked error for markup database failures that carries the SQLException which caused it.
 */
package ru.lanbetor.svace.projectdir.dxr.provider;

import java.sql.SQLException;

public class DXRException extends Exception {
	public DXRException(String message,SQLException e) {
		super(message,e);
	}
}
