/*
 * Launches a Viki review session for one review-job task on behalf of the task's participant, and
 * returns the launch object that carries the review URL. executeTask validates the task and
 * gathers the asset versions under review. It loads their data and metadata, swaps in preview or
 * PDF renditions where settings ask for them, and checks file extensions. It then advances the
 * task status, maps the participant's roles to a Viki role, creates the session and raises a
 * launch event. The private helpers are called only from executeTask and share no state beyond the
 * task id set at construction and the static description-field list.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.LocaleBundle;
import com.weldero.creativereview.viki.AssetObject;
import com.weldero.creativereview.viki.VikiServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * The task id is the only per-instance state, so each instance launches the session for exactly
 * one task.
 */
public class LaunchAssetReviewSessionTask  extends ReviewJobBaseTask<CreativeReviewLaunchObject>  {

    /**
     * Read once when the class is loaded and never reassigned here, so later preference changes
     * are not seen; entries are expected as comma-separated modelId:fieldId pairs.
     */
    private static String METADATA_FIELDS_FOR_DESCRIPTION = Preferences.getPreference("CREATIVEREVIEW", "VIKI", "METADATA_FIELDS_FOR_DESCRIPTION", "");

    /**
     * Split without trimming, so a space after a comma stays in the next entry and then fails the
     * model-prefix match in setMetaDataFieldsForAssets.
     */
    private static List<String> METADATA_FIELDS_FOR_DESCRIPTION_STRING_LIST = Arrays.asList(METADATA_FIELDS_FOR_DESCRIPTION.split(","));

    private static final Log log = LogFactory.getLog(LaunchAssetReviewSessionTask.class);

    /**
     * Id of the review-job task to launch; validateRequestAndParameters checks it is non-null, and
     * executeTask uses it for every task and asset lookup.
     */
    private TeamsIdentifier _taskId;

    public LaunchAssetReviewSessionTask(TeamsIdentifier taskId)  {
        _taskId = taskId;
    }

    /**
     * Executes the task.
     *
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult<CreativeReviewLaunchObject> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>executeTask()");

        // Retrieve the review task information
        ReviewJobTask task = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
        // These checks run before any asset work, so a missing task, missing participant, wrong
        // task type or wrong user fails fast with its own message.
        if (task == null)
            throw new BaseTeamsException("message.error.reviewjob.task.not-found", "No Review Job task found with id [" + _taskId.asString() + "]");
        if (task.getParticipant() == null)
            throw new BaseTeamsException("message.error.reviewjob.task.invalid", "No participant assigned to task [" + _taskId.asString() + "]");
        // Only review-asset and approve-asset task types may open a session; a null type is
        // rejected too, and calculateRoleId later relies on the type being present.
        if (task.getTaskType() == null || (ReviewJobConstants.TASK_TYPE.REVIEW_ASSET_TASK.getValue() != task.getTaskType().getId() &&
                ReviewJobConstants.TASK_TYPE.APPROVE_ASSET_TASK.getValue() != task.getTaskType().getId()))
            throw new BaseTeamsException("message.error.reviewjob.task.invalid", "Invalid task type for this method for task [" + _taskId.asString() + "]");

        // Only the participant assigned to the task may launch it, compared by the user id of the
        // calling session.
        if (!session.getUserId().equals(task.getParticipant().getUserId()))
            throw new BaseTeamsException("message.error.reviewjob.task.invalid", "Task [" + _taskId.asString() + "] not being executed by participant");
        // Status ids 1000 and 1004 are refused outright; the error message describes them as draft
        // and declined.
        if (task.getTaskStatus().getId() == 1000
                || task.getTaskStatus().getId() == 1004)
            throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Viki review sessions cannot be launched for tasks that are in draft or have been declined");
        
        // Version lookups run under the job's proxy session when one exists, otherwise under the
        // caller's; rendition loads make the same choice, while the locale and asset-data loads
        // always use the caller's session.
        SecuritySession activeSession = session;
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(task.getReviewJobId(), request, session);
        if(proxySession != null){
        	activeSession = proxySession; 
        }
        
        // The caller's locale string becomes the language code that picks multilingual metadata
        // values and is passed on to the Viki session.
        RetrieveLocaleForUserTask retriveLocalTask= new RetrieveLocaleForUserTask();
		
		TaskResult retriveLocalTaskResult = retriveLocalTask.execute(request, session);
		LocaleBundle localeBundle = (LocaleBundle) retriveLocalTaskResult.getResultObject();
		String languageCode = localeBundle.getLocaleString();

		log.trace("Creative Review  Language Code: " + languageCode);

        // now get the assets of the task and collect their original ids
        List<ReviewJobAssetEntity> reviewAssetList = ReviewJobStorageManager.getInstance().retrieveAssetsByTaskId(_taskId, request.getStorageContext());
        // Original ids identify every version chain the task covers; a task with no linked assets
        // is rejected before any version lookup.
        List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();
        if (reviewAssetList != null) {
            for (ReviewJobAssetEntity  rjAssetEntity : reviewAssetList) {
                originalIdList.add(rjAssetEntity.getOriginalId());
            }
        }
        if (originalIdList.isEmpty()) {
            throw new BaseTeamsException("message.error.reviewjob.no-assets-review","This task contains no assets.");
        }
        // The result maps each original id to its list of version entities; the loop below reads
        // each list from its first entry and treats that entry as the latest.
        BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdList);
        TaskResult<Map <TeamsIdentifier, List<AssetEntity> >> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request, activeSession);
        Map <TeamsIdentifier, List<AssetEntity> > versionMap = retrieveVersionsTaskResult.getResultObject();
        // Caps how many versions per asset are sent, counting from the first entry; a setting of 0
        // becomes no cap at all.
        int numberOfPreviousVersionForReview =  SystemSettingTaskHelper.getIntSystemSetting(
        		"CREATIVEREVIEW", 
        		"VIKI", 
        		"NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW", 
        		0);
        if(numberOfPreviousVersionForReview == 0  ) { // 0 means unlimited number of versions
        	numberOfPreviousVersionForReview = Integer.MAX_VALUE;
        }
        List<AssetIdentifier> assetIdsToSendToViki = new ArrayList<AssetIdentifier>();
        // For each task asset, versions are taken from the start of its list until the cap is
        // reached or a version older than the one recorded on the task asset appears. Example: cap
        // 2, recorded version 3, list 5,4,3,2 gives 5 and 4; with no cap it gives 5,4,3 and stops
        // at 2.
        for (ReviewJobAssetEntity  rjAssetEntity : reviewAssetList) {
        	TeamsIdentifier originalId = rjAssetEntity.getOriginalId();
        	int baseVersion = rjAssetEntity.getVersion();
        	List<AssetEntity> versionEntityList = versionMap.get(originalId);
        	// Skip assets for which no versions were found
	        if(versionEntityList == null || versionEntityList.isEmpty() ){
	        	continue;
	        }
        	// With a cap of 1 only the first entry is checked, and it is added only if it is not
        	// older than the recorded version.
        	if(numberOfPreviousVersionForReview == 1) { // this is a special case it will just send the latest version only
        		AssetEntity current = versionEntityList.get(0);
        		if ( baseVersion <= current.getAsset().getVersion()) {
        			assetIdsToSendToViki.add(current.getAsset().getAssetId());
        		}
        	} else {
	        	int numAdded = 0;
	        	for (AssetEntity versionEntity: versionEntityList) {
	        		if ( numAdded < numberOfPreviousVersionForReview && baseVersion <= versionEntity.getAsset().getVersion() ) {
	        			assetIdsToSendToViki.add(versionEntity.getAsset().getAssetId());
	        			numAdded++;
	        		}  else { // we are done, break out of the loop
	        			break;
	        		}
	        	}
        	} 
        }
        
        if (assetIdsToSendToViki.isEmpty()) {
            throw new BaseTeamsException("message.error.reviewjob.no-assets-review","This task contains no assets.");
        }

        // Content info and metadata, including multilingual values, are loaded because the filter
        // below needs master content paths and setMetaDataFieldsForAssets reads field values.
        AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
    	assetDataLoadRequest.setLoadAssetContentInfo(true);
    	assetDataLoadRequest.setLoadMetadata(true);
    	assetDataLoadRequest.setLoadMetadataByModel(true);
    	assetDataLoadRequest.setLoadMultilingualFieldValues(true);
    	
        List<Asset> vikiAssetList = new ArrayList<Asset>();
        RetrieveAssetsAndDataTask retrieveAssetsAndDataTask = new RetrieveAssetsAndDataTask( assetIdsToSendToViki.toArray(new AssetIdentifier[0] ), assetDataLoadRequest);
        TaskResult<AssetEntity[]> assetEntityResult = retrieveAssetsAndDataTask.execute(request, session);
        AssetEntity[] assetEntities = assetEntityResult.getResultObject();
        // Entities without an asset are dropped; if none remain, the launch fails.
        if (assetEntities != null){
            for (AssetEntity assetEntity : assetEntities) {
                if (assetEntity.getAsset() != null) {
                	vikiAssetList.add(assetEntity.getAsset());

                }
            }
        }

        if (vikiAssetList.isEmpty()) {
            throw new BaseTeamsException("message.error.reviewjob.no-assets-review","This task contains no assets.");       	
        }
        
        // Retrieve the renditions for these assets
        List<AssetObject> assetsObjectToVikiList = new ArrayList<AssetObject>();
        List<String> failedAssets = new ArrayList<String>();

        // Four comma-separated settings choose the rendition source. The mime-type lists are
        // checked first, and the content-type lists only when the mime type is in neither; entries
        // are not trimmed.
        List<String> mimeTypeListUsePreviewProxy = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", 
        					"VIKI", 
        					"USE_PREVIEW_PROXY_FOR_MIME_TYPE", "").split(","));
        
        List<String> contentTypeListUseRenditionPDF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW",
        					"VIKI", 
        					"USE_RENDITION_PDF_FOR_CONTENT_TYPE", "").split(","));
        
        List<String> contentTypeListUserPreviewProxy = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", 
        					"VIKI", 
        					"USE_PREVIEW_PROXY_FOR_CONTENT_TYPE", "").split(","));
        
        List<String> mimeTypeListUseRenditionPDF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW",
        					"VIKI", 
        					"USE_RENDITION_PDF_FOR_MIME_TYPE", "").split(","));

        // Deleted assets and assets without a master content path are skipped silently; they never
        // reach Viki and are not reported as failures.
        for (Asset asset: vikiAssetList) {
        	boolean usePreviewProxy = false;
        	boolean useRenditionPdfProxy = false;
            // skip deleted assets and assets without master content
            if (!asset.isDeleted() && asset.getAssetContentInfo() != null && asset.getAssetContentInfo().getMasterContent() != null
            		&& asset.getAssetContentInfo().getMasterContent().getContentPath() != null) {
                AssetObject assetObject = new AssetObject(asset);
                assetsObjectToVikiList.add(assetObject);
                
                setMetaDataFieldsForAssets(assetObject, asset, languageCode);
				
				// Check if mimetype of the asset is configured to be use its preview proxy 
				if(mimeTypeListUsePreviewProxy.contains(asset.getMimeType())){
					usePreviewProxy = true;
				} else if (mimeTypeListUseRenditionPDF.contains(asset.getMimeType())) {
					useRenditionPdfProxy = true;
				} else {
					// check for the content type of the asset if its mimetype is not configured
					usePreviewProxy = contentTypeListUserPreviewProxy.contains(asset.getContentType());
					useRenditionPdfProxy = contentTypeListUseRenditionPDF.contains(asset.getContentType());
				}
                
                // Fetch the preview proxy if config is set to true 
				if (usePreviewProxy || useRenditionPdfProxy) {
					// Load the rendition
					RenditionLoadRequest req = new RenditionLoadRequest();
					// Both branches request URL-form content and differ only in which renditions
					// are loaded and which one is read back.
					req.setRequestedFormat(ContentData.ContentDataSource.URL);
					if(usePreviewProxy){
						TaskResult renditionResult = null;
						
						req.setLoadThumbnail(true);
						req.setLoadPreview(true);

						// if there is a proxy security session, use proxy security session
						// for retrieving of renditions and contents
						if (proxySession != null) {
							renditionResult = new RetrieveRenditionContentTask(asset.getAssetId(), req, null)
									.execute(request, proxySession);
						} else {
							renditionResult = new RetrieveRenditionContentTask(asset.getAssetId(), req, null)
									.execute(request, session);
						}
						RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
						// Load the rendition file path from the rendition
						ContentInfo contentInfo = rendInfo.getPreviewContent();
						if (contentInfo != null) {
							assetObject.setContentManagerId(contentInfo.getContentManagerId().getId());
							assetObject.setContentPath(contentInfo.getContentPath());
						} else {
							failedAssets.add(assetObject.getName() + "(v." + assetObject.getVersion() + ")");						
						}
					} else {
						TaskResult renditionResult = null;
						
						// The plain preview is loaded as well, so it can stand in when no PDF
						// preview exists; only when both are absent is the asset recorded as
						// failed.
						req.setLoadPdfPreview(true);
						req.setLoadPreview(true);

						// if there is a proxy security session, use proxy security session
						// for retrieving of renditions and contents
						if (proxySession != null) {
							renditionResult = new RetrieveRenditionContentTask(asset.getAssetId(), req, null)
									.execute(request, proxySession);
						} else {
							renditionResult = new RetrieveRenditionContentTask(asset.getAssetId(), req, null)
									.execute(request, session);
						}
						RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
						// Load the rendition file path from the rendition
						ContentInfo contentInfo = rendInfo.getPdfPreviewContent();
						if (contentInfo != null) {
							assetObject.setContentManagerId(contentInfo.getContentManagerId().getId());
							assetObject.setContentPath(contentInfo.getContentPath());
						} else {
							contentInfo = rendInfo.getPreviewContent();
							if (contentInfo != null) {
								assetObject.setContentManagerId(contentInfo.getContentManagerId().getId());
								assetObject.setContentPath(contentInfo.getContentPath());
							} else {
								failedAssets.add(assetObject.getName() + "(v." + assetObject.getVersion() + ")");
							}
						}
					}
				} 
				
				// This check sits inside the asset loop, so the launch stops at the first asset
				// whose rendition is missing, before later assets are examined; the message joins
				// the failures collected so far with semicolons.
				if (failedAssets.size() > 0) {
					StringBuilder failedFiles = new StringBuilder();
					int i = 0;
					for (String failedAsset : failedAssets) {
						failedFiles.append(failedAsset);
						i++;
						if (i < failedAssets.size()) {
							failedFiles.append(";  ");
						}
					}
					throw new BaseTeamsException("message.error.reviewjob.no-renditions : ",
							"Failed to get the preview proxy or preview rendition for the following files : " + failedFiles.toString());
				}
            }
        }
        // Reached when every loaded asset was deleted or lacked master content.
        if (assetsObjectToVikiList.isEmpty()) {
            throw new BaseTeamsException("message.error.reviewjob.no-assets-review","This task contains no reviewable assets.");        	
        }
        
    	// Extensions are checked on the final content paths, so a swapped-in rendition is judged
    	// by its own extension, not the master file's.
    	validateFileFormat(assetsObjectToVikiList);
        
        // get task status id, defaulting to 1001 when the task has no status
        ReviewJobTaskStatus taskStatus = task.getTaskStatus();
        int currentTaskStatusId = 1001;
        if(taskStatus != null){
        	currentTaskStatusId = taskStatus.getId();
        }
        
        // inactive tasks and tasks in status 1003 are view only; a task in status 1001 is moved to 1002
        boolean viewOnly = false;
        if (! task.isActive() ) {
        	viewOnly = true;
        } else {
	        if (currentTaskStatusId == 1001) {
	        	// The move from 1001 to 1002 is stored before the session is created, so a later
	        	// failure in CreateProofSession leaves the task already moved.
	        	taskStatus.setId(1002);
	            ReviewJobStorageManager.getInstance().updateReviewJobTask( task, request.getStorageContext());
	        } else if (currentTaskStatusId == 1003) {
	        	viewOnly = true;
	        }
        }
        // Get approval states
        List<ReviewJobAssetApprovalState> approvalStateList = ReviewJobStorageManager.getInstance().getAssetApprovalStateList(request.getStorageContext());
        // The Viki role comes from the participant's review-job roles through the configured
        // mapping for this task type.
        Integer roleId = calculateRoleId(task.getTaskType().getId(), task.getParticipant().getRoleList());
        AssetObject [] assetsObjectsToViki = assetsObjectToVikiList.toArray(new AssetObject[assetsObjectToVikiList.size()]);
        // The session is created under the caller's session, not the proxy session; a result
        // without a review URL is treated as a failed launch.
        CreativeReviewLaunchObject launchObj = VikiServiceImpl.CreateProofSession(task.getParticipant(), task.getReviewJobId(), _taskId,
                roleId, assetsObjectsToViki, approvalStateList, viewOnly, false, languageCode, session);
        if (launchObj.getReviewURL() == null) {
            throw new BaseTeamsException("message.error.reviewjob.vproof-session", null);
        }
        // Prepare the task result
        TaskResult<CreativeReviewLaunchObject> r = new TaskResult<CreativeReviewLaunchObject>();
        r.setResultObject(launchObj);
        log.trace("Creative Review  Launch URL: " + launchObj.getReviewURL());
        // Send the notification
        if (!request.isEventSendingSuppressed()) {
            List<NameValue> dataList = new ArrayList<NameValue>();
            dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
            String message = "A user started a Viki review session.";
            raiseReviewJobTaskEvent(session, WorkflowEvents.VIKI_SESSION_LAUNCHED_REVIEWJOBTASK_EVENT_ID, task, 22, dataList, message);
        }

        log.trace("<<<ExecuteTask. ReviewAssetsTask");

        return r;
    }
    
    /**
     * Fails the launch when any content path has an extension missing from
     * FILE_EXTENSIONS_SUPPORTED_BY_VPROOF, comparing both sides in upper case. Unlike the
     * rendition check, it lists every offending asset in one message. Example: a path ending in
     * report.Pdf yields Pdf, compared as PDF.
     */
    private void validateFileFormat(List<AssetObject> assets) throws BaseTeamsException {
		List<String> failedAssets = new ArrayList<String>();
		// The setting is upper-cased and then split without trimming, so listed extensions must
		// not carry spaces.
		List<String> fileExtensionsSupportedByVPROOF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI", "FILE_EXTENSIONS_SUPPORTED_BY_VPROOF", "").toUpperCase().split(","));

		for (AssetObject asset : assets) {
			// Retrieve the file extension and check with the list of file extensions supported by V!Proof.
			if (asset != null) {
				String ext = FilenameUtils.getExtension(asset.getContentPath());
				if (!fileExtensionsSupportedByVPROOF.contains(ext.toUpperCase())) {
					failedAssets.add(asset.getName() + "(v." + asset.getVersion() + ")");
				}
			} 
		}
		
		if (failedAssets.size() > 0) {
			StringBuilder failedFiles = new StringBuilder();
			int i = 0;
			for (String failedAsset : failedAssets) {
				failedFiles.append(failedAsset);
				i++;
				if (i < failedAssets.size()) {
					failedFiles.append(";  ");
				}
			}
			throw new BaseTeamsException("message.error.reviewjob.file-not-supported : ",
					"The following files have renditions which are not supported : " + failedFiles.toString());
		}
	}

    /**
     * Validates the current request.
     *
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the task id is required here; everything else is checked in executeTask against
        // stored data.
        super.assertParameterNotNull("taskId", _taskId);
    }
    
	private String getMetaDataFieldStrValue(MetadataField field, String languageCode) {
		// Returns the display value of a domain value, otherwise the string value. For a
		// multilingual field, the first value whose locale id matches the language code, ignoring
		// case, replaces it. If no locale matches, the base value stands, and a field without a
		// value yields null.
		String fieldValueStr = null;
		MetadataValue fieldValue = field.getValue();

		if (fieldValue != null) {
			if (fieldValue.getValue() instanceof DomainValue) {
				fieldValueStr = ((DomainValue) fieldValue.getValue()).getDisplayValue();
			} else {
				fieldValueStr = fieldValue.getStringValue();
			}
		}

		if (field.isMultilingual() && fieldValue != null) {
			List<MultilingualMetadataValue> mlValues = fieldValue.getMultilingualValues();
			if (mlValues != null) {
				// the first value in the requested language wins
				for (MultilingualMetadataValue mlValue : mlValues) {
					if (mlValue.getLocaleId().equalsIgnoreCase(languageCode)) {
						fieldValueStr = mlValue.getValue();
						break;
					}
				}
			}
		}
		return fieldValueStr;
	}
    
    private void setMetaDataFieldsForAssets(AssetObject assetObjectToViki, Asset otmmAsset, String languageCode) {
    	// Collects description strings in configuration order from the modelId:fieldId entries
    	// whose model matches the asset's metadata model, skipping absent or valueless fields.
    	// Example: entry M1:F1 on an asset of model M1 reads field F1, and on model M2 it is
    	// ignored. If nothing is collected, the asset description field is tried, so the list may
    	// still end up empty.
    	List<String> metaDataFields = new ArrayList<String>();
    	for (String requiredFullFieldString : METADATA_FIELDS_FOR_DESCRIPTION_STRING_LIST) {
			String assetMetadataModelId = otmmAsset.getMetadataModelId().asString();
			if (requiredFullFieldString.startsWith(assetMetadataModelId+":"))
			{
				// Only the text after the first colon is used, so a field id may itself contain
				// colons.
				String fieldId = requiredFullFieldString.substring(requiredFullFieldString.indexOf(":")+1);
				MetadataCollection  collection =   otmmAsset.getMetadata();
				MetadataField field = (MetadataField)collection.findElementById(new TeamsIdentifier(fieldId));
				if(field !=null)
				{
					String metadataStr = getMetaDataFieldStrValue(field, languageCode);
					if (metadataStr != null) {
						metaDataFields.add(metadataStr);
					}
				}
			}
		}
		if(metaDataFields.size()==0)
		{
			MetadataCollection  collection =   otmmAsset.getMetadata();
			MetadataField field = (MetadataField)collection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.ASSET DESCRIPTION"));
			if(field !=null)
			{
				String metadataStr = getMetaDataFieldStrValue(field, languageCode);
				if (metadataStr != null) {
					metaDataFields.add(metadataStr);
				}
			}
		}
		assetObjectToViki.setMetaDataFields(metaDataFields);
    }

    /**
     * Helper method to calculate the current user's role within the Viki review session
     *
     * @param taskTypeId
     * @param roleList
     * @return The Viki roleId for the user to use
     */
    private Integer calculateRoleId(int taskTypeId, List<ReviewJobRole> roleList) {
        // Walks the mapping rules in order. The first rule whose review-job role the participant
        // holds returns its Viki role at once. A * rule replaces the default and ends the walk,
        // and a malformed rule ends it keeping the default. Example with 40:40,*:30: a participant
        // holding role 40 gets 40, anyone else 30.
        Integer calculatedRoleId = null;
        String mappingConfig;
        if (taskTypeId == ReviewJobConstants.TASK_TYPE.REVIEW_ASSET_TASK.getValue()) {
            // Use reviewer role by default
            calculatedRoleId = 20;
            mappingConfig = SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW",
                "VIKI", "REVIEW_TASK_ROLE_MAPPING", "*:20");
        }
        else {
            // Use approver role by default
            calculatedRoleId = 30;
            mappingConfig = SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW",
                "VIKI", "APPROVE_TASK_ROLE_MAPPING", "40:40,*:30");
        }

        // First check assigned user roles
        boolean invalidRule = false;
        String[] mappingRules = mappingConfig.split(",");
        for (String mappingRule : mappingRules) {
            mappingRule = mappingRule.trim();
            String[] ruleParts = mappingRule.split(":");
            // A rule must split into exactly two parts on the colon; any other shape counts as
            // broken configuration.
            if (ruleParts.length != 2) {
                invalidRule = true;
                break;
            }

            try {
                // Because a wildcard ends the walk, specific rules placed after it never apply.
                if ("*".equals(ruleParts[0].trim())) {
                    // Use this role as fallback
                    calculatedRoleId = Integer.parseInt(ruleParts[1].trim());
                    break;
                }

                int rjRoleId = Integer.parseInt(ruleParts[0].trim());
                int vikiRoleId = Integer.parseInt(ruleParts[1].trim());

                // Check to see if participant has the role
                for (ReviewJobRole role : roleList) {
                    if (role.getId() == rjRoleId) {
                        return vikiRoleId;
                    }
                }
            }
            catch (NumberFormatException nfe) {
                // Invalid mapping rule
                invalidRule = true;
                break;
            }
        }

        // Invalid config so default to original calculated role

        if (invalidRule) {
        	if (taskTypeId == ReviewJobConstants.TASK_TYPE.REVIEW_ASSET_TASK.getValue()) {
        		log.warn("Invalid REVIEW_TASK_ROLE_MAPPING config setting, using default role for task");
        	} else {
        		log.warn("Invalid APPROVE_TASK_ROLE_MAPPING config setting, using default role for task");
        	}
        }

        return calculatedRoleId;
    }
}
