/*
 * Per-client session state: the session ID, user name, user ID and permissions set by the API, and
 * a TTL counter that starts at master.clientTTL. ProjectDirectorySession objects are created on
 * demand per project and cached until close. Client heads and active warning sets are stored under
 * keys built as branch + "-" + project ID. getSession and close synchronize on the instance, while
 * sessionLock is a separate lock that callers take around their whole request.
 */
package ru.lanbetor.svace.projectdir.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.lanbetor.svace.projectdir.ProjectDirectorySession;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.util.containers.Multimap;

public final class SvaceUserSession {

	/** Session-level lock for serializing access to A/DB */
	final Lock sessionLock = new ReentrantLock();
	
	/**
	 * Stays null until setID runs, and getID throws while it is null.
	 */
	private volatile String sessionID = null;
	private final ConcurrentHashMap<String, SvaceHash> clientHeads = new ConcurrentHashMap<String, SvaceHash>();
	private final Multimap<String, String> activeWarnings = Multimap.createInstance();
	/**
	 * Starts at master.clientTTL when the session is created.
	 */
	final AtomicInteger TTL;
	private final String userName;
	/**
	 * -1 means no permissions have been set yet; getUserID throws until setAuth stores a value.
	 */
	private volatile long userID = -1;
	private final String description;
	private final API master;
	private volatile UserPermissions auth = null;

	SvaceUserSession(String description, API master, String user) throws SvaceAPIException {
		this.description = description;
		this.master = master;
		userName = user;
		TTL = new AtomicInteger(master.clientTTL);
	}

	void setID(String uniqueID) {
		sessionID = uniqueID;
	}

	/** All public calls of this function should be executed inside sessionLock */
	public String getID() throws SvaceAuthException {
		if (sessionID == null) {
			throw new SvaceAuthException("Internal error: you got wrong session");
		}
		return sessionID;
	}

	synchronized void close() throws SvaceAPIException {
		SvaceProjectException problem = null;
		Map<Long, ProjectDirectorySession> nonClosedList = new HashMap<Long, ProjectDirectorySession>();
		// Each project session is closed on its own, so one failure does not stop the others from
		// closing.
		for (Map.Entry<Long, ProjectDirectorySession> session : activeSessions.entrySet()) {
			try {
				session.getValue().close();
			} catch (SvaceProjectException e) {
				// Sessions that failed to close are kept, so a later close tries them again; only
				// the last exception is rethrown.
				nonClosedList.put(session.getKey(), session.getValue());
				problem = e;
			}
		}

		// After this, activeSessions holds only the sessions that failed to close.
		activeSessions.clear();
		activeSessions.putAll(nonClosedList);
		if (problem != null) {
			throw new SvaceAPIException(problem);
		}
	}

	public String getUser() {
		return userName;
	}

	void setClientStatus(SvaceHash head, String branch, long project) {
		// For branch "master" and project 5 the key is "master-5".
		clientHeads.put(branch + "-" + project, head);
	}

	SvaceHash getClientStatus(String branch, long project) {
		return clientHeads.get(branch + "-" + project);
	}

	public String getDescription() {
		return userName + "@" + description + ": session " + sessionID + " TTL " + TTL.get();
	}

	private final Map<Long, ProjectDirectorySession> activeSessions = new HashMap<Long, ProjectDirectorySession>();

	/**
	 * Synchronized, so two threads asking for the same project cannot both create a session and
	 * lose one of them.
	 */
	public synchronized ProjectDirectorySession getSession(long projectID) throws SvaceAPIException {
		ProjectDirectorySession result = activeSessions.get(projectID);
		if (result == null) {
			result = master.getPDSession(this, projectID);
			activeSessions.put(projectID, result);
		}
		return result;
	}

	public long getUserID() throws SvaceAPIException {
		if (userID == -1) {
			throw new SvaceAPIException("Internal error; your session has not your ID set.");
		}
		return userID;
	}

	void setAuth(final UserPermissions userPermissions) {
		this.auth = userPermissions;
		// The user ID is copied from the permissions, so getUserID works only after this call.
		this.userID = auth.userID;
	}

	public UserPermissions getAuth() {
		return this.auth;
	}

	public Set<String> getActiveWarnings(String branch, long projectID) {
		Set<String> result = activeWarnings.getValueSet(branch+"-"+projectID);
		// Gives an empty set instead of null when nothing is stored for the key.
		return result == null ? Collections.<String> emptySet() : result;
	}

	public void setActiveWarnings(long projectID, String branch, Set<String> activeWarnings) {
		String key = branch+"-"+projectID;
		if (activeWarnings == null) {
			// A null set is recorded as a single "*" value under the key.
			this.activeWarnings.put(key, "*");
		} else {
			// Removes any "*" marker first, so a key does not hold the marker and real warning
			// names at once.
			this.activeWarnings.remove(key, "*");
			this.activeWarnings.putAll(key, activeWarnings);
		}
	}
	
	/**
	 * Starts at 0 and is not read or written anywhere in this class.
	 */
	final AtomicLong lastAllUpdateCheckTime = new AtomicLong();
}
