/*
 * Holds one persisted activity definition: a numeric id, a version number with a latest-version
 * flag, a batch job name, the ActivityDefinition itself and the users who created, updated and
 * locked it. Each field is set and read through a plain accessor. getEntityId is the only member
 * that derives a value, turning the numeric id into the identifier type that TeamsEntity expects.
 */
package com.weldero.server.activity.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActivityDefinition;

import java.io.Serializable;

/**
 * DB entity used for persisting an activity definition.
 *
 */
public class ActivityDefinitionEntity implements Serializable, TeamsEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Nullable numeric key; while it is null the entity reports no entity identifier.
	 */
	private Long id;
	private int version;
	private boolean latestVersion;
	private String batchJobName;
	private ActivityDefinition activityDefinition;
	private UserIdentifier createdByUserId;
	private UserIdentifier updatedByUserId;
	private UserIdentifier lockedByUserId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(boolean latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getBatchJobName() {
		return batchJobName;
	}

	public void setBatchJobName(String batchJobName) {
		this.batchJobName = batchJobName;
	}
	public ActivityDefinition getActivityDefinition() {
		return activityDefinition;
	}

	public void setActivityDefinition(ActivityDefinition activityDefinition) {
		this.activityDefinition = activityDefinition;
	}

	public UserIdentifier getCreatedByUserId() {
		return createdByUserId;
	}

	public void setCreatedByUserId(UserIdentifier createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public UserIdentifier getUpdatedByUserId() {
		return updatedByUserId;
	}

	public void setUpdatedByUserId(UserIdentifier updatedByUserId) {
		this.updatedByUserId = updatedByUserId;
	}

	public UserIdentifier getLockedByUserId() {
		return lockedByUserId;
	}

	public void setLockedByUserId(UserIdentifier lockedByUserId) {
		this.lockedByUserId = lockedByUserId;
	}

	/**
	 * Wraps the Long id in a new TeamsNumberIdentifier on each call, so callers get a fresh
	 * wrapper every time; if id has not been set, the result is null.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		if (id != null) {
			return new TeamsNumberIdentifier(id);
		}
		return null;
	}

}
