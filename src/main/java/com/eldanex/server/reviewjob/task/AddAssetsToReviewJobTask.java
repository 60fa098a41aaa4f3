package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.FileUploadStatus;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobError;
import com.eldanex.reviewjob.ReviewJobHightailFile;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.server.uoi.entity.UoiEntity;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;
import com.weldero.server.reviewjob.collaborate.HightailCollaborateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * 
 * This class contains the definition for a Task capable of adding new assets to a review job.
 *
 */
public class AddAssetsToReviewJobTask extends ReviewJobBaseTask<ReviewJobResult>
{
    private final static Log log = LogFactory.getLog(AddAssetsToReviewJobTask.class);

    TeamsIdentifier _reviewJobId = null;
    TeamsIdentifier _reviewTaskId = null;
    SelectionContext _selectionContext = null;
    List<AssetEntity> _assetEntityList = null;
    boolean _isNewAsset = false;
 
    //instance variables
    /**
	 * This attribute represents a list of assetsIds to be added to the review job
	 */
	List<AssetIdentifier> _assetIds;

	/**
	 * Review job assets
	 */
	List<ReviewJobAssetEntity> _rvAssets; 

	/**
	 * Whether the added assets are uploaded to the Hightail space of a Hightail review job
	 */
	boolean _uploadHightailFiles = true;

    /**
     * Overloaded constructor to be used only when there is a selection context
     * 
     * @param reviewJobId
     * @param context
     */
    public AddAssetsToReviewJobTask(TeamsIdentifier reviewJobId, SelectionContext context)
    {
        _reviewJobId = reviewJobId;
        _selectionContext = context;    
        _assetIds = null;
    }
	
    /**
     * Overloaded constructor to be used only when there is a list of asset entities
     * 
     * @param reviewJobId
     * @param reviewTaskId
     * @param assetEntityList
     */
    public AddAssetsToReviewJobTask(TeamsIdentifier reviewJobId, TeamsIdentifier reviewTaskId, List<AssetEntity> assetEntityList)
    {
        _reviewJobId = reviewJobId;
        _reviewTaskId = reviewTaskId;
        _assetEntityList = assetEntityList;  
        _isNewAsset = true;
    }

    /**
     * Switches the upload of the added assets to the job's Hightail space off (false), e.g. for
     * assets that were just imported from that space.
     */
    public void setUploadHightailFiles(boolean uploadHightailFiles)
    {
        _uploadHightailFiles = uploadHightailFiles;
    }

    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// At least one source of assets is required: a selection context, or a non-empty entity
		// list.
		super.assertParameter("Review Job Asset IDs", (_selectionContext != null || 
			(_assetEntityList != null && !_assetEntityList.isEmpty()) ),
			"Please specify asset IDs for Review Job add operation.");
		// do for review job given id
		// do for task given id
		// do for task AND review id
		if(_reviewTaskId == null)
		{
			super.assertParameterNotNull("Review Job ID", _reviewJobId);
		}
		else
		{
			// In this branch _reviewTaskId is non-null, so the assertion always holds; a job id
			// may be omitted because executeTask takes it from the task.
			super.assertParameter("Review Job ID", (_reviewJobId != null || _reviewTaskId != null),
                "Please specify a Review Job ID or Review Task ID for this operation.");
		}
	}

    /**
	 * Adds the assets to the review job's content collection and, if a review task
	 * was given, to that task.
	 * 
	 * @return the result listing the added asset IDs and the errors per asset
	 */
    @Override
	protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
        TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
		ReviewJobResult rvResult = new ReviewJobResult();
		ReviewJobTask reviewTask = null;
		ReviewJob reviewJob = null;
		List<ReviewJobAssetEntity> exstgElements = null;

		log.trace(">>>ExecuteTask. AddAssetstoReviewJobTask");
		// With a task id, the task's job wins: a given job id must match it, and a missing one is
		// filled in from the task.
		if(_reviewTaskId != null)
		{
			reviewTask = ReviewJobStorageManager.getInstance()
							.retrieveReviewJobTaskById(_reviewTaskId, session, request.getStorageContext());
			if(reviewTask == null)
			{
				throw new BaseTeamsException("message.error.reviewjob.task.invalid", "An Invalid Task ID was specified.");
			}
			
			TeamsIdentifier taskJobId = reviewTask.getReviewJobId();
			if(_reviewJobId != null)
			{
				if(!taskJobId.equalsId(_reviewJobId))
				{
					// Throw an exception if the specified review job ID is not correct.
					throw new BaseTeamsException("message.error.reviewjob.task.invalid", "The review task is not a member of the specified review job.");
				}
			}
			else
			{
				// Take the review job ID from the task
				_reviewJobId = reviewTask.getReviewJobId();
			}
		}
		
		// retrieve the review job
		if (_reviewJobId != null)
		{
			reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
		}
		if (reviewJob == null)
		{
			log.warn("An invalid review job id specified:" + _reviewJobId);
			// Always fails when reached, turning an unknown or missing job id into a parameter
			// error before reviewJob is dereferenced.
			super.assertParameter("Review Job ID", (reviewJob != null), "Invalid Review Job ID specified.");
		}

		// Only job admins may add assets; unlike commenting, the task participant has no right to
		// do so.
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, _reviewJobId, session.getUserId());
		// A check to ensure that the person doing this is the reviewjob owner.
		if (!isAdmin)
		{
			// reviewer can not add assets to review job
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
		}
		
		// we need to establish whether the thumbnail asset should be assigned.
		boolean assignThumbnail = reviewJob.getThumbnailOriginalId() == null;
		TeamsIdentifier selectedThumbnail = null;

		AssetEntity[] assetEntityArray = null;

		if(_selectionContext != null)
		{
		    SelectionContextTask selConTask = new SelectionContextTask(_selectionContext);
		    // The selection yields raw identifiers; they are rewrapped as AssetIdentifiers so that
		    // errors can be keyed by the same index as the retrieved entities.
		    List<TeamsIdentifier> assetIds = (List) selConTask.execute(request, session).getResultObject();
		    if(assetIds != null && assetIds.size() > 0)
		    {
		        _assetIds = new ArrayList<AssetIdentifier>();
		        for (TeamsIdentifier id : assetIds)
				{
		        	_assetIds.add(new AssetIdentifier(id.asString()));
				}
		    }
		    else
		    {
				log.warn("The selection context doesn't return any assets to add to the reviewJob with id:" + _reviewJobId);
				// Reached when the selection is empty, so _assetIds is still null from the
				// constructor and this assertion fails the request.
				super.assertParameterNotNull("Asset ID list", _assetIds);		        
		    }
		    log.debug("Loading assets...");
			RetrieveAssetsTask task = new RetrieveAssetsTask(_assetIds);
			TaskResult<AssetEntity[]> assetResult = task.execute(request, session);
			assetEntityArray = assetResult.getResultObject();
		} else {
			_assetIds = new ArrayList<AssetIdentifier>();
			for (AssetEntity entity : _assetEntityList)
			{
				_assetIds.add(entity.getAsset().getAssetId());
			}
			// The array keeps the list order, so assetEntityArray[i] lines up with
			// _assetIds.get(i) for not-found reporting.
			assetEntityArray = _assetEntityList.toArray(new AssetEntity[_assetEntityList.size()]);
		}
		
		// Check status of each entity and check if they are already in an existing element.
		log.debug("Assets loaded....");
		exstgElements = ReviewJobStorageManager.getInstance().retrieveAssetsByReviewJobId(_reviewJobId, request.getStorageContext());
		_rvAssets = new ArrayList<ReviewJobAssetEntity>();
		List<AssetEntity> addedEntities = new ArrayList<AssetEntity>();
		
		// Iterate through entities and update the review assets collection accordingly.
		for (int i = 0; i < assetEntityArray.length; i++)
		{
			AssetEntity entity = assetEntityArray[i];
			// A null slot means the asset could not be loaded; its id is taken by position because
			// there is no entity to ask.
			if (entity == null)
			{
				// This asset is not found
				rvResult.appendError(_assetIds.get(i), ReviewJobConstants.ERROR.ASSET_NOT_FOUND);
			} else if (UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(entity.getDataType())) {
				// Containers are not allowed
				rvResult.appendError(entity.getEntityId(), ReviewJobConstants.ERROR.CONTAINER_TYPE_NOT_ALLOWED);
			}else if ("DELETED".equals(entity.getContentState())) {
				// Asset is in recycle bin:
				rvResult.appendError(entity.getEntityId(), ReviewJobConstants.ERROR.DELETED_ASSET);
			} else
			{
				// Assets without an original id are their own original, so versions of one asset
				// group under a single id.
				TeamsIdentifier originalId = entity.getOriginalUoiId();
				if(originalId == null)
				{
					originalId = entity.getEntityId();
				}
				int version = entity.getAsset().getVersion();
				
				// check to see if this item is already in the collection
				boolean alreadyExists = false;
				// if the current element is not found, then its state is valid,
				// if it is already found, then an error has to be reported in the result
				// note: if the same element, both in version and id is already in the
				// staging area, then it must be ignored. If the same version of a different
				// element is in the staging area, it must still be added.
				checkExisting:
				if (exstgElements != null && !exstgElements.isEmpty())
				{
					for (ReviewJobAssetEntity rvAsset : exstgElements)
					{
						TeamsIdentifier xstgOriginalId = rvAsset.getOriginalId();
						int xstgVersion = rvAsset.getVersion();
						// A match needs both original id and version: version 2 of an asset
						// already holding version 1 is still added, while repeating version 1 is
						// an error.
						if (originalId.equals(xstgOriginalId) && version == xstgVersion)
						{
							rvResult.appendError(entity.getEntityId(), ReviewJobConstants.ERROR.EXISTING_ELEMENT);
							alreadyExists = true;
							break checkExisting;
						}
					}
				}
				
				if (!alreadyExists)
				{
					// create the new asset component fot this asset
					ReviewJobAssetEntity newReviewAsset = new ReviewJobAssetEntity();
					newReviewAsset.setOriginalId(originalId);
					newReviewAsset.setVersion(version);
					newReviewAsset.setReviewJobId(_reviewJobId);
					newReviewAsset.setNewAsset(_isNewAsset);
					_rvAssets.add(newReviewAsset);
					addedEntities.add(entity);
				}
				
				// Only the first accepted asset becomes the thumbnail, even when it was already in
				// the job; the original id is used so the thumbnail is not tied to one version.
				if (assignThumbnail)
				{
					// only set the thumbnail if thumbnail is not already set.
					// NOTE: we cannot use the entity ID or Asset ID as we don't know
					// whether its version of this asset which is currently thumbnail
					// or any other version.
					if (selectedThumbnail == null)
					{
						selectedThumbnail = originalId;
					}
				}
			} // else not a container type
		}

		// A storage failure is not rethrown; every pending asset is reported as DATABASE_ERROR, no
		// valid ids are recorded, and the task, event and thumbnail steps are skipped.
		try
		{
			if (!_rvAssets.isEmpty())
			{
				ReviewJobStorageManager.getInstance().addAssetsToReviewJob(_rvAssets, request.getStorageContext());
				rvResult.setReviewJob(reviewJob);
				// report valid ids
				for (ReviewJobAssetEntity elem : _rvAssets)
				{
					rvResult.addValidId(elem.getOriginalId());
				}
			}
		} catch (Exception e)
		{
			// report error for the assets in the array
			for (ReviewJobAssetEntity elem : _rvAssets)
			{
				rvResult.appendError(elem.getOriginalId(), ReviewJobConstants.ERROR.DATABASE_ERROR);
			}
		}
		
		// Check if any of the assets were added to the list. if so proceed
		if (rvResult.getValidIdList() != null && !rvResult.getValidIdList().isEmpty())
		{
			// If the assets have been added to the ReviewJob collection, then add them to the ReviewJobTask
			// as well; errors from the task are merged into the result.
			prv_addAssetsToReviewTask(reviewTask, rvResult, request, session);
			
			// The event lists every newly added asset; assets skipped as existing or invalid are
			// left out.
			if(!request.isEventSendingSuppressed())
			{
				//Define the parameters to be passed out to the specific event:
				List<NameValue> dataList = new ArrayList<NameValue>();
				for (ReviewJobAssetEntity asset : _rvAssets)
				{
					dataList.add(new NameValue("Asset Id", asset.getOriginalId().asString()));
				}
				dataList.add(new NameValue("Review Job Due", formatDueDate(reviewJob.getDueDate())));
				String message = "New assets have been added to a Review Job.";
				// add to queue
				raiseReviewJobEvent(session,
					WorkflowEvents.ADD_ASSETS_TO_REVIEWJOB_EVENT_ID, reviewJob, 
					22, dataList, message);
			}

			// check to see whether we need to assign the thumbnail asset.
			if (selectedThumbnail != null)
			{
				// it is indeed required.
				SetReviewJobThumbnailTask setThumbnailTask = new SetReviewJobThumbnailTask(reviewJob, selectedThumbnail);
				// The thumbnail task's result is ignored so it cannot change the add result
				// returned to the caller.
				setThumbnailTask.execute(request, session); // we are not distrubing the original result
			}

			// The assets added to a Hightail review job go to its Hightail space too.
			if (_uploadHightailFiles && reviewJob.getHightailReviews() && reviewJob.getHightailSpace() != null)
			{
				prv_uploadAssetsToHightail(reviewJob, addedEntities, request, session);
			}
		}
		
		result.setResultObject(rvResult);
		log.trace("<<<ExecuteTask. AddAssetsToReviewJobTask");
		return result;	    
	}
 
    /**
     * Records each added asset as a Hightail file IN_PROGRESS and queues its upload to the job's
     * Hightail space: DeliveryAssetsBean hands the message to HightailCollaborateService, which
     * uploads the content and records the file and version ids (or FAILED).
     */
    private void prv_uploadAssetsToHightail(ReviewJob reviewJob, List<AssetEntity> addedEntities, TaskRequest request,
    	SecuritySession session) throws BaseTeamsException
    {
    	List<ReviewJobHightailFile> hightailFiles = new ArrayList<ReviewJobHightailFile>();
    	AssetIdentifier[] assetIds = new AssetIdentifier[addedEntities.size()];
    	for (int i = 0; i < assetIds.length; i++)
    	{
    		AssetEntity entity = addedEntities.get(i);
    		assetIds[i] = entity.getAsset().getAssetId();
    		ReviewJobHightailFile hightailFile = new ReviewJobHightailFile();
    		hightailFile.setReviewJobId(_reviewJobId);
    		hightailFile.setAssetId(assetIds[i]);
    		hightailFile.setOriginalAssetId(entity.getOriginalUoiId() == null ? entity.getEntityId() : entity.getOriginalUoiId());
    		hightailFile.setSpaceId(reviewJob.getHightailSpace().getId());
    		hightailFile.setFileUploadStatus(FileUploadStatus.IN_PROGRESS);
    		hightailFiles.add(hightailFile);
    	}
    	new AddReviewJobHightailFilesTask(hightailFiles).execute(request, session);

    	AssetIdentifierArray assetIdArray = new AssetIdentifierArray();
    	assetIdArray.setAssetIdentifiers(assetIds);
    	Map<String, Object> messageMap = new HashMap<String, Object>();
    	messageMap.put("DELIVERY_ASSETS_SERVICE_CLASS", HightailCollaborateService.class.getName());
    	messageMap.put("OTMM_USER_ID", session.getUserId().asString());
    	messageMap.put("OTMM_LOGIN_ID", session.getLoginName());
    	messageMap.put("REVIEW_JOB_ID", _reviewJobId.asString());
    	messageMap.put("ASSET_IDS", JaxbSerializationUtil.serializeObjectToString(assetIdArray));
    	JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
    		+ "/jms/opentext/delivery-assets", "Delivery Assets", JmsUtil.buildMessageListForOneMessageMap(messageMap), false, true);
    }

    private void prv_addAssetsToReviewTask(ReviewJobTask reviewTask, ReviewJobResult resultSummary,
    	TaskRequest request, SecuritySession session)
    throws BaseTeamsException
    {
    	// if no review task is specified, then must short circuit and return
    	if (reviewTask == null)
    	{
    		// Without a task the assets go to the job collection only.
    		return;
    	}
    	
    	// since the review task is specified, then we must add the assets to this task.
    	AddAssetsToTaskTask task = new AddAssetsToTaskTask(reviewTask.getId(), _assetEntityList);
    	// executeTask is called directly rather than execute, so the inner task's parameter
    	// validation is not run.
    	TaskResult<ReviewJobResult> result = task.executeTask(request, session);
    	ReviewJobResult taskResult = result.getResultObject();
    	// check to see if there was an error on any of the asset results.
    	List<TeamsIdentifier> errorIdList = taskResult.getErrorIdList();
    	
    	// iterate through the list of errors
    	for (TeamsIdentifier errorId : errorIdList)
    	{
    		// Each failure reason from the task is copied under the same id, so a caller sees
    		// job-level and task-level errors in one result.
    		ReviewJobError jobError = taskResult.getError(errorId);
    		List<ReviewJobConstants.ERROR> reasons = jobError.getReasons();
    		for (ReviewJobConstants.ERROR reason : reasons)
    		{
    			// for each reason the operation on an asset failed
    			resultSummary.appendError(errorId, reason);
    		}
    	}
    }
   
}
