/*
 * Holds the fields of a locked-activities search; the setters only store values, and whoever reads
 * the mode must pick the matching filter field.
 */
package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * Criteria of a search for locked activities: the mode says which one filter applies (lock owner, activity name or
 * activity ids), with an optional sort.
 */
public class LockedActivitiesCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Which filter of the criteria applies. */
	public enum CRITERIA_MODE {
		ACTIVITY_IDS, ACTIVITY_NAME, LOCK_OWNER
	}

	/**
	 * Null until set; with no mode, no filter field is singled out.
	 */
	private CRITERIA_MODE criteriaMode;
	/**
	 * The three filter fields are independent: setting one does not clear the others, so several
	 * can hold values at once whatever the mode.
	 */
	private String lockOwner;
	private String activityName;
	private List<TeamsIdentifier> activityDefinitionIds;
	/**
	 * A nested object holding a field-name string and an int order; it is null until set.
	 */
	private LockedActivitiesSortOptions lockedActivitiesSortOptions;

	public CRITERIA_MODE getCriteriaMode() {
		return criteriaMode;
	}

	public void setCriteriaMode(CRITERIA_MODE criteriaMode) {
		this.criteriaMode = criteriaMode;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	public void setLockOwner(String lockOwner) {
		this.lockOwner = lockOwner;
	}

	public String getactivityName() {
		return activityName;
	}

	public void setactivityName(String activityName) {
		this.activityName = activityName;
	}

	public List<TeamsIdentifier> getActivityDefinitionIds() {
		return activityDefinitionIds;
	}

	public void setActivityDefinitionIds(List<TeamsIdentifier> activityDefinitionIds) {
		this.activityDefinitionIds = activityDefinitionIds;
	}

	public LockedActivitiesSortOptions getLockedActivitiesSortOptions() {
		return lockedActivitiesSortOptions;
	}

	public void setLockedActivitiesSortOptions(LockedActivitiesSortOptions lockedActivitiesSortOptions) {
		this.lockedActivitiesSortOptions = lockedActivitiesSortOptions;
	}
}
