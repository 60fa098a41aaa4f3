package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * ActivityUnlockCriteria value type of the activity area, carried between the server and its clients.
 */
public class ActivityUnlockCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum UNLOCK_CRITIERIA {
		ACTIVITIES_ID, ALL
	}

	private List<TeamsIdentifier> activityIdList;

	public List<TeamsIdentifier> getActivityIdList() {
		return activityIdList;
	}

	public void setActivityIdList(List<TeamsIdentifier> activityIdList) {
		this.activityIdList = activityIdList;
	}


}
