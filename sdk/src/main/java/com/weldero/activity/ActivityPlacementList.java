package com.weldero.activity;

import java.io.Serializable;
import java.util.List;

/**
 * ActivityPlacementList value type of the activity area, carried between the server and its clients.
 */
public class ActivityPlacementList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ActivityPlacement> activityPlacements;

	public List<ActivityPlacement> getActivityPlacements() {
		return activityPlacements;
	}

	public void setActivityPlacements(List<ActivityPlacement> activityPlacements) {
		this.activityPlacements = activityPlacements;
	}


}
