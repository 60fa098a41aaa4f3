/*
 * Loads one content info entity and fills in its content data within a single task. executeTask
 * retrieves the entity by id, runs a RetrieveContentTask built from the loaded info's id and the
 * caller's data source, file and data request, attaches the resulting ContentData to the
 * ContentInfo and returns that ContentInfo. When the data request's retrieval method is
 * "attachment", it also looks up the owning asset and publishes an asset-exported workflow event.
 */
package com.eldanex.server.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Loads the content info and retrieves its content data through {@link RetrieveContentTask} within one task.
 */
public class RetrieveContentInfoAndDataTask extends TeamsTask
{
	private static final Log 				log 						= LogFactory.getLog(RetrieveContentInfoTask.class);
	
	/**
	 * Fixed at construction, with no setters; _contentDataRequest must be non-null because
	 * loadContentInfo and the attachment check both call methods on it, while validation checks
	 * nothing.
	 */
	private TeamsIdentifier 				_contentId;
	private ContentData.ContentDataSource 	_contentDataSource;
	private File 							_file;
	private ContentDataRequest 				_contentDataRequest;
	
	/*
	 * Retrieval method for which executeTask() publishes the Asset Export event.
	 */
	public static final String REQUEST_PARAM_VALUE_ATTACHMENT = "attachment";
	
	public RetrieveContentInfoAndDataTask(TeamsIdentifier contentId, ContentData.ContentDataSource contentDataSource, File file, ContentDataRequest contentDataRequest)
	{	
		_contentId = contentId;
		
		_contentDataSource = contentDataSource;
		
		_file = file;
		
		_contentDataRequest = contentDataRequest;
	}
	
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// fetch the content info
		ContentInfoEntity contentInfoEntity = loadContentInfo(_contentId, request.getStorageContext()); 
		
		ContentInfo contentInfo = contentInfoEntity.getContentInfo();
		
		// fetch the content data
		RetrieveContentTask retrieveContentTask = new RetrieveContentTask(contentInfo.getId(), _contentDataSource, _file, _contentDataRequest);

		// The nested task's executeTask is called directly with the same request and session, and
		// its result object is cast to ContentData.
		ContentData contentData = (ContentData) retrieveContentTask.executeTask(request, session).getResultObject();
		
		// The data is set on the ContentInfo taken from the loaded entity, so the result carries
		// both the metadata and the data.
		contentInfo.setContentData(contentData);
		
		/*
		 * We need to send the Asset Export Evt if retrieval method is Attachment
		 */
		if(REQUEST_PARAM_VALUE_ATTACHMENT.equals(_contentDataRequest.getRetrievalMethod())){
			
			// The comparison above is case-sensitive and a null retrieval method never matches, so
			// only exactly "attachment" leads to the asset lookup and the event.
			log.debug("Retrieving the assetId for master object id");
			
			// The asset is found by using the content id as its master object id.
			AssetIdentifier assetId = AssetEntityStorageManager.getInstance ().retrieveAssetIdByMasterObjectId(request.getStorageContext(), _contentId);
			
			log.info("Sending the asset export event for the one click download");
			
			Event event = new Event(EventConstants.EventContextType.WORKFLOW, 6, WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
			
			// The event carries the asset id as a string, the content name and the object type
			// "ASSET".
			event.setObjectData(assetId.asString(), contentInfo.getName(), "ASSET");
			
			EventPublisher.sendTeamsEvent(event, true, session);
		}
		
		
		// The result object is the ContentInfo with its data attached, not the ContentData alone.
		TaskResult taskResult = new TaskResult<ContentInfo>();
		taskResult.setResultObject(contentInfo);
		return taskResult;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// there's nothing to validate
	}

	/*****************************************************************************************************************/
	// PRIVATE METHODS
	/*****************************************************************************************************************/


	/*
	 * Method that loads a single Content Info entity
	 */
	private ContentInfoEntity loadContentInfo(TeamsIdentifier contentId, StorageContext context) throws BaseTeamsException
	{
		// Whether storage attributes are loaded with the entity is taken from the data request.
		final ContentInfoEntity contentInfoEntity = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(contentId, _contentDataRequest.isLoadStorageAttributes(), context);
		
		return contentInfoEntity; 
	}
}
