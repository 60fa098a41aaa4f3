/*
 * Holds one persisted action of an activity: its identifier, the ActivityAction it stores and an
 * internal flag, all reached through plain getters and setters.
 */
package com.weldero.server.activity.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.activity.ActivityAction;

import java.io.Serializable;

/**
 * DB entity used for persisting a action belonging to an activity.
 *
 */
public class ActivityActionEntity implements Serializable, TeamsEntity {

	private static final long serialVersionUID = 1L;
	
	private TeamsIdentifier actionId;
	private ActivityAction activityAction;
	private boolean internal;

	public TeamsIdentifier getActionId() {
		return actionId;
	}

	public void setActionId(TeamsIdentifier actionId) {
		this.actionId = actionId;
	}

	public ActivityAction getActivityAction() {
		return activityAction;
	}

	public void setActivityAction(ActivityAction activityAction) {
		this.activityAction = activityAction;
	}
	
	/**
	 * The TeamsEntity identifier is the actionId field itself, so setting actionId gives this
	 * entity its identity; it stays null until set.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return actionId;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

}
