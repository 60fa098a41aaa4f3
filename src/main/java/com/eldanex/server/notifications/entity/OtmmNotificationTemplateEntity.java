package com.eldanex.server.notifications.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Persistent wrapper pairing a template's identifier with its content; the identifier is the
 * entity key used by the storage manager for get, load and delete.
 */
public class OtmmNotificationTemplateEntity implements TeamsEntity, Serializable{
	
	//************************************************************************************************
	// Class Data
	//************************************************************************************************
	/**
	 * entity Id
	 */
	private TeamsIdentifier id;
	/**
	 * OtmmNotificationTemplate
	 */
	private OtmmNotificationTemplate otmmNotificationTemplate;	
	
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
		// Exposes the same identifier that Hibernate uses as the key, so the generic entity id and
		// the stored id cannot drift apart.
		return getId();
	}

	/**
	 * @return the id
	 */
	public TeamsIdentifier getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/**
	 * @return the otmmNotificationTemplate
	 */
	public OtmmNotificationTemplate getOtmmNotificationTemplate() {
		return otmmNotificationTemplate;
	}

	/**
	 * @param otmmNotificationTemplate the otmmNotificationTemplate to set
	 */
	public void setOtmmNotificationTemplate(OtmmNotificationTemplate otmmNotificationTemplate) {
		this.otmmNotificationTemplate = otmmNotificationTemplate;
	}

	
}
