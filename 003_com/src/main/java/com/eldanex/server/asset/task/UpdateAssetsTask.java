/*
 * Runs an update over a set of assets and records the outcome of each one in a BulkAssetResult
 * that the returned TaskResult wraps. Asset ids come from the constructor or, when a
 * SelectionContext is set, from running a SelectionContextTask. In the normal path, executeTask
 * validates the request, loads the assets and calls the assetsLoaded hook. It then checks each
 * asset's lock and passes it to the subclass's processAsset, saves the assets that passed, and
 * registers ids with the inherited-metadata batch handler. When bulkProcess is set, that whole
 * path is replaced by processAllAssets, and both paths end by optionally publishing events from
 * generateTeamsEvents.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingConstants;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UpdateAssetsTask extends AssetTask
{
    private static final Log log = LogFactory.getLog(UpdateAssetsTask.class);

	/**
	 * When true, every non-null asset must be locked by the session's user before processAsset
	 * sees it; a failed check counts as that asset's failure.
	 */
	private boolean _requiresAssetLock = true;
    /**
     * When false, saveAssets skips the storage update, but the rest of executeTask still runs,
     * including result codes, metadata registration and events.
     */
    private boolean _updateAssetEntities = true;
    /**
     * Stays true until the non-bulk path of executeTask recomputes it from the loaded assets, so
     * reading it earlier, or in bulk mode, gives true.
     */
    private boolean _isContainerUpdateInvolved = true;
    /**
     * When non-null, executeTask replaces the asset ids with the ones the selection resolves to,
     * and the validateRequestAndParameters override skips its validation.
     */
    private SelectionContext selectionContext = null;
    /**
     * When true, executeTask hands everything to processAllAssets and skips the per-asset loop,
     * the save, the metadata handler and the failure exception.
     */
    private boolean bulkProcess = false;

    public UpdateAssetsTask() {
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
        // No ids are passed to the parent here; executeTask fills them in later from the selection
        // context.
        this.selectionContext = selectionContext;
    }
    
    public SelectionContext getSelectionContext() {
		return selectionContext;
	}

	public void setSelectionContext(SelectionContext selectionContext) {
		this.selectionContext = selectionContext;
	}

	public boolean isBulkProcess() {
		return bulkProcess;
	}

	public void setBulkProcess(boolean bulkProcess) {
		this.bulkProcess = bulkProcess;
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
     * Updates the given assets in storage.  This implementation is simple and
     * could be optimized in subclasses to use only the attributes necessary to
     * complete the operation.
     *
     * @param assets            assets to save
     * @param request           request details
     * @param session           security details
     * @throws BaseTeamsException   A processing exception has occurred.
     */
    protected void saveAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug(">>saveAssets()");
        if(_updateAssetEntities)
        {
            log.debug("Updating assets...");
            AssetEntityStorageManager.getInstance().updateAssets(assets,
                request.getStorageContext(), session);
        }
        else
        {
            log.debug("Skipping asset update...");
        }
        log.debug("<<saveAssets()");
    }

    /**
     * Verifies that the asset is locked by the user in the
     * {@link SecuritySession}.  If valid, this method silently
     * completes.  If invalid, a {@link BaseTeamsException} is thrown with the
     * details of the error.
     *
     * @param asset     asset to verify
     * @param session   security details
     * @throws BaseTeamsException   A validation error has occurred.
     */
    protected void validateAssetIsLockedByCurrentUser(AssetEntity asset, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug("::validateAssetIsLockedByCurrentUser()");
        if(!AssetEntityUtil.isAssetLockedByUser(asset, session))
        {
            log.info("Asset was not locked by the current user.");
            StringBuilder buf = new StringBuilder();
            buf.append("This operation requires asset (")
                    .append(asset.getAsset().getAssetId())
                    .append(")  to be locked by the given user.");
            BaseTeamsException bte = new BaseTeamsException(
                "ComponentMsg131119", buf.toString());
            // Attaching the id lets callers that collect failures tell which unit caused the
            // error.
            bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
            throw bte;
        }
    }

    protected AssetEntity[] getNonNullAssets()
    {
        // Elements keep their order, so indices no longer match getAssetIds once a null is
        // dropped.
        return AssetEntityUtil.buildArrayWithoutNulls(super.getAssets());
    }

    /**
     * Copies the ids in order and leaves out nulls, for example [a, null, b] becomes [a, b].
     */
    protected AssetIdentifier[] getNonNullAssetIds()
    {
        AssetIdentifier[] ids = super.getAssetIds();
        ArrayList idList = new ArrayList(ids.length);
        for(int i = 0; i < ids.length; i++)
        {
            if(ids[i] != null)
            {
                idList.add(ids[i]);
            }
        }
        return (AssetIdentifier[])idList.toArray(new AssetIdentifier[idList.size()]);
    }

    /**
     * Processes a single asset.  This may include making changes to the asset
     * object.  A call to the utility method {@link #saveAssets} should not be
     * made as the implementation will complete this call following processing
     * of all assets.
     *
     * @param asset         asset to process
     * @param request       request details
     * @param session       security details
     * @return  the result of this processing operation
     * @throws BaseTeamsException   The operation failed.
     */
    protected abstract AssetResult processAsset(AssetEntity asset, TaskRequest request,
        SecuritySession session) throws BaseTeamsException;

    /**
     * The default returns null, which executeTask treats as no events to send.
     */
    protected Event[] generateTeamsEvents(TaskRequest request, SecuritySession session,
        BulkAssetResult result) throws BaseTeamsException
    {
        return null;
    }

    /**
     * Hook called in the non-bulk path after the assets are loaded and before any of them is
     * processed.
     */
    protected void assetsLoaded(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    }

    /**
     * Protected here; subclasses that want callers to switch the lock check off must expose it.
     */
    protected void setRequiresAssetLock(boolean lock)
    {
        _requiresAssetLock = lock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskResult executeTask(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug(">>executeTask()");
        // details is wrapped in result here, so the outcome returned is what later steps record in
        // details. In the bulk branch details is reassigned and result is rebuilt around the
        // returned object.
        BulkAssetResult details = new BulkAssetResult();
        TaskResult result = new TaskResult(details);

        //If selectionContext is not null, update asset ids with resultant asset ids
        if(this.selectionContext != null) {
        	SelectionContextTask selectionContextTask = new SelectionContextTask(this.selectionContext);
        	// Each resolved id is converted through its string form; a null or empty result leaves
        	// the existing asset ids untouched.
        	List<TeamsIdentifier> assetsList = (List<TeamsIdentifier>) selectionContextTask.execute(request, session).getResultObject();
        	if (assetsList != null && assetsList.size() > 0) {
        		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>(assetsList.size());
        		for (TeamsIdentifier id: assetsList) {
        			assetIds.add(new AssetIdentifier(id.asString()));
        		}
        		super.setAssetIds(assetIds);
        	}
        }
        if(!bulkProcess){
        // Calls AssetTask's version directly, so validation runs here even when a selection
        // context is set and the override below would skip it.
        super.validateRequestAndParameters(request, session);
        loadAssetsAndSetAssetIds(request, session);
        assetsLoaded(request, session);
        boolean debug = log.isDebugEnabled();
        // The loop reads assets and getAssetIds by the same index, so a null asset at i is
        // reported under the id at i.
        AssetEntity[] assets = super.getAssets();
        _isContainerUpdateInvolved = hasContainerUpdate(assets);
        List updateList = new ArrayList(assets.length);
        for(int i = 0; i < assets.length; i++)
        {
            AssetEntity asset = assets[i];
            AssetResult res = null;
            if(asset != null)
            {
                try
                {
                    if(debug)
                    {
                        log.debug("Processing asset " + asset.getEntityId());
                    }
                    if (_requiresAssetLock) {
                    	this.validateAssetIsLockedByCurrentUser(asset, session);
                    }                   
                    // A result with isSuccessful false is handled below; an exception is handled
                    // by the catch.
                    res = processAsset(asset, request, session);
                }
                catch(Throwable t)
                {
                    if(log.isInfoEnabled())
                    {
                        log.info("Exception during processing: " + t);
                    }
                    else if(log.isDebugEnabled())
                    {
                        log.error("Exception during processing: " + t, t);
                    }
                    // Any Throwable is recorded against the asset's id, and a
                    // non-BaseTeamsException is wrapped so the exception map holds a single type.
                    details.getListOfFailedAssetId().add(asset.getAsset().getAssetId());
                    BaseTeamsException bte;
                    if(t instanceof BaseTeamsException)
                    {
                        bte = (BaseTeamsException)t;
                    }
                    else
                    {
                        bte = new BaseTeamsException(
                            "message.error.common.internal-processing-error",
                            t.getMessage(), t);
                    }
                    details.getAssetIdToExceptionMap().put(asset.getAsset().getAssetId(), bte);
                    // Every action other than CONTINUE_AND_PROCESS_REMAINING stops the loop at the
                    // first failure, so later assets stay unprocessed and absent from both lists.
                    if(request.getBulkErrorHandlingAction() !=
                            BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING )
                    {
                        //Abort
                        break;
                    }
                    else
                    {
                        //Continue
                        continue;
                    }
                }
            }
            else
            {
                // An asset that failed to load has no entity, so its id is the only thing to
                // report.
                AssetIdentifier assetId = super.getAssetIds()[i];
                // A failed result with no object lets the shared failure check below run; asset is
                // null there, so the id is not added twice.
                res = new AssetResult(false, null);
                if(debug)
                {
                    log.debug("Asset " + assetId + " was not found");
                }
                if(assetId != null)
                {
                    details.getListOfFailedAssetId().add(assetId);
                }
                if(request.getBulkErrorHandlingAction() !=
                        BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING )
                {
                    //Abort
                    break;
                }
            }

            if (!res.isSuccessful())
            {
                log.debug("Asset failed processing");
                if(asset != null)
                {
                    details.getListOfFailedAssetId().add(asset.getAsset().getAssetId());
                }
                if(request.getBulkErrorHandlingAction() !=
                        BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING )
                {
                    //Abort
                    break;
                }
            } else {
	            // A null result object means success is reported under the asset's own id;
	            // otherwise the subclass's returned id is used.
	            if (res.getResultObject() == null) {
	            	details.getSuccessfulObjects().add(asset.getAsset().getAssetId());
	            } else {
	            	details.getSuccessfulObjects().add((AssetIdentifier)res.getResultObject());
	            }
	            updateList.add(asset);
            }
        }

        AssetEntity[] updateAssets = null;
        // With failures, successful assets are saved only when some exist and the action is
        // neither DEFAULT_HANDLING nor ALL_OR_NOTHING. For example, 3 assets with 1 failing under
        // CONTINUE_AND_PROCESS_REMAINING saves the other 2. Otherwise nothing is saved and the
        // result code becomes 2.
        if(details.getListOfFailedAssetId().size() > 0)
        {
            log.debug("Some assets failed processing - evaluating partial processing...");
            if(updateList.size() > 0 &&
                request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING &&
                request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING)
            {
                log.debug("Partial update requested.");
                updateAssets = (AssetEntity[])updateList
                    .toArray(new AssetEntity[updateList.size()]);
            }
        }
        else
        {
            // No failures means no null or rejected entries, so the full loaded array is saved.
            updateAssets = assets;
            log.debug("No assets failed processing");
        }
        if(updateAssets != null)
        {
            log.debug("Performing save...");
            this.saveAssets(updateAssets, request, session);
            log.debug("Save complete.");
            // Code 1 marks a save that went ahead while details still reports failed objects; 0
            // marks a clean save.
            if(details.getFailedObjects().size() > 0 )
            {
                details.setResultCode(1);
            }
            else
            {
                details.setResultCode(0);
            }
            
            setUpdateAllMetadataFlag(batchMDUpdateHandler);

            // The handler gets every asset id and the full loaded array, not only the saved
            // subset.
            batchMDUpdateHandler.addUoiIds(new NestedTreeUtils.UoiList(super.getAssetIdList()), assets);
        }
        else
        {
            details.setResultCode(2);
        }
        // In DEFAULT_HANDLING and ALL_OR_NOTHING an unsuccessful result becomes an exception.
        // Nothing was saved in that case, and the exception is thrown before events are generated.
        if (!result.isResultSuccessful()
            && (request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING)
                || request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING)))
        {
            BaseTeamsException bte = null;
            // A BaseTeamsException already aggregated in details is rethrown as is; otherwise one
            // is built from the result's messages, carrying all failed ids.
            if (details.getAggregateException() != null
                && details.getAggregateException() instanceof BaseTeamsException)
            {
                bte = (BaseTeamsException) details.getAggregateException();
            }
            else
            {
                log.debug("No aggregate exception found. Building aggregate exception");
                bte = new BaseTeamsException(
                    "message.error.default",
                    TaskResultUtil.getExceptionMessageFromTaskResult("An error occurred processing your request",
                        result));
                AssetIdentifier[] assetIds = (AssetIdentifier[]) details.getListOfFailedAssetId()
                    .toArray(new AssetIdentifier[details.getListOfFailedAssetId().size()]);
                bte.setIdsOfFailedUnits(assetIds);
            }
            throw bte;
        }
    }else {    	
    	// The base processAllAssets returns null, so unless a subclass overrides it, the result
    	// wraps null and generateTeamsEvents receives null.
    	details = processAllAssets(request, session);
    	result = new TaskResult(details);
    }
    // Runs after either path; a null or empty event array sends nothing.
    if(!super.isEventGenerationSuppressed())
        {
            Event[] events = generateTeamsEvents(request, session, details);
            if(events != null && events.length > 0)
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

    
    /**
     * The base always asks for all metadata to be updated; subclasses can override this to choose.
     */
    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
    	batchMDUpdateHandler.setUpdateAllMetadata(true);
	}	

	/**
     * @return Returns the _isContainerUpdateInvolved.
     */
    protected boolean isContainerUpdateInvolved()
    {
        return _isContainerUpdateInvolved;
    }

    /**
     * Returns true as soon as any element is a ContainerEntity; a null or empty array, or an array
     * holding only nulls, gives false.
     */
    private boolean hasContainerUpdate(AssetEntity[] assets)
    {
        boolean hasContainerUpdate = false;
        if ((assets != null) && (assets.length > 0))
        {
            for (AssetEntity asset : assets)
            {
                if (asset instanceof ContainerEntity)
                {
                    hasContainerUpdate = true;
                    break;
                }
            }
        }
        return hasContainerUpdate;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
    	// Any call through this override skips validation when a selection context is set, because
    	// the ids are not known until the selection runs.
    	if(this.selectionContext==null)
    		super.validateRequestAndParameters(request, session);
    	
    }
    
    /**
     * Bulk-mode hook, used only when bulkProcess is true; its result becomes the task's details
     * and the base version returns null.
     */
    protected BulkAssetResult processAllAssets(TaskRequest request, SecuritySession session) throws BaseTeamsException {     
         return null;
     }

}
