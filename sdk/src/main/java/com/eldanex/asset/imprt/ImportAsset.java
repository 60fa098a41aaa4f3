/*
 * Holds one entry of an import job: the asset to import, with an optional local reference id, an
 * optional asset to check in against, a metadata profile id, proxy and text content file paths and
 * a content data request. Callers build it through the constructors and setters, and the fields
 * are read back through the getters. The two setMetadataProfileId overloads both store an
 * AssetIdentifier or null. Default Java serialization needs every non-null field value to be
 * serializable as well.
 */
package com.eldanex.asset.imprt;

import java.io.Serializable;
import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The import asset of com.eldanex.asset.imprt (the members its callers use).
 */
public class ImportAsset implements Serializable
{
	/**
	 * Kept at 1L; changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private AssetIdentifier checkinAssetId;
	private String localReferenceId;
	private AssetIdentifier metadataProfileId;
	private String proxyContentMimeType;
	private String proxyContentFilePath;
	private String textContentFilePath;
	private Asset asset;
	/**
	 * A primitive, so it is false until setNewVersionForCheckin(true) is called.
	 */
	private boolean newVersionForCheckin;
	private ContentDataRequest contentDataRequest;

	public ImportAsset()
	{
	}

	/** An asset to import, without a local reference id. */
	public ImportAsset(Asset asset)
	{
		this.asset = asset;
	}

	/** An asset to import, known in its job by the local reference id. */
	public ImportAsset(String localReferenceId, Asset asset)
	{
		this.localReferenceId = localReferenceId;
		this.asset = asset;
	}

	/** Sets the id of the metadata profile (template asset) whose data is merged into the asset. */
	public void setMetadataProfileId(TeamsIdentifier metadataProfileId)
	{
		// Null and AssetIdentifier values are stored by cast. Any other identifier is rebuilt as a
		// new AssetIdentifier from its asString() form, so the same id string is kept under the
		// asset type.
		this.metadataProfileId = metadataProfileId == null || metadataProfileId instanceof AssetIdentifier
			? (AssetIdentifier) metadataProfileId : new AssetIdentifier(metadataProfileId.asString());
	}

	public AssetIdentifier getCheckinAssetId()
	{
		return checkinAssetId;
	}

	public void setCheckinAssetId(AssetIdentifier checkinAssetId)
	{
		this.checkinAssetId = checkinAssetId;
	}

	public String getLocalReferenceId()
	{
		return localReferenceId;
	}

	public void setLocalReferenceId(String localReferenceId)
	{
		this.localReferenceId = localReferenceId;
	}

	public AssetIdentifier getMetadataProfileId()
	{
		return metadataProfileId;
	}

	/**
	 * Stores the value as given, with no conversion; the overload above accepts any
	 * TeamsIdentifier.
	 */
	public void setMetadataProfileId(AssetIdentifier metadataProfileId)
	{
		this.metadataProfileId = metadataProfileId;
	}

	public String getProxyContentMimeType()
	{
		return proxyContentMimeType;
	}

	public void setProxyContentMimeType(String proxyContentMimeType)
	{
		this.proxyContentMimeType = proxyContentMimeType;
	}

	public String getProxyContentFilePath()
	{
		return proxyContentFilePath;
	}

	public void setProxyContentFilePath(String proxyContentFilePath)
	{
		this.proxyContentFilePath = proxyContentFilePath;
	}

	public String getTextContentFilePath()
	{
		return textContentFilePath;
	}

	public void setTextContentFilePath(String textContentFilePath)
	{
		this.textContentFilePath = textContentFilePath;
	}

	public Asset getAsset()
	{
		return asset;
	}

	public void setAsset(Asset asset)
	{
		this.asset = asset;
	}

	public boolean isNewVersionForCheckin()
	{
		return newVersionForCheckin;
	}

	public void setNewVersionForCheckin(boolean newVersionForCheckin)
	{
		this.newVersionForCheckin = newVersionForCheckin;
	}

	public ContentDataRequest getContentDataRequest()
	{
		return contentDataRequest;
	}

	public void setContentDataRequest(ContentDataRequest contentDataRequest)
	{
		this.contentDataRequest = contentDataRequest;
	}

}
