/*
 * Static helpers that turn server-side asset data into the legacy engine's structures.
 * buildTermIdsFromNodeData maps node ids to identifiers, and fillUoiMetaCommonFields copies an
 * asset's name, states, users, dates, ids, version, thumbnail, preview and master-file data into a
 * UoiMetaCommonFields object.
 */
package com.eldanex.server.asset.legacy.util;

import com.eldanex.asset.Asset;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.asset.entity.AssetEntity;

import evsara.uoi.engine.MasterFields;
import evsara.uoi.engine.NodeData;
import evsara.uoi.engine.UoiMetaCommonFields;

public final class LegacyAssetUtil 
{
	/**
	 * Read once, when the class loads, from the METADATA preferences under LEGACY-CONFIG; every
	 * MasterFields built here gets this unit.
	 */
	private static final String CONTENT_SIZE_UNIT =  Preferences.getPreference("METADATA", 
																			   "LEGACY-CONFIG",
																			   "CONTENT_SIZE_UNIT");
	
	/**
	 * Build term identifiers from the node ids of the given node data.
	 * @param data
	 * @return one identifier per node
	 */
	public static final TeamsIdentifier[] buildTermIdsFromNodeData(NodeData[] data) 
	{
		// The output keeps the input's length and order, and an empty input gives an empty array.
		// For example, node ids 7 and 12 become identifiers "7" and "12".
		TeamsIdentifier[] termIds = new TeamsIdentifier[data.length];
		for (int i = 0; i < data.length; i++)
		{
			termIds[i] = new TeamsIdentifier(Integer.toString(data[i].getNodeId()));
		}
		
		return termIds;
	}
	
	/**
	 * Fill the legacy common metadata fields from the asset.
	 * @param common
	 * @param asset
	 */
	public static void fillUoiMetaCommonFields(UoiMetaCommonFields common, AssetEntity asset)
	{
		Asset assetInfo = asset.getAsset();
		common.setAssetName(assetInfo.getName());
		common.setContentState(assetInfo.getContentState());
		
        // User ids and dates are set only when present, so those fields on common keep any earlier
        // value when the asset has none.
        if (assetInfo.getContentStateUserId() != null)
        {
        	common.setContentStateUserId(assetInfo.getContentStateUserId().asString());
        }
		
        if (assetInfo.getContentStateLastUpdateDate() != null)
        {
        	common.setContentStateDate(LegacyDateUtil.formatDate(assetInfo.getContentStateLastUpdateDate()));
        }
		
        if (assetInfo.getAssetStateLastUpdateDate() != null)
        {
        	common.setMetadataStateDate(LegacyDateUtil.formatDate(assetInfo.getAssetStateLastUpdateDate()));
        }
		
        if (assetInfo.getAssetStateUserId() != null)
        {
        	common.setMetadataStateUserID(assetInfo.getAssetStateUserId().asString());
        }
		
		common.setContentType(assetInfo.getContentType());
		common.setLogicalUoiId(assetInfo.getOriginalAssetId().asString());
		common.setModelId(assetInfo.getLegacyModelId());
		common.setTheme(asset.getKeywords());
		common.setUoiId(assetInfo.getAssetId().asString());
		common.setVersion(Integer.toString(assetInfo.getVersion()));
		// The flag is written as "Y" or "N", and version 3 becomes "3".
		common.setLatestVersion(assetInfo.isLatestVersion() ? "Y" :"N");
        
        if (asset.getThumbnailEntity() != null)
        {
            common.setThumbnailLoc(asset.getThumbnailEntity().getContentInfo().getContentPath());
            common.setThumbnail(asset.getThumbnailEntity().getContentInfo().getContentBytes());
        }
        if (asset.getPreviewEntity() != null)
        {
            common.setScreenresLoc(asset.getPreviewEntity().getContentInfo().getContentPath());
        }
        common.setAccessControlDescriptor(asset.getAsset().getAccessControlDescriptor());
        
        // A null content size is sent as 0, so an asset with no recorded size gets MasterFields
        // with size 0 in the configured unit.
        long contentSize = asset.getAsset().getContentSize() == null ? 0 : asset.getAsset().getContentSize().longValue();
        common.setMasterFields( new MasterFields( asset.getLegacyMasterPath(), asset.getAsset().getMimeType(), contentSize, LegacyAssetUtil.CONTENT_SIZE_UNIT));

	}

}
