/*
 * Runs a per-asset update over a set of assets, then saves the results, flags metadata for
 * inherited updates and publishes events. executeTask drives the flow. It can first swap the asset
 * ids for those a selection context resolves to. It then either loops over the loaded assets,
 * checking the lock and calling the subclass's processAsset, or hands the whole run to
 * processAllAssets when bulk processing is set. Each asset's outcome goes into one
 * BulkAssetResult, and the request's bulk error-handling action decides whether a failure stops
 * the loop, whether the successful assets are still saved, and whether an aggregate exception is
 * thrown.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.util.TaskResultUtil;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.video.task.RetrieveVideoClipsTask;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UpdateAssetsTask extends AssetTask
{
    private static final Log log = LogFactory.getLog(  UpdateAssetsTask.class );
    
	/**
	 * Checked for each asset in executeTask; subclasses turn it off through setRequiresAssetLock
	 * to skip validateAssetIsLockedByCurrentUser.
	 */
	protected boolean _requiresAssetLock = true;
	/**
	 * When false, saveAssets logs and skips the storage write, so changes made in processAsset are
	 * not written by this class.
	 */
	private boolean _updateAssetEntities = true;
	/**
	 * Set from the loaded assets in executeTask before any processAsset call, so subclasses can
	 * read it while processing; until then it keeps its initial true.
	 */
	private boolean _isContainerUpdateInvolved = true;
	/**
	 * When set, executeTask replaces the asset ids with those the selection resolves to, and this
	 * class's validateRequestAndParameters skips the parent checks.
	 */
	private SelectionContext selectionContext= null;
	/**
	 * Switches executeTask from the per-asset loop to processAllAssets.
	 */
	private boolean bulkProcess= false;
	private boolean retrievesubClipForVideoAssets=true;
	/**
	 * Read by the lock validation; true lets assets locked by other users pass.
	 */
	private boolean allowOperationsOnAssetsLockedByOtherUsers= false;

	public UpdateAssetsTask()
	{
		super();
	}
	
	public UpdateAssetsTask(AssetIdentifier id)
	{
		super(id);
	}
	
	public UpdateAssetsTask(AssetIdentifier[] ids)
	{
		super(ids);
	}
	
	public UpdateAssetsTask(SelectionContext selectionContext)
	{
		super();
		// No asset ids are set here; executeTask resolves them from the selection before loading.
		this.selectionContext= selectionContext;
	}
	
	
	
	
	public SelectionContext getSelectionContext()
	{
		return selectionContext;
	}

	public void setSelectionContext(SelectionContext selectionContext)
	{
		this.selectionContext= selectionContext;
	}

	public boolean isBulkProcess()
	{
		return bulkProcess;
	}

	public void setBulkProcess(boolean bulkProcess)
	{
		this.bulkProcess= bulkProcess;
	}

	public UpdateAssetsTask(AssetEntity[] assets)
	{
		super(assets);
	}

    public UpdateAssetsTask(List<AssetEntity> assets)
    {
        super(assets);
    }

	public void setUpdateAssetEntities(boolean updateAssetEntities)
	{
		_updateAssetEntities = updateAssetEntities;
	}
	
	protected boolean isUpdateAssetEntities()
	{
		return _updateAssetEntities;
	}
	
	/**
	 * Writes all given assets in one storage call using the request's storage context; executeTask
	 * passes either every loaded asset or only the ones that processed successfully.
	 */
	protected void saveAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	    log.debug(">>saveAssets()");
	    if(_updateAssetEntities)
		{
		    log.debug("Updating assets...");
			AssetEntityStorageManager.getInstance().updateAssets(assets, request.getStorageContext(), session);
		}
		else
		{
		    log.debug("Skipping asset update...");
		}
	    log.debug("<<saveAssets()");
	}
	
	/**
	 * Throws a BaseTeamsException whose failed units hold this asset's id when the session's user
	 * does not hold the lock, unless operations on assets locked by other users are allowed.
	 */
	protected void validateAssetIsLockedByCurrentUser(AssetEntity asset, SecuritySession session) throws BaseTeamsException
	{
	    log.debug("::validateAssetIsLockedByCurrentUser()");
	    //if we are allowed to perform operations on assets locked by other users, we need not perform this validation
		if(!isAllowOperationsOnAssetsLockedByOtherUsers() && !AssetEntityUtil.isAssetLockedByUser (asset, session))
		{
		    log.info("Asset was not locked by the current user.");
            				
			StringBuilder buf = new StringBuilder("This operation requires asset (").append(asset.getAsset().getAssetId()).append(")  to be locked by the given user.");
			BaseTeamsException bte = new BaseTeamsException("ComponentMsg131119",buf.toString());
			bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
			throw bte;
		}
	}
	
	protected AssetEntity[] getNonNullAssets()
	{
		return AssetEntityUtil.buildArrayWithoutNulls(super.getAssets());
	}

    /**
     * Keeps the order and drops null entries, e.g. ids [a, null, b] give [a, b]; an empty or
     * all-null array gives an empty array.
     */
    protected AssetIdentifier[] getNonNullAssetIds()
    {
        AssetIdentifier[] ids = super.getAssetIds();
        ArrayList idList = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] != null)
            {
                idList.add(ids[i]);
            }
        }
        return (AssetIdentifier[])idList.toArray(new AssetIdentifier[idList.size()]);
    }

	/**
	 * A non-successful result marks the asset failed; a non-null result object must be an
	 * AssetIdentifier and is reported as the success id in place of the asset's own id.
	 */
	protected abstract AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session) throws BaseTeamsException;

    /**
     * Returns null by default, so no events are sent unless a subclass overrides this.
     */
    protected Event[] generateTeamsEvents(TaskRequest request, SecuritySession session, BulkAssetResult result)
            throws BaseTeamsException
    {
        return null;
    }

    /**
     * Hook called after loading and before the per-asset loop; empty by default.
     */
    protected void assetsLoaded(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

	protected void setRequiresAssetLock(boolean lock)
	{
		_requiresAssetLock = lock;
	}
	
	protected TaskResult executeTask(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	    log.debug(">>executeTask()");
		BulkAssetResult details = new BulkAssetResult();
		TaskResult result = new TaskResult<BulkProcessingResult>(details);
		if(selectionContext!= null)
		{
			
			SelectionContextTask selectionContextTask=  new SelectionContextTask(selectionContext);
			List<TeamsIdentifier> assetsList= selectionContextTask.execute(request, session).getResultObject();
			// Ids are replaced only when the selection yields at least one identifier; a null or
			// empty list keeps the ids the task was built with. Each identifier is converted
			// through its string form.
			if(assetsList!= null && assetsList.size()> 0)
			{
				List<AssetIdentifier> assetIds= new ArrayList<AssetIdentifier>(assetsList.size());
				for (TeamsIdentifier id: assetsList)
				{
					assetIds.add(new AssetIdentifier(id.asString()));
				}
				super.setAssetIds(assetIds);
			}
		}
		
		
		if(!bulkProcess)
		{
			// Calls the parent version directly, not this class's override, so the parent checks
			// run here even when a selection context is set.
			super.validateRequestAndParameters(request, session);
			// The loop below expects getAssets and getAssetIds to line up by index, since it reads
			// a missing asset's id from the same position.
			this.loadAssetsAndSetAssetIds(request, session);
			
			this.assetsLoaded(request, session);
			
			boolean debug = log.isDebugEnabled();
			
			AssetEntity[] assets = super.getAssets();
			// Computed before processing so processAsset can consult isContainerUpdateInvolved.
			_isContainerUpdateInvolved = hasContainerUpdate(assets);
			List updateList = new ArrayList(assets.length);
			for (int i=0; i<assets.length; i++)
			{
				AssetEntity asset = assets[i];
				AssetResult res = null;
				if(asset != null)
				{
					try
					{
						if(debug)
						{
						    log.debug("Processing asset "+asset.getEntityId());
						}
			
						// The lock check sits inside the try, so a failed check is recorded like
						// any processing failure.
						if(_requiresAssetLock)
						{
							validateAssetIsLockedByCurrentUser(asset, session);
						}
						res = processAsset(asset, request, session);
					}
					catch(Throwable t)
					{
						if(log.isInfoEnabled())
						{
						    log.info("Exception during processing: "+t);
						}
						else if(log.isDebugEnabled())
						{
						    log.error("Exception during processing: "+t,t);
						}
	
						details.getListOfFailedAssetId().add(asset.getAsset().getAssetId());
						BaseTeamsException bte;
						if(t instanceof BaseTeamsException)
						{
							bte = (BaseTeamsException)t;
						}
						else
						{
							bte = new BaseTeamsException("message.error.common.internal-processing-error", t.getMessage(), t);
						}
						
						details.getAssetIdToExceptionMap().put(asset.getAsset().getAssetId(), bte);
						// Only CONTINUE_AND_PROCESS_REMAINING moves on; every other action stops
						// the loop, leaving later assets in neither the failed nor the successful
						// list.
						if(request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
						{
							break;
						}
						else
						{
							continue;
						}
					}
				}
				else
				{
					//note: exception and other error info is not passed back in asset result object
					//it is at the discretion of the implementation to either be silent of asset entity resolution
					//errors or report them or some subset of info.
					AssetIdentifier assetId = super.getAssetIds()[i];
					res = new AssetResult(false, null);
					if(debug)
					{
					    log.debug("Asset "+assetId+" was not found");
					}
					
					//add to list of failed id's. If they get silently filtered, this could be interpreted as success.
					if(assetId != null)
					{
						details.getListOfFailedAssetId().add(assetId);
					}
					if(request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
					{
						break;
					}
				}
	            // With a null asset this is only reached under CONTINUE_AND_PROCESS_REMAINING, and
	            // nothing more is added to the failed list here.
	            if(!res.isSuccessful())
	            {	                
	                log.debug("Asset failed processing");

					if(asset != null)
					{
						details.getListOfFailedAssetId().add(asset.getAsset().getAssetId());
					}
					if(request.getBulkErrorHandlingAction() == BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
					{
						continue;
					}
	            	break;
	            }
	            else
	            {
	                // Without a result object the asset's own id is reported as the success.
	                if(res.getResultObject() == null)
	                {
	                    details.getSuccessfulObjects().add(asset.getAsset().getAssetId());
	                }
	                else
	                {
	                    details.getSuccessfulObjects().add((AssetIdentifier)res.getResultObject());
	                }
					// Only successfully processed assets are kept for a possible partial save.
					updateList.add(asset);
	            }
			}
			AssetEntity[] updateAssets = null;
			// Example: three assets, one fails. Under CONTINUE_AND_PROCESS_REMAINING the other two
			// are saved; under DEFAULT_HANDLING or ALL_OR_NOTHING nothing is saved and the code is
			// 2. A partial save also needs at least one success.
			if(details.getListOfFailedAssetId().size()>0)
			{
				log.debug("Some assets failed processing - evaluating partial processing...");
				if(updateList.size()>0 &&
					(request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING && request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING))
				{
					log.debug("Partial update requested.");
					updateAssets = (AssetEntity[])updateList.toArray(new AssetEntity[updateList.size()]);
				}
			}
			else
			{
				// With no failures the whole loaded array is saved.
				updateAssets = assets;
				log.debug("No assets failed processing");
			}
			
			if(updateAssets != null)
			{
			    log.debug("Performing save...");
				saveAssets(updateAssets, request, session);
				log.debug("Save complete.");
				
				// Code 1 when the details report failed objects after a save, 0 otherwise.
				if(details.getFailedObjects().size()>0)
			    {
			        details.setResultCode(1);
			    }
			    else
			    {
			        details.setResultCode(0);
			    }
				
				// The metadata handler gets every asset id of the task and the full loaded array,
				// not only the saved assets; setMDUpdateFlags runs after the all-metadata flag so
				// overrides can adjust it.
				setUpdateAllMetadataFlag(batchMDUpdateHandler);
				setMDUpdateFlags(batchMDUpdateHandler);
				batchMDUpdateHandler.addUoiIds(new NestedTreeUtils.UoiList(super.getAssetIdList()),assets);		
	            
			}
			else
			{
                // Code 2 marks that nothing was saved.
                details.setResultCode(2);
			}
	        // Only DEFAULT_HANDLING and ALL_OR_NOTHING throw when the task result reports failure.
	        // The details' aggregate exception is used when it is a BaseTeamsException; otherwise
	        // one is built from the task result's message, with every failed id as its failed
	        // units.
	        if(!result.isResultSuccessful() &&
			   (request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING) ||
			    request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING)))
	        {
	        	BaseTeamsException bte = null;
				if(details.getAggregateException() != null && details.getAggregateException() instanceof BaseTeamsException)
				{
					bte = (BaseTeamsException)details.getAggregateException();
				}
				else
				{
					log.debug("No aggregate exception found. Building aggregate exception");
					bte = new BaseTeamsException("message.error.default", TaskResultUtil.getExceptionMessageFromTaskResult("An error occurred processing your request", result));
					AssetIdentifier[] assetIds = details.getListOfFailedAssetId().toArray(new AssetIdentifier[details.getListOfFailedAssetId().size()]);
					bte.setIdsOfFailedUnits(assetIds);
				}
		 		throw bte;
	        }
		}
		else
		{
			// The bulk path skips validation, loading, lock checks, saving, result codes and
			// metadata flags in this class; the details are replaced by what processAllAssets
			// returns, which is null by default.
			details= processAllAssets(request, session);
			result.setResultDetails(details);
		
		}
		
		if(!super.isEventGenerationSuppressed())
		{
			// Events receive the details from whichever path ran and are sent only when at least
			// one is generated.
			Event[] events = generateTeamsEvents(request, session, details);
			if(events != null && events.length>0)
			{
			    log.debug("Events found. Sending events...");
				EventPublisher.sendTeamsEvents(events, true, session);
			    log.debug("Events sent.");
			}
		}
		else
		{
			log.debug("Event generation suppressed - skipping event sending");
		}
	    log.debug("<<executeTask()");
		return result;
	}

	protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
	{
		// By default the batch asks for all metadata to be updated; subclasses override this to
		// narrow it.
		batchMDUpdateHandler.setUpdateAllMetadata(true);	
	}

	/**
	 * Empty hook called right after setUpdateAllMetadataFlag when a save has happened.
	 */
	protected void setMDUpdateFlags(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
	{
	
	}
	
	protected boolean isContainerUpdateInvolved()
	{
		return _isContainerUpdateInvolved;
	}
	
	private boolean hasContainerUpdate(AssetEntity[] assets)
	{
		// True as soon as any entry is a ContainerEntity; a null or empty array gives false.
		boolean hasContainerUpdate = false;
		if(assets != null && assets.length>0)
		{
			for(AssetEntity asset:assets)
			{
				if(asset instanceof ContainerEntity)
				{
					hasContainerUpdate = true;
					break;
				}
			}
		}
		return hasContainerUpdate;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// With a selection context the ids come from the selection, so the parent checks are
		// skipped when this method is called.
		if(this.selectionContext== null)
		{
			super.validateRequestAndParameters(request, session);
			
		}
	}

	
	/**
	 * this methods performs the action on all the assets including the filter parameters
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected BulkAssetResult processAllAssets(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The null return becomes the task result's details in executeTask, so bulk-processing
		// subclasses must override this.
		return null;
	}

	public boolean isAllowOperationsOnAssetsLockedByOtherUsers() 
	{
		return allowOperationsOnAssetsLockedByOtherUsers;
	}

	public void setAllowOperationsOnAssetsLockedByOtherUsers(boolean allowOperationsOnAssetsLockedByOtherUsers) 
	{
		this.allowOperationsOnAssetsLockedByOtherUsers = allowOperationsOnAssetsLockedByOtherUsers;
	}
	
	protected AssetEntity[] retrieveSubClipsForAsset(AssetEntity asset, SecuritySession session, TaskRequest request) throws BaseTeamsException
	{
		// Stays null when sub-clip retrieval is turned off; otherwise an array is returned,
		// possibly empty.
		AssetEntity[] subClips= null;
		if(retrievesubClipForVideoAssets )
		{
			log.trace(">>retrieveSubClipsForAsset()");
		
			List<VideoClip> clipsList= null;
			List<AssetIdentifier> assetIdsList= new ArrayList<AssetIdentifier>();
			TaskResult<AssetEntity[]> result= new TaskResult<AssetEntity[]>();
			// Seeded with the asset itself, so when no clips are found the filter below yields an
			// empty array.
			result.setResultObject(asset.asArray());
			List<AssetEntity> subClipsList= new ArrayList<AssetEntity>();
			
			Asset a= asset.getAsset();
			
			//adding the asset's own id to the list.
			assetIdsList.add(a.getAssetId());
			
		
			// Looks up the clips recorded for this asset; their asset ids are collected next.
			RetrieveVideoClipsTask task= new RetrieveVideoClipsTask(a.getAssetId(), new AssetDataLoadRequest(), 1, Integer.MAX_VALUE-1);
			
			TaskResult videoClipTaskResult= task.execute(request, session);
			
			VideoClipList videoClipList=(VideoClipList)videoClipTaskResult.getResultObject();
			
			if(videoClipList != null)
			{
				clipsList= videoClipList.getVideoClipList();
			}
			
			if(clipsList!= null && !clipsList.isEmpty() )
			{
				// collecting the asset id's
				for(int i=0; i<clipsList.size(); i++)
				{
					assetIdsList.add(clipsList.get(i).getAssetId());
				}
				
				//retrieving the asset entities based on above assetids.
				RetrieveAssetsTask retrieveAssetTask= new RetrieveAssetsTask(assetIdsList);
				result= retrieveAssetTask.executeTask(request, session);
			}
			
			AssetEntity[] assets= result.getResultObject();
			
			
			// everything except the asset itself is a sub clip
			for(AssetEntity subClip: assets)
			{
				// Compared by string form ignoring case; the parent asset comes back in the
				// retrieval and is dropped here.
				if(!subClip.getAsset().getAssetId().toString().equalsIgnoreCase(a.getAssetId().toString()))
				{
					subClipsList.add(subClip);
				}
			}
			
			log.trace("<<retrieveSubClipsForAsset()");
			
			subClips= subClipsList.toArray(new AssetEntity[0]);
			
			
		}
		
		return subClips;
	}

	public boolean isRetrievesubClipForVideoAssets()
	{
		return retrievesubClipForVideoAssets;
	}

	public void setRetrievesubClipForVideoAssets(boolean retrievesubClipForVideoAssets)
	{
		this.retrievesubClipForVideoAssets = retrievesubClipForVideoAssets;
	}
	
	
}
