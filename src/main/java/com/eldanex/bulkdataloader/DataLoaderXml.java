/*
 * Carries the settings for one run of the bulk data loader. These are the data files to process,
 * the security policy and custom model information, record, commit and word counts, duplicate
 * handling, log and output locations, policies per asset, and a metadata-only flag. The
 * package-private constructor takes every value at once and copies the file list into an array.
 * After construction, only the duplicate, data file, logging, policies-per-asset and metadata-only
 * settings have setters; the rest stay fixed.
 */
package com.eldanex.bulkdataloader;

import java.io.File;
import java.util.List;

/**
 * This class handles the data files specified in the bulkdataloader.xml file
 */
class DataLoaderXml {
	/**
	 * Array snapshot of the list passed in, or null when the list was null.
	 */
	private File[] files;
	private SecurityPolicyInfo securityPolicyInfoObj;
	private CustomModelInfo customModelInfoObj;
	private int numberofRecords;
	private int commitIntervals;
	private int numberOfWordsToPick;
	/**
	 * Stored as the raw string given and exposed through getAllowDublicates and
	 * setAllowDublicates.
	 */
	private String allowDuplicates;
	private String dataFileNameAndLocation;
	private String debugLoggingLevel;
	private String logFileLocation;
	private String logFileName;
	private String bulkImportFileLocation;
	private String bulkImportFileName;
	private int numberOfSecurityPoliciesToAsset;
	private boolean isMetadataOnly;

	DataLoaderXml(List<File> filesList, SecurityPolicyInfo securityPolicyInfoObj, CustomModelInfo customModelInfoObj, int numberofRecords,
			int commitIntervals, String allowDublicates, int numberOfWordsToPick, String dataFileNameAndLocation, String debugLoggingLevel,
			String logFileLocation, String logFileName, String bulkImportFileLocation, String bulkImportFileName, int numberOfSecurityPoliciesToAsset, boolean isMetadataOnly) {

		if (filesList == null) {
			this.files = null;
		} else {
			// Calling toArray with a zero-length array allocates a new array sized to the list, so
			// later changes to the list do not reach files; any null elements are copied as they
			// are.
			this.files = filesList.toArray(new File[0]);
		}

		this.securityPolicyInfoObj = securityPolicyInfoObj;
		this.customModelInfoObj = customModelInfoObj;
		this.numberofRecords = numberofRecords;
		this.commitIntervals = commitIntervals;
		this.allowDuplicates = allowDublicates;
		this.numberOfWordsToPick = numberOfWordsToPick;
		this.dataFileNameAndLocation = dataFileNameAndLocation;
		this.debugLoggingLevel = debugLoggingLevel;
		this.logFileLocation = logFileLocation;
		this.logFileName = logFileName;
		this.bulkImportFileLocation = bulkImportFileLocation;
		this.bulkImportFileName = bulkImportFileName;
		this.numberOfSecurityPoliciesToAsset = numberOfSecurityPoliciesToAsset;
		this.isMetadataOnly = isMetadataOnly;
	}

	/**
	 * Returns the stored array itself, not a copy, and returns null if the constructor received a
	 * null list, so callers must check for null before iterating.
	 */
	public File[] getFileList() {
		return files;
	}

	/**
	 * Returns the same object as getSecurityPolicyInfoObj; no array is built here.
	 */
	public SecurityPolicyInfo getSecurityPolicyIDArray() {
		return securityPolicyInfoObj;
	}

	/**
	 * Returns the same object as getCustomModelInfoObj.
	 */
	public CustomModelInfo getCustomModelIdArray() {
		return customModelInfoObj;
	}

	public int getNumberofRecords() {
		return numberofRecords;
	}

	public int getCommitIntervals() {
		return commitIntervals;
	}

	public int getNumberOfWordsToPick() {
		return numberOfWordsToPick;
	}

	public String getBulkImportFileLocation() {
		return bulkImportFileLocation;
	}

	public String getBulkImportFileName() {
		return bulkImportFileName;
	}

	public SecurityPolicyInfo getSecurityPolicyInfoObj() {
		return securityPolicyInfoObj;
	}

	public CustomModelInfo getCustomModelInfoObj() {
		return customModelInfoObj;
	}

	public String getAllowDublicates() {
		return allowDuplicates;
	}

	public void setAllowDublicates(String allowDublicates) {
		this.allowDuplicates = allowDublicates;
	}

	public String getDataFileNameAndLocation() {
		return dataFileNameAndLocation;
	}

	public void setDataFileNameAndLocation(String dataFileNameAndLocation) {
		this.dataFileNameAndLocation = dataFileNameAndLocation;
	}

	public String getDebugLoggingLevel() {
		return debugLoggingLevel;
	}

	public void setDebugLoggingLevel(String debugLoggingLevel) {
		this.debugLoggingLevel = debugLoggingLevel;
	}

	public String getLogFileLocation() {
		return logFileLocation;
	}

	public void setLogFileLocation(String logFileLocation) {
		this.logFileLocation = logFileLocation;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public int getNumberOfSecurityPoliciesToAsset() {
		return numberOfSecurityPoliciesToAsset;
	}

	public void setNumberOfSecurityPoliciesToAsset(int numberOfSecurityPoliciesToAsset) {
		this.numberOfSecurityPoliciesToAsset = numberOfSecurityPoliciesToAsset;
	}

	public boolean isMetadataOnly() {
		return isMetadataOnly;
	}

	public void setMetadataOnly(boolean isMetadataOnly) {
		this.isMetadataOnly = isMetadataOnly;
	}
}
