/*
 * Serializable entity that pairs a notification brand configuration id with a raw byte array
 * value. The state is read and written only through plain accessors. getEntityId returns null
 * instead of deriving an identifier from the held id.
 */
package com.eldanex.server.branding.entity;

import com.eldanex.branding.OtmmNotificationBrandConfigurationId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class NotificationBrandConfigurationEntity implements TeamsEntity, Serializable
{

	private OtmmNotificationBrandConfigurationId otmmNotificationBrandConfigurationId;
	/**
	 * The array reference is stored and returned as given, so a caller that changes it afterwards
	 * changes the entity too.
	 */
	private byte[] propertyValue;

	public NotificationBrandConfigurationEntity()
	{
	
	}
	
	public NotificationBrandConfigurationEntity(OtmmNotificationBrandConfigurationId otmmmNotificationBrandConfigurationId, byte[] propertyValue) {
		super();
		this.otmmNotificationBrandConfigurationId = otmmmNotificationBrandConfigurationId;
		this.propertyValue = propertyValue;
	}

	/**
	 * TODO: check if this method is used
	 */
	public TeamsIdentifier getEntityId() 
	{
		// Always null, whatever the configuration id holds.
		return null;
	}

	public OtmmNotificationBrandConfigurationId getOtmmNotificationBrandConfigurationId() {
		return otmmNotificationBrandConfigurationId;
	}

	public void setOtmmNotificationBrandConfigurationId(OtmmNotificationBrandConfigurationId otmmNotificationBrandConfigurationId) {
		this.otmmNotificationBrandConfigurationId = otmmNotificationBrandConfigurationId;
	}

	public byte[] getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(byte[] propertyValue) {
		this.propertyValue = propertyValue;
	}

	

}
