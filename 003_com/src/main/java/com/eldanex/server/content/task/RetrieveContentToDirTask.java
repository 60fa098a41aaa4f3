/*
 * Restores a batch of content objects as files in one directory, each with its own
 * ContentDataRequest taken from a map keyed by content id. Content info entities are loaded in one
 * bulk query. Each item then gets a name unique among the directory's files and is read by one
 * reused RetrieveContentTask, or by a RetrieveContentAsyncTask when async restore is enabled and
 * the manager supports it. Both tasks are preset with the entity and the manager, so they skip
 * their own lookups. Failed items either abort the batch or are collected, depending on the
 * request's bulk error handling action, and the outcome is a BulkProcessingResult wrapping a map
 * from id to ContentResult.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.AsyncContentData;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexAsyncContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveContentToDirTask extends TeamsTask
{
    private final static Log log = LogFactory.getLog(RetrieveContentToDirTask.class);
	

    /**
     * Keys are the content ids to restore; each value is passed unchanged to the reading task as
     * its data request.
     */
    private Map<TeamsIdentifier,ContentDataRequest> _contentToRequestMap; 
    private File _directory;
    /**
     * When false, every item goes through the synchronous task, even for managers that support
     * async retrieval.
     */
    private boolean _restoreAsyncContent = false;
    
    
	public Map<TeamsIdentifier, ContentDataRequest> getContentToRequestMap() {
		return _contentToRequestMap;
	}

	public void setContentToRequestMap(
			Map<TeamsIdentifier, ContentDataRequest> contentToRequestMap) {
		this._contentToRequestMap = contentToRequestMap;
	}


	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		this.log.trace(">>executeTask()");
		boolean debug = this.log.isDebugEnabled(); 
		Set<TeamsIdentifier> contentIds = this._contentToRequestMap.keySet();

		if(debug)
		{
	        for(TeamsIdentifier ids : contentIds)
	        {
	            this.log.debug("Getting content object " + ids);
	        }
		}

		long objectQueryTime = System.currentTimeMillis();
        // One bulk query for all ids rather than one lookup per item; ids it does not find are
        // simply absent from the map.
        Map<TeamsIdentifier,ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(contentIds.toArray(new TeamsIdentifier[]{}), 
        		request.getStorageContext());
        this.log.debug("Time taken to query object details : " + (System.currentTimeMillis() - objectQueryTime));
        Map<TeamsIdentifier,ContentResult> contentList = new HashMap<TeamsIdentifier,ContentResult>(map.size());
		BulkProcessingResult bulkResult = new BulkProcessingResult();
        List<TeamsIdentifier> successList = new ArrayList<TeamsIdentifier>(contentIds.size());
        Map<TeamsIdentifier,BaseTeamsException> failedMap = new HashMap<TeamsIdentifier,BaseTeamsException>();
        ContentInfoEntity entity;
        // One instance of each task kind is reused across the loop, and the four per-item values
        // (entity, manager, file, request) are set again before each execute.
        RetrieveContentTask contentTask = new RetrieveContentTask();
        contentTask.setRequestedDataFormat(ContentDataSource.FILE);
        RetrieveContentAsyncTask asyncTask = new RetrieveContentAsyncTask();
        asyncTask.setRequestedDataFormat(ContentDataSource.FILE);
        ContentManagerEntity managerEntity = null;
        // Seeded with the filenames collected from the target directory, so a restored name that
        // matches one of them is renamed.
        Set<String> nameSet = FilenameConflictUtils.collectFilenames(this._directory);
        
        for (TeamsIdentifier contentId : contentIds)
        {
        	try
        	{
        		entity = map.get(contentId);
                // An id missing from the bulk result fails like any other item, so it follows the
                // error handling action below.
                if (entity == null)
                {
                    throw new BaseTeamsException("message.error.content.invalid.content.info",
                            "Invalid content object id: " + contentId, 
                            contentId);
                }
	            ContentInfo info = entity.getContentInfo();
	            String name = this.getUniqueName(info.getName(),nameSet);
	            nameSet.add(name);
	            // Both the directory and the generated name go through the traversal check before
	            // the File is built.
	            File f =new File(FilenameConflictUtils.verifyFilePathForDataTraversal(this._directory),FilenameConflictUtils.verifyFilePathForDataTraversal(name));
	            
	            if (debug)
	                this.log.debug("Processing entity " + info.getId() + " with name " + name);
	
	            // Caches the last manager entity, so consecutive items with the same manager id
	            // reuse it. For example, managers A, A, B, A cost three lookups.
	            if (managerEntity == null || !managerEntity.getEntityId().equals(info.getContentManagerId()))
	            {
	                managerEntity = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(info.getContentManagerId(), request.getStorageContext());
	            }
	
	            
	            ContentResult rc;
	            // Async is used only when requested and the manager's implementation is an
	            // EldanexAsyncContentManager.
	            if (_restoreAsyncContent && (managerEntity.getEldanexContentManager() instanceof EldanexAsyncContentManager))
	            {
	                log.debug("Performing async restore...");
	                asyncTask.setContentInfoEntity(entity);
	                asyncTask.setContentManagerEntity(managerEntity);
	                asyncTask.setDestinationFile(f);
	                asyncTask.setContentDataRequest(_contentToRequestMap.get(contentId));
	                AsyncContentData acd = (AsyncContentData)asyncTask.execute(request, session).getResultObject();
	                rc = new ContentResult(info.getId(),acd);
	            }
	            else
	            {
	                log.info("Retrieving synchronously.. ");
	                log.debug("Performing sync restore...");
	                contentTask.setContentInfoEntity(entity);
	                contentTask.setContentManagerEntity(managerEntity);
	                contentTask.setDestinationFile(f);
	                contentTask.setContentDataRequest(_contentToRequestMap.get(contentId));
	                ContentData cd = (ContentData)contentTask.execute(request, session).getResultObject();
	                rc = new ContentResult(info.getId(),cd);
	            }
	            log.debug("Restore successful");
	            // Successes are keyed by the entity's own id, while failures below are keyed by
	            // the map's content id.
	            successList.add(info.getId());
	            contentList.put(info.getId(),rc);
        	}
        	catch(BaseTeamsException bte)
        	{
        		// ALL_OR_NOTHING and DEFAULT_HANDLING rethrow the first failure, which ends the
        		// batch with no bulk result. Any other action records the failure and moves on to
        		// the next id.
        		if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction()) ||
        				BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING.equals(request.getBulkErrorHandlingAction()))
        		{
        			throw bte;
        		}
        		else
        		{
	        		LogUtils.logException(bte, "Content retrieval failed for "+contentId, false);
	                failedMap.put(contentId, bte);
	                // A failed id still appears in the result map, mapped to null.
	                contentList.put(contentId,null);
        		}
        	}
        }
		// Result code 0 means nothing failed, 1 means mixed, and 2 means every item failed.
		// Successful objects are listed only in the mixed case; for example, 3 successes and 1
		// failure give code 1 with three ids listed.
		if (!failedMap.isEmpty())
		{
		    if (!successList.isEmpty())
		    {
		        bulkResult.setResultCode(1);
		        bulkResult.setSuccessfulObjects(successList);
		    }
		    else
		        bulkResult.setResultCode(2);
	        bulkResult.setFailedObjectToExceptionMap(failedMap);
		}
		else
		{
		    bulkResult.setResultCode(0);
		}	
				
        bulkResult.setResultObject(contentList);
        TaskResult<Map<TeamsIdentifier,ContentResult>> result = new TaskResult<Map<TeamsIdentifier,ContentResult>>(bulkResult);
        this.log.trace("<<executeTask()");
		return result;
	}
	
	/**
	 * Returns the given name, or a unique name generated from it if it is already
	 * present in the name set.  The returned name is added to the name set.
	 * 
	 * @param defaultName The name to check
	 * @param nameSet The set of names to evaluate for a conflict. 
	 * @return The generated unique name, or the given name if no conflict was found.
	 */
    private String getUniqueName(String defaultName,Set<String> nameSet)
    {
        String name = defaultName;
        if (nameSet.contains(name))
        {
            // The whole set is passed so the generator can see every name taken so far, including
            // names already assigned in this batch.
            name = FilenameConflictUtils.generateUniqueFilename(name, nameSet);
            if (this.log.isDebugEnabled())
                this.log.debug("Name conflict found - new name is " + name);
        }
        nameSet.add(name);
        return name;
    }

    
    public void setDirectory(File directory)
    {
        this._directory = directory;
    }

    
    public void setRestoreAsyncContent(boolean restoreAsyncContent)
    {
        this._restoreAsyncContent = restoreAsyncContent;
    }


	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		 super.assertParameterNotNull("contentToRequestMap",_contentToRequestMap);
	     // A map that is empty is rejected, as well as a null one.
	     super.assertParameter("contentToRequestMap",
	                    !_contentToRequestMap.isEmpty(), "contentToRequestMap cannot be empty");	
	     super.assertParameterNotNull("directory",_directory);
	}

   
}
