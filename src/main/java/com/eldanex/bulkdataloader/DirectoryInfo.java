/*
 * Holds the settings of one directory to search, all kept as the raw strings read from the XML.
 * DataLoaderXmlParser fills path, file types, subdirectory flag and depth from the Path,
 * FileTypes, LookForSubDirectories and FolderDepthCount elements. It interprets them later: types
 * are split on commas, the flag matches "yes" or "true" in any case, and a depth that is not an
 * integer falls back to the default.
 */
package com.eldanex.bulkdataloader;

class DirectoryInfo {

	private String directoryInfoId;
	
	private String directoryPath;
	
	private String directoryFileTypes;
	
	/**
	 * Any text other than "yes" or "true" (in any case) limits the search to this directory's own
	 * files.
	 */
	private String directoryLookForSubDirectories;
	
	/**
	 * Read only when subdirectories are searched.
	 */
	private String directoryFolderDepthCount;

	public String getDirectoryInfoId() {
		return directoryInfoId;
	}

	public void setDirectoryInfoId(String directoryInfoId) {
		this.directoryInfoId = directoryInfoId;
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public void setDirectoryPath(String directoryPath) {
		this.directoryPath = directoryPath;
	}

	public String getDirectoryFileTypes() {
		return directoryFileTypes;
	}

	public void setDirectoryFileTypes(String directoryFileTypes) {
		this.directoryFileTypes = directoryFileTypes;
	}

	public String getDirectoryLookForSubDirectories() {
		return directoryLookForSubDirectories;
	}

	public void setDirectoryLookForSubDirectories(
			String directoryLookForSubDirectories) {
		this.directoryLookForSubDirectories = directoryLookForSubDirectories;
	}

	public String getDirectoryFolderDepthCount() {
		return directoryFolderDepthCount;
	}

	public void setDirectoryFolderDepthCount(String directoryFolderDepthCount) {
		this.directoryFolderDepthCount = directoryFolderDepthCount;
	}
}
