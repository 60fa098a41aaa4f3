/*
 * Holds one UserGroupFieldRestrictionMap as the persisted link between a user group and a
 * restriction; the storage manager saves, deletes and lists these wrappers.
 */
package com.eldanex.server.security.field.entity;

import com.eldanex.security.field.UserGroupFieldRestrictionMap;

/**
 * 
 *         This entity bean represent UserGroupFieldRestrictionMap info.
 */
public class UserGroupFieldRestrMapEntity {

	private UserGroupFieldRestrictionMap userGrpFldRestrMapId;
	
	/**
	 * Hibernate needs a no-argument constructor to build instances when loading rows.
	 */
	public UserGroupFieldRestrMapEntity(){}
	
	public UserGroupFieldRestrMapEntity(UserGroupFieldRestrictionMap userGrpFldRestrMapId) {
		this.userGrpFldRestrMapId=userGrpFldRestrMapId;
	}

	public UserGroupFieldRestrictionMap getUserGrpFldRestrMapId() {
		return userGrpFldRestrMapId;
	}

	public void setUserGrpFldRestrMapId(UserGroupFieldRestrictionMap userGrpFldRestrMapId) {
		this.userGrpFldRestrMapId = userGrpFldRestrMapId;
	}

}
