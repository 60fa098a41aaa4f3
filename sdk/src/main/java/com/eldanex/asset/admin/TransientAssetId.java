/*
 * Composite key of a transient asset: a collection id and the asset id in string form, with value
 * equality over both fields so instances can serve as map or set keys.
 */
package com.eldanex.asset.admin;

import java.io.Serializable;
import java.util.Objects;

import com.eldanex.asset.AssetIdentifier;

/**
 * Identifies one asset of a transient asset collection: the collection id and the asset id.
 */
public class TransientAssetId implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long collectionId;
	private String assetId;

	public TransientAssetId()
	{
	}

	public TransientAssetId(Long collectionId, AssetIdentifier assetId)
	{
		this.collectionId = collectionId;
		// Stores the identifier's string form; a null identifier gives a null asset id instead of
		// an exception.
		this.assetId = assetId == null ? null : assetId.asString();
	}

	public Long getCollectionId()
	{
		return collectionId;
	}

	public void setCollectionId(Long collectionId)
	{
		this.collectionId = collectionId;
	}

	public String getAssetId()
	{
		return assetId;
	}

	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TransientAssetId))
		{
			return false;
		}
		TransientAssetId other = (TransientAssetId) obj;
		// Objects.equals treats two nulls as equal, so two instances with both fields unset
		// compare equal; hashCode hashes the same two fields to stay consistent with this.
		return Objects.equals(collectionId, other.collectionId) && Objects.equals(assetId, other.assetId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(collectionId, assetId);
	}
}
