/*
 * Holds string constants, implicitly public static final, that name the asset queries. Each value
 * is the storage manager's qualified class name plus a suffix.
 */
package com.eldanex.server.asset.entity;

public interface NamedAssetQueries {

    /**
     * The values, not the field names, are the strings that are used, and three values drop the
     * _QUERY suffix that their field names end with.
     */
    String RETRIEVE_SHORTCUTS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SHORTCUTS_QUERY";
    
    String RETRIEVE_MEMBERSHIP_EDIT_SHORTCUTS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_MEMBERSHIP_EDIT_SHORTCUTS_QUERY";
    
    String RETRIEVE_DELETED_ASSETS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSETS";
    
	/**
	 * This ascending constant and the descending one below differ only in their ordering suffix.
	 */
	String RETRIEVE_ASSET_VERSIONS_ASC_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_ASC_QUERY";
	String RETRIEVE_ASSET_VERSIONS_DESC_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_DESC_QUERY";
    
    String RETRIEVE_ASSETS_BY_MD5_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_MD5";
	
	String RETRIEVE_ASSETS_FOR_IMPORT_JOB_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FOR_IMPORT_JOB_QUERY";

	/**
	 * These four constants cover import templates, either the permissible ones or all of them,
	 * fetched in full or by id.
	 */
	String RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY";
	String RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATE_BY_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATE_BY_ID_QUERY";
	String RETRIEVE_IMPORT_TEMPLATE_BY_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_IMPORT_TEMPLATE_BY_ID_QUERY";
	String RETRIEVE_ALL_IMPORT_TEMPLATES_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ALL_IMPORT_TEMPLATES_QUERY";
	
    /**
     * This value drops the _QUERY suffix, just as the deleted-assets and MD5 values above do.
     */
    String RETRIEVE_DELETED_ASSET_IDS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSET_IDS";
}
