package com.eldanex.server.content.task;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Task for deleting content
 * 
 *
 */
public class DeleteContentTask extends TeamsTask<Collection<TeamsIdentifier>>
{
	private static final Log log = LogFactory.getLog (DeleteContentTask.class);
	private ContentInfoEntity[] _contentEntities;
	private ContentDataRequest _contentDataRequest;
	private boolean _ignoreContentDeletionErrors = false;
	private boolean _ignoreSharedThumbnailAndPreviewCheck = false;
	
	/** 
	 * Constructor
	 * 
	 * @param entities entities to delete
	 * @param contentDataRequest request object containing properties for content deletion
	 * @param ignoreContentDeletionErrors whether or not to ignore deletion errors
	 */
	public DeleteContentTask (ContentInfoEntity[] entities,
							  ContentDataRequest contentDataRequest,
							  boolean ignoreContentDeletionErrors)
	{
	    super();
	    setContentEntities(entities);
	    setContentDataRequest(contentDataRequest);
	    setIgnoreContentDeletionErrors(ignoreContentDeletionErrors);
	}

	@Override
	protected void validateRequestAndParameters (TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
	    super.assertParameterNotNull("entities", _contentEntities);
	}
	
	@Override
	protected TaskResult<Collection<TeamsIdentifier>> executeTask (TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
	    log.trace (">>executeTask()");
	    
	    final boolean debug = log.isDebugEnabled();
	    
	    if (debug) log.debug ("Deleting content. Ignore content errors = " + _ignoreContentDeletionErrors);
	    
	    StorageContext context = request.getStorageContext();
	    
	    // get content references to thumbnails and previews
	    // -- this is to protect shared thumbnails and previews
	    // from unintentional deletion
	    TeamsIdentifier[] ids = TeamsIdUtil.buildTeamsIdArray(_contentEntities);
	    TeamsIdMap referenceMap;
	    // Entities referenced as a thumbnail or preview by other entities are skipped below so
	    // shared content survives; the check can be turned off, leaving an empty map.
	    if (!_ignoreSharedThumbnailAndPreviewCheck)
	    {
	        if (debug) log.debug("Retrieving existing content references...");
	        referenceMap = ContentInfoEntityStorageManager.getInstance().findEntityReferencesToThumbnailAndPreviewContent(ids, context);
	        if (debug) log.debug("References retrieved.");        
	    }
	    else
	    {
	        if (debug) log.debug("Skipping reference check");
	        referenceMap = new TeamsIdMap(0);
	    }
	    
	    // used to store the ContentInfoEntity objects
	    // with success status. The keys are the teamsIDs.
	    HashMap<TeamsIdentifier, ContentInfoEntity> successIdToEntityMap = 
	        new HashMap<TeamsIdentifier, ContentInfoEntity> (_contentEntities.length, 1f); // key = id, value = ci
	    
	    // used to store failed TeamsIdentifiers
	    // with their associated exception.
	    // each ContentInfoEntity that has failure status.
	    // The keys are the teamsIDs.
	    HashMap failedIdToExceptionMap = 
	        new HashMap (_contentEntities.length, 1f); // key = id, value = exception
	    
	    // used to store temporary content manager reference
	    // so that it does not need to be continuously loaded.
	    
	    TeamsIdentifier lastContentManagerId = null;
	    EldanexContentManager contentManager = null;
	    
	    // this object will be passed to the deleteContent method
	    // in the content manager.
	    ServerPluginResources resources = new ServerPluginResources(context, session);
	    
	    // delete the content
	    for (int i = 0; i < _contentEntities.length; i++) 
	    {
            ContentInfo info = _contentEntities[i].getContentInfo();
            
            // Make sure the id is not for one of the reserved ids.
            if (info.getId().asString().startsWith("ELDANEX.CONTENT"))
            {
                if (log.isInfoEnabled()) log.info("Ignoring delete request for content entity " + info.getId() + " because this is a reserved id.");
                continue;
            }
            
            // Ignore this content because it is referenced to other content
            // objects.
            if (referenceMap.containsTeamsId(info.getId()))
            {
                if (log.isInfoEnabled()) log.info("Ignoring delete request for content entity " + info.getId() + " because it is referenced by other entities");
                continue;
            }
            
	        if (!info.getContentManagerId().equals(lastContentManagerId))
	        {   
	        	if (debug) log.debug("Loading content manager...");
				 contentManager = ContentManagerEntityStorageManager.getInstance().
					retrieveContentManagerEntityWithId(info.getContentManagerId(),request.getStorageContext()).
						getEldanexContentManager();		
				 lastContentManagerId = info.getContentManagerId();
	        }
	        
	        BaseTeamsException bte = null;
            
	        if (debug) log.debug("Deleting content: " + _contentEntities[i].getContentInfo());
	        
            try 
            {
                contentManager.deleteContent(_contentEntities[i].getContentInfo(),
                                                _contentDataRequest,
                                                resources);
            }
            catch (BaseTeamsException e) 
            {                
            	bte = e;
            }
            catch (final Throwable t) 
            {            	
                bte = new BaseTeamsException("message.error.default", "unknown error occurred", t);
            }
            
            if (bte != null) // an error occurred during content deletion
            {
            	if (debug) log.debug("Delete failed");
                // With errors ignored, a failed content delete still counts as success, and its
                // entity record is deleted below.
                if (!_ignoreContentDeletionErrors) // handle error
                {
                    handleError(request, failedIdToExceptionMap, info, bte);
                }
                else // ignore error
                {
                    if (debug) log.debug("Ignoring content deletion error.");
                    LogUtils.logException(bte, null, false);
                    bte = null;
                }
            }
            
            if (bte == null)
            {
                successIdToEntityMap.put(info.getId(), _contentEntities[i]);
            }
        }
	    // delete the entity objects
	    if (!successIdToEntityMap.isEmpty())
	    {
	        // convert the succesful entities so that they can 
	        // be deleted.
	        Collection entityCol = successIdToEntityMap.values();
	        ContentInfoEntity[] delEntities = 
	            (ContentInfoEntity[]) entityCol.toArray(new ContentInfoEntity[entityCol.size()]);
	        
	        if (debug) log.debug("Deleting content entities...");
	        ContentInfoEntityStorageManager.getInstance().
	            deleteContentInfoEntities(delEntities, context);
	    }
	    
	    // create task result
	    TaskResult<Collection<TeamsIdentifier>> result = new TaskResult<Collection<TeamsIdentifier>>();
	    if (failedIdToExceptionMap.isEmpty())
	    {
	        if (debug) log.debug("Task was successful");
	    }
	    else
	    {	   
	    	// Result code 2 when every attempted item failed, 1 for partial success; with no
	    	// failures the result details are left unchanged.
	    	if (successIdToEntityMap.isEmpty())
	        {	    		
	    		result.getResultDetails().setResultCode(2);
	        }
	    	else result.getResultDetails().setResultCode(1);
	        result.getResultDetails().setFailedObjectToExceptionMap(failedIdToExceptionMap);
	        // The details hold single content ids although the task's result type is a collection
	        // of ids, so they are set through the raw type.
	        @SuppressWarnings({ "rawtypes", "unchecked" })
	        BulkProcessingResult details = result.getResultDetails();
	        details.setSuccessfulObjects(new ArrayList<TeamsIdentifier>(successIdToEntityMap.keySet()));
	    }
	    
	    log.trace("<<executeTask()");
	    return result;
	}

    /**
     * Handle errors depending on the request's setting for handling bulk errors.
     * @param request
     * @param failedIdToExceptionMap
     * @param info
     * @param bte
     * @throws BaseTeamsException
     */
    private void handleError(TaskRequest request, HashMap failedIdToExceptionMap, ContentInfo info, BaseTeamsException bte)
            throws BaseTeamsException
    {
        // handle default & all or nothing
        if (request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING) ||
            request.getBulkErrorHandlingAction().equals(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING))
        {
            log.debug("all or nothing processing - throwing exception");
            throw bte;
        }
        else // partial success error handling
        {
            LogUtils.logException(bte, null, false);
            failedIdToExceptionMap.put(info.getId(), bte);
        }
    }

    public void setContentEntities (ContentInfoEntity[] contentEntities)
	{
		this._contentEntities = contentEntities;
	}
    public void setContentDataRequest(ContentDataRequest contentDataRequest)
    {
        _contentDataRequest = contentDataRequest;
    }

    public void setIgnoreContentDeletionErrors(boolean ignoreContentDeletionErrors)
    {
        _ignoreContentDeletionErrors = ignoreContentDeletionErrors;
    }
    
    public void setIgnoreSharedThumbnailAndPreviewCheck(
            boolean ignoreSharedThumbnailAndPreviewCheck)
    {
        _ignoreSharedThumbnailAndPreviewCheck = ignoreSharedThumbnailAndPreviewCheck;
    }
}
