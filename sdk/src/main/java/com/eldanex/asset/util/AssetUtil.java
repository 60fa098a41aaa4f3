package com.eldanex.asset.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.vocabulary.Term;

/**
 * Helpers on assets: id arrays, copying an asset's data to another, the system-kept metadata fields,
 * permission checks.
 */
public class AssetUtil implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The metadata fields the system itself keeps for each asset (identity, content, import and
	 * version data); an edit or merge of metadata leaves them alone.
	 */
	public static final TeamsIdentifier[] CORE_ASSET_METADATA_FIELD_IDS = {
		MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID,
		MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME,
		MetadataFieldConstants.METADATA_FIELD_ID__OBJECT_NAME,
		MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
		MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
		MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_CONTENT_SUBTYPE,
		MetadataFieldConstants.METADATA_FIELD_ID__MIME_TYPE,
		MetadataFieldConstants.METADATA_FIELD_ID__MODEL,
		MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_STATUS,
		MetadataFieldConstants.METADATA_FIELD_ID__DATE_CONTENT_STATUS,
		MetadataFieldConstants.METADATA_FIELD_ID__DATE_IMPORTED,
		MetadataFieldConstants.METADATA_FIELD_ID__IMPORTED_BY,
		MetadataFieldConstants.METADATA_FIELD_ID__IS_LATEST_VERSION
	};

	private AssetUtil()
	{
	}

	/**
	 * The ids as asset ids, in order.
	 */
	public static AssetIdentifier[] buildAssetIdArray(Collection<? extends TeamsIdentifier> ids)
	{
		AssetIdentifier[] assetIds = new AssetIdentifier[ids == null ? 0 : ids.size()];
		int i = 0;
		if (ids != null)
		{
			for (TeamsIdentifier id : ids)
			{
				assetIds[i++] = id == null || id instanceof AssetIdentifier ? (AssetIdentifier) id : new AssetIdentifier(id.asString());
			}
		}
		return assetIds;
	}

	/**
	 * Gives the target asset the source's vocabulary terms (a list of its own).
	 */
	public static void copyVocabTerms(Asset source, Asset target)
	{
		List<Term> terms = source.getVocabTermList();
		target.setVocabTermList(terms == null ? null : new ArrayList<Term>(terms));
	}

	/**
	 * Gives the target asset the source's metadata (a copy), security policies and vocabulary terms.
	 */
	public static void copyAssetData(Asset source, Asset target)
	{
		MetadataCollection metadata = source.getMetadata();
		target.setMetadata(metadata == null ? null : (MetadataCollection) metadata.clone());
		List<SecurityPolicy> policies = source.getSecurityPolicyList();
		target.setSecurityPolicyList(policies == null ? null : new ArrayList<SecurityPolicy>(policies));
		copyVocabTerms(source, target);
	}

	/**
	 * Removes the system-kept fields ({@link #CORE_ASSET_METADATA_FIELD_IDS}) from the collection.
	 */
	public static void removeCoreAssetMetadataFields(MetadataCollection metadata)
	{
		if (metadata == null)
		{
			return;
		}
		for (TeamsIdentifier fieldId : CORE_ASSET_METADATA_FIELD_IDS)
		{
			MetadataElement element = metadata.findElementById(fieldId);
			if (element != null)
			{
				metadata.removeMetadataElement(element);
			}
		}
	}

	/**
	 * Checks that the user holds the named permission on every asset.
	 *
	 * @throws BaseTeamsException listing (as failed units) the assets without it
	 */
	public static void validateAssetsHavePermission(Asset[] assets, String permissionName) throws BaseTeamsException
	{
		List<TeamsIdentifier> failed = new ArrayList<TeamsIdentifier>();
		if (assets != null)
		{
			for (Asset asset : assets)
			{
				if (asset != null && (asset.getAccessControlDescriptor() == null
						|| !asset.getAccessControlDescriptor().hasPermission(permissionName)))
				{
					failed.add(asset.getAssetId());
				}
			}
		}
		if (!failed.isEmpty())
		{
			BaseTeamsException e = new BaseTeamsException("message.error.security.permission-denied",
					"Permission " + permissionName + " is not held on assets " + failed);
			e.setIdsOfFailedUnits(failed.toArray(new TeamsIdentifier[failed.size()]));
			throw e;
		}
	}
}
