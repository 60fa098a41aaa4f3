/*
 * Client-side facade for the asset administration bean: a lazily created singleton that, on each
 * call, looks up the remote AssetAdminService under the name AssetAdminBean and forwards the call
 * to it. Only retrieveDeletedAssets is forwarded.
 */
package com.eldanex.asset.admin.services;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUndeleteCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.asset.LockedAssetsSortOptions;
import com.eldanex.asset.admin.interfaces.AssetAdminService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Client facade of the asset administration service: looks the bean up through JNDI and calls it.
 */
public class AssetAdminServices {

	private static AssetAdminServices instance;

	private AssetAdminServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetAdminServices getInstance() {
		// The method is synchronized, so concurrent first calls cannot create two instances.
		if (instance == null)
			instance = new AssetAdminServices();
		return instance;
	}

	private AssetAdminService getService() throws BaseTeamsException {
		// The lookup runs on every call, and no reference to the bean is kept.
		return EjbJndiUtil.lookupRemote("AssetAdminBean", AssetAdminService.class);
	}

	/** Calls retrieveDeletedAssets on the server. */
	public Asset[] retrieveDeletedAssets(SecuritySession session) throws BaseTeamsException {
		return getService().retrieveDeletedAssets(session);
	}

}
