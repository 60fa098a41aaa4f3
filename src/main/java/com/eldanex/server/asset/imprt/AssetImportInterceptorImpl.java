/*
 * Before assets are stored, routes each asset's master content to a content store picked by its
 * MIME type. The IMPORT/SERVER setting MASTERCONTENT_CONTENTSTORE_MAPPING lists which MIME types
 * are redirected. For each listed type, a second setting, keyed by the type itself, gives the
 * store ID. That ID is set as the content manager ID on the master content. Assets without content
 * info, or whose type is not listed or has no store setting, are left unchanged.
 */
package com.eldanex.server.asset.imprt;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetImportInterceptorImpl implements AssetImportInterceptor {
    private static final Log log = LogFactory.getLog(AssetImportInterceptorImpl.class);

    @Override
    public void examineAssets(List<Asset> assetList, StorageContext storageContext, SecuritySession session) throws BaseTeamsException {
        TeamsIdentifier contentMgrId = null;
        // A null or empty list returns at once, so neither settings lookup happens.
        if (assetList == null || assetList.size() == 0) {
            log.debug("Asset list is null or zero length.");
            return;
        }

        // Read once before the loop, so every asset in this call is checked against the same
        // mapping value.
        String preferences = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "MASTERCONTENT_CONTENTSTORE_MAPPING");
        for (int i = 0; i < assetList.size(); i++) {
            Asset asset = assetList.get(i);
            AssetContentInfo assetContentInfo = asset.getAssetContentInfo();
            if (assetContentInfo != null) {
                ContentInfo masterContentInfo = assetContentInfo.getMasterContent();
                // The MIME type comes from asset.getMasterContentInfo(), while the content manager
                // ID is set on assetContentInfo.getMasterContent() taken above.
                String assetMimeType = asset.getMasterContentInfo().getMimeType();
                if (log.isDebugEnabled()) {
                    log.debug("Value of MASTERCONTENT_CONTENTSTORE_MAPPING is " + preferences + " and currently processed asset's mime type is "
                            + asset.getMasterContentInfo().getMimeType());
                }

                // This is a substring test on the raw setting text, not a parse into separate
                // entries: a listed "image/jpeg" also matches an asset typed "image/jpe".
                if (preferences != null && assetMimeType != null && preferences.contains(assetMimeType)) {
                    // Builds the per-type setting key, e.g. "image/jpeg" becomes "IMAGE_JPEG",
                    // which is then looked up under IMPORT/SERVER.
                    String masterContentMimeType = assetMimeType.replace("/", "_").toUpperCase();
                    String masterContentStoreID = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", masterContentMimeType);
                    if (log.isDebugEnabled()) {
                        log.debug("Content Manager Id " + masterContentStoreID);
                    }
                    // A missing per-type setting leaves the master content's existing content
                    // manager ID as it was.
                    if (masterContentStoreID != null) {
                        contentMgrId = new TeamsIdentifier(masterContentStoreID);
                        masterContentInfo.setContentManagerId(contentMgrId);

                    }

                }

            }

        }
    }
}
