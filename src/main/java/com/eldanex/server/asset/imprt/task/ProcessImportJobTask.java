package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.NameValue;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.Link;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.SaveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.AssetImportInterceptor;
import com.eldanex.server.asset.links.task.AddOrUpdateLinkAssignmentsTask;
import com.eldanex.server.asset.metadata.task.SaveIndividualAssetMetadataTask;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.task.SaveNewAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.task.UpdateCoreAssetAttributesTask;
import com.eldanex.server.asset.vocabulary.task.AssignTermsToAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.AppendChildrenTask;
import com.eldanex.server.container.util.ContainerHelper;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.content.task.SetFullTextContentTask;
import com.eldanex.server.reviewjob.task.AddAssetsToReviewJobTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.xml.asset.AssetXmlParser;
import com.weldero.server.job.task.SaveJobAssetsTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This task handles the process of importing an ImportJob from start to finish. It also handles transforming binary data from import into
 * fully initialized asset entities, and all of the work initializing and transforming assets is delegated to ImportTaskHelper.
 */
public class ProcessImportJobTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(ProcessImportJobTask.class);

	private ImportJob _importJob;
	private File _importXmlFile;
	private ImportJobWrapper _importJobWrapper;
	private List<ContentInfoEntity> _savedContentList;
	private List<TeamsIdentifier> _savedRenditionIdList;
	private AssetImportResult _importResult = new AssetImportResult();
	private File _workingDir;
	private String _workingDirCanonicalPath;

	/**
	 * Create a new task for processing a single import job
	 * 
	 * @param job
	 */
	public ProcessImportJobTask(ImportJob job) {
		_importJob = job;
	}

	/**
	 * We validate the ImportJob. In the validation process we make sure that the XML import file for the job exists at the appropriate
	 * location; if it is not found, we wait and check again a few times before giving up and failing.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("job", _importJob);
		// A job must supply an XML file path, a non-empty import asset list, or both. When both
		// are given, the listed assets are appended after the ones parsed from the XML.
		super.assertParameter("job", _importJob.getImportXmlFilePath() != null || (_importJob.getImportAssetList() != null && !_importJob.getImportAssetList().isEmpty()), "No XML or source assets for import job");
		if (_importJob.getImportXmlFilePath() != null) {
			if (log.isDebugEnabled()) {
				log.debug("Looking for XML file " + _importJob.getImportXmlFilePath());
			    log.debug("Root content area = " + _importJob.getRootContentDirectory());
			}
			File xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getImportXmlFilePath()));
			int attempts = 0;
			// Each pass tries the path as given, then resolves it against the named content area
			// or the root content directory, falling back to the server home directory. The
			// attempt count rises only when every candidate is missing.
			while (!xml.exists() && attempts < 5) {
				log.debug("XML file not found at path - assuming a relative path from the root location");
				xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getImportXmlFilePath()));
				if (xml.exists()) {
					log.debug("Located XML file: " + xml.getAbsolutePath());
				} else {
					if (_importJob.getRootContentNamedArea() != null) {
						// The named area is looked up again on every pass. If the area name is not
						// in the map, path is null and the resolved file depends on how a null
						// parent is handled.
						Map<String, String> areaMap = new GetNamedContentAreasMapTask().execute(request, session).getResultObject();
						String path = areaMap.get(_importJob.getRootContentNamedArea());
						xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path),
								FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getImportXmlFilePath()));
					} else if (_importJob.getRootContentDirectory() != null) {
						File parent = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getRootContentDirectory()));
						if (!parent.exists()) {
							parent = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.TEAMS_HOME_DIR),
									FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getRootContentDirectory()));
						}
						xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(parent),
								FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getImportXmlFilePath()));
						if (!xml.exists()) {
							xml = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.TEAMS_HOME_DIR),
									FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getImportXmlFilePath()));
						}
					}
				}
				if (!xml.exists()) {
					// Wait again and attempt to find the file
					attempts++;
					// Sleeps grow with the square of the attempt count, 500 ms × n², giving 500,
					// 2000, 4500, 8000 and 12500 ms over the five attempts, about 27.5 seconds in
					// all before validation gives up.
					int pause = (500 * attempts * attempts); // Waits 0.5 sec, 2 sec,
					// 4.5 sec, 8 sec,
					// 12.5 sec
					log.info("Could not locate XML file for import.  Will wait: " + pause + " milliseconds and try again.");
					try {
						Thread.sleep(pause);
					} catch (InterruptedException e) {
						throw new BaseTeamsException("ERROR_WAITING_ON_IMPORT_FILE", "Error waiting for import file.", e);
					}
				}
			}
			// If we couldn't find the file then don't continue.
			super.assertParameter("job.importXmlFilePath", xml.exists(), "Unable to find specified XML file at " + _importJob.getImportXmlFilePath());
			_importXmlFile = xml;
		}

	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		if (log.isDebugEnabled()) {
			log.debug("Processing job " + _importJob.toString());
		}

		TaskResult result = new TaskResult<AssetImportResult>();

		try {
			// If this job didn't own an ImportJob in the DB yet then create one
			// now.
			if (_importJob.getImportJobId() == null) {
				createImportJob(request, session);
			}
			if (log.isDebugEnabled()) {
				log.debug("Import job id = " + _importJob.getImportJobId().asString());
			}

			// Send an Event indicating the job is starting
			sendJobStartedEvent(session);

			// We parse the XML in this job to gain a list of ImportAsset objects.
			// We'll then turn that into an ImportJobWrapper for additional
			// assistance.
			ContainerHelper.validateContainers(request, _importJob.getContainerIds(), session);

			// The "raw" asset list obtained from the XML and/or the job
			List<ImportAsset> importAssetList;

			// The working directory is created after createImportJob, so the job id is set by
			// then. When createImportJob has run, this replaces the directory it assigned.
			_workingDir = ImportTaskHelper.createImportWorkingDirectory(request, session, _importJob.getImportJobId().getTeamsNumberId());

			// This must run after the working directory exists, because a job without a root
			// content area defaults to that directory.
			initRootContentDir(request, session);

			if (_importXmlFile != null) {
				log.debug("Parsing XML file...");
				List<ImportAsset> parsedAssets = AssetXmlParser.parseAssetXmlForImport(_importXmlFile, _importJob.isStripXmlProcessingInstructions(), session);
				if (_importJob.getImportAssetList() != null)
					parsedAssets.addAll(_importJob.getImportAssetList());
				importAssetList = parsedAssets;

				/*
				 * SANITIZE AND VALIDATE ASSET FILENAME
				 */
				if (importAssetList != null && importAssetList.size() > 0) {
					for (ImportAsset importAsset : importAssetList) {
						// In this branch sanitizing covers the parsed assets and any listed assets
						// appended to them. A job with no XML sanitizes its listed assets below.
						FilenameSanitizer.getInstance().sanitizeFilename(importAsset, _importJob.getRootContentDirectory());
					}
				}
			} else {
				importAssetList = _importJob.getImportAssetList();
				if (importAssetList != null) {
					for (ImportAsset importAsset : importAssetList) {
						FilenameSanitizer.getInstance().sanitizeFilename(importAsset, _importJob.getRootContentDirectory());
					}
				}
			}

			_importJobWrapper = new ImportJobWrapper(_importJob, request, session);

			// Initialize metadata
			ImportTaskHelper.initializeMetadata(importAssetList, _importJob.getDefaultAssetTemplate());

			// Perform initial pass initialization of asset objects.
			ImportTaskHelper.initializeAssets(importAssetList, _importJobWrapper);

			// Perform any necessary transformations.
			ImportTaskHelper.transformAssets(_importJobWrapper, _workingDir);

			// Next, we save all the unsaved AssetEntity objects. This
			// generates the DB ids for the assets.
			saveAssetEntities(_importJobWrapper);

			/*
			 * A class named in the system settings that implements the AssetImportInterceptor interface is given the list of
			 * newly-assembled assets to examine, after all permissions have been granted and before any content is saved.
			 */
			grantAllPermissions(_importJobWrapper.getAllAssetList());
			loadAndProcessExternalAssetInterceptor(_importJobWrapper.getAllAssetEntities(), request, session);

			// From this point on, we can't fail without attempting to clean up
			// saved content.

			// We now have the asset ids of the assets. Allow this
			// information to
			// be returned as part of the response now.
			result.setResultObject(_importResult);

			// Save content
			saveAssetContent(_importJobWrapper.getAllAssetEntities(), request, session);

			// Save renditions
			saveAssetRenditions(_importJobWrapper.getAllAssetEntities(), request, session);

			// Save full-text content
			saveFullTextContent(_importJobWrapper.getAllAssetEntities(), request, session);

			// Save metadata
			saveMetadata(_importJobWrapper.getAllAssetEntities(), request, session);

			// Save vocab terms
			saveVocabTerms(_importJobWrapper.getAllAssetEntities(), request, session);

			// Save security policies
			saveSecurityPolicies(_importJobWrapper);

			// Assign links
			if (_importJob.getAllowLinkCreation()) {
				Collection<Link> links = ImportTaskHelper.collectAndPrepareLinksForSaving(_importJobWrapper);
				if (links != null && !links.isEmpty()) {
					saveLinks(request, session, _importJobWrapper, links);
				}
			}

			// Update checked out assets
			if (!_importJobWrapper.getCheckinAssetList().isEmpty()) {
				completeCheckin(_importJobWrapper, request, session);
			}

			// Set the assets to their final state
			performFinalAssetUpdate(_importJobWrapper.getAllAssetEntities(), request, session);

			// Container inserts occur after assets are in a NORMAL state
			insertAssetsIntoContainers(_importJobWrapper, request, session);

			// Add assets to the review job, if any review job is assigned
			insertAssetsIntoReviewJob(_importJobWrapper, request, session);

			// We've completed the process. Package up and return information
			// about all the assets that were
			// created.
			populateImportResults(_importJobWrapper.getAllAssetEntities());

			// Persist a JOB_ASSETS record for easy tracking.
			saveJobAssets(_importJobWrapper.getAllAssetEntities(), _importJobWrapper.getImportJob().getImportJobId().asLong(), request, session);

			//check if the asset is attach content checkin and send workflow event.
			TeamsIdentifier eventId = null;
			// The workflow event for the whole job is chosen from the first asset alone, so a job
			// mixing check-ins and new assets sends one event type for all. An empty asset list
			// throws here, after every save has already happened, and the catch block then deletes
			// the saved content.
			if (_importJobWrapper.getAllAssetList().get(0).isAttachContentCheckin()) {
				eventId = WorkflowEvents.ATTACH_CONTENT_WF;
			} else if (_importJobWrapper.getAllAssetList().get(0).getAssetEntity().getAsset().getVersion() > 1) {
				eventId = WorkflowEvents.ASSET_CHECKIN_WF;
			} else {
				eventId = WorkflowEvents.ADD_ASSET_WF;
			}
			// Send asset created workflow event
			sendAssetImportedEvents(_importJobWrapper.getAllAssetEntities(), eventId, session);
		} catch (Throwable t) {
			// We cannot exit a catch clause without attempting to clean up
			// saved content.
			// For each op, run delete on everything that was saved.
			log.error("Import failed, cleaning up content");
			try {
				deleteSavedContent(request, session);
			} catch (Throwable t2) {
				log.error("Unable to cleanly delete saved content: " + t2, t2);
			}
			// Result code 2 marks a failed job. A non-Teams throwable is wrapped so callers only
			// ever see BaseTeamsException from this method.
			if (t instanceof BaseTeamsException) {
				_importResult.setAggregateException((BaseTeamsException) t);
				_importResult.setResultCode(2);
				throw (BaseTeamsException) t;
			}
			BaseTeamsException baseTeamsException = new BaseTeamsException("message.error.common.internal-processing-error",
					"Import failed: " + t, t);
			_importResult.setAggregateException(baseTeamsException);
			_importResult.setResultCode(2);
			throw baseTeamsException;
		} finally {
			// The finished event runs on success and on failure alike. On failure the success map
			// is usually still null, so every wrapped asset is counted as failed.
			sendJobFinishedEvent(request, session);

			// The wrapper is null when failure came before it was built, and in that case no
			// assets were checked out here.
			if (_importJobWrapper != null) {
				//unlock checked out assets
				unlockAssets(_importJobWrapper.getAllAssetList(), session, request);
			}
		}
		log.trace("<<executeTask()");
		return result;
	}

	/**
	 * helper method used to unlock checked out assets
	 *
	 * @param assetList
	 * @param session
	 * @param request
	 */
	private void unlockAssets(List<ImportAssetWrapper> assetList, SecuritySession session, TaskRequest request) {
		log.trace(">>unlockAssets");
		if (assetList != null) {
			List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
			AssetEntity assetEntity;
			for (ImportAssetWrapper importAssetWrapper : assetList) {
				assetEntity = importAssetWrapper.getCheckedOutAssetEntity();
				if (assetEntity != null) {
					assetIds.add(assetEntity.getAsset().getAssetId());
				}
			}
			if (assetIds.size() > 0) {
				UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(assetIds.toArray(new AssetIdentifier[0]));
				// The request is shared, so switching it to continue-on-error also affects any
				// task that later runs with the same request.
				request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
				try {
					unlockAssetsTask.execute(request, session);
				} catch (BaseTeamsException bte) {
					log.warn("Unable to unlock assets: " + bte);
					LogUtils.logException(bte, null, false);
					//swallow the exception and log the warning
				}
			}
		}
		log.trace("<<unlockAssets");
	}/* unlockAssets */

	private void insertAssetsIntoContainers(ImportJobWrapper importJobWrapper, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		ImportJob importJob = importJobWrapper.getImportJob();
		List<AssetIdentifier> containerIds = importJob.getContainerIds();
		if (containerIds != null && containerIds.size() > 0) {
			NestedTreeUtils.UoiList childIds = new NestedTreeUtils.UoiList();
			List<AssetEntity> assetList = importJobWrapper.getAllAssetEntities();
			for (AssetEntity assetEntity : assetList) {
				childIds.add(assetEntity.getEntityId());
			}
			// Append the new assets to each teams container
			for (TeamsIdentifier containerId : containerIds) {
				AppendChildrenTask appendChildrenTask = new AppendChildrenTask(childIds, containerId, true);
				appendChildrenTask.execute(request, session);
			}
		}
	}

	private void saveFullTextContent(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveFullTextContent()");
		// The list is copied so that entries can be filtered out without changing the caller's
		// list. A missing, absent or zero-length text file is skipped rather than failing the
		// import.
		ArrayList<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>(allAssets);
		ListIterator<AssetEntity> assetIter = assetsWithContent.listIterator();
		while (assetIter.hasNext()) {
			AssetEntity ae = assetIter.next();
			if (ae.getImportTextContentPath() == null) {
				assetIter.remove();
				continue;
			}
			File textFile = new File(ae.getImportTextContentPath());
			if (!textFile.exists()) {
				log.error("Unable to find text content file " + textFile.getAbsolutePath() + " for asset " + ae.getAsset().getAssetId());
				assetIter.remove();
				continue;
			}
			if (textFile.length() == 0l) {
				log.warn("Text content file " + textFile.getAbsolutePath() + " for asset " + ae.getAsset().getAssetId() + " has zero length");
				assetIter.remove();
				continue;
			}
		}
		// If we have content to save, then...
		if (!assetsWithContent.isEmpty()) {
			// One task instance is reused across assets, and its content id and file are reset
			// before each call.
			SetFullTextContentTask ftTask = new SetFullTextContentTask();
			for (AssetEntity ae : assetsWithContent) {
				ContentInfo masterContent = ae.getAsset().getMasterContentInfo();
				if (masterContent == null) {
					log.warn("Asset " + ae.getAsset().getAssetId() + " has a full-text content file set but the asset has no master content."
							+ " Unable to save full-text content for this asset.");
					continue;
				}
				ftTask.setContentObjectId(masterContent.getId());
				ftTask.setFullTextContentFile(new File(ae.getImportTextContentPath()));
				if (!ftTask.execute(request, session).isResultSuccessful()) {
					throw new BaseTeamsException("message.error.import.save-fulltext-content-failed", "Unable to save full-text content file "
							+ ae.getImportTextContentPath() + " for asset " + ae.getAsset().getAssetId(), ae.getAsset().getAssetId());
				}
			}
		}
		log.trace("<<saveFullTextContent()");
	}

	private void initRootContentDir(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Confirm the root content area
		if (_importJob.getRootContentNamedArea() != null) {
			// Retrieve the named content area
			Map<String, String> areaMap = new GetNamedContentAreasMapTask().execute(request, session).getResultObject();
			String path = areaMap.get(_importJob.getRootContentNamedArea());
			_importJob.setRootContentDirectory(path);
			if (log.isDebugEnabled())
				log.debug("Set root content directory = " + _importJob.getRootContentDirectory() + " for named area "
						+ _importJob.getRootContentNamedArea());
		} else if (_importJob.getRootContentDirectory() == null) {
			// Default to our import working directory if no root content area
			_importJob.setRootContentDirectory(_workingDir.getAbsolutePath());
		} else {
			// Root content area specified explicitly. If relative, search the
			// server.
			File dir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_importJob.getRootContentDirectory()));
			if (!dir.exists()) {
				dir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(TeamsConstants.TEAMS_HOME_DIR),
						FilenameConflictUtils.validateFilenameForPathTraversal(_importJob.getRootContentDirectory()));
				if (!dir.exists()) {
					log.warn("Server content directory not found " + _importJob.getRootContentDirectory());
				} else {
					_importJob.setRootContentDirectory(dir.getAbsolutePath());
				}
			} else {
				_importJob.setRootContentDirectory(dir.getAbsolutePath());
			}
		}
	}

	private void completeCheckin(ImportJobWrapper importJobWrapper, TaskRequest request, SecuritySession session) {
		log.trace(">>completeCheckin()");
		UpdateCoreAssetAttributesTask updateTask;
		UnlockAssetContentTask unlockContentTask;
		AssetEntity coEntity;
		Iterator<ImportAssetWrapper> wrappers = importJobWrapper.getCheckinAssetList().iterator();
		while (wrappers.hasNext()) {
			updateTask = new UpdateCoreAssetAttributesTask(null);
			unlockContentTask = new UnlockAssetContentTask((AssetEntity[]) null);
			ImportAssetWrapper wrapper = wrappers.next();
			coEntity = wrapper.getCheckedOutAssetEntity();

			// We release the content lock here; the asset lock is dropped separately after the import completes.
			if (!wrapper.isAttachContentCheckin()) {
				try {
					// A content lock held by any other user is refused by throwing a
					// LockException. That exception, like any other failure for this asset, is
					// only logged, and the loop goes on with the next asset. A null lock user
					// gives a NullPointerException, which is not caught.
					if (!coEntity.getAsset().getContentLockStateUserId().equals(session.getUserId())) {
						LockFailedData lockFailedData = new LockFailedData(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
								new LockDetails(coEntity.getAsset().getAssetId(), coEntity.getAsset().getContentLockStateUserId(),
										coEntity.getAsset().getContentLockStateLastUpdateDate(), "CONTENT_LOCK"));
						throw new LockException(lockFailedData);
					}
					unlockContentTask.setAssets(coEntity.asArray());
					unlockContentTask.execute(request, session);
					log.debug("Content unlocked.");
					// Update the co object
					coEntity.getAsset().setLatestVersion(false);
					updateTask.setAssets(coEntity.asArray());
					updateTask.execute(request, session);
				} catch (BaseTeamsException bte) {
					log.warn("An error occurred while updating the checked out asset " + coEntity.getAsset().getAssetId() + ": " + bte);
					LogUtils.logException(bte, null, false);
				}
			}
		}
		log.trace("<<completeCheckin()");
	}

	private void saveAssetEntities(ImportJobWrapper jobWrapper) throws BaseTeamsException {
		log.trace(">>saveAssetEntities()");
		// Just save a list of all the unsaved entities. They're already connected
		// to their ImportAssetWrappers, so
		// we can use that to get the DB ids.
		List<ImportAssetWrapper> wrapperList = jobWrapper.getAllAssetList();
		List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>(wrapperList.size());
		Iterator<ImportAssetWrapper> wrappers = wrapperList.iterator();
		while (wrappers.hasNext()) {
			ImportAssetWrapper wrapper = wrappers.next();
			// Attach-content check-ins reuse an existing asset, so they are not saved as new
			// entities.
			if (!wrapper.isAttachContentCheckin())
				assetEntityList.add(wrapper.getAssetEntity());
		}
		if (!assetEntityList.isEmpty()) {
			log.debug("Saving new assets...");
			TaskResult result = new SaveNewAssetsTask(assetEntityList).execute(jobWrapper.getRequest(), jobWrapper.getSession());
			if (!result.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create assets");
			}
		}
		log.trace("<<saveAssetEntities()");
	}

	private void createImportJob(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug("Creating import job...");
		CreateImportJobTask createTask = new CreateImportJobTask();
		TaskResult res = createTask.execute(request, session);
		if (!res.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.import.create-job-failed", "Could not create import job");
		}
		ImportJob createdJob = (ImportJob) res.getResultObject();

		// Copy the id of the created job onto the current job
		// and the import result.
		_importJob.setImportJobId(createdJob.getImportJobId());
		_importResult.setImportJobId(createdJob.getImportJobId());
		_workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(createdJob.getRootContentDirectory())); // The
		// root
		// content
		// area
		// of
		// the
		// created
		// job
	}

	/**
	 * We grant all permissions up front to all the assets we import, so that the assets created can be processed in one pass without
	 * permission checks getting in the way.
	 * 
	 * @param allAssets
	 */
	private void grantAllPermissions(List<ImportAssetWrapper> allAssets) {
		Iterator<ImportAssetWrapper> assets = allAssets.iterator();
		while (assets.hasNext()) {
			assets.next().getAssetEntity().getAsset().setAccessControlDescriptor(new AccessControlDescriptor(true));
		}
	}

	private void saveAssetRenditions(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveAssetRenditions()");
		ArrayList<AssetEntity> assetsWithRenditions = new ArrayList<AssetEntity>(allAssets);
		ListIterator<AssetEntity> assetIter = assetsWithRenditions.listIterator();
		Asset asset;
		RenditionContentInfo rendInfo;
		while (assetIter.hasNext()) {
			asset = assetIter.next().getAsset();
			rendInfo = asset.getRenditionContent();
			// An asset is kept only if it has at least one of thumbnail, preview or Mac resource
			// content. Only thumbnail and preview ids are recorded for cleanup.
			if ((rendInfo == null) || (rendInfo.getThumbnailContent() == null && rendInfo.getPreviewContent() == null && rendInfo
					.getMacResourceContent() == null)) {
				assetIter.remove();
			}
		}
		// If we have content to save, then...
		if (!assetsWithRenditions.isEmpty()) {
			SaveRenditionContentInfoTask saveContentTask = new SaveRenditionContentInfoTask(assetsWithRenditions);
			saveContentTask.setUpdateAssetEntities(false);
			saveContentTask.setUpdateMetadataFlag(false);
			TaskResult saveRes = saveContentTask.execute(request, session);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.content.store-content-failed", "Rendition save failed");
			}
			log.debug("Renditions saved successfully.");
			if (_savedRenditionIdList == null)
				_savedRenditionIdList = new ArrayList<TeamsIdentifier>();
			Iterator<AssetEntity> assets = assetsWithRenditions.iterator();
			while (assets.hasNext()) {
				rendInfo = assets.next().getAsset().getRenditionContent();
				if (rendInfo.getThumbnailContent() != null)
					_savedRenditionIdList.add(rendInfo.getThumbnailContent().getId());
				if (rendInfo.getPreviewContent() != null)
					_savedRenditionIdList.add(rendInfo.getPreviewContent().getId());
			}
		}
		log.trace("<<saveAssetRenditions()");
	}

	private void sendAssetImportedEvents(List<AssetEntity> allAssets, TeamsIdentifier eventId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendAssetImportedEvents()");
		List<Event> events = new ArrayList<Event>();
		Asset asset;
		Event event;
		AssetContentInfo contentInfo;
		Iterator<AssetEntity> assets = allAssets.iterator();
		while (assets.hasNext()) {
			asset = assets.next().getAsset();
			// Shortcut assets never raise an imported workflow event.
			if ("SHORTCUT".equalsIgnoreCase(asset.getContentType())) {
				continue;
			}
			NameValue[] nv;
			contentInfo = asset.getAssetContentInfo();
			if (contentInfo == null || contentInfo.getMasterContent() == null) {
				nv = new NameValue[1];
				nv[0] = new NameValue("Metadata Only", "Y");
			} else {
				nv = new NameValue[5];
				nv[0] = new NameValue("Master Name", contentInfo.getMasterContent().getName());
				nv[1] = new NameValue("Master Mime", contentInfo.getMasterContent().getMimeType());
				nv[2] = new NameValue("LOGICAL_UOI_ID", asset.getOriginalAssetId().toString());
				nv[3] = new NameValue("CONTENT_TYPE", asset.getContentType());
				nv[4] = new NameValue("Content Size", asset.getContentSize().toString());
			}
			event = new Event(EventConstants.EventContextType.WORKFLOW, 4, eventId, nv);
			event.setObjectType("ASSET");
			event.setObjectName(asset.getName());
			event.setObjectId(asset.getAssetId().asString());
			events.add(event);
		}
		if (events != null && events.size() > 0) {
			EventPublisher.sendTeamsEvents(events.toArray(new Event[0]), true, session);
		}
		log.trace("<<sendAssetImportedEvents()");
	}

	private void populateImportResults(List<AssetEntity> allAssets) {
		log.trace(">>populateImportResults()");
		// With load factor 1 and capacity equal to the asset count, all entries fit without
		// rehashing. Assets with a local reference id are keyed by it, and all others by their own
		// asset id string.
		Map<String, AssetIdentifier> successMap = new HashMap<String, AssetIdentifier>(allAssets.size(), 1); // Use an entry for each asset
		Iterator<AssetEntity> assets = allAssets.iterator();
		while (assets.hasNext()) {
			AssetEntity asset = assets.next();
			AssetIdentifier assetId = asset.getAsset().getAssetId();
			if (asset.getImportLocalReferenceId() == null) {
				successMap.put(assetId.asString(), assetId);
			} else {
				successMap.put(asset.getImportLocalReferenceId(), assetId);
			}
		}
		_importResult.setSuccessfulAssetIdMap(successMap);
		_importResult.setJobFailed(false);
		_importResult.setImportJobId(_importJob.getImportJobId());
		log.trace("<<populateImportResults()");
	}

	private void sendJobStartedEvent(SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendJobStartedEvent()");
		Event event = new Event(EventConstants.EventContextType.INFO, 5, EventConstants.IMPORT_JOB_STARTED_EVENT_ID);
		event.setObjectType("JOB");
		event.setObjectId(_importJob.getImportJobId().asString());
		event.setObjectName("Import " + _importJob.getImportJobId().asString());
		event.setMessage("Starting import job");
		EventPublisher.sendTeamsEvent(event, false, session);
		log.trace("<<sendJobStartedEvent()");
	}

	private void sendJobFinishedEvent(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendJobFinishedEvent()");
		int numSuccessful = 0;
		if (_importResult.getSuccessfulAssetIdMap() != null) {
			numSuccessful = _importResult.getSuccessfulAssetIdMap().size();
		}
		int numFailed = 0;
		if (_importJobWrapper != null && _importJobWrapper.getAllAssetList() != null) {
			// This count reaches zero only after populateImportResults has filled the success map.
			numFailed = _importJobWrapper.getAllAssetList().size() - numSuccessful;
		}
		ImportTaskHelper.sendImportCompletedEvent(_importResult, numSuccessful, numFailed, _importJob, session);
		log.trace("<<sendJobFinishedEvent()");
	}

	private void saveMetadata(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveMetadata()");

		ArrayList<AssetEntity> assetsWithMeta = new ArrayList<AssetEntity>(allAssets);
		ListIterator<AssetEntity> assetIter = assetsWithMeta.listIterator();
		Asset asset;
		SaveIndividualAssetMetadataTask metaTask;
		while (assetIter.hasNext()) {
			asset = assetIter.next().getAsset();
			if (asset.getMetadata() == null || !asset.getMetadata().containsFields()) {
				assetIter.remove();
			}
		}
		// If we have metadata to save, then...
		if (!assetsWithMeta.isEmpty()) {
			// Use an event-suppressed copy of the request for the call to SaveMetadata
			boolean origEventSuppressed = request.isEventSendingSuppressed();
			// The metadata save runs with events suppressed on a copy of the request. Restoring
			// the flag on the original request leaves it unchanged, because only the copy was
			// modified.
			TaskRequest requestCopy = (TaskRequest) request.clone();
			requestCopy.setEventSendingSuppressed(true);
			// Do not cascade metadata changes when the flag is false
			metaTask = new SaveIndividualAssetMetadataTask(assetsWithMeta);
			metaTask.setUpdateMetadataFlag(false);
			metaTask.setApplyImportValidationRules(true);
			metaTask.setImportRequest(true);
			metaTask.setUpdateAssetEntities(false);
			TaskResult saveRes = metaTask.execute(requestCopy, session);
			request.setEventSendingSuppressed(origEventSuppressed);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.asset.cannot-save-metadata", "Metadata assignment failed");
			}
			log.debug("Metadata saved successfully.");
		}
		log.trace("<<saveMetadata()");
	}

	private void saveVocabTerms(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveVocabTerms()");

		ArrayList<AssetEntity> assetsWithTerms = new ArrayList<AssetEntity>(allAssets);
		ListIterator<AssetEntity> assetIter = assetsWithTerms.listIterator();
		Asset asset;
		AssignTermsToAssetsTask task;
		while (assetIter.hasNext()) {
			asset = assetIter.next().getAsset();
			if ((asset.getVocabTermList() == null) || asset.getVocabTermList().isEmpty())
				assetIter.remove();
		}
		// If we have terms to save, then...
		if (!assetsWithTerms.isEmpty()) {
			task = new AssignTermsToAssetsTask(assetsWithTerms);
			task.setUpdateMetadataFlag(false);
			TaskResult saveRes = task.execute(request, session);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.vocabulary.unable-to-assign-terms", "Term assignment failed");
			}
			log.debug("Vocab terms assigned successfully.");
		}
		log.trace("<<saveVocabTerms()");
	}

	private void saveSecurityPolicies(ImportJobWrapper jobWrapper) throws BaseTeamsException {
		log.trace(">>saveSecurityPolicies()");
		// Assign security policies
		AssignSecurityPolicesToNewAssetsTask task = new AssignSecurityPolicesToNewAssetsTask(jobWrapper.getAllAssetEntities());
		task.setUpdateAssetEntities(false);
		task.setUpdateMetadataFlag(false);

		TaskResult polResult = task.execute(jobWrapper.getRequest(), jobWrapper.getSession());
		// A failed policy assignment fails the import.
		if (polResult.isResultSuccessful()) {
			log.debug("All security policies successfully assigned");
		} else {
			throw new BaseTeamsException("message.error.assigning-security-policies", "Security policy assignment failed");
		}
		log.trace("<<saveSecurityPolicies()");
	}

	private void saveLinks(TaskRequest request, SecuritySession session, ImportJobWrapper jobWrapper, Collection<Link> links)
			throws BaseTeamsException {
		// We must pass the full AssetEntity of each link source asset to the back end.
		// A source asset might not be part of this import. The IDs of such additional source assets were collected
		// earlier, so we retrieve them from the DB, append these entities to our main list of assets and then call the task.
		List<AssetEntity> assetsToLink = new ArrayList<AssetEntity>(jobWrapper.getAllAssetEntities());
		Set<AssetIdentifier> additionalIds = jobWrapper.getAdditionalSourceAssetIdsOfLinks();
		if (additionalIds != null && !additionalIds.isEmpty()) {
			List<AssetIdentifier> idList = new ArrayList<AssetIdentifier>(additionalIds);
			RetrieveAssetsTask retTask = new RetrieveAssetsTask(idList);
			TaskResult retResult = retTask.execute(request, session);
			if (!retResult.isResultSuccessful()) {
				log.error("Unable to retrieve additional link source assets");
				BaseTeamsException bte = new BaseTeamsException("message.error.asset.links.add-links-failed",
						"Unable to retrieve assets for linking during import");
				bte.setFailedUnitIdCol(idList);
				throw bte;
			}
			AssetEntity[] additionalAssets = (AssetEntity[]) retResult.getResultObject();
			assetsToLink.addAll(Arrays.asList(additionalAssets));
		}
		AddOrUpdateLinkAssignmentsTask linksTask = new AddOrUpdateLinkAssignmentsTask(assetsToLink, links);
		// Locks are ignored because the imported assets are still locked by this import at this
		// point.
		linksTask.setIgnoreLocks(true); // Assets in the import process are locked
		TaskResult result = linksTask.execute(request, session);
		if (result.isResultSuccessful()) {
			log.debug("All links successfully added.");
		} else {
			throw new BaseTeamsException("message.error.asset.links.add-links-failed", "Unable to save links");
		}
	}

	private void insertAssetsIntoReviewJob(ImportJobWrapper importJobWrapper, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		ImportJob importJob = importJobWrapper.getImportJob();
		TeamsIdentifier reviewJobId = importJob.getReviewJobId();
		TeamsIdentifier reviewTaskId = importJob.getReviewTaskId();
		if (reviewJobId != null || reviewTaskId != null) {
			// Add the new assets to this review job.
			List<AssetEntity> assetList = importJobWrapper.getAllAssetEntities();
			AddAssetsToReviewJobTask task = new AddAssetsToReviewJobTask(reviewJobId, reviewTaskId, assetList);
			task.execute(request, session);
		}
	}

	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session) {
		super.taskFailed(request, session);
	}

	private void saveAssetContent(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveAssetContent()");
		ArrayList<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>(allAssets);
		ListIterator<AssetEntity> assetIter = assetsWithContent.listIterator();
		Asset asset;
		while (assetIter.hasNext()) {
			asset = assetIter.next().getAsset();
			if (asset.getAssetContentInfo() == null || asset.getAssetContentInfo().getMasterContent() == null) {
				assetIter.remove();
			} else {
				updateMoveContentFlag(asset.getAssetContentInfo());
			}
		}
		// If we have content to save, then...
		if (!assetsWithContent.isEmpty()) {
			SaveAssetContentInfoTask saveContentTask = new SaveAssetContentInfoTask(assetsWithContent);
			saveContentTask.setUpdateAssetEntities(false);
			saveContentTask.setUpdateMetadataFlag(false);
			saveContentTask.setFromProcessImportJobTaskBulkImport(true);
			TaskResult saveRes = saveContentTask.execute(request, session);
			if (!saveRes.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.content.store-content-failed", "Content save failed");
			}
			log.debug("Content saved successfully.");
			// Record the saved content so it can be deleted if the import fails
			_savedContentList = (List<ContentInfoEntity>) saveRes.getResultObject();
		}
		log.trace("<<saveAssetContent()");
	}

	// Marks content files that lie inside the working directory as temp files
	private void updateMoveContentFlag(AssetContentInfo assetContentInfo) {
		try {
			if (_workingDirCanonicalPath == null)
				_workingDirCanonicalPath = _workingDir.getCanonicalPath();
			ContentInfo master = assetContentInfo.getMasterContent();
			// Prefix matching on the canonical path marks only files lying under the working
			// directory as temp files. A sibling directory whose name starts with the same text
			// would also match.
			if (master != null && master.getFile() != null && master.getFile().getCanonicalPath().startsWith(_workingDirCanonicalPath))
				master.getContentData().setTempFile(true);
			List<ContentInfo> supportingContentList = assetContentInfo.getSupportingContentList();
			if (supportingContentList != null && !supportingContentList.isEmpty()) {
				for (ContentInfo sup : supportingContentList) {
					if (sup.getFile() != null && sup.getFile().getCanonicalPath().startsWith(_workingDirCanonicalPath))
						sup.getContentData().setTempFile(true);
				}
			}
		} catch (IOException ie) {
			//swallow the exception and log the warning
			log.warn("Unable to determine canonical path for a file: " + ie, ie);
		}
	}

	/**
	 * This method does a final update of all the asset objects. It sets the asset and content states to NORMAL, records the current user
	 * and date as the lock state user and date, and sets the import job id. The update is run with the metadata flag set and without
	 * requiring an asset lock.
	 * 
	 * @param allAssets
	 * @param request
	 * @param session
	 * @throws com.eldanex.common.exception.BaseTeamsException
	 */
	private void performFinalAssetUpdate(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>performFinalAssetUpdate()");
		Iterator<AssetEntity> assets = allAssets.iterator();
		while (assets.hasNext()) {
			Asset asset = assets.next().getAsset();
			// A fresh timestamp is taken for each asset, so dates can differ slightly across one
			// job.
			Date now = new Date();
			asset.setAssetState("NORMAL");
			asset.setAssetLockStateLastUpdateDate(now);
			asset.setAssetLockStateUserId(session.getUserId());
			asset.setContentState("NORMAL");
			asset.setContentLockStateLastUpdateDate(now);
			asset.setContentLockStateUserId(session.getUserId());
			asset.setImportJobId(_importJob.getImportJobId().getTeamsNumberId());
		}
		UpdateCoreAssetAttributesTask updateTask = new UpdateCoreAssetAttributesTask(allAssets);
		// The update runs without an asset lock requirement, and unlike the earlier saves it
		// updates metadata.
		updateTask.setRequiresAssetLock(false);
		updateTask.setUpdateMetadataFlag(true);
		TaskResult updateRes = updateTask.execute(request, session);
		if (updateRes.isResultSuccessful()) {
			log.debug("Asset update completed.");
		} else {
			throw new BaseTeamsException("message.error.asset.cannot-update-asset", "Asset update failed");
		}
		log.trace("<<performFinalAssetUpdate()");
	}

	private void deleteSavedContent(TaskRequest request, SecuritySession session) {

		if (_savedContentList != null) {
			log.info("Cleaning up saved content...");
			request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
			// Deletion continues past individual failures, and its errors are logged rather than
			// rethrown, so cleanup never masks the original exception.
			ContentInfoEntity[] infos = _savedContentList.toArray(new ContentInfoEntity[_savedContentList.size()]);
			try {
				DeleteContentTask dct = new DeleteContentTask(infos, null, true);
				dct.setIgnoreSharedThumbnailAndPreviewCheck(true);
				dct.execute(request, session);
			} catch (BaseTeamsException e) {
				log.warn("Unable to delete content after unsuccesful import: " + e);
			}
		}

		if (_savedRenditionIdList != null) {
			try {
				ContentInfoEntity[] rendEntities = new RetrieveContentInfoTask(_savedRenditionIdList).execute(request, session).getResultObject();
				DeleteContentTask dct = new DeleteContentTask(rendEntities, null, true);
				dct.setIgnoreSharedThumbnailAndPreviewCheck(true);
				dct.execute(request, session);
			} catch (BaseTeamsException e) {
				log.warn("Unable to delete rendition content after unsuccesful import: " + e);
			}
		}
	}

	/*
	 * save the Asset and Job association
	 */
	private void saveJobAssets(List<AssetEntity> allAssets, Long jobId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveJobAssets()");
		if (allAssets != null) {
			List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

			for (AssetEntity assetEntity : allAssets) {
				assetIds.add(assetEntity.getAsset().getAssetId());
			}
			SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(jobId, assetIds);
			saveJobAssetsTask.execute(request, session);
		}
		log.trace("<<saveJobAssets()");
	}/* saveJobAssets */

	@Override
	protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session) {
		super.taskSuccessful(result, request, session);
	}

	/**
	 * This method reads the asset interceptor class name from the system settings and, if one is set, loads the class and calls it.
	 * 
	 * @param allAssets
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void loadAndProcessExternalAssetInterceptor(List<AssetEntity> allAssets, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>LoadAndProcessExternalAssetExamination");

		// An empty asset list never loads the interceptor class.
		if (allAssets == null || allAssets.size() == 0) {
			log.trace("<<<LoadAndProcessExternalAssetExamination. Nothing to do.");
			return;
		}

		String component = "IMPORT";
		String key = "SERVER";
		String name = "ASSET_INTERCEPTOR_CLASS";
		String interceptorClassName = SystemSettingTaskHelper.getSystemSetting(component, key, name);
		if (interceptorClassName == null) {
			log.debug("No asset interceptor class found for IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS. Nothing to do.");
			log.trace("<<<LoadAndProcessExternalAssetExamination. Nothing to do.");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Got asset interceptor class [" + interceptorClassName + "] from tresource.");
		}

		// Load and instantiate the class. If that fails, the setting is assumed
		// to be wrong: throw an exception and abort processing
		AssetImportInterceptor interceptor = null;
		try {
			// A class that cannot be loaded, instantiated or cast stops the import before any
			// content has been saved.
			interceptor = (AssetImportInterceptor) Class.forName(interceptorClassName).newInstance();
		} catch (Exception e) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("Preference", "IMPORT/SERVER/ASSET_INTERCEPTOR_CLASS");
			data.put("Class Name", interceptorClassName);
			throw new BaseTeamsException("message.error.import.cannot-load-interceptor", "Error trying to load asset interceptor class.",
					data, e);
		}

		// Assembly of our list of assets that will be passed into the interceptor
		List<Asset> assetList = new ArrayList<Asset>(allAssets.size());
		for (int i = 0; i < allAssets.size(); i++) {
			AssetEntity assetEntity = allAssets.get(i);
			assetList.add(assetEntity.getAsset());
		}

		// Invoke the interceptor
		log.debug("Calling asset interceptor ...");
		interceptor.examineAssets(assetList, request.getStorageContext(), session);
		log.debug("Call to asset interceptor is complete.");
		log.trace("<<<LoadAndProcessExternalAssetExamination");
		return;

	}/* loadAndProcessExternalAssetInterceptor */

}
