package com.eldanex.server.asset.imprt;

import java.util.List;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;

/**
 * A hook that sees the assets of an import before they are saved (and may change them, e.g. pick the
 * content store of their content); named in setting IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS.
 */
public interface AssetImportInterceptor
{
	/**
	 * Examines (and may change) the assets about to be imported.
	 */
	void examineAssets(List<Asset> assetList, StorageContext storageContext, SecuritySession session) throws BaseTeamsException;
}
