package com.weldero.server.activity;

/**
 * ActivityConstants contains the keys for input parameters and action results that are used when invoking or being invoked by
 * custom Activity Actions.
 */
public class ActivityConstants
{
	// Constants for use by activity actions

	/** Key for a the Assets to perform the criteria evaluation on */
	public final static String ASSET_IDS = "assetIds";

	/** Key for a the metadata field ids to retrieved for a and update */
	public final static String METADATA_FIELD_IDS = "metadataFieldIds";

	/** Key for a the metadata for a and update */
	public final static String METADATA = "metadata";

	/** Key for a the result of a metadata update */
	public final static String UPDATE_METADATA_RESULT = "updateMetadataResult";	

	/** Key for a the update metadata details, should be a string containing an xml or json structure of asset attributes per
	 * asset */
	public final static String UPDATE_METADATA_DETAILS = "updateMetadataDetails";	
	
	/** Key for a the retrieve metadata details, should be a string containing an xml or json structure of asset attributes per
	 * asset */
	public final static String RETRIEVE_METADATA_DETAILS = "retrieveMetadataDetails";		
	
	/** Key for the load action to describe the required assets objects have to be loaded */
	public final static String ASSET_DATA_LOAD_REQUEST = "assetDataLoadRequest";	
	
	/** Key for the asset objects that are being acted upon */
	public final static String ASSET_OBJECTS = "assets";
	
	// Constants for use by the activity engine
	
	/** Key for a asset operation container that defines which assets should pass for to the next activity action steps */
	public final static String CRITERIA_MET_ASSETS = "criteriaMetAssets";
	
	/** Key for a asset operation container that defines which assets should not pass for to the next activity action steps */
	public final static String CRITERIA_NOTMET_ASSETS = "criteriaNotmetAssets";
	
	/** Key for the extended Asset actions to be shown in the action bar when the flow is rendered on task completion */
	public final static String ACTION_BAR_ASSET_ACTIONS = "actionBarAssetActions";
	
	/** Key for the extended Asset actions to be shown inline with the assets when the flow is rendered on task completion */
	public final static String INLINE_ASSET_ACTIONS = "inlineAssetActions";
	
	/** Key for the type of review to be performed on the flow */
	public final static String REVIEW_TYPE = "reviewType";

	// Constants populated as reults of execution
	
	/** Key assets that have passed through the review task and have been approved */
	public final static String APPROVED_ASSETS = "approvedAssets";
	
	/** Key assets that have been rejected by the reviewer */
	public final static String REJECTED_ASSETS = "rejectedAssets";
	
	/** Key for assets that have been removed without the reviewer specifying an approve or reject operation */
	public final static String NO_OPERATION_ASSETS = "noOperationAssets";
	
	/** Key assets that have passed through the review task and have been approved, this list represents the original assets in
	 * the job before the review task was executed */
	public final static String APPROVED_ASSETS_IN_JOB = "approvedAssetsInJob";
	
	/** Key assets that have been rejected by the reviewer, this list represents the original assets in the job before the
	 * review task was executed */
	public final static String REJECTED_ASSETS_IN_JOB = "rejectedAssetsInJob";
	
	/** Key for assets that have been removed without the reviewer specifying an approve or reject operation , this list
	 * represents the original assets in the job before the review task was executed */
	public final static String NO_OPERATION_ASSETS_IN_JOB = "noOperationAssetsInJob";
	
	/** Key assets that have passed through the review task and have been approved, the corresponding value to this key is the
	 * count of assets in this category */
	public final static String APPROVED_ASSETS_COUNT = "approvedAssetsCount";
	
	/** Key assets that have been rejected by the reviewer, the corresponding value to this key is the count of assets in this
	 * category */
	public final static String REJECTED_ASSETS_COUNT = "rejectedAssetsCount";
	
	/** Key for assets that have been removed without the reviewer specifying an approve or reject operation, the corresponding
	 * value to this key is the count of assets in this category */
	public final static String NO_OPERATION_ASSETS_COUNT = "noOperationAssetsCount";
	
	/** Key assets that have passed through the review task and have been approved, this list represents the original assets in
	 * the job before the review task was executed, the corresponding value to this key is the count of assets in this category */
	public final static String APPROVED_ASSETS_IN_JOB_COUNT = "approvedAssetsInJobCount";
	
	/** Key assets that have been rejected by the reviewer, this list represents the original assets in the job before the
	 * review task was executed, the corresponding value to this key is the count of assets in this category */
	public final static String REJECTED_ASSETS_IN_JOB_COUNT = "rejectedAssetsInJobCount";
	
	/** Key for assets that have been removed without the reviewer specifying an approve or reject operation , this list
	 * represents the original assets in the job before the review task was executed, the corresponding value to this key is the
	 * count of assets in this category */
	public final static String NO_OPERATION_ASSETS_IN_JOB_COUNT = "noOperationAssetsInJobCount";
 }
