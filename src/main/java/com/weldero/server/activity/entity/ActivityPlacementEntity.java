/*
 * Holds where one activity definition is placed in the tree: the definition's identifier, the
 * ActivityPlacement value and a set of ActivityPlacementLocationEntity rows. That set relies on
 * the location entity's equals and hashCode, which compare the definition identifier and the
 * location string.
 */
package com.weldero.server.activity.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.activity.ActivityPlacement;

import java.util.Set;

/**
 * DB entity used for persisting the placement of activities
 * in the tree.
 *
 */
public class ActivityPlacementEntity implements TeamsEntity {

	private TeamsIdentifier activityDefinitionId;
	private ActivityPlacement activityPlacement;

	/**
	 * The set drops a location whose definition id and location both equal those of an existing
	 * element; elements with a null field match only themselves.
	 */
	private Set<ActivityPlacementLocationEntity> activityPlacementLocations;

	public TeamsIdentifier getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(TeamsIdentifier activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public ActivityPlacement getActivityPlacement() {
		return activityPlacement;
	}

	public void setActivityPlacement(ActivityPlacement activityPlacement) {
		this.activityPlacement = activityPlacement;
	}

	public Set<ActivityPlacementLocationEntity> getActivityPlacementLocations() {
		return activityPlacementLocations;
	}

	public void setActivityPlacementLocations(Set<ActivityPlacementLocationEntity> activityPlacementLocations) {
		this.activityPlacementLocations = activityPlacementLocations;
	}

	@Override
	public TeamsIdentifier getEntityId() {
		return activityDefinitionId;
	}
}
