/*
 * Remote contract for working directories tracked by a TeamsIdentifier. It creates a directory
 * record and then looks it up by id or by job id, updates it and deletes it. Between those steps,
 * content is staged into the directory as raw bytes, as an XML Document or as assets, and its file
 * names can be listed. Every call other than create addresses the directory by its id, so callers
 * take that id from the ManagedDirectory that createManagedDirectory returns.
 */
package com.eldanex.manageddirectory.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import java.util.List;
import org.jdom.Document;

/**
 * Remote business interface of the managed directory service (ManagedDirectoryBean).
 */
public interface ManagedDirectoryService {

	ManagedDirectory retrieveManagedDirectory( TeamsIdentifier managedDirectoryId, SecuritySession securitySession) throws BaseTeamsException;

	ManagedDirectory createManagedDirectory( ManagedDirectory managedDirectory, SecuritySession securitySession) throws BaseTeamsException;

	void deleteManagedDirectory( TeamsIdentifier managedDirectoryId, SecuritySession securityToken) throws BaseTeamsException;

	void updateManagedDirectory( ManagedDirectory managedDirectory, SecuritySession securityToken) throws BaseTeamsException;

	/**
	 * Returns a String, unlike stageContentToFileName, where the caller supplies the file name.
	 */
	String stageContent( byte[] content, TeamsIdentifier managedDirectoryId, SecuritySession securityToken) throws BaseTeamsException;

	void stageContentToFileName(byte[] content, String fileName, TeamsIdentifier managedDirectoryId, SecuritySession securityToken) throws BaseTeamsException;

	/**
	 * Carries no content, only the directory id; the ManagedDirectory record has a matching
	 * contentStaged flag.
	 */
	void contentStaged(TeamsIdentifier managedDirectoryId, SecuritySession securityToken) throws BaseTeamsException;

	void stageDocument(Document document, String fileName, TeamsIdentifier managedDirectoryId, SecuritySession securitySession) throws BaseTeamsException;

	void stageAssets(List<AssetIdentifier> assetIdentifiers, TeamsIdentifier managedDirectoryId, SecuritySession securitySession) throws BaseTeamsException;

	String[] retrieveFiles(TeamsIdentifier managedDirectoryId, boolean recusive, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Uses the boxed Long that ManagedDirectory stores as its jobId.
	 */
	ManagedDirectory retrieveManagedDirectoryByJobId( Long jobId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes an AssetIdentifierArray rather than the List that stageAssets takes, plus an isProxy
	 * flag.
	 */
	void raiseAsyncStageVideoMessage( AssetIdentifierArray assetIdentifierArray, TeamsIdentifier managedDirectoryId, boolean isProxy, SecuritySession securitySession ) throws BaseTeamsException;

}
