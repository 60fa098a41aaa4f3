/*
 * Retrieves the content of one asset, as files written under a destination directory or as input
 * streams, and returns the asset's content info with the retrieved data attached. Validation
 * accepts only the file and input stream formats and needs a destination directory for files. The
 * execute step prepares that directory, loads the asset, checks export permission unless
 * suppressed and looks up the content info through a separate info task. One content retrieval
 * task is then reconfigured for the master content and for each supporting content in turn. Files
 * are placed by content kind and never overwrite an existing file.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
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

/**
 * Holds the load request, which selects the format, the destination and whether master or
 * supporting content is loaded, and the data request, which is handed unchanged to the content
 * retrieval task. Only validateRequestAndParameters checks _loadRequest for null; executeTask uses
 * it directly.
 */
public class RetrieveAssetContentTask extends AssetTask
{
   private static final Log log = LogFactory.getLog(RetrieveAssetContentTask.class);
   private AssetContentLoadRequest _loadRequest;
   private ContentDataRequest _dataRequest;
   
   
// ----------------------------------------------------------------------------
//    Constructors
// ---------------------------------------------------------------------------- 
   public RetrieveAssetContentTask(AssetIdentifier assetId, AssetContentLoadRequest loadRequest,
         ContentDataRequest dataRequest)
   {
      // Only the id is stored here; the asset entity is loaded later by loadAssetsAndSetAssetIds
      // in executeTask.
      super(assetId);
      setLoadRequest(loadRequest);
      this.setDataRequest(dataRequest);
   }

   public RetrieveAssetContentTask(AssetEntity assetEntity, AssetContentLoadRequest loadRequest,
         ContentDataRequest dataRequest)
   {
      // The single entity is wrapped in a one-element array, and executeTask reads only index 0.
      super(new AssetEntity[] { assetEntity });
      setLoadRequest(loadRequest);
      this.setDataRequest(dataRequest);
   }

   public void setLoadRequest(AssetContentLoadRequest loadRequest)
   {
      _loadRequest = loadRequest;
   }

// ----------------------------------------------------------------------------
//    Business methods
// ---------------------------------------------------------------------------- 
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      super.validateRequestAndParameters(request, session);
      // The null check comes first because both format checks below dereference _loadRequest.
      super.assertParameterNotNull("loadRequest", _loadRequest);

      // A file result needs a place to be written, so a file request without a destination
      // directory is rejected before any work is done.
      if (_loadRequest.getRequestedFormat() == ContentData.ContentDataSource.FILE
            && _loadRequest.getDestinationDirectory() == null)
      {
         throw new BaseTeamsException("message.error.common.required-parameter-not-set",
               "Destination directory is required for a requested format of file content");
      }

      // Any format other than file or input stream is rejected, so later code only has to tell
      // these two apart.
      if (_loadRequest.getRequestedFormat() != ContentData.ContentDataSource.FILE
            && _loadRequest.getRequestedFormat() != ContentData.ContentDataSource.INPUTSTREAM)
      {
         throw new BaseTeamsException(
               "message.error.common.unsupported.operation",
               "This method of content retrieval only supports File and InputStream");
      }
   }

   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
	   log.trace(">>executeTask()");
      // Directory preparation happens only for file requests; for input streams the destination
      // directory is ignored.
      if (_loadRequest.getRequestedFormat() == ContentData.ContentDataSource.FILE)
      {
         // check destination directory
         if (!_loadRequest.getDestinationDirectory().exists())
         {
            // mkdirs also creates missing parent directories; a false result means the directory
            // could not be created, and the task stops before loading anything.
            if (_loadRequest.getDestinationDirectory().mkdirs() == false)
            {
               throw new BaseTeamsException("message.error.common.filesystem-error",
                     "Unable to create directory "
                           + _loadRequest.getDestinationDirectory().getAbsolutePath());
            }
         }
         else
         {
            // An existing path that is a plain file cannot hold the written content, so it is
            // rejected.
            if (_loadRequest.getDestinationDirectory().isDirectory() == false)
            {
               throw new BaseTeamsException("message.error.common.invalid-request",
                     "Given destination is not a directory: "
                           + _loadRequest.getDestinationDirectory().getAbsolutePath());
            }
         }
      }

      // get asset ID
      super.loadAssetsAndSetAssetIds(request, session);
      // Only the first loaded asset is used for the content lookup and the exported event.
      AssetIdentifier assetId = super.getAssets()[0].getAsset().getAssetId();
      
      if(log.isDebugEnabled()){
    	  log.debug("Retrieving asset content for asset " + assetId);
      }

      // check for export permission
      if (!request.isPermissionsCheckingSuppressed())
      {
         // The export permission is checked on the assets held by this task before any content is
         // read.
         super.validateAssetsHavePermission("text.securityPolicy.permission.ExportPermission");
      }

      // check asset and find content info
      RetrieveAssetContentInfoTask retrieveInfoTask = new RetrieveAssetContentInfoTask(
            super.getAssets());
      // The info result is a map keyed by asset id, so the content info is looked up with the id
      // read above.
      TaskResult infoResult = retrieveInfoTask.execute(request, session);
      AssetIdMap acInfoIdMap = (AssetIdMap) infoResult.getResultObject();
      AssetContentInfo contentInfo = (AssetContentInfo) acInfoIdMap
            .getAssociatedObjectForAssetId(assetId);
      
      // Master content must exist even when only supporting content is requested; otherwise the
      // request fails.
      if (contentInfo == null || contentInfo.getMasterContent() == null)
      {
         String msg = "Cannot retrieve content for asset " + assetId + " - no content found";
         log.error(msg);
         throw new BaseTeamsException("message.error.common.invalid-request", msg, assetId);
      }

      // One retrieval task is shared by every item. retrieveContent overwrites its content id,
      // format and destination file on each call, so the calls must run one after another.
      RetrieveContentTask task = new RetrieveContentTask(null, null, null, _dataRequest);

      // First, load the master content, if requested to do so
      if (_loadRequest.isLoadMasterContent())
      {
    	  log.debug("Retrieving master content");
         ContentData contentData = retrieveContent(task, contentInfo.getMasterContent(), request,
               session);
         // The data is attached to the same info object that is returned, so the caller reads it
         // from there.
         contentInfo.getMasterContent().setContentData(contentData);
       
         // send asset exported event
         if (!request.isEventSendingSuppressed())
         {
            // The exported event is sent only when master content is loaded; loading supporting
            // content sends none.
            Event evt = new Event(EventConstants.EventContextType.WORKFLOW, 6,
                  WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
            evt.setObjectData(assetId.asString(), contentInfo.getMasterContent().getName(),
                  "ASSET");
            EventPublisher.sendTeamsEvent(evt, true, session);
         }
      } 
      
      // Next, load the supporting content if it is present and requested to do so
      if (contentInfo.getSupportingContentList() != null 
    		  && !contentInfo.getSupportingContentList().isEmpty()
          && _loadRequest.isLoadAllSupportingContent()){
    	  // Supporting content is loaded only when the list is non-empty and the request asks for
    	  // it; otherwise those entries keep whatever content data they already had.
    	  loadSupportingContent(assetId, contentInfo, task, request, session);
         
      }
      

      TaskResult result = new TaskResult();
      // The result object is the AssetContentInfo with data attached, not a ContentData.
      result.setResultObject(contentInfo);
      log.trace("<<executeTask()");
      return result;

   }
   

   /**
    * Retrieves every supporting content of the asset and attaches the data to its content info.
    */
   private void loadSupportingContent(AssetIdentifier assetId,
         AssetContentInfo contentInfo, RetrieveContentTask task,
         TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      // Items are retrieved in list order; a failure throws and stops the loop, leaving earlier
      // entries already filled.
      log.debug("Loading all supporting content");
      for (ContentInfo supportingInfo : contentInfo.getSupportingContentList())
      {
         ContentData contentData = retrieveContent(task, supportingInfo, request, session);
         supportingInfo.setContentData(contentData);
      }
   }
   
   /**
    * Retrieves the data of the given content. For file content the target file is placed in a
    * sub folder of the destination directory that depends on the content kind.
    */
   private ContentData retrieveContent(RetrieveContentTask task, ContentInfo contentInfo, TaskRequest request,
         SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>retrieveContent()");
      // destFile stays null for input stream requests and is passed to the task as null.
      File destFile = null;
      if (ContentData.ContentDataSource.FILE.equals(_loadRequest.getRequestedFormat()))
      {   
         // The kind decides the folder: "MASTER" goes to masterContent, "SUPPORTING" to
         // supporting, and any other kind directly into the destination directory.
         if(contentInfo.getContentKind().equals("MASTER")){
            File masterContentFolder = new File( FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()),"masterContent");
            // mkdir creates only the last folder; its parent, the destination directory, was
            // created or checked in executeTask.
            masterContentFolder.mkdir();
            try
            {
                // Both the folder path and the content name are checked for traversal; an
                // exception from either is replaced by one whose message shows the folder and name
                // joined.
                destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(masterContentFolder.toString()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
            } catch (BaseTeamsException e)
            {
               log.error(" Provided path is invadlid ");
               throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("+ masterContentFolder.toString()+contentInfo.getName()
                        +") is invalid. Data traversal characters are in it.");
            }    
         }else if(contentInfo.getContentKind().equals("SUPPORTING")){
            // Same handling as the master branch, under the supporting folder.
            File supportingContentFolder = new File( FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()),"supporting");
            supportingContentFolder.mkdir();
            try
            {
                destFile = new File( FilenameConflictUtils.verifyFilePathForDataTraversal(supportingContentFolder.toString()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
            } catch (BaseTeamsException e)
            {
               log.error(" Provided path is invadlid ");
               throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("+ supportingContentFolder.toString()+contentInfo.getName()
                        +") is invalid. Data traversal characters are in it.");
            }       
         }else{
            try
            {
                // Content of any other kind is written straight into the destination directory
                // with the same checks.
                destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(contentInfo.getName()));
            } catch (BaseTeamsException e)
            {
               log.error(" Provided path is invadlid ");
               throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("+ _loadRequest.getDestinationDirectory()+contentInfo.getName()
                        +") is invalid. Data traversal characters are in it.");
            }
         }
         
         // An existing file is never overwritten: a name with the content id is tried instead.
         if (destFile.exists()) 
         {  		 
	         // Only the name is logged; the content id is used below to make the alternative name.
	         log.warn("File already exists in desitnation directory: "
	               + contentInfo.getName());
	         // Example: "photo.jpg" with id 42 gives "photo-42.jpg". The name is built in the base
	         // destination directory, not in a kind subfolder.
	         String extension = FilenameUtils.getExtension(contentInfo.getName());
	         // Without an extension no dot is added, so "readme" with id 7 gives "readme-7".
	         String newName = FilenameUtils.getBaseName(contentInfo.getName()) + '-'
	               + contentInfo.getId().asString() + (extension.isEmpty() ? "" : "." + extension);
	         try
            {
                // The alternative name is checked for traversal before it is used.
                destFile = new File( FilenameConflictUtils.verifyFilePathForDataTraversal(_loadRequest.getDestinationDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(newName));
            } catch (BaseTeamsException e)
            {
                log.error(" Provided path is invadlid ");
                throw new BaseTeamsException("Invalid file path. It has data traversal issue.", "The given file path ("+ _loadRequest.getDestinationDirectory()+newName
                         +") is invalid. Data traversal characters are in it.");
            }
            // Only one alternative name is tried; if it also exists the retrieval fails instead of
            // searching further.
            if (destFile.exists())
            {
               throw new BaseTeamsException("message.error.common.invalid-request",
                     "A file with the same name and id was already found in the destination directory. Directory: "
                           + _loadRequest.getDestinationDirectory().getAbsolutePath() + "; ID="
                           + contentInfo.getId(), contentInfo.getId());
            }
         }
      }
      
      // These three settings replace the previous item's values on the shared task before it runs
      // again.
      task.setContentId(contentInfo.getId());
      task.setRequestedDataFormat(_loadRequest.getRequestedFormat());
      task.setDestinationFile(destFile);

      TaskResult result = task.execute(request, session);
      // An unsuccessful result is turned into an exception carrying the content id, which stops
      // the master or supporting loading in the caller.
      if (result.isResultSuccessful() == false)
      {
         throw new BaseTeamsException("message.error.content.retrieval-failed",
               "Unable to retrieve content for content id " + contentInfo.getId(),
               contentInfo.getId());
      }
      log.trace("<<retrieveContent()");
      // The task's result object is cast to ContentData and attached by the caller to the matching
      // content info.
      return (ContentData) result.getResultObject();            
	   
   }

   // ------------------------------------------------------------------------
   // standard getter & setter methods
   // ---------------------------------------------------------------------------
   public void setAssetId(AssetIdentifier assetId)
   {
      // Replaces the held asset ids with the single id given.
      super.setAssetIds(assetId.asAssetIdArray());
   }

   public void setAsset(AssetEntity asset)
   {
      // Replaces the held assets with a one-element array, matching the entity constructor.
      super.setAssets(new AssetEntity[] { asset });
   }

   public void setDataRequest(ContentDataRequest _dataRequest)
   {
      // The data request is not checked during validation and is passed as given to the content
      // retrieval task.
      this._dataRequest = _dataRequest;
   }

}
