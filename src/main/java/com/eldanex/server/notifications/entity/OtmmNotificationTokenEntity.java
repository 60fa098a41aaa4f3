package com.eldanex.server.notifications.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationToken;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Persistent wrapper holding one notification token under its own identifier; the storage manager
 * reads these only through a named query keyed by notification id.
 */
public class OtmmNotificationTokenEntity implements TeamsEntity,  Serializable{

	//************************************************************************************************
	// Class Data
	//************************************************************************************************
	/**
	 * entity Id
	 */
	private TeamsIdentifier _id;		
	
	/**
	 * OtmmNotificationToken
	 */
	private OtmmNotificationToken _otmmNotificationToken;

	
	//************************************************************************************************
	// Methods
	//************************************************************************************************

	/**
	 * Return teams entity identifier
	 * 
	 * @return {@link TeamsIdentifier}
	 */
	@Override
	public TeamsIdentifier getEntityId() { 
		// Returns the stored identifier so code handling generic TeamsEntity objects sees the same
		// id that keys the token row.
		return getId();
	}

	
	/**
	 * @return the _id
	 */
	public TeamsIdentifier getId() {
		return _id;
	}


	/**
	 * @param id the _id to set
	 */
	public void setId(TeamsIdentifier id) {
		_id = id;
	}


	/**
	 * @return the otmmNotificationToken
	 */
	public OtmmNotificationToken getOtmmNotificationToken() {
		return _otmmNotificationToken;
	}


	/**
	 * @param otmmNotificationToken the otmmNotificationToken to set
	 */
	public void setOtmmNotificationToken(OtmmNotificationToken otmmNotificationToken) {
		_otmmNotificationToken = otmmNotificationToken;
	}


}
