package com.weldero.collection;

import com.eldanex.security.AccessControlDescriptor;
import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * CollectionAugmentedPermissions value type of the collection area, carried between the server and its clients.
 */
public class CollectionAugmentedPermissions implements Serializable {

	private static final long serialVersionUID = 1L;

	private AccessControlDescriptor augmentedPermissions;
	private TeamsIdentifier collectionId;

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
