/*
 * Starts an asynchronous restore of one content item through a content manager that implements
 * EldanexAsyncContentManager, and returns an AsyncContentData describing the pending restore. The
 * content info, manager, data format, destination file and data request are set through the
 * constructor or setters before execution. validateRequestAndParameters checks that the entities
 * are present, that the manager implements the async interface, and that format and destination
 * fit together. executeTask then casts the manager, calls restoreContent and wraps its return
 * value together with the request details.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.AsyncContentData;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexAsyncContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentManagerEntity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that starts an asynchronous restore of one content item through a content manager that
 * implements EldanexAsyncContentManager.
 */
public class RetrieveContentAsyncTask extends TeamsTask<AsyncContentData>
{

	private static final Log        			log = LogFactory.getLog(RetrieveContentAsyncTask.class);

	/**
	 * Form in which the restored data is wanted; only BYTE_ARRAY, FILE and INPUTSTREAM pass
	 * validation.
	 */
	private ContentData.ContentDataSource 		_requestedDataFormat;
	/**
	 * Where the content is restored to; required when the format is FILE and allowed to be null
	 * otherwise.
	 */
	private File   			 					_destinationFile;
	private ContentInfoEntity 					_contentInfoEntity;
	private ContentManagerEntity 				_contentManagerEntity;
	private ContentDataRequest 					_contentDataRequest;
	
	public RetrieveContentAsyncTask()
	{
	}
	
	public RetrieveContentAsyncTask(ContentData.ContentDataSource requestedDataFormat, 
										File   destinationFile,
										ContentInfoEntity contentInfoEntity,
										ContentManagerEntity contentManagerEntity,
										ContentDataRequest   contentDataRequest)
	{
		_requestedDataFormat    = requestedDataFormat;
		_destinationFile        = destinationFile;
		_contentInfoEntity      = contentInfoEntity;
		_contentManagerEntity   = contentManagerEntity;
		_contentDataRequest     = contentDataRequest;
	}

	/**
	 * @param contentInfoEntity the contentInfoEntity to set
	 */
	public void setContentInfoEntity(ContentInfoEntity contentInfoEntity)
	{
		this._contentInfoEntity = contentInfoEntity;
	}


	/**
	 * @param contentManagerEntity the contentManagerEntity to set
	 */
	public void setContentManagerEntity(ContentManagerEntity contentManagerEntity)
	{
		this._contentManagerEntity = contentManagerEntity;
	}

	/**
	 * @param contentDataRequest the contentDataRequest to set
	 */
	public void setContentDataRequest(ContentDataRequest contentDataRequest) {
		this._contentDataRequest = contentDataRequest;
	}

	public void setDestinationFile(File destinationFile)
	{
		this._destinationFile = destinationFile;
	}

	public void setRequestedDataFormat(ContentData.ContentDataSource requestedDataFormat)
	{
		this._requestedDataFormat = requestedDataFormat;
	}
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<AsyncContentData> executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		AsyncContentData data = null;

		// Plugin resources built from the request's storage context and session are passed to the
		// content manager during the restore.
		ServerPluginResources resources  = new ServerPluginResources(request.getStorageContext(), session);
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Restoring content " + _contentInfoEntity.getEntityId() + " with content manager " + _contentManagerEntity.getEldanexContentManagerClassname());
			
				if (_destinationFile != null)
				{
					log.debug("Destination file = " + _destinationFile.getAbsolutePath());
				}
			}
	      
			// The cast holds once validation has passed, because validation rejects any manager
			// that does not implement EldanexAsyncContentManager.
			EldanexAsyncContentManager asyncManager = (EldanexAsyncContentManager) _contentManagerEntity.getEldanexContentManager();

			// Whatever the manager returns is treated as opaque here and stored as additional info
			// in the result.
			Object additionalInfo = asyncManager.restoreContent(_contentInfoEntity.getContentInfo(), 
															_contentDataRequest,
															_requestedDataFormat, 
															_destinationFile, 
															resources);
	                
	        data = new AsyncContentData(additionalInfo);

	        data.setDestinationFile(_destinationFile);
	        data.setRequestedDataFormat(_requestedDataFormat);
	        // The manager id, destination, format and data request travel with the result
	        // alongside the manager's return value.
	        data.setContentManagerId(_contentManagerEntity.getEntityId());
	        data.setContentDataRequest(_contentDataRequest);

	        if (log.isDebugEnabled())
	        {
		        log.debug("Content restored with return data: " + data);
	        }
		}
		catch (IOException e)
		{
			// An IOException from the restore is rethrown as a BaseTeamsException with a
			// filesystem-error message key naming the content id.
			throw new BaseTeamsException("message.error.common.filesystem-error",
										 "Unable to read content for content id " 	 			+ 
										 _contentInfoEntity.getEntityId(),
										 e);
		}

		// Data is non-null here, since any failure above leaves the method by exception.
		TaskResult<AsyncContentData> result = new TaskResult<AsyncContentData>();
		result.setResultObject(data);

		log.trace("<<executeTask()");

		return result;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// Both null checks come before the instanceof test, which dereferences the manager entity.
		super.assertParameterNotNull("contentInfoEntity", _contentInfoEntity);
		super.assertParameterNotNull("contentManagerEntity", _contentManagerEntity);
		
		if (!(_contentManagerEntity.getEldanexContentManager() instanceof EldanexAsyncContentManager))
		{
			throw new BaseTeamsException("message.error.common.invalid-request",
										 "Invalid request - cannot process asynchronous restore request "    +
										 "for content manager "   + 
										 _contentManagerEntity.getEldanexContentManagerClassname() +
										 " as it does not implement the EldanexAsyncContentManager interface");
		}

		super.assertParameterNotNull("requestedDataFormat", _requestedDataFormat);

		// Any format other than byte array, file or input stream is rejected as unsupported; null
		// is already caught by the check above.
		if (_requestedDataFormat != ContentData.ContentDataSource.BYTE_ARRAY &&
			_requestedDataFormat != ContentData.ContentDataSource.FILE       &&
			_requestedDataFormat !=	ContentData.ContentDataSource.INPUTSTREAM)
		{
			throw new BaseTeamsException("message.error.common.unsupported.operation",
										 "Unsupported content request - only byte array, file, or " 	+ 
										 "input stream currently allowed");
		}

		// A FILE request needs somewhere to write, so a null destination is rejected; for
		// BYTE_ARRAY or INPUTSTREAM a null destination is accepted.
		if (_requestedDataFormat == ContentData.ContentDataSource.FILE && _destinationFile == null)
		{
			throw new BaseTeamsException("message.error.common.required-parameter-not-set",
										 "The requested data source was a file but no destination file was set");			
		}

	}
}
