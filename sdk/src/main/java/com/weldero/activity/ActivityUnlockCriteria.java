/*
 * Says which activity locks to release: either all of them or those in an id list, chosen by the
 * enum mode.
 */
package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * ActivityUnlockCriteria value type of the activity area, carried between the server and its clients.
 */
public class ActivityUnlockCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are two modes, and the field can also be null because it is unset by default.
	 */
	public enum UNLOCK_CRITIERIA {
		ACTIVITIES_ID, ALL
	}

	private UNLOCK_CRITIERIA unlock_criteria;
	/**
	 * Kept even when the mode is ALL; nothing here checks the list against the mode.
	 */
	private List<TeamsIdentifier> activityIdList;

	public UNLOCK_CRITIERIA getunlock_criteria() {
		return unlock_criteria;
	}

	public void setunlock_criteria(UNLOCK_CRITIERIA unlock_criteria) {
		this.unlock_criteria = unlock_criteria;
	}

	public List<TeamsIdentifier> getActivityIdList() {
		return activityIdList;
	}

	public void setActivityIdList(List<TeamsIdentifier> activityIdList) {
		this.activityIdList = activityIdList;
	}


}
