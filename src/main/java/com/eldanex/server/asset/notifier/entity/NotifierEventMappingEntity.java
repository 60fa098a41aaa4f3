/*
 * Pairs a NotifierEventMapping composite key with its NotifierEvents data for persistence.
 */
package com.eldanex.server.asset.notifier.entity;

import com.eldanex.asset.notifier.NotifierEventMapping;
import com.eldanex.asset.notifier.NotifierEvents;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class NotifierEventMappingEntity implements TeamsEntity {

	private NotifierEventMapping id;
	private NotifierEvents notifierEvents;
	
	public NotifierEventMapping getId() {
		return id;
	}
	public void setId(NotifierEventMapping id) {
		this.id = id;
	}
	public NotifierEvents getNotifierEvents() {
		return notifierEvents;
	}
	public void setNotifierEvents(NotifierEvents notifierEvents) {
		this.notifierEvents = notifierEvents;
	}
	
	
	/**
	 * Returns null rather than the composite id, so code that goes through getEntityId gets no
	 * identifier for this type.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}
}
