/*
 * Names the default branch with the constant string "master".
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

public class Branch {

	public static final String MASTER_BRANCH = "master";
}
