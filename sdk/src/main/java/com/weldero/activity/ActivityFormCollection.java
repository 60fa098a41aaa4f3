package com.weldero.activity;

import java.io.Serializable;
import java.util.List;

/**
 * ActivityFormCollection value type of the activity area, carried between the server and its clients.
 */
public class ActivityFormCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ActivityForm> activityForms;

	public List<ActivityForm> getActivityForms() {
		return activityForms;
	}

	public void setActivityForms(List<ActivityForm> activityForms) {
		this.activityForms = activityForms;
	}


}
