/*
 * Loads one asset's content, either as input streams or as files written under a destination
 * directory, and returns the asset's content info with the loaded data attached to each item.
 * validateRequestAndParameters checks the load request first. executeTask then prepares the
 * directory, loads the asset and checks export permission unless suppressed. It fetches the
 * content info through RetrieveAssetContentInfoTask and passes the master item and, optionally,
 * each supporting item through retrieveContent. retrieveContent reuses a single
 * RetrieveContentTask, reconfiguring it before every execute. _loadRequest and _dataRequest are
 * set by the constructors or setters and read by both methods.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveContentTask;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class RetrieveAssetContentTask extends AssetTask
{
	private static final Log log = LogFactory.getLog(RetrieveAssetContentTask.class);

	private AssetContentLoadRequest _loadRequest;
	private ContentDataRequest _dataRequest;

	public RetrieveAssetContentTask(AssetIdentifier assetId, AssetContentLoadRequest loadRequest, ContentDataRequest dataRequest)
	{
		super(assetId);
		setLoadRequest(loadRequest);
		setDataRequest(dataRequest);
	}

	public RetrieveAssetContentTask(AssetEntity assetEntity, AssetContentLoadRequest loadRequest, ContentDataRequest dataRequest)
	{
		super(new AssetEntity[] { assetEntity });
		setLoadRequest(loadRequest);
		setDataRequest(dataRequest);
	}

	public void setLoadRequest(AssetContentLoadRequest loadRequest)
	{
		_loadRequest = loadRequest;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.validateRequestAndParameters(request, session);
		super.assertParameterNotNull("loadRequest", _loadRequest);
		// Only FILE and INPUTSTREAM pass: FILE also needs a destination directory, and any other
		// format is rejected by the else branch.
		if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE && _loadRequest.getDestinationDirectory() == null)
		{
			throw new BaseTeamsException("message.error.common.required-parameter-not-set", "Destination directory is required for a requested format of file content");
		}
		else if (_loadRequest.getRequestedFormat() != ContentDataSource.FILE && _loadRequest.getRequestedFormat() != ContentDataSource.INPUTSTREAM)
		{
			throw new BaseTeamsException("message.error.common.unsupported.operation", "This method of content retrieval only supports File and InputStream");
		}
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		if (_loadRequest.getRequestedFormat() == ContentDataSource.FILE)
		{
			// The directory is prepared before any asset is loaded, so filesystem problems fail
			// early. A missing directory is created with its parents, while an existing plain file
			// is rejected.
			if (!_loadRequest.getDestinationDirectory().exists()) //Check if the given directory exists
			{
				if (!_loadRequest.getDestinationDirectory().mkdirs())
				{
					throw new BaseTeamsException("message.error.common.filesystem-error", "Unable to create directory " + _loadRequest.getDestinationDirectory().getAbsolutePath());
				}
			}
			else
			{
				if (!_loadRequest.getDestinationDirectory().isDirectory())
				{
					throw new BaseTeamsException("message.error.common.invalid-request", "Given destination is not a directory: " + _loadRequest.getDestinationDirectory().getAbsolutePath());
				}
			}
		}

		super.loadAssetsAndSetAssetIds(request, session);
		// Only the first loaded asset is used; its id keys the content-info lookup below.
		AssetIdentifier assetId = super.getAssets()[0].getAsset().getAssetId();

		if (log.isDebugEnabled()) log.debug("Retrieving asset content for asset " + assetId);

		// Export permission is checked only when the request does not suppress permission checks.
		if (!request.isPermissionsCheckingSuppressed()) super.validateAssetsHavePermission("text.securityPolicy.permission.ExportPermission");

		RetrieveAssetContentInfoTask infoTask = new RetrieveAssetContentInfoTask(super.getAssets());
		TaskResult infoResult = infoTask.execute(request, session);
		AssetIdMap idMap = (AssetIdMap) infoResult.getResultObject();
		AssetContentInfo info = (AssetContentInfo) idMap.getAssociatedObjectForAssetId(assetId);

		// Missing master content fails the whole call, even when only supporting content was
		// requested.
		if (info == null || info.getMasterContent() == null)
		{
			String msg = "Cannot retrieve content for asset " + assetId + " - no content found";
			log.error(msg);

			throw new BaseTeamsException("message.error.common.invalid-request", msg, assetId);
		}

		// The task is built without a content id or destination; retrieveContent sets both for
		// each item before executing it.
		RetrieveContentTask contentTask = new RetrieveContentTask(null, null, null, _dataRequest);

		if (_loadRequest.isLoadMasterContent())
		{
			log.debug("Retrieving master content");
			ContentData masterData = retrieveContent(contentTask, info.getMasterContent(), request, session);
			// The data is stored on the content info that is returned, so callers read it from
			// there.
			info.getMasterContent().setContentData(masterData);

			// The event is sent only after the master content has been retrieved, since
			// retrieveContent throws on failure.
			Event event = new Event(EventConstants.EventContextType.WORKFLOW, 6, WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
			event.setObjectData(assetId.asString(), info.getMasterContent().getName(), "ASSET");
			EventPublisher.sendTeamsEvent(event, true, session);
		}

		// Supporting content is loaded only when the list is non-empty and the load request asks
		// for all of it.
		if (info.getSupportingContentList() != null && !info.getSupportingContentList().isEmpty() && _loadRequest.isLoadAllSupportingContent()) loadSupportingContent(assetId, info, contentTask, request, session);

		TaskResult result = new TaskResult();
		result.setResultObject(info);

		log.trace("<<executeTask()");

		return result;
	}

	/**
	 * Items are loaded in list order. A failure throws out of the loop, and items already
	 * processed keep their attached data.
	 */
	private void loadSupportingContent(AssetIdentifier assetId, AssetContentInfo info, RetrieveContentTask contentTask, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug("Loading all supporting content");

		for (ContentInfo supportingInfo : info.getSupportingContentList())
		{
			ContentData supportingData = retrieveContent(contentTask, supportingInfo, request, session);
			supportingInfo.setContentData(supportingData);
		}
	}

	private ContentData retrieveContent(RetrieveContentTask contentTask, ContentInfo contentInfo, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveContent()");

		// destFile stays null for INPUTSTREAM and is passed to the content task as null.
		File destFile = null;

		if (ContentDataSource.FILE.equals(_loadRequest.getRequestedFormat()))
		{
			// getContentKind() must be non-null here. MASTER items go into a masterContent
			// subdirectory, SUPPORTING items into a supporting subdirectory, and any other kind
			// straight into the destination directory.
			if (contentInfo.getContentKind().equals("MASTER"))
			{
				File masterContent = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), "masterContent");
				// mkdir creates only this last level; its parent was created in executeTask, and
				// an already existing subdirectory is accepted.
				masterContent.mkdir();
                				try{  				
                					destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(masterContent.toString()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
                					}
						catch(BaseTeamsException e)
               			{       
                           log.error(" Provided path is invadlid ");
                       	    // The new message joins the directory and the raw name without a
                       	    // separator, e.g. /out/masterContent and ../a.txt give
                       	    // (/out/masterContent../a.txt).
                       	    throw new BaseTeamsException("Invalid file path. It has data traversal issue.","The given file path ("+masterContent.toString()+ contentInfo.getName() +") is invalid. Data traversal characters are in it.");
               			}
			}

			else if (contentInfo.getContentKind().equals("SUPPORTING"))
			{
				File supportingContent = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), "supporting");
				supportingContent.mkdir();	
				try{
                		   destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(supportingContent.toString()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
                		}
           		catch(BaseTeamsException e)
           		{        
                         log.error(" Provided path is invadlid ");
                       	throw new BaseTeamsException("Invalid file path. It has data traversal issue.","The given file path ("+supportingContent.toString()+ contentInfo.getName() +") is invalid. Data traversal characters are in it.");
           		}	
			}

			else
			{
		           try{     
               			 destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));            			}
           		catch(BaseTeamsException e)
       			{       
           		         log.error(" Provided path is invadlid ");
                       		throw new BaseTeamsException("Invalid file path. It has data traversal issue.","The given file path ("+_loadRequest.getDestinationDirectory()+ contentInfo.getName() +") is invalid. Data traversal characters are in it.");
     		  }

			}

			// This check runs before any content is fetched, so a name clash stops retrieval with
			// nothing written.
			if (destFile.exists())
			{
				log.warn("File already exists in desitnation directory: " + contentInfo.getName());

				String newName = FilenameUtils.getBaseName(contentInfo.getName()) + '-' + contentInfo.getId().asString() + FilenameUtils.getExtension(contentInfo.getName());
				
				try {
					destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(newName));
				} catch (BaseTeamsException e) {
					log.error(" Provided path is invadlid ");
					throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("
							+ _loadRequest.getDestinationDirectory() + newName + ") is invalid. Data traversal characters are in it.");
				}
				// The existing file is never overwritten; the conflict is reported to the caller
				throw new BaseTeamsException("message.error.common.invalid-request", "A file with the same name and id was already found in the destination directory. Directory: " + _loadRequest.getDestinationDirectory().getAbsolutePath()
						+ "; ID=" + contentInfo.getId(), contentInfo.getId());
			}
		}

		// All three settings are overwritten on every call, so nothing from a previous item
		// carries over to the shared task.
		contentTask.setContentId(contentInfo.getId());
		contentTask.setRequestedDataFormat(_loadRequest.getRequestedFormat());
		contentTask.setDestinationFile(destFile);

		TaskResult result = contentTask.execute(request, session);

		// An unsuccessful result becomes an exception carrying the content id, which aborts the
		// remaining items.
		if (!result.isResultSuccessful()) { throw new BaseTeamsException("message.error.content.retrieval-failed", "Unable to retrieve content for content id " + contentInfo.getId(), contentInfo.getId()); }

		log.trace("<<retrieveContent()");

		return (ContentData) result.getResultObject();
	}

	/**
	 * Replaces the task's asset ids with this single id.
	 */
	public void setAssetId(AssetIdentifier assetId)
	{
		super.setAssetIds(assetId.asAssetIdArray());
	}

	/**
	 * Replaces the task's assets with this single entity.
	 */
	public void setAsset(AssetEntity asset)
	{
		super.setAssets(new AssetEntity[] { asset });
	}

	public void setDataRequest(ContentDataRequest dataRequest)
	{
		_dataRequest = dataRequest;
	}
}
