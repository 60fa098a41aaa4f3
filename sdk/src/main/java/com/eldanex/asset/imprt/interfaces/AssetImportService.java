/*
 * Remote business interface for asset imports. It covers creating an import job and then running
 * it by submission, as a legacy run or asynchronously, or directing it into a project or a folder.
 * It also reads back the job's status, its import records and its assets, removes its working
 * directory, starts a file transfer, and lists templates and manages their user groups. Every
 * method takes the caller's SecuritySession and declares BaseTeamsException. A job is passed as an
 * ImportJob object to run it but as a TeamsNumberIdentifier for the later lookups.
 */
package com.eldanex.asset.imprt.interfaces;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.ImportJobStatus;
import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.services.ImportTemplateDataLoadRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.workflow.ProjectIdentifier;
import java.util.List;

/**
 * Remote business interface of AssetImportBean: its business methods as the bean declares them.
 */
public interface AssetImportService
{
	AssetImportResult submitImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException;

	AssetImportResult performLegacyImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException;

	/**
	 * Unlike submitImportJob and performLegacyImportJob, this returns no AssetImportResult, so the
	 * caller gets no import outcome from the call itself.
	 */
	void performAsyncImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes only the session; the ImportJob it returns is the kind of object the submit and import
	 * methods accept.
	 */
	ImportJob createImportJob(SecuritySession session) throws BaseTeamsException;

	AssetImportResult importIntoProject(ImportJob importJob, ProjectIdentifier projectId, SecuritySession session) throws BaseTeamsException;

	AssetImportResult importIntoFolder(ImportJob importJob, AssetIdentifier containerId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns the job's ImportAsset records, whereas retrieveAssetsFromImportJob returns Asset
	 * objects shaped by an AssetDataLoadRequest.
	 */
	List<ImportAsset> retrieveImportAssetsFromImportJob(TeamsNumberIdentifier jobId, SecuritySession session) throws BaseTeamsException;

	List<Asset> retrieveAssetsFromImportJob(TeamsNumberIdentifier jobId, AssetDataLoadRequest dataRequest, SecuritySession session) throws BaseTeamsException;

	void removeImportWorkingDirectory(TeamsNumberIdentifier jobId, SecuritySession session) throws BaseTeamsException;

	ImportJobStatus retrieveImportJobStatus(TeamsNumberIdentifier jobId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Both the scheme and its file ids are passed as single strings.
	 */
	void initiateFileTransfer(TeamsNumberIdentifier jobId, String transferScheme, String transferSchemeFileIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Names the template by an AssetIdentifier and takes a group id array, while the template
	 * retrieval methods below use a TeamsIdentifier.
	 */
	void addUserGroupToImportTemplate(AssetIdentifier templateId, String[] userGroupIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * The request's flags correspond to the metadata, security policies and categories an
	 * ImportTemplate can hold.
	 */
	List<ImportTemplate> retrieveImportTemplates(ImportTemplateDataLoadRequest dataLoadRequest, SecuritySession session) throws BaseTeamsException;

	ImportTemplate retrieveImportTemplateById(TeamsIdentifier importTemplateId, ImportTemplateDataLoadRequest dataLoadRequest, SecuritySession session) throws BaseTeamsException;

	List<String> retrieveAssignedUserGroupsFromImportTemplate(TeamsIdentifier templateId, SecuritySession session) throws BaseTeamsException;

}
