package com.eldanex.asset.metadata.services;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.eldanex.asset.Asset;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Asks for the metadata of assets chosen by an asset property (e.g. the content type) rather than by model.
 */
public class MetadataBasedOnAssetPropertyRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the asset property whose value chooses the fields (e.g. "contentType") */
	private String assetPropertyName;

	/** property value to the ids of the metadata fields wanted for assets with that value */
	private Map<Object, TeamsIdentifier[]> propertyValueToFieldIdArrayMap = new LinkedHashMap<Object, TeamsIdentifier[]>();

	public String getAssetPropertyName()
	{
		return assetPropertyName;
	}

	/**
	 * Sets the asset property; it must name a getter of Asset (e.g. "contentType": getContentType).
	 * @throws NoSuchMethodException when Asset has no getter for the property
	 */
	public void setAssetPropertyName(String assetPropertyName) throws NoSuchMethodException, SecurityException
	{
		if (assetPropertyName == null || assetPropertyName.isEmpty())
		{
			throw new NoSuchMethodException("No asset property named");
		}
		Asset.class.getMethod("get" + Character.toUpperCase(assetPropertyName.charAt(0)) + assetPropertyName.substring(1));
		this.assetPropertyName = assetPropertyName;
	}

	/**
	 * Sets the metadata fields wanted for assets whose property has the given value (replaces an earlier entry).
	 */
	public void setMetadataFieldsForPropertyValue(Object propertyValue, TeamsIdentifier[] fieldIds)
	{
		propertyValueToFieldIdArrayMap.put(propertyValue, fieldIds);
	}

	/**
	 * @return the field ids set for the property value, null when none were set
	 */
	public TeamsIdentifier[] getMetadataFieldIdsForPropertyValue(Object propertyValue)
	{
		return propertyValueToFieldIdArrayMap.get(propertyValue);
	}

	public Map<Object, TeamsIdentifier[]> getPropertyValueToFieldIdArrayMap()
	{
		return propertyValueToFieldIdArrayMap;
	}
}
