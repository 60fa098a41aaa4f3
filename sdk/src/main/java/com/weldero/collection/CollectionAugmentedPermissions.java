/*
 * Serializable pair of a collection id and an AccessControlDescriptor, filled either by the
 * setters after the no-argument constructor or in one step by the two-argument constructor.
 */
package com.weldero.collection;

import com.eldanex.security.AccessControlDescriptor;
import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The permissions a collection grants on its assets (beyond the assets' own), with the collection they come from.
 */
public class CollectionAugmentedPermissions implements Serializable {

	private static final long serialVersionUID = 1L;

	private AccessControlDescriptor augmentedPermissions;
	private TeamsIdentifier collectionId;

	public CollectionAugmentedPermissions() {
	}

	/**
	 * The collection id comes first and the permissions second, the reverse of the field order;
	 * both references are stored as given.
	 */
	public CollectionAugmentedPermissions(TeamsIdentifier collectionId, AccessControlDescriptor augmentedPermissions) {
		this.collectionId = collectionId;
		this.augmentedPermissions = augmentedPermissions;
	}

	public AccessControlDescriptor getAugmentedPermissions() {
		return augmentedPermissions;
	}

	public void setAugmentedPermissions(AccessControlDescriptor augmentedPermissions) {
		this.augmentedPermissions = augmentedPermissions;
	}

	public TeamsIdentifier getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(TeamsIdentifier collectionId) {
		this.collectionId = collectionId;
	}


}
