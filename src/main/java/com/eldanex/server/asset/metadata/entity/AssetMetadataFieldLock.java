package com.eldanex.server.asset.metadata.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataValue;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Entity bean to store asset and metadata field locks
 */
public class AssetMetadataFieldLock implements Serializable
{
	private AssetIdentifier	_assetId;
	private TeamsIdentifier	_metadataFieldId;
	private List<MetadataValue>		_metadataValues;

	/**
	 * Default constructor required by the ORMapping tool
	 */
	public AssetMetadataFieldLock()
	{

	}

	/**
	 * Convenience constructor
	 */
	public AssetMetadataFieldLock(AssetIdentifier assetId, TeamsIdentifier metadataFieldId,
			List<MetadataValue> metadataValues)
	{
		this._assetId = assetId;
		this._metadataFieldId = metadataFieldId;
		this._metadataValues = metadataValues;
	}

	/**
	 * @return assetId
	 */
	public AssetIdentifier getAssetId()
	{
		return _assetId;
	}

	/**
	 * @param assetId
	 *            the assetId to set
	 */
	public void setAssetId(AssetIdentifier assetId)
	{
		this._assetId = assetId;
	}

	/**
	 * @return the metadataFieldId
	 */
	public TeamsIdentifier getMetadataFieldId()
	{
		return _metadataFieldId;
	}

	/**
	 * @param metadataFieldId
	 *            the metadataFieldId to set
	 */
	public void setMetadataFieldId(TeamsIdentifier metadataFieldId)
	{
		this._metadataFieldId = metadataFieldId;
	}

	/**
	 * @return the metadataValues
	 */
	public List<MetadataValue> getMetadataValue()
	{
		return _metadataValues;
	}

	/**
	 * @param metadataValues
	 *            the metadataValues to set
	 */
	public void setMetadataValue(List<MetadataValue> metadataValues)
	{
		this._metadataValues = metadataValues;
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof AssetMetadataFieldLock)
		{
			AssetMetadataFieldLock lock = (AssetMetadataFieldLock) obj;
			EqualsBuilder eb = new EqualsBuilder().append(_metadataFieldId, lock.getMetadataFieldId()).append(
					_assetId, lock.getAssetId());

			result = eb.isEquals();

		}
		return result;
	}

	public int hashCode()
	{
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(_metadataFieldId);
		hashCodeBuilder.append(_assetId);
		return hashCodeBuilder.hashCode();
	}
}
