/*
 * Retrieves many contents into files under a directory as one bulk task and reports each item's
 * outcome. All info entities are loaded in a single query. Then, for each requested id, the task
 * picks the destination directory and a file name that doesn't clash with names already there. It
 * delegates the read to one reused RetrieveContentTask, or to a RetrieveContentAsyncTask when
 * async restore is enabled and the content manager is asynchronous. Each item's entity and manager
 * are preset on the subtask, so the synchronous task skips its own lookups. Depending on the
 * request's bulk error handling action, a failure either aborts the task or is recorded, and a
 * BulkProcessingResult summarises the run.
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

/**
 * Retrieves content data
 */
public class RetrieveContentToDirTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(RetrieveContentToDirTask.class);

	// input fields
	private Map<TeamsIdentifier, ContentDataRequest> _contentToRequestMap;

	/**
	 * Optional per-id override; when it has an entry for an id, that directory replaces _directory
	 * before the file name is computed.
	 */
	private Map<TeamsIdentifier, File> _contentIdToDestDirectoryMap;
	
	
	/**
	 * Default destination directory; validation requires it to be set.
	 */
	private File _directory;

	/**
	 * Async retrieval needs both this flag and a content manager that is an
	 * EldanexAsyncContentManager; otherwise the synchronous task is used.
	 */
	private boolean _restoreAsyncContent = false;
	
	public RetrieveContentToDirTask()
	{
		super();
	}

	public Map<TeamsIdentifier, ContentDataRequest> getContentToRequestMap()
	{
		return _contentToRequestMap;
	}

	/**
	 * The keys are the content ids to retrieve; each value is the ContentDataRequest handed to the
	 * subtask for that id.
	 */
	public void setContentToRequestMap( Map<TeamsIdentifier, ContentDataRequest> _contentToRequestMap )
	{
		this._contentToRequestMap = _contentToRequestMap;
	}
	
	/**
	 * Retrieves the ContentInfoEntity objects for each of the requested content ids, then loops through them,
	 * reading each one into a file in the destination directory, asynchronously or synchronously. Populates the
	 * TaskResult, BulkProcessingResult and the Map of ContentResult, with a ContentResult of null for each content
	 * that failed. Unless the bulk error handling is all-or-nothing or default, a failure is added to the
	 * BulkProcessingResult's Map of failed objects instead of being thrown.
	 */
	protected TaskResult executeTask( TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		boolean debug = log.isDebugEnabled();
		// This key set drives both the bulk query and the loop, so every requested id is attempted
		// exactly once.
		Set<TeamsIdentifier> contentIds = _contentToRequestMap.keySet();
		if(debug)
		{
			for(TeamsIdentifier ids: contentIds)
			{
				log.debug("Getting content object " + ids);
			}
		}
		
		long objectQueryTime = System.currentTimeMillis();
		
		// A single query fetches all entities; an id missing from the returned map fails on its
		// own iteration with an invalid-content error.
		Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(
						contentIds.toArray(new TeamsIdentifier[0]), request.getStorageContext());
		
		log.debug("Time taken to query object details : " + (System.currentTimeMillis() - objectQueryTime));
		
		// Every processed id gets an entry, and failed ones map to null, so callers can tell
		// failures from ids that were never attempted.
		Map<TeamsIdentifier, ContentResult> contentList = new HashMap<TeamsIdentifier, ContentResult>(map.size());
		BulkProcessingResult bulkResult = new BulkProcessingResult();
		List<TeamsIdentifier> successList = new ArrayList<TeamsIdentifier>(contentIds.size());
		Map<TeamsIdentifier, BaseTeamsException> failedMap = new HashMap<TeamsIdentifier, BaseTeamsException>();

		ContentResult rc;
		// One instance of each subtask serves every item; all four per-item setters are called on
		// each iteration, so no entity, manager, destination or request carries over from the
		// previous item.
		RetrieveContentTask contentTask = new RetrieveContentTask();
		contentTask.setRequestedDataFormat(ContentDataSource.FILE);
		RetrieveContentAsyncTask asyncTask = new RetrieveContentAsyncTask();
		asyncTask.setRequestedDataFormat(ContentDataSource.FILE);
		ContentManagerEntity managerEntity = null;
		Set<String> nameSet = FilenameConflictUtils.collectFilenames(_directory);
		for(TeamsIdentifier contentId: contentIds)
		{
			try
			{
				ContentInfoEntity entity = map.get(contentId);
				if(entity == null)
				{
					throw new BaseTeamsException("message.error.content.invalid.content.info",
									"Invalid content object id: " + contentId, contentId);
				}
				ContentInfo info = entity.getContentInfo(); 


				if(getContentIdToDestDirectoryMap() != null && getContentIdToDestDirectoryMap().get(contentId) != null)
				{
					_directory = getContentIdToDestDirectoryMap().get(contentId);
				}
				// calculate the destination file
				// first, gather the content names already in use in the asset directory - this
				// will be used to give this child a unique name.
				nameSet = FilenameConflictUtils.collectFilenames(_directory);

				// If the info's name is already in the directory, generateUniqueFilename derives
				// one not in the set; the chosen name is added so later items in the same pass
				// avoid it.
				String name = getUniqueName(info.getName(), nameSet);
				// make sure "name" is now included in the nameset
				nameSet.add(name);

				// Both the directory and the name pass through verifyFilePathForDataTraversal
				// before being joined into the destination file.
				File f = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_directory), FilenameConflictUtils.verifyFilePathForDataTraversal(name));

				if(debug)
				{
					log.debug("Processing entity " +  info.getId() + " with name " + name + " _directory " + _directory);
				}

				// The manager is cached across items and refetched only when the manager id
				// changes. For ids A and B on manager M1 and C on M2, M1 is fetched for A, reused
				// for B, and M2 is fetched for C.
				if(managerEntity == null || !managerEntity.getEntityId().equals(info.getContentManagerId()))
				{
					managerEntity = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(info.getContentManagerId(), request.getStorageContext());
				}

				if(this._restoreAsyncContent && managerEntity.getEldanexContentManager() instanceof EldanexAsyncContentManager)
				{
					log.debug("Performing async restore...");
					asyncTask.setContentInfoEntity(entity);
					asyncTask.setContentManagerEntity(managerEntity);
					asyncTask.setDestinationFile(f);
					asyncTask.setContentDataRequest(_contentToRequestMap.get(contentId));
					// The async result is wrapped as AsyncContentData, while the synchronous
					// branch wraps plain ContentData; both become a ContentResult keyed by the
					// info's id.
					AsyncContentData acd = asyncTask.execute(request, session).getResultObject();
					rc = new ContentResult(info.getId(), acd);
				}
				else
				{
					log.info("Retrieving synchronously.. ");

					log.debug("Performing sync restore...");
					contentTask.setContentInfoEntity(entity);
					contentTask.setContentManagerEntity(managerEntity);
					contentTask.setDestinationFile(f);
					contentTask.setContentDataRequest(_contentToRequestMap.get(contentId));
					ContentData cd = contentTask.execute(request, session).getResultObject();
					rc = new ContentResult(info.getId(), cd);
				}

				log.debug("Restore successful");
				successList.add(info.getId());

				contentList.put(info.getId(), rc);
			}
			catch(BaseTeamsException bte)
			{
				// Only BaseTeamsException is caught. Under all-or-nothing or default handling the
				// first failure ends the whole task; under any other action it is logged, recorded
				// and the loop continues.
				if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction()) ||
					BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING.equals(request.getBulkErrorHandlingAction()))
				{
					throw bte;
				}
				LogUtils.logException(bte, "Content retrieval failed for " + contentId, false);
				failedMap.put(contentId, bte);
				contentList.put(contentId, null);
			}
		}
		// any exceptions? No, then indicate this is a success
		if(!failedMap.isEmpty())
		{
			// ok, so not every one succeeded - figure out if everything failed, or only some
			if(!successList.isEmpty())
			{
				// Result codes follow from the two collections. With three ids: none failing gives
				// 0, one failing gives 1 with the two successes listed, and all three failing
				// gives 2 with no success list.
				bulkResult.setResultCode(1);
				bulkResult.setSuccessfulObjects(successList);
			}
			// everything failed
			else
			{
				bulkResult.setResultCode(2);
			}
			bulkResult.setFailedObjectToExceptionMap(failedMap);
		}
		else
		{
			bulkResult.setResultCode(0);
		}
		bulkResult.setResultObject(contentList);

		// The bulk result, including the id-to-ContentResult map, becomes the task's result.
		TaskResult<Map<TeamsIdentifier, ContentResult>> result = new TaskResult<Map<TeamsIdentifier, ContentResult>>(bulkResult);
		log.trace("<<executeTask()");
		return result;
	}


	/**
	 * Takes a desired name for a file, generates a unique name if it is already in use and adds it to the name set
	 */
	private String getUniqueName(String defaultName, Set<String> nameSet)
	{
		// Returns the desired name unchanged when it is free; either way the returned name ends up
		// in the set.
		String name = defaultName;
		if (nameSet.contains(name))
		{
			name = FilenameConflictUtils.generateUniqueFilename(name, nameSet);
			if(log.isDebugEnabled())
			{
				log.debug("Name conflict found - new name is " + name);
			}
		}
		nameSet.add(name);
		return name;
	}

	public void setDirectory(File directory) {
		_directory = directory;
	}

	public void setRestoreAsyncContent(boolean restoreAsyncContent) {
		_restoreAsyncContent = restoreAsyncContent;
	}

	/**
	 * The map must be non-null and non-empty and a default directory must be set; the per-id
	 * directory map is optional.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("contentToRequestMap", _contentToRequestMap);
		super.assertParameter("contentToRequestMap", !_contentToRequestMap.isEmpty(), "contentToRequestMap cannot be empty");
		super.assertParameterNotNull("directory", _directory);
	}

	public Map<TeamsIdentifier, File> getContentIdToDestDirectoryMap() {
		return _contentIdToDestDirectoryMap;
	}

	public void setContentIdToDestDirectoryMap(Map<TeamsIdentifier, File> _contentIdToDestDirectoryMap) {
		this._contentIdToDestDirectoryMap = _contentIdToDestDirectoryMap;
	}
}
