/*
 * Holds a notifier's identifier, its AssetEventNotifier details and an untyped set of events, and
 * getEntityId reports the same id as getId.
 */
package com.eldanex.server.asset.notifier.entity;

import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Set;

public class AssetEventNotifierEntity implements TeamsEntity{

	private TeamsIdentifier id;
	private AssetEventNotifier assetEventNotifier;
	/**
	 * The Set has no element type, so callers must cast the elements they read from it.
	 */
	private Set events;
	
	public Set getEvents() {
		return events;
	}
	public void setEvents(Set events) {
		this.events = events;
	}
	public AssetEventNotifier getAssetEventNotifier() {
		return assetEventNotifier;
	}
	public void setAssetEventNotifier(AssetEventNotifier assetEventNotifier) {
		this.assetEventNotifier = assetEventNotifier;
	}
	
	public TeamsIdentifier getId() {
		return id;
	}
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}
	
	@Override
	public TeamsIdentifier getEntityId() {
		return id;
	} 
}
