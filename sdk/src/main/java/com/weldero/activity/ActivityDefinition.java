/*
 * Holds one activity definition for transfer: its name, its definition text, its id, the id of its
 * form, two timestamps, and its lock and publish state, each behind a plain getter and setter with
 * no checks.
 */
package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * ActivityDefinition value type of the activity area, carried between the server and its clients.
 */
public class ActivityDefinition implements Serializable {

	/**
	 * Serialized copies carry this version number, and changing it makes instances written under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set independently of lockedBy: neither setter updates the other, so callers must keep the
	 * pair in step.
	 */
	private boolean locked;
	private boolean published;
	private String name;
	private String definition;
	private TeamsIdentifier activityDefinitionId;
	/**
	 * Both dates are stored by reference, so the getters return the same mutable Date and changing
	 * it changes this object.
	 */
	private Date createTime;
	private Date lastUpdated;
	/**
	 * Same identifier type as ActivityForm's id; nothing here checks that it refers to an existing
	 * form.
	 */
	private TeamsIdentifier activityFormId;
	private String lockedBy;

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public TeamsIdentifier getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(TeamsIdentifier activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public TeamsIdentifier getActivityFormId() {
		return activityFormId;
	}

	public void setActivityFormId(TeamsIdentifier activityFormId) {
		this.activityFormId = activityFormId;
	}


	/**
	 * @return the login name of the user holding the lock, when locked
	 */
	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}
}
