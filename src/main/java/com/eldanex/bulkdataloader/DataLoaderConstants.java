/*
 * Holds the shared vocabulary of the bulk data loader: element names read from the loader's
 * configuration XML and written into the bulk import document, plus numeric defaults for when a
 * setting is absent. Interface fields are implicitly public static final, and these values are
 * compile-time constants. Classes that reference them therefore inline the values, so changing one
 * here means recompiling every class that uses it.
 */
package com.eldanex.bulkdataloader;

public interface DataLoaderConstants {

	/**
	 * Each string is a literal name, so changing its text changes the name expected or produced
	 * wherever the constant is used, while the field name stays the same.
	 */
	String ID = "ID";
	String NAME = "Name";
	String DESCRIPTION = "Description";
	String DIRECTORIES_TO_SEARCH = "DirectoriesToSearch";
	String PATH = "Path";
	String FILE_TYPES = "FileTypes";
	String LOOK_FOR_SUB_DIR = "LookForSubDirectories";
	String FOLDER_DEPTH = "FolderDepthCount";
	String LIST_OF_SECURITY_POLICIES = "ListOfSecurityPolicyIDsToBeUsed";
	String DEFAULT_SECURITY_POLICY = "DefaultSecurityPolicyIDToBeUsed";
	String LIST_OF_CUSTOM_MODEL = "ListOfCustomModelIDsToBeUsed";
	String DEFAULT_CUSTOM_MODEL = "DefaultCustomModelIDToBeUsed";
	String SECURITY_POLICY_INFO = "SecurityPolicyInformation";
	String CUSTOM_MODEL_INFO = "CustomModelInformation";
	String COMMIT_INTERVALS = "CommitIntervals";
	String ALLOW_DUPLICATES = "AllowDuplicates";
	String PICK_WORDS_NUMBER = "NumberOfWordsToPick";

	/*
	 * string constants for bulkdataloader.xml file nodes
	 */
	String DATA_FILE_NAME_LOCATION = "DataFileNameAndLocation";
	String DEBUG_LOGGING_LEVEL = "DebugLoggingLevel";
	String LOG_FILE_LOCATION = "LogFileLocation";
	String LOG_FILE_NAME = "LogFileName";
	String OUTPUT_FILE_LOCATION = "OutputFileLocation";
	String BULK_IMPORT_FILE_NAMES = "BulkImportFileNames";
	String BULK_IMPORT_FILE_NAME = "BulkImportFileName";
	String CUSTOM_MODEL_DATAFILE = "CustomModelDataFile";
	String SECURITY_POLICY_DATAFILE = "SecurityPolicyDataFile";
	String ACQUIRED_ASSETS_INFORMATION = "AcquiredAssetsInformation";
	String ACQUIRED_ASSET_LIST = "AcquiredAssetList";
	String FILE_NAME = "FileName";
	String SECURITY_POLICY_ID = "SecurityPolicyID";
	String CUSTOM_MODEL_ID = "CustomModelID";
	String TEXTUAL_INFORMATION = "TextContent";
	String COMMIT_LIST = "CommitList";
	String NUMBER_OF_RECORDS_TO_BE_GENERATED = "NumberOfRecordsToBeGenerated";
	String COMMIT_INFO = "CommitInfo";
	String LIST_OF_ASSET_IDS = "ListOfAssetIDs";
	/*
	 * constants for BulkDOM xml document
	 */

	String SECURITY_POLICIES = "SecurityPolicies";
	String SECURITY_POLICY = "SecurityPolicy";
	String TYPE = "Type";
	String BULK_IMPORT_ROOT = "BulkImport";
	String TRANSACTION = "Transaction";
	String ASSET = "Asset";
	String THUMB_NAIL = "Thumbnail";
	String SCREENRES = "Screenres";
	String PDF = "PDF";
	String MODEL = "Model";
	String FIELD = "Field";
	String PROJECT = "Project";
	String Link = "Link";
	String VOCAB_NODES = "VocabNodes";
	String NODE = "Node";

	/*
	 * default variable values. Specify the default depth to which the sub
	 * directories should be searched in the file system.
	 */
	String YES = "yes";
	String TRUE = "true";
	int DEFAULT_DEPTH_TO_SEARCH = 4;
	/*
	 * specify the default security policy to be assigned if security policy to
	 * be assigned is not given
	 */

	int DEFAULT_SECURITY_POLICY_ID = 2;
	int DEFAULT_CUSTOM_MODEL_ID = 2;
	int DEFAULT_NUMBER_TO_PICK = 3;
	int RANDOM_SEARCH_LENGTH = 999999;
	
	/*
	 * constants for performance dataset generation
	 */
	String NUMBER_SECURITY_POLICIES_TO_EACH_ASSET = "NumberOfSecurityPoliciesToAssociateToEachAsset";
	String NUMBER_OF_USER_GROUPS = "NumberOfUserGroupsToGenerate";
	String MIN_NUMBER_SP_TO_EACH_USER_GROUP = "MinNumberOfSecurityPoliciesToAssociateToEachUserGroup";
	String MAX_NUMBER_SP_TO_EACH_USER_GROUP = "MaxNumberOfSecurityPoliciesToAssociateToEachUserGroup";
	/**
	 * Prefix for generated user group names; DataLoaderHelper.generateUserGroupName appends three
	 * numbers joined by underscores, giving for example UG_12_3_5.
	 */
	String USER_GROUP_NAME = "UG_";
	/**
	 * A bound pair of 100 and 500. If they are passed to DataLoaderHelper.generateRandomNumber as
	 * minimum and maximum, the minimum must not exceed the maximum, or the random call throws.
	 */
	int MIN_NUMBER_SP = 100;
	int MAX_NUMBER_SP = 500;
	/**
	 * Plain int defaults used when the matching setting is not supplied.
	 */
	int DEFAULT_SECURITY_POLICY_TO_EACH_ASSET = 1;
	int DEFAULT_USER_GROUP = 0;
}
