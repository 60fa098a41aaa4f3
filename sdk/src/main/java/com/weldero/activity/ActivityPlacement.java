/*
 * Ties one activity definition id to the set of locations where it is placed.
 */
package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Set;

/**
 * ActivityPlacement value type of the activity area, carried between the server and its clients.
 */
public class ActivityPlacement implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier activityDefinitionId;
	/**
	 * As a Set, it holds each location string at most once, compared by equals; the getter hands
	 * back the stored set itself.
	 */
	private Set<String> locations;

	public TeamsIdentifier getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(TeamsIdentifier activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public Set<String> getLocations() {
		return locations;
	}

	public void setLocations(Set<String> locations) {
		this.locations = locations;
	}


}
