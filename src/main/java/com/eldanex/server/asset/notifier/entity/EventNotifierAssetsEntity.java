/*
 * Maps one notifier-to-asset association and links the set of notifier entities it refers to. Its
 * key is an EventNotifierAssetMapping, and that key's assetId is what
 * retrieveNotifierAssetsMappingsForAssetId filters on.
 */
package com.eldanex.server.asset.notifier.entity;

import com.eldanex.asset.notifier.EventNotifierAssetMapping;

import java.util.Set;

public class EventNotifierAssetsEntity {

	private EventNotifierAssetMapping id;
	private EventNotifierAssetMapping notifierAssetsMapping;
	private Set<AssetEventNotifierEntity> notifiers;
	
	
	public Set<AssetEventNotifierEntity> getAssetEventNotifiers() {
		return notifiers;
	}
	public void setAssetEventNotifiers(Set<AssetEventNotifierEntity> notifiers) {
		this.notifiers = notifiers;
	}
	public EventNotifierAssetMapping getNotifierAssetsMapping() {
		return notifierAssetsMapping;
	}
	public void setNotifierAssetsMapping(
			EventNotifierAssetMapping notifierAssetsMapping) {
		this.notifierAssetsMapping = notifierAssetsMapping;
	}
	public EventNotifierAssetMapping getId() {
		return id;
	}
	public void setId(EventNotifierAssetMapping id) {
		this.id = id;
	}
	
	
}
