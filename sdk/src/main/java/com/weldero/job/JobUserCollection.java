/*
 * Groups the users tied to a job by role: participant, manager and watcher lists, plus one owner.
 * Each list is stored as given. Nothing stops one JobUser from appearing in several roles, or
 * twice in one list.
 */
package com.weldero.job;

import java.io.Serializable;
import java.util.List;

/**
 * JobUserCollection value type of the job area, carried between the server and its clients.
 */
public class JobUserCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<JobUser> participants;
	private List<JobUser> managers;
	private List<JobUser> watchers;
	/**
	 * A single JobUser, unlike the three role lists above.
	 */
	private JobUser owner;

	public List<JobUser> getParticipants() {
		return participants;
	}

	public void setParticipants(List<JobUser> participants) {
		this.participants = participants;
	}

	public List<JobUser> getManagers() {
		return managers;
	}

	public void setManagers(List<JobUser> managers) {
		this.managers = managers;
	}

	public List<JobUser> getWatchers() {
		return watchers;
	}

	public void setWatchers(List<JobUser> watchers) {
		this.watchers = watchers;
	}

	public JobUser getOwner() {
		return owner;
	}

	public void setOwner(JobUser owner) {
		this.owner = owner;
	}


}
