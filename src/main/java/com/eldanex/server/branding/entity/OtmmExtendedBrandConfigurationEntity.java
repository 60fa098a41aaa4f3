/*
 * Serializable entity that pairs an extended brand configuration id with a raw byte array value.
 * The state is read and written only through plain accessors. getEntityId returns null instead of
 * deriving an identifier from the held id.
 */
package com.eldanex.server.branding.entity;

import com.eldanex.branding.OtmmExtendedBrandConfigurationId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class OtmmExtendedBrandConfigurationEntity implements TeamsEntity, Serializable
{

	private OtmmExtendedBrandConfigurationId otmmExtendedBrandConfigurationId;
	/**
	 * The same array reference is stored and returned, with no copy made in either direction.
	 */
	private byte[] propertyValue;

	public OtmmExtendedBrandConfigurationEntity()
	{
	
	}

	public OtmmExtendedBrandConfigurationEntity(OtmmExtendedBrandConfigurationId otmmExtendedBrandConfigurationId, byte[] propertyValue) {
		super();
		this.otmmExtendedBrandConfigurationId = otmmExtendedBrandConfigurationId;
		this.propertyValue = propertyValue;
	}

	/**
	 * TODO: check if this method is used
	 */
	public TeamsIdentifier getEntityId() {
		// Always null, whatever the configuration id holds.
		return null;
	}

	public OtmmExtendedBrandConfigurationId getOtmmExtendedBrandConfigurationId() {
		return otmmExtendedBrandConfigurationId;
	}

	public void setOtmmExtendedBrandConfigurationId(OtmmExtendedBrandConfigurationId otmmExtendedBrandConfigurationId) {
		this.otmmExtendedBrandConfigurationId = otmmExtendedBrandConfigurationId;
	}

	public byte[] getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(byte[] propertyValue) {
		this.propertyValue = propertyValue;
	}

}
