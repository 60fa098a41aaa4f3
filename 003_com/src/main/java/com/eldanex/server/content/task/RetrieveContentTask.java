/*
 * Retrieves one stored content item and returns it as ContentData in the requested form.
 * Validation requires either a content id or a preset ContentInfoEntity, plus a byte array, file,
 * input stream or URL format, and a destination file when the format is FILE. Execution resolves
 * the info entity, then either fills in URLs on the info's own ContentData or resolves the content
 * manager entity and has its manager read the data, which ContentTaskHelper then places for the
 * requested format. Reading a PREVIEW item also publishes a workflow event for the asset that owns
 * the preview. Setters and a replaceable delegate let callers supply already-loaded entities or
 * other lookups before execution.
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
 * Task responsible for executing a content retrieval request.  The content is returned
 * as a byte array, input stream, URL, or written to a destination file.
 */
public class RetrieveContentTask extends TeamsTask<ContentData>
{
    
    private final static Log log = LogFactory.getLog(RetrieveContentTask.class);
    
    /**
     * Only BYTE_ARRAY, FILE, INPUTSTREAM and URL pass validation; URL takes a separate branch in
     * executeTask that never calls the content manager.
     */
    private ContentDataSource _requestedDataFormat;
    /**
     * Required only for FILE; for other formats it is still handed to ContentTaskHelper but
     * validation does not demand it.
     */
    private File _destinationFile;
    /**
     * Passed unchanged to the manager's readContent; when null, the default delegate loads storage
     * attributes with the info entity.
     */
    private ContentDataRequest _contentDataRequest;
    /**
     * Used for lookup only when no info entity was preset, but also appears in error messages and
     * keys the preview asset lookup.
     */
    private TeamsIdentifier _contentId;
    /**
     * When non-null this takes precedence over _contentId and no info lookup is made.
     */
    private ContentInfoEntity _contentInfoEntity;
    /**
     * When non-null the manager id stored in the content info is not looked up.
     */
    private ContentManagerEntity _contentManagerEntity;
    /**
     * Created lazily by getRetrieveContentTaskDelegate unless a caller sets one first.
     */
    private RetrieveContentTaskDelegateInterface _retrieveContentTaskDelegate;

    
 /**
  * Constructor
  * 
  * @param contentId The content id to retrieve.  May be null if the ContentInfoEntity is set.
  * @param requestedDataFormat Format in which to return byte array (or references file).
  * @param destinationFile If the content contains a file, this contains where to place the data.
  * @param dataRequest The ContentDataRequest used to specify specific filters and configure the 
  *                    output of the request.
  */
    public RetrieveContentTask(TeamsIdentifier contentId,ContentDataSource requestedDataFormat,
            File destinationFile,ContentDataRequest dataRequest)
    {
        super();
        _contentId = contentId;
        _requestedDataFormat = requestedDataFormat;
        _contentDataRequest = dataRequest;
        _destinationFile = destinationFile;
    }
    
    /**
     * Leaves every field null, so the setters must supply a format and a content id or info entity
     * before validation can pass.
     */
    public RetrieveContentTask()
    {
        super();
    }

    
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // Either source is enough, so a preset info entity makes the id optional.
        if (_contentId == null && _contentInfoEntity == null)
            throw new BaseTeamsException("message.error.common.required-parameter-not-set",
                    "No content object was given for retrieval");
        super.assertParameterNotNull("requestedDataFormat", _requestedDataFormat);
        if (ContentDataSource.BYTE_ARRAY != _requestedDataFormat &&
                ContentDataSource.FILE != _requestedDataFormat &&
                ContentDataSource.INPUTSTREAM != _requestedDataFormat && ContentDataSource.URL != _requestedDataFormat)
            throw new BaseTeamsException("message.error.common.unsupported.operation",
                    "Unsupported content request - only byte array, file, or input stream " +
                    		"currently allowed");
        // FILE output needs somewhere to be written; the other formats return the data in the
        // ContentData itself.
        if (ContentDataSource.FILE == _requestedDataFormat && _destinationFile == null)
            throw new BaseTeamsException("message.error.common.required-parameter-not-set",
                    "The requested data source was a file but no destination file was set");
       
    }


    @Override
    protected TaskResult<ContentData> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        this.log.trace(">>executeTask()");
        if (this.log.isDebugEnabled())
        {
            this.log.debug("Retrieving content for " + _contentId);
            if (_destinationFile != null)
                this.log.debug("Destination file: " + _destinationFile.getAbsolutePath());
        }
        ContentInfoEntity contentInfoEntity;
        // Reusing a preset entity avoids a second storage read when the caller already loaded it.
        if(_contentInfoEntity == null)
        {
        	contentInfoEntity = getRetrieveContentTaskDelegate().retrieveContentInfoEntity(_contentId, request.getStorageContext());
        }
        else
        {
        	contentInfoEntity = _contentInfoEntity;
        }
        // Reached when the delegate finds no info entity for the id.
        if (contentInfoEntity == null)
        {
            throw new BaseTeamsException("message.error.content.invalid.content.info",
          "Unable to load content with id " + _contentId, 
          _contentId);
        }

        ContentData contentData = null;
        
        // URL requests read no content bytes: the ContentData held by the info is returned with
        // its absolute and relative URLs filled in.
        if(ContentDataSource.URL.equals(_requestedDataFormat))
        {
            contentData = contentInfoEntity.getContentInfo().getContentData();
            String urlString = contentInfoEntity.getContentInfo().getUrl();
            String urlRelativeString = contentInfoEntity.getContentInfo().getRelativeUrl();
            // With neither URL stored, the info's ContentData is returned without any URL being
            // set.
            if (urlString != null || urlRelativeString != null)
            {
                try
                {
                    // Only the absolute URL is parsed; the relative one is stored as given.
                    if (urlString != null)
                    {
                        URL url = new URL(urlString);
                        contentData.setUrl(url);
                    }
                    contentData.setRelativeUrl(urlRelativeString);
                }
                catch (MalformedURLException mue)
                {
                    // A malformed absolute URL is only logged and the task still succeeds; because
                    // the exception fires before setRelativeUrl, the relative URL is left unset as
                    // well.
                    if (log.isWarnEnabled())
                        this.log.warn("Invalid URL " + urlString + " for ContentEntityInfo " + contentInfoEntity.getEntityId());
                }
            }
        }
        else
        {
            ContentManagerEntity mgrEntity = null;
            // The manager id comes from the content info, so each item is read by the manager that
            // stored it.
            if (_contentManagerEntity == null)
            {
            	mgrEntity = getRetrieveContentTaskDelegate().retrieveContentManagerEntityWithId(contentInfoEntity.getContentInfo().getContentManagerId(), request.getStorageContext());
            }
            else
            {
                mgrEntity = _contentManagerEntity;
            }
            if (mgrEntity == null)
            {
                throw new BaseTeamsException("message.error.content.invalid-content-manager-id",
                "No content manager found with id " + contentInfoEntity.getContentInfo().getContentManagerId(), 
                contentInfoEntity.getContentInfo().getContentManagerId());
            }
            
            // Gives the content manager the request's storage context and the caller's session for
            // the read.
            ServerPluginResources spr = new ServerPluginResources(request.getStorageContext(), session);
            try
            {
                contentData = mgrEntity.getEldanexContentManager().readContent(
                		contentInfoEntity.getContentInfo(), this._contentDataRequest,
                    this._requestedDataFormat,spr);
                
                log.debug("Content read");

                // This is the only place the destination file is used, together with the data just
                // read and the requested format.
                ContentTaskHelper.extractContentToDestination(contentData, _requestedDataFormat, _destinationFile);
                
                // retrieving a preview notifies the workflow about the owning asset
                if (contentInfoEntity.getContentInfo().getContentKind().equals("PREVIEW"))
                {
	
	                // The preview asset is looked up by _contentId, not by the entity id of the
	                // resolved info.
	                AssetEntity assetEntity = AssetEntityStorageManager.getInstance().retrieveAssetByPreviewObjectId(request.getStorageContext(),_contentId);
	            	if(assetEntity != null)
	            	{
	            		// No event is sent when no asset owns this preview.
	            		sendPreviewEvent(assetEntity.getAsset(), session);
	            	}
                }
            }
            catch(IOException e)
            {
                // An IOException from the read, the extraction or the preview step becomes a
                // filesystem error that keeps the original cause.
                throw new BaseTeamsException ("message.error.common.filesystem-error",
                        "Unable to read content for content id " + _contentId, e);
            }
        }

        TaskResult<ContentData> result = new TaskResult<ContentData>();
        // In the URL branch this is the same ContentData object the content info holds.
        result.setResultObject(contentData);
        
        log.trace("<<executeTask()");
        return result;
    }


    /**
     * @param contentDataRequest the contentDataRequest to set
     */
    public void setContentDataRequest(ContentDataRequest contentDataRequest)
    {
        this._contentDataRequest = contentDataRequest;
    }


    /**
     * @param contentId the contentId to set
     */
    public void setContentId(TeamsIdentifier contentId)
    {
        this._contentId = contentId;
    }


    /**
     * @param requestedDataFormat the requestedDataFormat to set
     */
    public void setRequestedDataFormat(ContentDataSource requestedDataFormat)
    {
        this._requestedDataFormat = requestedDataFormat;
    }


    /**
     * @param destinationFile the destinationFile to set
     */
    public void setDestinationFile(File destinationFile)
    {
        this._destinationFile = destinationFile;
    }


	/**
	 * @param contentInfoEntity the contentInfoEntity to set
	 */
	public void setContentInfoEntity(ContentInfoEntity contentInfoEntity) {
		// Makes _contentId optional and bypasses the info lookup in executeTask.
		this._contentInfoEntity = contentInfoEntity;
	}


	/**
	 * @param contentManagerEntity the contentManagerEntity to set
	 */
	public void setContentManagerEntity(ContentManagerEntity contentManagerEntity) {
		// Bypasses the manager lookup for non-URL formats.
		this._contentManagerEntity = contentManagerEntity;
	}
	
	/**
	 * Default lookups forward to the singleton storage managers; as an inner class it reads the
	 * enclosing task's _contentDataRequest at call time, so a request set after creation still
	 * applies.
	 */
	private class RetrieveContentTaskDelegate implements RetrieveContentTaskDelegateInterface
	{

		public ContentManagerEntity retrieveContentManagerEntityWithId(TeamsIdentifier conetentManagerEntity, StorageContext storageContext) throws BaseTeamsException
		{
			return ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(conetentManagerEntity, storageContext);
		}

		public ContentInfoEntity retrieveContentInfoEntity(TeamsIdentifier contentId, StorageContext storageContext) throws BaseTeamsException
		{
			// With no data request, storage attributes are loaded by default; otherwise the
			// request decides.
			ContentInfoEntity contentInfoEntity = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(contentId, _contentDataRequest != null ? _contentDataRequest.isLoadStorageAttributes() : true, storageContext);
			
			return contentInfoEntity;
		}
		
	}
	
	/**
	 * The two lookups executeTask performs, kept behind an interface so a replacement can be
	 * supplied from within the package.
	 */
	interface RetrieveContentTaskDelegateInterface
	{
		ContentManagerEntity retrieveContentManagerEntityWithId(TeamsIdentifier managerId, StorageContext storageContext) throws BaseTeamsException;
		
		ContentInfoEntity retrieveContentInfoEntity(TeamsIdentifier contentId, StorageContext storageContext) throws BaseTeamsException;
	}
	
	/**
	 * A delegate set via setRetrieveContentTaskDelegate before execution is kept; otherwise the
	 * default is built once and reused.
	 */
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
		this._retrieveContentTaskDelegate=contentManagerAndEntityStorageManagerInterface;
	}

	/**
	 * Publishes one workflow event naming the asset by id and name, with its content type as the
	 * only name/value data.
	 */
	private void sendPreviewEvent(Asset asset, SecuritySession session) throws BaseTeamsException
	{
		this.log.trace(">>sendPreviewEvent()");
		// Checked again here so a null asset publishes nothing.
		if(asset!=null)
		{
			Event[] events = new Event[1];
			events[0] = new Event(EventConstants.EventContextType.WORKFLOW, 6, WorkflowEvents.PREVIEW_ASSET_WF);
			events[0].setObjectType("ASSET");
			events[0].setObjectId(asset.getAssetId().asString());
			events[0].setObjectName(asset.getName());
    		
			NameValue[] nameValues = new NameValue[1];
			nameValues[0]=new NameValue("contentType",asset.getContentType());
			events[0].setData(nameValues);

			EventPublisher.sendTeamsEvents(events, true, session);
		}
		this.log.trace("<<sendPreviewEvent()");
	}

}
