package com.weldero.activity;

import java.util.List;

/**
 * Constants of LockedActivitiesCriteria in the activity area.
 */
public enum LockedActivitiesCriteria {

	;

	public enum CRITERIA_MODE {
		ACTIVITY_IDS, ACTIVITY_NAME, LOCK_OWNER
	}

	private Object criteriaMode;
	private boolean lockOwner;
	private List<Object> activityDefinitionIds;
	private Object lockedActivitiesSortOptions;

	public Object getCriteriaMode() {
		return criteriaMode;
	}

	public void setCriteriaMode(Object criteriaMode) {
		this.criteriaMode = criteriaMode;
	}

	public boolean getLockOwner() {
		return lockOwner;
	}

	public void setLockOwner(boolean lockOwner) {
		this.lockOwner = lockOwner;
	}

	public List<Object> getActivityDefinitionIds() {
		return activityDefinitionIds;
	}

	public void setActivityDefinitionIds(List<Object> activityDefinitionIds) {
		this.activityDefinitionIds = activityDefinitionIds;
	}

	public Object getLockedActivitiesSortOptions() {
		return lockedActivitiesSortOptions;
	}

	public void setLockedActivitiesSortOptions(Object lockedActivitiesSortOptions) {
		this.lockedActivitiesSortOptions = lockedActivitiesSortOptions;
	}


}
