/*
 * Holds one location string at which an activity definition appears, paired with the definition's
 * identifier; equality and hashing are built on that pair so these rows can be kept in a Set.
 */
package com.weldero.server.activity.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * DB entity used for persisting a placement location of 
 * an activity in the activity tree for activity placement properties.
 *
 */
public class ActivityPlacementLocationEntity implements TeamsEntity, Serializable {

	private TeamsIdentifier activityDefinitionId;
	private String location;

	public TeamsIdentifier getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(TeamsIdentifier activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Equal when obj is this same instance, or when both of this entity's fields are non-null and
	 * match the other's; for example, two entities with the same id and a null location are
	 * unequal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if ( activityDefinitionId != null && location != null ) {
			return activityDefinitionId.equals(((ActivityPlacementLocationEntity) obj).getActivityDefinitionId()) &&
					location.equals(((ActivityPlacementLocationEntity) obj).getLocation());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields with seeds 27 and 3, so entities that compare equal also hash
		// alike.
		return new HashCodeBuilder(27, 3)
				.append(activityDefinitionId)
				.append(location)
				.toHashCode();
	}

	/**
	 * Returns null, since this entity has no single identifier of its own.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}
}
