/*
 * Loads one content's info record and returns its data as a ContentData in the requested format:
 * byte array, file, input stream or URL. The info entity is either preset by the caller or fetched
 * by id through a swappable delegate. The URL format only attaches the URLs stored in the info and
 * reads nothing. The other formats resolve a content manager, preset or looked up by the info's
 * manager id, have it read the content, and hand the result to ContentTaskHelper for extraction.
 * After such a read, PREVIEW and PDFRENDITION content also publishes one workflow event for the
 * matching asset, unless the request suppresses events.
 */
package com.eldanex.server.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Retrieves content data
 */
public class RetrieveContentTask extends TeamsTask<ContentData>
{
	private static final Log	log	= LogFactory.getLog(RetrieveContentTask.class);

	// input fields
	private ContentDataSource		_requestedDataFormat;
	/**
	 * Needed only for the FILE format; validation rejects FILE without it.
	 */
	private File				_destinationFile;
	/**
	 * Passed to the content manager's readContent. The default delegate also reads it to decide
	 * whether storage attributes are loaded, and a null request loads them.
	 */
	private ContentDataRequest	_contentDataRequest;
	// end input fields

	private TeamsIdentifier		_contentId;
	/**
	 * When preset, this entity is used as is and no id lookup happens, so validation accepts it in
	 * place of a content id.
	 */
	private ContentInfoEntity	_contentInfoEntity;
	/**
	 * When preset, this manager is used without checking it against the info's manager id, so the
	 * caller must keep the two matched.
	 */
	private ContentManagerEntity _contentManagerEntity;
	
	/**
	 * Stays null until first use, when getRetrieveContentTaskDelegate creates the default one,
	 * unless setRetrieveContentTaskDelegate injects another.
	 */
	private RetrieveContentTaskDelegateInterface _retrieveContentTaskDelegate;

	/**
	 * Sets every input at once; the no-argument constructor plus setters is the alternative used
	 * when one instance is reused for many items.
	 */
	public RetrieveContentTask(
		TeamsIdentifier contentId,
		ContentDataSource requestedDataFormat,
		File destinationFile,
		ContentDataRequest dataRequest)
	{
		_contentId = contentId;
		_requestedDataFormat = requestedDataFormat;
		_contentDataRequest = dataRequest;
		_destinationFile = destinationFile;
	}

	public RetrieveContentTask()
	{

	}

	/**
	 * Verifies that a content id or content info entity is available and that the request is a supported type
	 * (byte array, file, input stream or URL).
	 */
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
		throws BaseTeamsException
	{
		// Either the id or a preset info entity is enough; only having neither is an error.
		if (_contentId == null && _contentInfoEntity == null)
		{
			throw new BaseTeamsException("message.error.common.required-parameter-not-set",
				"No content object was given" +
					" for retrieval");
		}
		super.assertParameterNotNull("requestedDataFormat", _requestedDataFormat);
		// Accepts exactly four formats; any other ContentDataSource value fails here, before any
		// storage access.
		if (_requestedDataFormat != ContentDataSource.BYTE_ARRAY &&
			_requestedDataFormat != ContentDataSource.FILE && _requestedDataFormat != ContentDataSource.INPUTSTREAM && _requestedDataFormat != ContentDataSource.URL)
		{
			throw new BaseTeamsException("message.error.common.unsupported.operation", "Unsupported content request" +
				" - only byte array, file, or input stream currently allowed");
		}

		// FILE is the only format that needs a destination, so a null file is allowed for the
		// other three.
		if (_requestedDataFormat == ContentDataSource.FILE && _destinationFile == null)
		{
			throw new BaseTeamsException("message.error.common.required-parameter-not-set",
				"The requested data source was a file but no destination file was set");
		}

	}

	/**
	 * Retrieves the ContentInfoEntity for the supplied content id and returns
	 * the content information via a ContentData object in the requested format.
	 */
	protected TaskResult<ContentData> executeTask( TaskRequest request, SecuritySession session )
		throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		if (log.isDebugEnabled())
		{
			log.debug("Retrieving content for " + _contentId);
			if (_destinationFile != null)
			{
				log.debug("Destination file: " + _destinationFile.getAbsolutePath());
			}
		}
		ContentInfoEntity entity;
		// Looks up by id only when no entity was preset, using the request's storage context.
		if(_contentInfoEntity==null)
		{
			entity = this.getRetrieveContentTaskDelegate().retrieveContentInfoEntity(_contentId, request.getStorageContext());
		}
		else
		{
			entity = _contentInfoEntity;
		}
		// A lookup that finds nothing becomes an error carrying the id; a preset entity is never
		// null here.
		if (entity == null)
		{
			throw new BaseTeamsException("message.error.content.invalid.content.info",
				"Unable to load content with id " + _contentId, _contentId);
		}
		
		ContentData data;
		// The URL format bypasses the content manager entirely, so no manager lookup, read,
		// extraction or event happens on this path.
		if(ContentDataSource.URL.equals(this._requestedDataFormat))
		{
			data = entity.getContentInfo().getContentData();
			String urlString = entity.getContentInfo().getUrl();
			String urlRelativeString = entity.getContentInfo().getRelativeUrl();
			// Entered when either URL is set; the absolute one is parsed only when present.
			if(urlString != null || urlRelativeString != null)
			{
				try
				{
					if(urlString != null)
					{
						// Because both setters sit in one try, a malformed absolute URL also skips
						// the relative one. For example, if the absolute URL fails to parse and a
						// relative URL is present, only a warning is logged and the data comes
						// back with neither set.
						URL url = new URL(urlString);
						data.setUrl(url);
					}
					data.setRelativeUrl(urlRelativeString);
				}
				catch (MalformedURLException e)
				{
					if(log.isWarnEnabled())
					{
						log.warn("Invalid URL " + urlString + " for ContentEntityInfo " + entity.getEntityId());
					}
				}
			}
		}
		else
		{
			ContentManagerEntity managerEntity;
			// Uses the preset manager if given, otherwise looks it up by the manager id recorded
			// in the info.
			if(_contentManagerEntity==null)
			{
				managerEntity = this.getRetrieveContentTaskDelegate().retrieveContentManagerEntityWithId(entity.getContentInfo().getContentManagerId(), request.getStorageContext());
			}
			else
			{
				managerEntity = _contentManagerEntity;
			}
			if (managerEntity == null)
			{
				throw new BaseTeamsException("message.error.content.invalid-content-manager-id",
					"No content manager found with id " + entity.getContentInfo().getContentManagerId(), entity.getContentInfo().getContentManagerId());
			}

			// Bundles the storage context and session so the content manager can use them while
			// reading.
			ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
			try
			{
				// An IOException from this read, or from anything else in this try block, is
				// rethrown as a filesystem error naming the content id.
				data = managerEntity.getEldanexContentManager().readContent(entity.getContentInfo(), _contentDataRequest, _requestedDataFormat, resources);

				// Extract data to _destination
				log.debug("Content read");

				// Receives the format and destination file together; for formats other than FILE
				// the destination may be null.
				ContentTaskHelper.extractContentToDestination(data, _requestedDataFormat, _destinationFile);
				
				//send preview/pdf events
				if(!request.isEventSendingSuppressed() && entity.getContentInfo().getContentKind().equals("PREVIEW"))
				{
					// With a preset entity and no id, the entity's own id is used so the asset
					// lookup below has an id.
					if(_contentId==null)
					{
						_contentId = entity.getEntityId();
					}
					// Finds the asset whose preview object is this content; if no asset matches,
					// no event is sent.
					AssetEntity assetEntity = AssetEntityStorageManager.getInstance().retrieveAssetByObjectId(request.getStorageContext(), "PREVIEW", _contentId, session);
					if(assetEntity!=null)
					{
						sendPreviewEvent(assetEntity.getAsset(), session, false);
					}
				}
				else if(!request.isEventSendingSuppressed() && entity.getContentInfo().getContentKind().equals("PDFRENDITION"))
				{
					// Same lookup as for previews but keyed on PDFRENDITION, and the event flag
					// selects the PDF preview workflow event.
					AssetEntity assetEntity = AssetEntityStorageManager.getInstance().retrieveAssetByObjectId(request.getStorageContext(), "PDFRENDITION", _contentId, session);
					if(assetEntity!=null)
					{							
						sendPreviewEvent(assetEntity.getAsset(), session, true);
					}
				}
			}
			catch (IOException e)
			{
				throw new BaseTeamsException("message.error.common.filesystem-error",
					"Unable to read content for content id " + _contentId, e);
			}
		}
		// Both branches reach here with data assigned; every failure path throws before this
		// point.
		TaskResult<ContentData> result = new TaskResult<ContentData>();
		result.setResultObject(data);
		log.trace("<<executeTask()");
		return result;
	}

	public void setContentDataRequest( ContentDataRequest contentDataRequest )
	{
		_contentDataRequest = contentDataRequest;
	}

	public void setContentId( TeamsIdentifier contentId )
	{
		_contentId = contentId;
	}

	public void setRequestedDataFormat( ContentDataSource requestedDataFormat )
	{
		_requestedDataFormat = requestedDataFormat;
	}

	/**
	 * Defines the destination of the extracted data if FILE is the requested content data source. Ignored for all other
	 * types.
	 */
	public void setDestinationFile( File destinationFile )
	{
		_destinationFile = destinationFile;
	}

	public void setContentInfoEntity(ContentInfoEntity contentInfoEntity)
	{
		_contentInfoEntity = contentInfoEntity;
	}
	public void setContentManagerEntity(ContentManagerEntity contentManagerEntity) {
		_contentManagerEntity = contentManagerEntity;
	}
	
	/**
	 * The default delegate uses the storage manager singletons. As an inner class it reads the
	 * task's current request at each call, not at construction.
	 */
	private class RetrieveContentTaskDelegate implements RetrieveContentTaskDelegateInterface
	{

		public ContentManagerEntity retrieveContentManagerEntityWithId(
				TeamsIdentifier conetentManagerEntity,
				StorageContext storageContext)
				throws BaseTeamsException {
			return ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(conetentManagerEntity, storageContext);
		}

		public ContentInfoEntity retrieveContentInfoEntity(
				TeamsIdentifier contentId, StorageContext storageContext)
				throws BaseTeamsException {
			// With no request, storage attributes are loaded; otherwise the request's
			// isLoadStorageAttributes setting decides.
			return ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(
					contentId, 
					_contentDataRequest != null ? _contentDataRequest.isLoadStorageAttributes() : true, 
					storageContext);
		}
	}
	
	/**
	 * The two storage lookups the task makes; replacing the delegate changes where info and
	 * manager entities come from without touching executeTask.
	 */
	interface RetrieveContentTaskDelegateInterface
	{
		public ContentManagerEntity retrieveContentManagerEntityWithId(
			TeamsIdentifier conetentManagerEntity,
			StorageContext storageContext)
			throws BaseTeamsException;
		public ContentInfoEntity retrieveContentInfoEntity(
			TeamsIdentifier contentId, StorageContext storageContext)
			throws BaseTeamsException;
	}
	
	private RetrieveContentTaskDelegateInterface getRetrieveContentTaskDelegate()
	{
		if(_retrieveContentTaskDelegate==null)
		{
			_retrieveContentTaskDelegate = new RetrieveContentTaskDelegate();
		}
		
		return _retrieveContentTaskDelegate;
	}
	
	public void setRetrieveContentTaskDelegate(RetrieveContentTaskDelegateInterface contentManagerAndEntityStorageManagerInterface)
	{
		_retrieveContentTaskDelegate = contentManagerAndEntityStorageManagerInterface;
	}
	
	/**
	 * Builds a single workflow event that describes the asset by object type ASSET, id and name,
	 * and carries its content type as the only name-value pair. A null asset sends nothing.
	 */
	private void sendPreviewEvent(Asset asset, SecuritySession session, boolean isPdfPreview) throws BaseTeamsException
	{
		log.trace(">>sendPreviewEvent()");
		
		if(asset != null)
		{
			Event[] events = new Event[1];
			if (isPdfPreview) {
				events[0] = new Event(EventConstants.EventContextType.WORKFLOW,
						6, WorkflowEvents.PDF_PREVIEW_ASSET_WF);
			} else {
				events[0] = new Event(EventConstants.EventContextType.WORKFLOW,
						6, WorkflowEvents.PREVIEW_ASSET_WF);
			}
			events[0].setObjectType("ASSET");
			events[0].setObjectId(asset.getAssetId().asString());
			events[0].setObjectName(asset.getName());
			NameValue[] nameValues = new NameValue[1];
			nameValues[0] = new NameValue("contentType", asset.getContentType());
			events[0].setData(nameValues);
	
			EventPublisher.sendTeamsEvents(events, true, session);
		}

		log.trace("<<sendPreviewEvent()");
	}
}
