/*
 * Holds string constants that name the queries of AssetEntityStorageManager. Each value is that
 * class's fully qualified name, a dot, and a query key, and anything that looks up a query must
 * use exactly that text.
 */
package com.eldanex.server.asset.entity;

public interface NamedAssetQueries
{
	/**
	 * The first is the general shortcut query, and the second is the query used when shortcut
	 * membership is edited.
	 */
	String RETRIEVE_SHORTCUTS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SHORTCUTS_QUERY";
	String RETRIEVE_MEMBERSHIP_EDIT_SHORTCUTS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_MEMBERSHIP_EDIT_SHORTCUTS_QUERY";
	
	String RETRIEVE_DELETED_ASSETS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSETS";
	/**
	 * These two differ only in the ASC or DESC key at the end of the value.
	 */
	String RETRIEVE_ASSET_VERSIONS_ASC_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_ASC_QUERY";
	String RETRIEVE_ASSET_VERSIONS_DESC_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_DESC_QUERY";
	String RETRIEVE_ASSETS_BY_MD5_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_MD5";
	String RETRIEVE_ASSETS_FOR_IMPORT_JOB_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FOR_IMPORT_JOB_QUERY";
	String RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY";
	String RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATE_BY_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATE_BY_ID_QUERY";
	String RETRIEVE_IMPORT_TEMPLATE_BY_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_IMPORT_TEMPLATE_BY_ID_QUERY";
	String RETRIEVE_ALL_IMPORT_TEMPLATES_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ALL_IMPORT_TEMPLATES_QUERY";
	String RETRIEVE_DELETED_ASSET_IDS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSET_IDS";
	/**
	 * This constant's value also ends in the same key as its field name, with no _QUERY suffix.
	 */
	String RETRIEVE_TEMPLATE_USERGROUPS_MAP = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_TEMPLATE_USERGROUPS_MAP";
}
