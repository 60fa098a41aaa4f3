package com.eldanex.server.asset.imprt;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This implementation of {@link AssetImportInterceptor} sets the content manager id on the master content info depending on
 * the value of the IMPORT/SERVER preference MASTERCONTENT_CONTENTSTORE_MAPPING. If that value contains the asset's mime type,
 * the content manager id is read from the IMPORT/SERVER preference named after the mime type with '/' replaced by '_'
 * and upper-cased (e.g. IMAGE_JPEG for image/jpeg). If that preference is not set, the content info is left unchanged.
 */
public class AssetImportInterceptorImpl implements AssetImportInterceptor {

    private static final Log log = LogFactory.getLog(AssetImportInterceptorImpl.class);

    @Override
    public void examineAssets(List<Asset> assetList, StorageContext storageContext, SecuritySession session)
            throws BaseTeamsException {
        TeamsIdentifier contentMgrId = null;

        // A null or empty list is left alone and the preference is never read.
        if (assetList == null || assetList.size() == 0) {
            log.debug("Asset list is null or zero length.");
            return;
        }

        // Read once per call and shared by every asset in the list.
        String preferences = Preferences.getPreference("IMPORT", "SERVER", "MASTERCONTENT_CONTENTSTORE_MAPPING");

        for (int i = 0; i < assetList.size(); i++) {
            Asset asset = assetList.get(i);
            AssetContentInfo assetContentInfo = asset.getAssetContentInfo();

            // Assets without content info are skipped. The mime type is still read through
            // getMasterContentInfo(), so that call must also return non-null here.
            if (assetContentInfo != null) {
                ContentInfo masterContentInfo = assetContentInfo.getMasterContent();
                String assetMimeType = asset.getMasterContentInfo().getMimeType();

                if(log.isDebugEnabled()) {
                	log.debug("Value of MASTERCONTENT_CONTENTSTORE_MAPPING is " + preferences  + " and currently processed asset's mime type is " + asset.getMasterContentInfo().getMimeType());
                }
            
                // This is a substring match on the raw preference text, not a split list, so
                // "image/jpeg" also matches a value that only contains "image/jpeg2".
                if (preferences != null && assetMimeType != null && preferences.contains(assetMimeType)) {
                    // "image/jpeg" becomes "IMAGE_JPEG", the name of the preference holding the
                    // content manager id.
                    String masterContentMimeType = assetMimeType.replace("/", "_").toUpperCase();
                    
                    String masterContentStoreID = Preferences.getPreference("IMPORT","SERVER",masterContentMimeType);
                    if (log.isDebugEnabled()) {
                        log.debug("Content Manager Id " + masterContentStoreID);
                    }                   
                    
                    // An unset per-mime preference leaves the master content's manager id as it
                    // was.
                    if (masterContentStoreID != null) {
                        // A new identifier is made per asset, so no instance is shared between
                        // assets even though the variable lives outside the loop.
                        contentMgrId = new TeamsIdentifier(masterContentStoreID);
                        masterContentInfo.setContentManagerId(contentMgrId);
                    }
                }
            }
        }
    }
}
