/*
 * Immutable value holding a user name, an inactivity figure and that user's session count.
 */
package ru.lanbetor.svace.projectdir.api;

public class SvaceActiveUserSessionData {
	public final String user;
	public final int inactiveFor;
	public final int numberOfSessions;
	
	public SvaceActiveUserSessionData(String user, int inactiveFor, int sessionNum) {
		this.user = user;
		this.inactiveFor = inactiveFor;
		this.numberOfSessions = sessionNum;
	}
}
