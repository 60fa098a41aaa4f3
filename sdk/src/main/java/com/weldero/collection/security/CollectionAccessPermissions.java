package com.weldero.collection.security;

import java.io.Serializable;

/**
 * The permissions that can be given on a collection: view, download and curate (add / remove) its assets.
 */
public class CollectionAccessPermissions implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ASSET_VIEW_PERMISSION = "text.collection.permission.AssetViewPermission";
	public static final String ASSET_DOWNLOAD_PERMISSION = "text.collection.permission.AssetDownloadPermission";
	public static final String ASSET_CURATE_PERMISSION = "text.collection.permission.AssetCuratePermission";

	private static final String[] PERMISSION_NAMES = { ASSET_VIEW_PERMISSION, ASSET_DOWNLOAD_PERMISSION, ASSET_CURATE_PERMISSION };

	/**
	 * @return the names of all collection permissions
	 */
	public static String[] getPermissionNames() {
		return PERMISSION_NAMES.clone();
	}
}
