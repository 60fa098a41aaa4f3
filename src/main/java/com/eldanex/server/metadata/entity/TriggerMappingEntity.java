/*
 * Persistent wrapper that pairs a TeamsIdentifier with a TriggerMapping so
 * TriggerMappingEntityStorageManager can save, load, update and delete mappings through Hibernate.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.TriggerMapping;
import com.eldanex.server.common.entity.TeamsEntity;

public class TriggerMappingEntity implements TeamsEntity {

	private TeamsIdentifier _id;
	private TriggerMapping _triggerMapping;


	/**
	 * Return the Entity's ID as a TeamsIdentifier.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		// Delegates to getId, so both accessors always return the same identifier.
		return getId();
	}

	public TeamsIdentifier getId() {
		return _id;
	}

	public void setId(TeamsIdentifier id) {
		_id = id;
	}

	public TriggerMapping getTriggerMapping() {
		return _triggerMapping;
	}

	public void setTriggerMapping(TriggerMapping triggerMapping) {
		_triggerMapping = triggerMapping;
	}
}
