/*
 * Static helpers that convert engine and asset-model data for legacy callers. One turns NodeData
 * node ids into TeamsIdentifiers, and the other copies an AssetEntity's name, states, ids,
 * version, thumbnail and preview data, access descriptor and master-file details into a
 * UoiMetaCommonFields. The content size unit comes from a system setting looked up on each call.
 */
package com.eldanex.server.asset.legacy.util;

import com.eldanex.asset.Asset;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import evsara.uoi.engine.MasterFields;
import evsara.uoi.engine.NodeData;
import evsara.uoi.engine.UoiMetaCommonFields;

public final class LegacyAssetUtil {

    /**
     * Returns one identifier per node, in the same order, holding the node id as a decimal string.
     * For example, node ids 7 and 42 give identifiers "7" and "42", and an empty array gives an
     * empty array.
     */
    public static final TeamsIdentifier[] buildTermIdsFromNodeData(
            NodeData[] data) {
        TeamsIdentifier[] termIds = new TeamsIdentifier[data.length];
        for (int i = 0; i < data.length; ++i) {
            termIds[i] = new TeamsIdentifier(Integer.toString(data[i]
                    .getNodeId()));
        }
        return termIds;
    }

    /**
     * The optional user ids and dates are set only when present, so fields they would fill keep
     * whatever value common already had. The original asset id and asset id are converted without
     * a null check, so both must be set.
     */
    public static void fillUoiMetaCommonFields(UoiMetaCommonFields common,
            AssetEntity asset) {
        Asset assetInfo = asset.getAsset();

        common.setAssetName(assetInfo.getName());
        common.setContentState(assetInfo.getContentState());
        if (assetInfo.getContentStateUserId() != null)
            common.setContentStateUserId(assetInfo.getContentStateUserId()
                    .asString());
        if (assetInfo.getContentStateLastUpdateDate() != null)
            common.setContentStateDate(LegacyDateUtil.formatDate(assetInfo
                    .getContentStateLastUpdateDate()));
        if (assetInfo.getAssetStateLastUpdateDate() != null)
            common.setMetadataStateDate(LegacyDateUtil.formatDate(assetInfo
                    .getAssetStateLastUpdateDate()));
        if (assetInfo.getAssetStateUserId() != null)
            common.setMetadataStateUserID(assetInfo.getAssetStateUserId()
                    .asString());
        common.setContentType(assetInfo.getContentType());
        common.setLogicalUoiId(assetInfo.getOriginalAssetId().asString());
        common.setModelId(assetInfo.getLegacyModelId());
        common.setTheme(asset.getKeywords());
        common.setUoiId(assetInfo.getAssetId().asString());
        common.setVersion(Integer.toString(assetInfo.getVersion()));
        // The latest-version flag is written as "Y" or "N".
        common.setLatestVersion(assetInfo.isLatestVersion() ? "Y" : "N");
        // When a thumbnail exists both its path and bytes are copied, while the preview
        // contributes only its path.
        if (asset.getThumbnailEntity() != null) {
            common.setThumbnailLoc(asset.getThumbnailEntity().getContentInfo()
                    .getContentPath());
            common.setThumbnail(asset.getThumbnailEntity().getContentInfo()
                    .getContentBytes());
        }
        if (asset.getPreviewEntity() != null) {
            common.setScreenresLoc(asset.getPreviewEntity().getContentInfo()
                    .getContentPath());
        }
        common.setAccessControlDescriptor(asset.getAsset()
                .getAccessControlDescriptor());

        // A missing content size is sent as 0.
        long contentSize = asset.getAsset().getContentSize() == null ? 0L :
                asset.getAsset().getContentSize().longValue();
        // The unit is read from the METADATA / LEGACY-CONFIG / CONTENT_SIZE_UNIT setting on every
        // call and passed unchanged into MasterFields.
        String contentSizeUnit = SystemSettingTaskHelper.getSystemSetting(
                "METADATA", "LEGACY-CONFIG", "CONTENT_SIZE_UNIT");
        common.setMasterFields(new MasterFields(asset.getLegacyMasterPath(),
                asset.getAsset().getMimeType(), contentSize, contentSizeUnit));
    }
}
