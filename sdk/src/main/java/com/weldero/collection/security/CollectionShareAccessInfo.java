/*
 * Serializable record of one share on a collection: who shared it, whether it goes to a user or a
 * user group, the target's id and group name, and two numeric ids. Accessors store and return
 * values as given, with no checks that the fields agree.
 */
package com.weldero.collection.security;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;

/**
 * CollectionShareAccessInfo value type of the collection.security area, carried between the server and its clients.
 */
public class CollectionShareAccessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Same TeamsNumberIdentifier type as AccessType's id, and separate from the record's own id
	 * below.
	 */
	private TeamsNumberIdentifier accessId;
	/**
	 * Only USER or USERGROUP; nothing here ties this value to which of userId and userGroupId is
	 * filled, so callers must keep them consistent.
	 */
	private CollectionAccessLevel accessLevel;
	private TeamsNumberIdentifier userGroupId;
	private UserIdentifier userId;
	private TeamsIdentifier collectionId;
	/**
	 * The user who made the share, as distinct from userId, which receives it.
	 */
	private UserIdentifier sharedBy;
	private TeamsNumberIdentifier id;
	/**
	 * Display name kept beside userGroupId; nothing updates it when the id changes.
	 */
	private String userGroupName;

	public TeamsNumberIdentifier getAccessId() {
		return accessId;
	}

	public void setAccessId(TeamsNumberIdentifier accessId) {
		this.accessId = accessId;
	}

	public CollectionAccessLevel getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(CollectionAccessLevel accessLevel) {
		this.accessLevel = accessLevel;
	}

	public TeamsNumberIdentifier getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(TeamsNumberIdentifier userGroupId) {
		this.userGroupId = userGroupId;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}

	public TeamsIdentifier getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(TeamsIdentifier collectionId) {
		this.collectionId = collectionId;
	}

	public UserIdentifier getSharedBy() {
		return sharedBy;
	}

	public void setSharedBy(UserIdentifier sharedBy) {
		this.sharedBy = sharedBy;
	}

	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}


}
