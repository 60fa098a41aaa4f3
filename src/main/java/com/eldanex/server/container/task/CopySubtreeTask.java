/*
 * Duplicates assets, or whole folder hierarchies, as one bulk task whose result records each copy
 * and each failure. executeTask resolves the ids to copy from a list or a selection context,
 * checks them, and locks the originals. Each id is then copied alone by copyAsset when there is no
 * new parent, or by copySubtree under the new parent, where the CopySubtree processor walks the
 * descendants in batches and writes new link-matrix rows. Every copy is built by copyUoiObject and
 * stored by saveAssetsAndData, and video or audio copies also get their proxies, keyframes, text
 * tracks and clips registered. validateDerivative and validatePolicies must run first because they
 * fill the derivative link types and assignablePolicies that later steps read. After all ids are
 * done, the links of the originals are carried over to the copies, and the originals are unlocked.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.util.FilePathBuilder;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.SubtreeCopyRequest;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.content.task.SaveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.links.task.RetrieveLinksFromSourceAssetsTask;
import com.eldanex.server.asset.links.task.RetrieveLinksToDestinationAssetsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveIndividualAssetMetadataTask;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.task.SaveNewAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.AssignTermsToAssetsTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.content.task.RetrieveContentTask;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.links.task.RetrieveLinkTypesTask;
import com.eldanex.server.security.task.RetrieveMemberEditableSecurityPoliciesTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.task.CreateClipTask;
import com.eldanex.server.video.task.RegisterEncodedProxyTask;
import com.eldanex.server.video.task.RunAssetSearchForClipsTask;
import com.eldanex.server.video.task.SaveVideoKeyframesTask;
import com.eldanex.server.video.task.SaveVideoMetadataTask;
import com.eldanex.server.video.task.SaveVideoTimecodeTask;
import com.eldanex.server.video.util.VideoKeyFrameUtil;
import com.eldanex.server.video.util.VideoMetadataUtil;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * CopySubtreeTask provides functionality for Duplicating assets and folder 
 * hierarchies with options for copying associated content and/or metadata
 */
public class CopySubtreeTask extends TeamsTask<BulkAssetResult>
{
   private static final Log log = LogFactory.getLog(CopySubtreeTask.class);
   
   /**
    * Parent that copies are inserted under. When null, each id is copied as a standalone asset by
    * copyAsset. Otherwise copySubtree places it in a tree, and a RootIdentifier here names the
    * tree directly.
    */
   private TeamsIdentifier newTopId;
   /**
    * Ids to copy. They are set by the list constructors or resolved from the selection context in
    * executeTask, and then pruned in place by checkForDeletedAssets and lockAssets.
    */
   private List<TeamsIdentifier> copyContainers;
   /**
    * Read only when copyContainers is null, which happens only with the selection-context
    * constructor.
    */
   private SelectionContext context;
   private ContainerPosition position;
   /**
    * Handed to CopySubtree as its copy depth, where isSkipNode uses it to trim containers below a
    * level.
    */
   private int depth;
   private SubtreeCopyRequest copyRequest;
   /**
    * Both derivative link types stay null unless validateDerivative finds them. handleDerivedLinks
    * makes a link only for a type that is non-null.
    */
   private LinkType derivativeLinkType = null;
   private LinkType derivativeOfLinkType = null;
   
   /**
    * Ids of every copy made so far in this run. isSkipNode consults it so that a later walk never
    * copies a fresh copy again.
    */
   private Set<TeamsIdentifier> newIdList = new HashSet<TeamsIdentifier>();
   /**
    * Policies the session may assign, keyed by policy id and filled by validatePolicies before any
    * copy is made. copyUoiObject and copyVideoClips look up default policies here.
    */
   private Map<TeamsNumberIdentifier, SecurityPolicy> assignablePolicies = new HashMap<TeamsNumberIdentifier, SecurityPolicy>();

   /** Temporary directory to store content */
   private File tempDir;
   
   /**
    * Constructs a CopySubtreeTask with a new top ID, asset ID and SubtreeCopyRequest.
    * @param newTopId - TeamsIdentifier 
    * @param copyContainer - asset TeamsIdentifier 
    * @param position - Position where to insert the asset in relation to new top identifier.(FIRST_CHILD,LAST_CHILD).
    * @param depth - Depth limit of generated assets
    * @param copyRequest - SubtreeCopyRequest that contains copy options. 
    */
   public CopySubtreeTask(TeamsIdentifier newTopId, TeamsIdentifier copyContainer,
                          ContainerPosition position, int depth, SubtreeCopyRequest copyRequest)
   {
	   // Wraps the single id in a list and delegates, so copyContainers is non-null and no
	   // selection context is used.
	   this(newTopId, copyContainer.asTeamsIdList(), position, depth, copyRequest);
   }
   
   /**
    * Constructs a CopySubtreeTask with a new top ID, list of asset IDs and SubtreeCopyRequest.
    * @param newTopId - TeamsIdentifier 
    * @param copyContainers - list of TeamsIdentifiers of assets to be duplicated <br>
    * @param position - Position where to insert the asset in relation to new top identifier.(FIRST_CHILD,LAST_CHILD).<br>
    * @param depth - Depth limit of generated assets. <br>
    * @param copyRequest - SubtreeCopyRequest that contains copy options.<br> 
    */
   public CopySubtreeTask(TeamsIdentifier newTopId,
		   				  List<TeamsIdentifier> copyContainers,
                          ContainerPosition position,
                          int depth,
                          SubtreeCopyRequest copyRequest)
   {
       // context stays null on this path, so executeTask never resolves a selection.
       this.newTopId = newTopId;
       this.copyContainers = copyContainers;
       this.copyRequest = copyRequest;
       this.depth = depth;
       this.position = position;
   }

   /**
    * Constructs a CopySubtreeTask with a new top ID, list of asset IDs obtained from a Selection Context.
    * @param newTopId - TeamsIdentifier 
    * @param context - SelectionContext 
    * @param position - Position where to insert the asset in relation to new top identifier.(FIRST_CHILD,LAST_CHILD).
    * @param depth - Depth limit of generated assets.
    * @param copyRequest - SubtreeCopyRequest that contains copy options. 
    */
   public CopySubtreeTask(TeamsIdentifier newTopId, SelectionContext context, ContainerPosition position, 
		   					int depth, SubtreeCopyRequest copyRequest)
   {
       // copyContainers stays null here, and executeTask later converts the context into ids and
       // applies the bulk limit and orphan checks to them.
       this.newTopId = newTopId;
       this.context = context;
       this.copyRequest = copyRequest;
       this.depth = depth;
       this.position = position;
   }

   /**
    * Runs before executeTask. It requires a source of ids and a copy request, and it rejects a
    * target parent that lies in an orphaned hierarchy.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
       // Passes when either input is present. The later steps rely on at least one of them being
       // non-null.
       super.assertParameter("Selection Context or AssetIds must be provided",
               (context != null || copyContainers != null),
               "Selection Context or AssetIds must be provided");

       super.assertParameterNotNull("copyRequest", copyRequest);
       // The target is checked here. The orphan check on the copied ids themselves happens only in
       // executeTask, and only on the selection-context path.
       super.assertParameter("New Parent Container",
               !ContainerUtils.isOrphanedContainer(newTopId, request.getStorageContext(), session),
               "Copy Operation can not be performed on/to orphan hierarchy");
   }
   
   /**
    * A null context passes. A folder context must ask for immediate descendants only, and any
    * other context must ask for none, because deeper copying is driven by the depth parameter and
    * not by the selection.
    */
   private void validateSelectionContext(SelectionContext context) throws BaseTeamsException
   {
	   if (context != null)
	   {
		   // For a folder, IMMEDIATE resolves to the folder's direct children, and each of them
		   // then becomes its own copy root.
		   if (context instanceof FolderSelectionContext)
		   {
			   if (!SelectionConstants.Descendants.IMMEDIATE.equals(context.getIncludeDescendants()))
			   {
				   throw new BaseTeamsException("message.error.container.invalid-selection-context",
					"Invalid 'include descendants' value set for selection context. To duplicate a folder hierarchy " +
					"the depth parameter has to be used.");   
			   }
		   }
		   else if (!SelectionConstants.Descendants.NONE.equals(context.getIncludeDescendants()))
		   {
			   throw new BaseTeamsException("message.error.container.invalid-selection-context",
				"Invalid 'include descendants' value set for selection context. To duplicate a folder hierarchy " +
				"the depth parameter has to be used.");   
		   }
	   }
   }

   /**
    * Copies every resolved id in turn and gathers the new ids, the failures and a result code in
    * one BulkAssetResult. The originals are unlocked in a finally block even when a copy aborts
    * the run.
    */
   @Override
   protected TaskResult<BulkAssetResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
	   log.debug(">>>executeTask");
       // Both validations fill instance state that copyUoiObject, copyVideoClips and
       // handleDerivedLinks read, so they must run before the first copy. validatePolicies may
       // throw and end the whole task before anything is locked.
       validateDerivative(request, session);
       validatePolicies(request, session);
       validateSelectionContext(context);
       
       if (copyContainers == null)
       {
           // convert selection context to list of identifiers
           SelectionContextTask selectionContextTask = new SelectionContextTask(context);
           // The selection task's result object is cast straight to a list of identifiers, and it
           // replaces the null list so the rest of the method treats both input modes alike.
           copyContainers = (List<TeamsIdentifier>) selectionContextTask.execute(request, session).getResultDetails().getResultObject();

		   // The limit comes from a system setting with a default of 1000. A selection resolving
		   // to 1200 ids throws at once, while explicit id lists are not held to this limit.
		   int bulkOperationAssetLimit = SystemSettingTaskHelper.getIntSystemSetting("COMMON",
				   "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT", 1000);

		   if (copyContainers.size() > bulkOperationAssetLimit)
		   {
			   throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED,
					   "The number of assets to be duplicated " + copyContainers.size() + " exceeded the bulk operation " +
					   "limit of " + bulkOperationAssetLimit);
		   }

           // Any orphan among the resolved ids fails the whole request before locking, whatever
           // the error handling mode.
           List<TeamsIdentifier> orphans = ContainerUtils.getOrphansAssets(copyContainers,
                   ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, request.getStorageContext(), session);
           if(!orphans.isEmpty()){
     		  throw new BaseTeamsException("Invalid Request",
                      "Copy Operation can not be performed on/to orphan hierarchy. One or more assets being copied are orphans");
           }
       }

       // The emptiness test happens before deleted ids and unlockable ids are dropped. Only an
       // empty initial resolution reaches the exception at the end.
       if (copyContainers != null && !copyContainers.isEmpty())
       {
    	   // In stop mode this throws on the first deleted id. In continue mode it removes deleted
    	   // ids from copyContainers and returns them so they can be reported below.
    	   List<AssetIdentifier> deletedIdList = checkForDeletedAssets(request, session);
    	   
	       // lock assets for update
    	   BulkAssetResult result = lockAssets(request, session);

	       // Keeps the originals that were locked so the finally block can unlock exactly those.
	       List<AssetIdentifier> lockedIdList = result.getListOfSuccessfulAssetId(); 
	       
	       // After this reset the success list is filled only by addSuccessfulAsset calls with the
	       // ids of new copies, both top-level and descendant.
	       result.setListOfSuccessfulAssetId(new ArrayList<AssetIdentifier>()); // prevent the list to be populated with actual copied Ids
	       
	       
	       // Deleted ids reach this point only in continue mode, because stop mode has already
	       // thrown. Each is reported with the ASSET_DELETED error code.
	       if (deletedIdList != null)
	       {
	           for (AssetIdentifier deletedId : deletedIdList)
	           {    
	    		   BaseTeamsException bte = new BaseTeamsException(
	       				"message.error.asset.deleted", "Cannot duplicate asset marked as deleted");
	               bte.setErrorCode(ErrorCode.ASSET.ASSET_DELETED);
	    		   result.addFailedAsset(deletedId, bte);
	           }
	       }


	       // newAssetIdList holds the top-level copy of each id in input order and becomes the
	       // result object. oldIdToNewId maps each original, descendants included, to every copy
	       // made of it, since one original can be copied more than once in a run.
	       List<AssetIdentifier> newAssetIdList = new ArrayList<AssetIdentifier>();
	       Map<TeamsIdentifier, List<TeamsIdentifier>> oldIdToNewId =
	           new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
	       
	       try
	       {
		       // The staging root comes from a system setting that defaults to a temp folder under
		       // the user's home, with configuration variables expanded first.
		       File tempContentDir = new File(ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting(
		    		   "CONTENT", "STORAGE", "TEMP_DIR", 
		    		   System.getProperty("user.home") + "/temp")));
	           for(TeamsIdentifier copyContainer : copyContainers)
	           {
		           try
		           {
		        	   // Each id gets its own staging folder, <root>/copy/<id>, which is stored in
		        	   // the tempDir field. copyContent, copyRendition and copyVideoProxy build
		        	   // their paths under it, and the finally block deletes it.
		        	   FilePathBuilder builder = new FilePathBuilder(tempContentDir.getAbsolutePath());
			           builder.append("copy");
			           builder.append(copyContainer.getTeamsId());
		        	   tempDir = new File(builder.toString());
		        	   
		        	   log.info("duplicating the asset " + copyContainer);
		        	   Map<TeamsIdentifier, TeamsIdentifier> res;
		        	   
		        	   // A null parent means standalone copies, so copyAsset rejects containers.
		        	   // With a parent, copySubtree also copies the descendants.
		        	   if (newTopId == null)
		        	       res = copyAsset(copyContainer, request, session);
		        	   else
		        	       res = copySubtree(copyContainer, request, session);
		               
		               // Each pair in res is one original and one new copy. Recording the copy in
		               // newIdList stops later subtree walks in this run from copying it again.
		               for (Map.Entry<TeamsIdentifier, TeamsIdentifier> entry : res.entrySet())
		               {
		                   List<TeamsIdentifier> list = oldIdToNewId.get(entry.getKey());
		                   if (list == null)
		                   {
		                       list = new ArrayList<TeamsIdentifier>();
		                       oldIdToNewId.put(entry.getKey(), list);
		                   }
		                   list.add(entry.getValue());
		                   newIdList.add(entry.getValue());
		                   result.addSuccessfulAsset(new AssetIdentifier(entry.getValue().getTeamsId()));
		               }
		               
		               // The top-level copy is looked up by the id that was asked for. Both copy
		               // paths put an entry for it in res.
		               TeamsIdentifier newId = res.get(copyContainer);
		               newAssetIdList.add(new AssetIdentifier(newId.getTeamsId()));
		           }
		           catch (Throwable t)
		           {
		               BaseTeamsException bte;
		               if (t instanceof BaseTeamsException)
		               {
		                   bte = (BaseTeamsException) t;
		               }
		               else
		               {
		                   bte = new BaseTeamsException("message.error.common.internal-processing-error", t.getMessage(), t);
		               }
		               result.addFailedAsset(new AssetIdentifier(copyContainer.getTeamsId()), bte);
		               
		               // Outside continue mode the error ends the loop. Links are then not carried
		               // over, but the finally blocks still delete the staging folder and unlock
		               // the originals.
		               if (copyRequest.getErrorHandlingActions() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
		               {
		                   throw bte;
		               }
		               
		               log.error("An error occurred while duplicating the asset '" + copyContainer.asString(), bte);
		           }finally
		           {
			    	    try
			            {
			    	    	// Runs after every id, whether it succeeded or failed, so staged
			    	    	// content files never stay behind between ids. A failed delete is only
			    	    	// logged.
			    	    	FileUtils.deleteDirectory(tempDir);
			            }
			            catch (IOException e)
			            {
			            	log.warn("Unable to delete mac system file dir " + tempDir.getAbsolutePath() + ": " + e, e);
			            }
		           }
	           }
	           // Links are copied once every id has been processed, so a link between two
	           // originals that were copied under different ids can still be joined between both
	           // copies.
	           if (oldIdToNewId != null && oldIdToNewId.size() > 0)
	               handleOriginalLinks(oldIdToNewId, request, session);
	       }
	       finally
	       {
	           // unlock
	           if (lockedIdList != null && !lockedIdList.isEmpty())
	           {
	               // Unlocks only the originals this task locked, even when a copy threw.
	               new UnlockAssetsTask(lockedIdList.toArray(new AssetIdentifier[0])).
	                       execute(request, session);
	           }
	       }
	
	       result.setResultObject(newAssetIdList);
	
	       // 2 - nothing copied, 1 - partially copied, 0 - all copied
	       if(result.getSuccessfulObjects().isEmpty())
           {
	           result.setResultCode(2);
           }
	       else if (result.getFailedObjects().size() > 0)
	       {
	           result.setResultCode(1);
	       }
	       else
	       {
	           result.setResultCode(0);
	       }
	
	       TaskResult<BulkAssetResult> createTaskResult = ContainerUtils.createTaskResult(result);
	       log.debug("<<<executeTask");
	       return createTaskResult;
       } else
       {
           // Reached only when the resolved id list was empty to begin with.
           throw new BaseTeamsException("message.error.container.invalid-selection-context", "No assets generated from selection context");
       }
   }

   /**
    * Copies one non-container asset with no tree placement and returns a one-entry map from the
    * original to its copy. Containers and video clips are rejected with an exception carrying the
    * id.
    */
   private Map<TeamsIdentifier, TeamsIdentifier> copyAsset(TeamsIdentifier copyContainer, TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
       log.debug(">>>copyAsset");
       AssetDataLoadRequest dataRequest = buildLoadRequest();

       AssetIdentifier[] assetIdArray = new AssetIdentifier(copyContainer.asString()).asAssetIdArray();

       RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(assetIdArray, dataRequest);
       // disable notification for retrieving task
       TaskRequest requestCopy = (TaskRequest) request.clone();
       requestCopy.setEventSendingSuppressed(true);
       TaskResult retrAssetResult = retrTask.execute(requestCopy, session);
       if (!retrAssetResult.isResultSuccessful())
       {
           BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                   "Unable to load one or more assets specified for check-in");
           bte.setIdsOfFailedUnits(assetIdArray);
           throw bte;
       }
       AssetEntity[] assets = (AssetEntity[]) retrAssetResult.getResultObject();
       
       // An empty load result is treated like a failed load, which guards the assets[0] accesses
       // below.
       if (assets.length < 1)
       {
           BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                   "Unable to load one or more assets specified for check-in");
           bte.setIdsOfFailedUnits(assetIdArray);
           throw bte;
       }
       
       // Placing a container needs a tree, and that needs a parent, so containers can only be
       // copied through copySubtree.
       if (assets[0] instanceof ContainerEntity)
       {
           BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                   "Can not copy containers without new parent parameter");
           bte.setIdsOfFailedUnits(assetIdArray);
           throw bte;
       }
       
       Asset asset = assets[0].getAsset();
       // A clip is identified by content type VIDEO and subtype CLIP, compared without case. Clips
       // are recreated only as part of their parent video in registerVideoData.
       if("VIDEO".equalsIgnoreCase(asset.getContentType()) && "CLIP".equalsIgnoreCase(
    		   asset.getContentSubType()))
       {
           BaseTeamsException bte = new BaseTeamsException("message.error.cannot.duplicate.clip.asset",
                   "You cannot duplicate clip asset.");
           bte.setIdsOfFailedUnits(assetIdArray);
           throw bte;
       }
       // The tree id is null because a standalone copy belongs to no tree.
       AssetEntity copyAsset = copyUoiObject(null, requestCopy, assets[0], session);
       Asset newAsset = copyAsset.getAsset();
       List<AssetEntity> saveAssets = new ArrayList<AssetEntity>();
       List<AssetEntity> assetsWithMetadata = new ArrayList<AssetEntity>();
	   // Keyed by the original's id. handleDerivedLinks uses each entry to join an original with
	   // its copy.
	   Map<TeamsIdentifier, Asset> oldIdToNewAssetMap = new HashMap<TeamsIdentifier, Asset>(assets.length);
	   oldIdToNewAssetMap.put(assets[0].getEntityId(), newAsset);
	   
       // Only copies that still carry metadata after core fields are stripped are sent to the
       // individual metadata save.
       if (newAsset.getMetadata() != null && !newAsset.getMetadata().isEmpty())
    	   assetsWithMetadata.add(copyAsset);
       
       saveAssets.add(copyAsset);

       AssetEntity[] newAssets = saveAssetsAndData(requestCopy, session, saveAssets, assetsWithMetadata, oldIdToNewAssetMap);

       // Register Video metadata after saving asset
       if (newAssets != null && newAssets.length > 0)
       {
		    // newAssets holds the same entities as saveAssets in order, so with one asset index i
		    // pairs copy 0 with original 0.
		    for(int i=0; i < newAssets.length; i++)
		    {
		    	String contentType = newAssets[i].getAsset().getContentType();
		        // Check if asset is video or audio before registering md
		        if(contentType != null && (contentType.equals("VIDEO") ||
		        		contentType.equals("AUDIO")))
		        {
		            log.debug("Registering video metadata of an asset " + newAssets[i].getAsset().getAssetId()+ ".");
		            registerVideoAsset(newAssets[i], assets[i], requestCopy, session);
		        }
		    }
       }
       
       Map<TeamsIdentifier, TeamsIdentifier> map = new HashMap<TeamsIdentifier, TeamsIdentifier>();
       // The key is the loaded entity's id. executeTask later reads the top-level copy back with
       // the requested id.
       map.put(assets[0].getEntityId(), newAsset.getAssetId());
       if (!request.isEventSendingSuppressed())
           ContainerEventUtil.sendAssetCopiedEvent(newAsset, copyContainer.asString(), session);
       log.debug("<<<copyAsset");
       return map;
   }

	/**
	 * Stores new copies in a fixed order: save, lock, assign policies, save metadata, assign
	 * terms, save content info, add derived links, unlock. Permission checking is suppressed for
	 * all of it and put back to its earlier value afterwards, so these internal writes never fail
	 * on the caller's permissions.
	 */
	private AssetEntity[] saveAssetsAndData(TaskRequest request, SecuritySession session, List<AssetEntity> saveAssets,
			List<AssetEntity> assetsWithMetadata, Map<TeamsIdentifier, Asset> oldIdToNewAssetMap) 
	throws BaseTeamsException
	{
		log.debug(">>>saveAssetsAndData");
		boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
		request.setPermissionsCheckingSuppressed(true);

		// save new assets
		new SaveNewAssetsTask(saveAssets).execute(request, session);

		// toArray fills an array of exactly the list's size, so the returned array holds the saved
		// entities in saveAssets order. Callers depend on that order to pair each copy with its
		// source by index.
		AssetEntity[] newAssets = new AssetEntity[saveAssets.size()];

		// Prevent asset update
		new LockAssetsTask(saveAssets.toArray(newAssets)).execute(request, session);

		handleSecurityPolicies(saveAssets, request, session);

		if (!assetsWithMetadata.isEmpty())
		{
		    // The asset rows are already saved, so only the metadata is written, and it goes
		    // through the import validation rules.
		    SaveIndividualAssetMetadataTask metaTask = new SaveIndividualAssetMetadataTask(assetsWithMetadata);
		    metaTask.setUpdateAssetEntities(false);
		    metaTask.setApplyImportValidationRules(true);
		    metaTask.execute(request, session);
		}

		new AssignTermsToAssetsTask(saveAssets).execute(request, session);

		// Content info is saved only when content was copied. An asset with both master content
		// and a rendition goes into both lists.
		if (copyRequest.isCopyContent())
		{
    		   List<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>();
    		   List<AssetEntity> assetsWithRenditions = new ArrayList<AssetEntity>();

    		   for (AssetEntity saveAsset : saveAssets)
    		   {
    			   if (hasContent(saveAsset.getAsset()))
    				   assetsWithContent.add(saveAsset);
    			   if (hasRendition(saveAsset.getAsset()))
    				   assetsWithRenditions.add(saveAsset);
    		   }
    	       
    		   if (assetsWithContent.size() > 0)
    		   {
    		       SaveAssetContentInfoTask saveAssetContentInfoTask = new SaveAssetContentInfoTask(assetsWithContent);
    		       saveAssetContentInfoTask.execute(request, session);
    		   }
    	                      
    		   if (assetsWithRenditions.size() > 0)
    		   {
                   SaveRenditionContentInfoTask saveRenditionContentInfoTask = new SaveRenditionContentInfoTask(assetsWithRenditions);
                   saveRenditionContentInfoTask.execute(request, session);
    		   }
		}

		// assets data is in database, so create derived links, if any
		handleDerivedLinks(oldIdToNewAssetMap, request, session);

		// Unlocks the copies locked above. These are the same entities that are returned.
		new UnlockAssetsTask(newAssets).execute(request, session);

		request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
		log.debug("<<<saveAssetsAndData");
		return newAssets;
	}

	/**
	 * True when rendition info exists and at least one of its four parts is set. An empty
	 * rendition object counts as no rendition.
	 */
	private boolean hasRendition(Asset asset)
	{
		RenditionContentInfo renditionContent = asset.getRenditionContent();
		return renditionContent != null &&
			(renditionContent.getMacResourceContent() != null ||
			 renditionContent.getPdfPreviewContent() != null || 
			 renditionContent.getPreviewContent() != null || 
			 renditionContent.getThumbnailContent() != null);
	}

	/**
	 * Copies one asset or container under newTopId and, for containers, all its descendants
	 * through CopySubtree. Returns a map from every copied original to its copy.
	 */
	private Map<TeamsIdentifier, TeamsIdentifier> copySubtree(TeamsIdentifier copyContainer, TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
        log.debug(">>>copySubTree");
        AssetIdentifier[] assetIdArray = new AssetIdentifier(copyContainer.asString()).asAssetIdArray();
        AssetDataLoadRequest dataRequest = buildLoadRequest();

		// disable notification for retrieving task
		TaskRequest requestCopy = (TaskRequest) request.clone();
		requestCopy.setEventSendingSuppressed(true);

        RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(assetIdArray, dataRequest);

        TaskResult retrAssetResult = retrTask.execute(requestCopy, session);
        if (!retrAssetResult.isResultSuccessful())
        {
            BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                    "Unable to load one or more assets specified for check-in");
            bte.setIdsOfFailedUnits(assetIdArray);
            throw bte;
        }
        AssetEntity[] assets = (AssetEntity[]) retrAssetResult.getResultObject();
        
        // Clips are refused here as in copyAsset. Clips met during the descendant walk are skipped
        // silently by copyAssetEntities.
        Asset asset = assets[0].getAsset();
        if("VIDEO".equalsIgnoreCase(asset.getContentType()) && "CLIP".equalsIgnoreCase(
         		   asset.getContentSubType()))
        {
            BaseTeamsException bte = new BaseTeamsException("message.error.cannot.duplicate.clip.asset",
                    "You cannot duplicate clip asset.");
            bte.setIdsOfFailedUnits(new AssetIdentifier(copyContainer.asString()).asAssetIdArray());
            throw bte;
        }
        
        // translate the copied asset and the new top to their original ids
        NestedTreeUtils.UoiList idList = new NestedTreeUtils.UoiList();
        idList.add(copyContainer);
        idList.add(newTopId);
        
        NestedTreeUtils.OriginalUoiList oUoiList = new TranslateUoisTask.UoiToOriginal(idList,
                ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();
        TeamsIdentifier copyOriginalId = oUoiList.getOriginalId(copyContainer.asString());

        StorageContext context = request.getStorageContext();
        
        LinkMatrixStorageManager instance = LinkMatrixStorageManager.getInstance();
        TeamsIdentifier treeId;
        // A RootIdentifier carries its tree id. Any other parent has its tree id read from its
        // container row, looked up by original id.
        if (newTopId instanceof RootIdentifier)
        {
            treeId = new TeamsIdentifier(((RootIdentifier) newTopId).getTreeId()); 
        } else
        {
            NestedTreeUtils.OriginalUoiList newChildrenList = new NestedTreeUtils.OriginalUoiList(1);
            newChildrenList.add(oUoiList.getOriginalId(newTopId.asString()));
            List<ContainerTableEntity> newParentContainer = instance.getContainerTableObjects(context,
                    newChildrenList);
            treeId = newParentContainer.get(0).getTreeId();
        }
        
        // Copies the top entity into the target tree. The returned map is keyed by the original
        // id, which is the requested id here.
        Map<TeamsIdentifier, Asset> mp = copyAssetEntities(assets, treeId, requestCopy, session);
        TeamsIdentifier newId = mp.get(copyContainer).getAssetId();
		newIdList.add(newId);
		
        // Inserts the new top copy at the requested position under newTopId. The anonymous
        // subclass makes getIgnoreTree return the target tree id.
        InsertChildrenTask insertChildrenTask = new InsertChildrenTask(new NestedTreeUtils.UoiList(newId.asTeamsIdList()), newTopId, position,
                ContainerConstants.MenuAction.DUPLICATE){
            @Override
            public TeamsIdentifier getIgnoreTree(){
                return treeId;
            }
        };
        TaskResult taskResult = insertChildrenTask.execute(request, session);
        ListOperationResult result = (ListOperationResult) taskResult.getResultObject();
        // An ERROR list result aborts this id. The new top asset has already been saved at this
        // point.
        if (result.getResult().equals(ListOperationResult.SUCCESS.ERROR))
        {
    		throw new BaseTeamsException("message.error.container.default",
    					"Entity can not be copied");
        }
        // The first entry is the inserted copy's original id and the second is the source's. The
        // two rows returned are used in that order: the first as the new parent and the second as
        // the old top.
        NestedTreeUtils.OriginalUoiList children = new NestedTreeUtils.OriginalUoiList(2);
        children.add(result.getValidChildren().get(0).getOriginalId());
        children.add(copyOriginalId);
        Map<TeamsIdentifier, TeamsIdentifier> res = new HashMap<TeamsIdentifier, TeamsIdentifier>();
        res.put(copyContainer, newId);
        List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(children, context);
        // When no rows come back, only the top copy is reported and no descendants are walked.
        if (!containersLinks.isEmpty())
        {
            CopySubtree handler = new CopySubtree(containersLinks.get(0), containersLinks.get(1), depth, session, request);
            // System administrators copy every descendant. Other users copy only descendants that
            // pass the copy-permission filter.
            ContainerConstants.ChildFilter filter = (session.isSystemAdministrator()
                    ? ContainerConstants.ChildFilter.NONE : ContainerConstants.ChildFilter.PERMISSION_COPY);
            handler.handleAllDescendants(request.getStorageContext().getHibernateSession(), session, filter);
            res.putAll(handler.getOldToNewId());
        }
        log.debug("<<<copySubTree");
        return res;
    }

    /**
     * Walks the descendants of the old top node and rebuilds them under the new top. processEntity
     * queues an asset copy and a new link row for each node kept, and processBatch copies the
     * queued assets, rewrites the rows to the new ids and saves them. getBatchSize reports the
     * number of rows waiting.
     */
    private class CopySubtree extends HierarchyBatchableProccessor<Boolean>
    {
        /**
         * Link rows of the source top and of the new top. Their interval data is used to re-base
         * each descendant's position.
         */
        private LinkMatrix oldTopParent;

        private LinkMatrix newParent;

        private TaskRequest taskRequest;

        private SecuritySession secSession;

        /**
         * Seeded with old top to new top, so the first level of descendants finds its new parent
         * id.
         */
        private Map<TeamsIdentifier, TeamsIdentifier> oldToNewId = new HashMap<TeamsIdentifier, TeamsIdentifier>();

        /**
         * Original ids waiting to be copied in the next batch. Being a set, a child met twice is
         * copied only once per batch.
         */
        private Set<TeamsIdentifier> createNewAssets = new HashSet<TeamsIdentifier>();

        /**
         * New link rows still holding original ids. processBatch rewrites them after their assets
         * have been copied.
         */
        private List<LinkMatrix> createNewLinks = new ArrayList<LinkMatrix>();

        public CopySubtree(LinkMatrixEntity newParent, LinkMatrixEntity oldTopParent, int copyDepth, SecuritySession secSession,
                TaskRequest taskRequest)
        {
            // The batch size comes from the database insert configuration. The copy depth and the
            // old top row go to the base processor, which provides getTopLevel and getCopyDepth.
            super(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES, copyDepth, oldTopParent);
            this.newParent = newParent.getNode();
            this.oldTopParent = oldTopParent.getNode();
            this.secSession = secSession;
            this.taskRequest = taskRequest;
            oldToNewId.put(oldTopParent.getNode().getChildId(), newParent.getNode().getChildId());
        }

        @Override
        protected long getBatchSize()
        {
            // Counts pending link rows and not pending assets, because a node that is not copied
            // still adds a row.
            return createNewLinks.size();
        }

        /**
         * Decides whether a descendant is left out. The newIdList check lets copies made earlier
         * in this run be skipped, so copying into one's own subtree cannot recurse onto fresh
         * copies. Such a node is skipped before the asset/container branch below is considered.
         */
        @Override
        protected boolean isSkipNode(LinkMatrixEntity node)
        {
            // Fresh copies from this run are skipped first, before the asset and container options
            // are looked at.
            boolean skip = false;
        		if (newIdList.contains(node.getNode().getChildId()))
        			return true;
        		
        		if (node.getNode().isAsset())
        		{
        			// Assets are dropped only for DONT_COPY. LINK_EXISTING keeps them, and
        			// processEntity then decides not to copy them.
        			skip = copyRequest.getCopyAssets() == ContainerConstants.AssetCopyOption.DONT_COPY;	
        		} else
        		{
            		// Containers are trimmed only when a trim option is set. With NONE every
            		// container is kept.
            		if (copyRequest.getTrimOption() != ContainerConstants.SubtreeTrim.NONE)
            		{
                        // Level rule: with getTopLevel() 2 and getCopyDepth() 1, a container at
                        // level 4 gives 4 minus 1, which is 3 and above 1, so it is skipped, while
                        // one at level 2 gives 1 and is kept. A top level of 0 or less turns this
                        // rule off.
                        if (getTopLevel() > 0 &&
                                ((node.getNode().getData().getLevel() - getCopyDepth()) > (getTopLevel() - 1)))
                		{
                			skip = true;
                		} else
                		{
                    		if (copyRequest.getTrimOption() == ContainerConstants.SubtreeTrim.EMPTY_CONTAINERS)
                    		{
                    			try 
                    			{
                    				// With EMPTY_CONTAINERS, a container with no child rows is
                    				// skipped. If the count fails, the error is logged and the
                    				// container is kept.
                    				long count = LinkMatrixStorageManager.getInstance().getMatrixCountByParentId(node.getNode().getChildId(), 
                    						taskRequest.getStorageContext());
                    				skip = (count == 0);
                    			} catch (Exception e)
                    			{
                    				log.error("Error getting child count for container", e);
                    			}
                    		}
                		}
            		}
        		}
            
            return skip;
        }

        @Override
        protected void processBatch() throws BaseTeamsException
        {
            // Copies all queued assets into the new top's tree in one call. The new ids are then
            // added to oldToNewId so link rows in this and later batches can find them.
            Map<TeamsIdentifier, Asset> newAssets = copyEntities(createNewAssets, newParent.getTreeDescriptor().getTreeId(),
                    taskRequest, secSession);

            for (TeamsIdentifier key : newAssets.keySet())
            {
                oldToNewId.put(key, newAssets.get(key).getAssetId());
            }

            List<LinkMatrix> newLinks = new ArrayList<LinkMatrix>();

            for (LinkMatrix n : createNewLinks)
            {
                // the new ids are keyed by uoi, so translate the original child id first
                NestedTreeUtils.OriginalUoiList originalUoiList = new NestedTreeUtils.OriginalUoiList();
                originalUoiList.add(n.getChildId());
                // Each row is translated by its own task call, because copyEntities keys its map
                // by the translated id and not by the original id.
                NestedTreeUtils.UoiList uoiList = new TranslateUoisTask.OriginalToUoi(originalUoiList,
                        ContainerConstants.ChildFilter.NONE).execute(taskRequest, secSession).getResultObject();
                TeamsIdentifier childUoiId = uoiList.get(0);
                // childId is null when this child has no copy in the map. The parent is replaced
                // only when it was copied, otherwise its original id is kept.
                TeamsIdentifier childId = oldToNewId.get(childUoiId);
                TeamsIdentifier parentId = oldToNewId.get(n.getParentId());
        			
                if (childId != null)
                    n.setChildId(childId);
                if (parentId != null)
                    n.setParentId(parentId);
                // A row is saved only when its child has a copy. Other rows are dropped from this
                // batch.
                if (childId != null)
                    newLinks.add(n);
            }

            LinkMatrixStorageManager.getInstance().saveChildAttachment(newLinks, taskRequest.getStorageContext());

            // Both queues are cleared after saving, so the next batch starts empty. The old-to-new
            // map is kept for later batches.
            createNewLinks.clear();
            createNewAssets.clear();
        }

        @Override
        protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parentEntity)
        {
            if (! (node.getNode().isAsset() && copyRequest.getCopyAssets() == ContainerConstants.AssetCopyOption.LINK_EXISTING) &&
            		!oldToNewId.containsKey(node.getNode().getChildId()))
            {
                createNewAssets.add(node.getNode().getChildId());
            }
            LinkMatrix lm = new LinkMatrix();
            // The node's nested-interval data is moved from the old top's interval into the new
            // parent's, so the copy keeps its place in the subtree.
            NestedIntervalData data = NestedTreeUtils.getNewAdjastedChild(oldTopParent.getData(),
                    newParent.getData(), node.getNode().getData());
            lm.setAsset(node.getNode().isAsset());
            lm.setTreeDescriptor(newParent.getTreeDescriptor());
            lm.setData(data);
            lm.setSequenceNumber(node.getNode().getSequenceNumber());
            lm.setChildId(node.getNode().getChildId());
            lm.setParentId(node.getNode().getParentId());
            lm.setContainmentLinkTypeId(node.getNode().getContainmentLinkTypeId());
            createNewLinks.add(lm);
        }

        @Override
        protected Boolean getResult()
        {
            // The walk's work is done by side effects, so the result is always true.
            return true;
        }

        @Override
        protected ScrollableResults getScrollableResults(Session session)
        {
        	// With copyDeleted, descendants are read whether deleted or not. Otherwise only
        	// non-deleted ones are read.
        	ScrollableResults allDescendants;
        	if (copyRequest.isCopyDeleted())
        		allDescendants = LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(oldTopParent, true,
                        ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, session);
        	else
        		allDescendants = LinkMatrixSubtreeStorageManager.getInstance().getAllNotDeletedDescendants(oldTopParent, true, session);
        	
        	return allDescendants;
        }

        public Map<TeamsIdentifier, TeamsIdentifier> getOldToNewId()
        {
            return oldToNewId;
        }

    }

	/**
	 * Translates the queued original ids to their usual ids, loads those assets with the same data
	 * request as the top copy, and copies them into treeId. A failed load throws with every id of
	 * the batch listed.
	 */
	private Map<TeamsIdentifier, Asset> copyEntities(Set<TeamsIdentifier> createNewAssets, TeamsIdentifier treeId,
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>copyEntities");
		NestedTreeUtils.UoiList list = new TranslateUoisTask.OriginalToUoi(
				new NestedTreeUtils.OriginalUoiList(createNewAssets), ContainerConstants.ChildFilter.NONE)
				.execute(request, session).getResultObject();
		
		AssetDataLoadRequest dataRequest = buildLoadRequest();

		RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(list.getAssetIds(), dataRequest);
		TaskRequest requestCopy = (TaskRequest) request.clone();
		TaskResult retrAssetResult = retrTask.execute(requestCopy, session);
		if (!retrAssetResult.isResultSuccessful())
		{
		    BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
		            "Unable to load one or more assets specified for check-in");
		    bte.setIdsOfFailedUnits(list.getAssetIds());
		    throw bte;
		}
		AssetEntity[] assets = (AssetEntity[]) retrAssetResult.getResultObject();
		Map<TeamsIdentifier, Asset> oldIdToNewAssetMap = copyAssetEntities(assets, treeId, requestCopy, session);
		
		log.debug("<<<copyEntities");
		return oldIdToNewAssetMap;
	}

    /**
     * Builds and saves copies of a batch of loaded entities and returns a map from original id to
     * new asset. Deleted entities are left out unless copyDeleted is set, and video clips are
     * always left out.
     */
    private Map<TeamsIdentifier, Asset> copyAssetEntities(AssetEntity[] assetEntities, TeamsIdentifier treeId,
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>copyAssetEntities");
		AssetEntity[] assets = assetEntities;
		AssetEntity[] newAssets = null;

		List<AssetEntity> saveAssets = new ArrayList<AssetEntity>();
		// source entity of each entry in saveAssets, at the same index
		List<AssetEntity> sourceAssets = new ArrayList<AssetEntity>();
		List<AssetEntity> assetsWithMetadata = new ArrayList<AssetEntity>();
		  Map<TeamsIdentifier, Asset> oldIdToNewAssetMap = new HashMap<TeamsIdentifier, Asset>(assets.length);

		for (AssetEntity entity : assets)
		{
			// Don't copy deleted assets unless copyRequest.isCopyDeleted is true
			// Do not copy VideoClips
            if((copyRequest.isCopyDeleted() || !entity.getAsset().isDeleted()) && !("VIDEO".equalsIgnoreCase(entity.getAsset().getContentType())
                    && "CLIP".equalsIgnoreCase(entity.getAsset().getContentSubType())))
			{
				// Each copy gets its own generated id. Its content and rendition files are staged
				// under the tempDir set for the current top-level id.
				AssetEntity ae = copyUoiObject(treeId, request, entity, session);
				Asset newAsset = ae.getAsset();
				oldIdToNewAssetMap.put(entity.getEntityId(), newAsset);
				
		        if (newAsset.getMetadata() != null && !newAsset.getMetadata().isEmpty())
		        	assetsWithMetadata.add(ae);
		        
		        saveAssets.add(ae);
		        sourceAssets.add(entity);

		        // A copied event is sent for each entity here, with no check of the request's
		        // event suppression.
		        ContainerEventUtil.sendAssetCopiedEvent(newAsset, entity.getAsset().getAssetId().getId(),
		                session);
			}
		}
		
		// When every entity was filtered out, nothing is saved and newAssets stays null, so the
		// video step below does nothing.
		if(!saveAssets.isEmpty())
		{
		 newAssets = saveAssetsAndData(request, session, saveAssets, assetsWithMetadata, oldIdToNewAssetMap);
        }
        if (newAssets != null && newAssets.length > 0)
        {
		    for(int i=0; i < newAssets.length; i++)
		    {
		    	String contentType = newAssets[i].getAsset().getContentType();
		    	 // Check if asset is video or audio before registering md
		        if(contentType != null && (contentType.equals("VIDEO") ||
		        		contentType.equals("AUDIO")))
		        {
		            // Register Video metadata after saving asset.
		            log.debug("Registering video metadata of an asset " + newAssets[i].getAsset().getAssetId()+ ".");
		            // sourceAssets.get(i) is the original of newAssets[i], because both follow
		            // saveAssets order.
		            registerVideoAsset(newAssets[i], sourceAssets.get(i), request, session);
		        }
		    }
       }

		log.debug("<<<copyAssetEntities");
		return oldIdToNewAssetMap;
	}

	/**
	 * Carries video data from the original to a new video or audio copy. Proxies and master
	 * metadata are copied for both types, and keyframes, text tracks and clips only for non-audio.
	 * The new asset is locked only while registerVideoData writes, and is unlocked in a finally
	 * block.
	 */
	private void registerVideoAsset(AssetEntity newAssetEntity, AssetEntity asset, TaskRequest request, 
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>registerVideoAsset");
		// Metadata is read from the original, so proxies and master data describe the source.
		MetadataCollection metadataCollection = VideoMetadataUtil.retrieveVideoMetadata(asset, request, session);
		List<VideoData> proxyAndProxyMetadata = copyVideoProxy(metadataCollection, asset, request, session);
		VideoData masterVideoMetadata = copyMasterVideoMetadata(metadataCollection, asset);
		List<VideoKeyframe> videoKeyframeList = null;
		VideoTextTrack[] textTracks = null;
		List<VideoClip> videoClips = null;
		
		
		// For audio the keyframe, track and clip values stay null, and registerVideoData skips
		// them.
		if (!newAssetEntity.getAsset().getContentType().equals("AUDIO"))
		{
			videoKeyframeList = copyKeyframes(masterVideoMetadata, request, asset, session);
			textTracks = copyVideoTextTracks(videoKeyframeList, asset);
			videoClips = copyVideoClips(request, asset, session,newAssetEntity);
		}

		try
		{
			new LockAssetsTask(newAssetEntity.getAsset().getAssetId()).execute(request, session);
			registerVideoData(videoClips, proxyAndProxyMetadata, videoKeyframeList, textTracks, masterVideoMetadata, newAssetEntity,
				session, request);
		} finally
		{
			new UnlockAssetsTask(newAssetEntity.getAsset().getAssetId()).execute(request, session);
		}
		log.trace("<<<registerVideoAsset");
	}


	
	/**
	 * The content, preview and thumbnail loads follow the copy-content option, so no content is
	 * loaded when content is not copied. Metadata, multilingual values, metadata by model and
	 * vocabulary terms are always loaded, and destination links never are.
	 */
	private AssetDataLoadRequest buildLoadRequest()
	{
		AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
		dataRequest.setLoadAssetContentInfo(copyRequest.isCopyContent());
		dataRequest.setLoadPreviewAndSynopsisInfo(copyRequest.isCopyContent());
		dataRequest.setLoadThumbnailAndKeywordInfo(copyRequest.isCopyContent());
		// existing policies are only needed when they are not overridden
		if (copyRequest.getCopySecurityPolicies() != ContainerConstants.PolicyCopyOption.OVERRIDE)
		    dataRequest.setLoadSecurityPolicies(true);
        dataRequest.setLoadVocabularyTerms(true);
	    dataRequest.setLoadDestinationLinks(false);
	    dataRequest.setLoadMetadata(true);
	    dataRequest.setLoadMultilingualFieldValues(true);
	    dataRequest.setLoadMetadataByModel(true);
		return dataRequest;
	}
   
	/**
	 * Builds a new unsaved entity from an original: a container with its type and target tree, or
	 * an asset at version 1. Its original-asset id is set to its own new id. The name, model and
	 * asset data are copied and core metadata fields removed, then content, renditions and
	 * policies are filled in.
	 */
	private AssetEntity copyUoiObject(TeamsIdentifier treeId, TaskRequest request, AssetEntity entity, 
	        SecuritySession session)
	    throws BaseTeamsException
	{
	    log.debug(">>>copyUoiObject");
	    Asset oldAsset = entity.getAsset();
	    // The new id is generated on the request's JDBC connection before anything else is built.
	    AssetIdentifier assetId = AssetEntityUtil.generateAssetId(request.getStorageContext().getJDBCConnection());
	    Asset asset;
	    AssetEntity ae;
	    if (entity instanceof ContainerEntity)
	    {
	    	ContainerEntity oldContainer = (ContainerEntity) entity;
	        Container container = new Container();
	        container.setContainerTypeId(oldContainer.getContainer().getContainerTypeId());
	        container.setAssetId(assetId);
	        container.setOriginalAssetId(assetId); 
            asset = container;
            ae = new ContainerEntity(container);
	        ((ContainerEntity) ae).getContainerTableEntity().setTreeId(treeId);
	    } else
	    {
            asset = new Asset();
            asset.setAssetId(assetId);
            asset.setOriginalAssetId(assetId);
            asset.setVersion(1); 
            ae = new AssetEntity(asset);
	    }
        asset.setName(oldAsset.getName());
        asset.setMetadataModelId(oldAsset.getMetadataModelId());
        // The general asset data is copied first, and the core fields are removed from the copied
        // metadata.
        AssetUtil.copyAssetData(oldAsset, asset);
        AssetUtil.removeCoreAssetMetadataFields(asset.getMetadata());
        
        // The content type is kept only when content is copied and the original has master
        // content. Otherwise it becomes NONE. Either way the state is NORMAL.
        if (copyRequest.isCopyContent() && hasContent(oldAsset))
        {
	        asset.setContentType(oldAsset.getContentType());
	        asset.setContentState("NORMAL");
	        copyContent(request, entity, session, asset);
	    } else
        {
	        asset.setContentType("NONE");
	        asset.setContentState("NORMAL");
        }
        
        // Renditions are copied into the field tempDir, which executeTask sets for the current
        // top-level id.
        if (copyRequest.isCopyContent() && hasRendition(oldAsset))
	        copyRendition(request, entity, session, asset, tempDir);

        List<SecurityPolicy> policies = new ArrayList<SecurityPolicy>();
        // Existing policies are kept only if they are in assignablePolicies. For example, existing
        // A and B with assignable A and C keep only A.
        if (copyRequest.getCopySecurityPolicies() != ContainerConstants.PolicyCopyOption.OVERRIDE)
        {
            SecurityPolicy[] securityPolicies = asset.getSecurityPolicies();
             for (SecurityPolicy policy : securityPolicies)
             {
                 if (assignablePolicies.containsKey(policy.getId()))
                 {
                     policies.add(policy);
                 }
             }
        }
        // Defaults are added when nothing was kept or the option is not EXISTING_OR_DEFAULT.
        // Continuing the example with default C: EXISTING_OR_DEFAULT gives A, OVERRIDE gives C,
        // and any other option gives A and C.
        if (policies.isEmpty() ||
                copyRequest.getCopySecurityPolicies() != ContainerConstants.PolicyCopyOption.EXISTING_OR_DEFAULT)
        {
            if (copyRequest.getDefaultPolicies() != null)
            {
                for (TeamsNumberIdentifier pId : copyRequest.getDefaultPolicies())
                {
                    // validatePolicies has already checked that every default id is assignable, so
                    // each lookup finds a policy.
                    policies.add(assignablePolicies.get(pId));
                }
            }
        }
        asset.setSecurityPolicyList(policies);
        
        // The copy always starts in the NORMAL asset state, whatever the original's state was.
        asset.setAssetState("NORMAL");
        
        log.debug("<<<copyUoiObject");
        return ae;
	}
	
	/**
	 * Writes video data to the new asset in a fixed order: master metadata, keyframes with their
	 * thumbnails, timecode, proxies, text tracks and then clips. Null keyframe and clip lists, and
	 * empty track arrays, are skipped.
	 */
	private void registerVideoData(List<VideoClip> clips, List<VideoData> videoProxyMetadata, List<VideoKeyframe> keyframeList, VideoTextTrack[] tracks,
	        VideoData videoMasterMetadata, AssetEntity newAssetEntity, SecuritySession session, TaskRequest request) throws BaseTeamsException
	{
		log.debug(">>> registerVideoData");

		AssetIdentifier videoAssetId = newAssetEntity.getAsset().getAssetId();

		// Save video metadata first
		SaveVideoMetadataTask saveVideoMetadata = new SaveVideoMetadataTask(videoAssetId, videoMasterMetadata);
		saveVideoMetadata.execute(request, session);

		// Save keyframe
		if (keyframeList != null)
		{
			// Keyframe content is fetched as a byte array, so no destination file or data request
			// is needed.
			ContentData.ContentDataSource contentDataSource = ContentData.ContentDataSource.BYTE_ARRAY;
			java.io.File  destinationFile = null;
			ContentDataRequest dataRequest = null;
			
            // Fetches one content item per keyframe and stores its bytes as the thumbnail before
            // the keyframes are saved.
            for (VideoKeyframe keyframe : keyframeList)
            {
                if (log.isDebugEnabled())
                    log.debug("Fetching keyframe content for assetId [" + keyframe.getAssetId() + "] and objectId ["
                            + keyframe.getObjectId() + "] ...");
                RetrieveContentTask fetchContentTask = new RetrieveContentTask(keyframe.getObjectId(),
                		contentDataSource, destinationFile, dataRequest);
                ContentData data = fetchContentTask.execute(request, session).getResultObject();
                keyframe.setThumbnail(data.getContentBytes());
                
                if (log.isDebugEnabled())
                    log.debug("Succeeded in fetching keyframe content for assetId [" + keyframe.getAssetId()
                            + "] and objectId [" + keyframe.getObjectId() + "].");
            }
			// The primary keyframe comes from a system setting with a default of 3.
			int keyframeId = SystemSettingTaskHelper.getIntSystemSetting(
					"VIDEO", "TRANSCODE", 
					"PRIMARY_KEYFRAME", 3);
			SaveVideoKeyframesTask saveVideoKeyframes = new SaveVideoKeyframesTask(videoAssetId, keyframeList, keyframeId);
			saveVideoKeyframes.execute(request, session);
		}

		// Save Timecode
		String startTimeCode = videoMasterMetadata.getStartSmpte();
		String endTimeCode = videoMasterMetadata.getEndSmpte();
		float frameRate = videoMasterMetadata.getFrameRate();
	    // A timecode is saved only when both start and end SMPTE values exist, using the master
	    // frame rate.
	    if(startTimeCode != null && endTimeCode != null)
        {
	    	SaveVideoTimecodeTask saveVideoTimeCode = new SaveVideoTimecodeTask(videoAssetId, startTimeCode, 
    			endTimeCode, frameRate);
	    	saveVideoTimeCode.execute(request, session);
            
        }
	    //Register Proxy
	    for (VideoData proxyData : videoProxyMetadata)
	    {
			// Save proxy metadata
            Boolean isFMEEncoder = false;
			// Each proxy staged by copyVideoProxy is registered with the encoder flag set to
			// false.
			RegisterEncodedProxyTask registerProxy = new RegisterEncodedProxyTask(videoAssetId, proxyData, isFMEEncoder);
			registerProxy.execute(request, session);
	    }

		// Save Video TextTrack
	    if(tracks != null && tracks.length>0)
	    {
	        VideoKeyFrameUtil.saveVideoTextTracks(newAssetEntity.getAsset().getAssetId(), tracks, request, session);
	    }

		//Saving  video clips
	    if (clips != null )
	    {
			for(VideoClip clip : clips)
			{
				if(log.isDebugEnabled())
				{
					log.debug("Started duplicating VideoClip : "+clip.getName()+"Clip Id is :"+clip.getAssetId());
				}
				List<SecurityPolicy> securityPolicyIds = clip.getSecurityPolicyList();
				// Each clip is created with the policy list that copyVideoClips put on it.
				CreateClipTask createClip = new CreateClipTask(clip, securityPolicyIds);
				createClip.execute(request, session);
				if(log.isDebugEnabled())
				{
					log.debug("End of duplicating Video Clip : "+clip.getName()+"Clip Id is :"+clip.getAssetId());
				}
			}
	    }

		log.debug("<<< registerVideoData");
    }
	
    /**
     * Copies content
     * @param request
     * @param entity
     * @param session
     * @param asset
     * @throws BaseTeamsException
     */
    private void copyContent(TaskRequest request, AssetEntity entity, SecuritySession session, Asset asset)
            throws BaseTeamsException
    {
        log.debug(">>> copyContent");
        // Master and all supporting content are loaded as files into <tempDir>/<entity id>/master,
        // with the path checked for traversal first. adjustContent then points each new content
        // record at those staged files.
        AssetContentLoadRequest loadRequest = new AssetContentLoadRequest(); 
        loadRequest.setLoadMasterContent(true);
        loadRequest.setLoadAllSupportingContent(true);
        loadRequest.setRequestedFormat(ContentData.ContentDataSource.FILE);

        // Use a temporary directory to station the file while performing the copy.	
        FilePathBuilder path = new FilePathBuilder(this.tempDir.getAbsolutePath());
        path.append(entity.getId()); 
        path.append("master");
        // This local variable hides the tempDir field. It names only the master staging folder.
        File tempDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path.toString()));

        loadRequest.setDestinationDirectory(tempDir);
        RetrieveAssetContentTask rtvAssetContent = new RetrieveAssetContentTask(entity, loadRequest, new ContentDataRequest());
        AssetContentInfo assetContentInfo = (AssetContentInfo) rtvAssetContent.execute(request, session).getResultObject();
        AssetContentInfo newContentInfo = new AssetContentInfo();
        ContentInfo masterContent = assetContentInfo.getMasterContent();
        newContentInfo.setMasterContent(adjustContent(masterContent));
        ContentInfo[] supportingContent = assetContentInfo.getSupportingContent();
        List<TeamsIdentifier> proxyIds = null;
        // if the entity is video (proxy) then filter proxy content
		if ((entity.getAsset().getContentType().equals("VIDEO"))
				|| (entity.getAsset().getContentType().equals("AUDIO")))
        	proxyIds = retrieveProxyIds(entity, request);
        if (supportingContent != null)
        {
        	for (ContentInfo contentInfo : supportingContent)
        	{
            	// Supporting content is compared against each proxy id by id. Only content that
            	// matches none of them is copied.
            	if (proxyIds != null) 
            	{
            		boolean isProxyId = false;
            		// check if supporting content is proxy (if so dont copy)
            		for(TeamsIdentifier proxyId : proxyIds)
            		{
            			if (contentInfo.getId().equals(proxyId))
                		{
                			isProxyId = true;
                			break;
                		}
            		}
            		if (!isProxyId)
            			newContentInfo.addSupportingContent(adjustContent(contentInfo));
            	} else
            	{
            		newContentInfo.addSupportingContent(adjustContent(contentInfo));
            	}
        	}
        }
        // The new content info holds adjusted copies only. Each has a null id and a path to a
        // staged file.
        asset.setAssetContentInfo(newContentInfo);
        log.debug("<<< copyContent");
    }

    
    /**
     * Returns a list of  video proxy Ids for this video asset
     * @param assetEntity 
     * @param request  TaskRequest
     * @throws BaseTeamsException
     */
    
	private List<TeamsIdentifier> retrieveProxyIds(AssetEntity assetEntity, TaskRequest request) throws BaseTeamsException
	{
		log.debug(">>> retrieveProxyIds");
		// Reads the proxy content ids recorded for the original asset from video storage.
		List<TeamsIdentifier> proxyIds = VideoAssetStorageManager.getInstance()
			.getProxyIdsForVideoAsset(assetEntity.getAsset().getAssetId(), true, request.getStorageContext());
        log.debug("<<< retrieveProxyIds");
        return proxyIds;
	}

    /**
     * Copies renditions
     * @param request
     * @param entity
     * @param session
     * @param asset
     * @param tempDir 
     * @throws BaseTeamsException
     */
	private void copyRendition(TaskRequest request, AssetEntity entity, SecuritySession session, Asset asset, 
			File tempDir) throws BaseTeamsException
    {
        log.debug(">>> copyRendition");
		// All four rendition parts are loaded as files into <tempDir>/<entity id>/rendition.
		// Permission checking is suppressed only around the retrieval.
		RenditionLoadRequest rendRequest = new RenditionLoadRequest();
		rendRequest.setLoadPreview(true);
		rendRequest.setLoadMacResource(true);
		rendRequest.setLoadPdfPreview(true);
		rendRequest.setLoadThumbnail(true);
		rendRequest.setRequestedFormat(ContentData.ContentDataSource.FILE);

        // Use a temporary directory to station the file while performing the copy.	
		FilePathBuilder path = new FilePathBuilder(tempDir.getAbsolutePath());
        path.append(entity.getId());
        path.append("rendition");
        File rendTempDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path.toString()));

		rendRequest.setDestinationDirectory(rendTempDir);
	    boolean premisisonCheckingSuppressed = request.isPermissionsCheckingSuppressed();
	    request.setPermissionsCheckingSuppressed(true);
		RetrieveRenditionContentTask rtvRendition = new RetrieveRenditionContentTask(entity, rendRequest, new ContentDataRequest());
		RenditionContentInfo rendition = (RenditionContentInfo) rtvRendition.execute(request, session).getResultObject();
	    request.setPermissionsCheckingSuppressed(premisisonCheckingSuppressed);
		RenditionContentInfo newRendition = new RenditionContentInfo();
		// adjustContent returns null for a missing part, so absent parts stay absent on the copy.
		// Keywords and synopsis are set from the loaded rendition as they are.
		newRendition.setThumbnailContent(adjustContent(rendition.getThumbnailContent()));
		newRendition.setPreviewContent(adjustContent(rendition.getPreviewContent()));
		newRendition.setMacResourceContent(adjustContent(rendition.getMacResourceContent()));
		newRendition.setPdfPreviewContent(adjustContent(rendition.getPdfPreviewContent()));
		newRendition.setKeywords(rendition.getKeywords());
		newRendition.setSynopsis(rendition.getSynopsis());
		asset.setRenditionContent(newRendition);
        log.debug("<<< copyRendition");
    }
  
    /**
     * Returns copy of master video metadata
     * @param mc 
     * @param entity 
     * @throws BaseTeamsException
     */

	private VideoData copyMasterVideoMetadata(MetadataCollection mc, AssetEntity entity) throws BaseTeamsException
	{
		log.debug(">>> copyMasterVideoMetadata");
		// The copy comes from the master fields of the retrieved video metadata.
		VideoData masterVideoData = VideoMetadataUtil.copyMasterMetadata(mc);
		log.debug("<<< copyMasterVideoMetadata");
		return masterVideoData;
	}
	
    /**
     * Returns copy of proxy video content and proxy video metadata
     * @param mc 
     * @param entity 
     * @param request  TaskRequest
     * @throws BaseTeamsException
     */
	private List<VideoData> copyVideoProxy(MetadataCollection mc, AssetEntity entity, TaskRequest request, 
			SecuritySession session) throws BaseTeamsException
	{
		// Gives one VideoData per proxy of the original, each pointing at a staged copy of the
		// proxy file. The returned list is empty when there is no supporting content.
		log.debug(">>> copyProxyAndProxyMetadata");
		
		List<VideoData> videoProxies = new ArrayList<VideoData>();
        AssetContentLoadRequest loadRequest = new AssetContentLoadRequest();
        loadRequest.setLoadMasterContent(false);
        loadRequest.setLoadAllSupportingContent(true);
        loadRequest.setDestinationDirectory(tempDir);
        // Supporting content is read as input streams, which are written to disk below for each
        // proxy.
        loadRequest.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);
        RetrieveAssetContentTask rtvAssetContent = new RetrieveAssetContentTask(entity, loadRequest, new ContentDataRequest());
        AssetContentInfo assetContentInfo = (AssetContentInfo) rtvAssetContent.execute(request, session).getResultObject();
        ContentInfo[] supportingContent = assetContentInfo.getSupportingContent();
        List<TeamsIdentifier> proxyIds = retrieveProxyIds(entity, request);
        // Copy the proxy content
        //         a. Make a temp dir to seed the proxy
        //         b. Copy the content to that location. 
        //         c. rename the proxy with the proxy name
        //         d. set as proxyVideoData and return it

        if (supportingContent != null)
        {
			for(ContentInfo info :supportingContent)
			{
				for(TeamsIdentifier proxyId : proxyIds)
				{
					// Only supporting content whose id equals a proxy id is staged. Other
					// supporting content is ignored here.
					if(info.getId().equals(proxyId))
					{
						// Copy only proxy 
						VideoData proxyData = VideoMetadataUtil.createProxyVideoDataFromMetadataCollection(mc);
						InputStream is = info.getContentData().getInputStream();
					    
					    // Create sub directory for copy proxy files.

					    FilePathBuilder path = new FilePathBuilder(tempDir.getAbsolutePath());
					    path.append(entity.getId());
					    path.append("proxy");
					    // Proxies are staged in <tempDir>/<entity id>/proxy under their content
					    // names, with both the folder and the file name checked for traversal.
					    File proxyTempDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path.toString())); 
						File proxyFile = new File(
								FilenameConflictUtils.verifyFilePathForDataTraversal(proxyTempDir), 
								FilenameConflictUtils.validateFilenameForPathTraversal(info.getName()));
						// The folder is created when missing. If it can be neither found nor made,
						// an exception is thrown.
						if(proxyTempDir.isDirectory() || proxyTempDir.mkdirs())
						{
							try
							{
								com.eldanex.common.io.FileUtils.storeFileFromStream(is, proxyFile, true);
							} catch (IOException ie) 
							{
								log.error("Unable to copy proxy file from repository to temp location.");
								// A failed write becomes a BaseTeamsException with an empty
								// message key. The stream is closed in every case.
								throw new BaseTeamsException("", ie.getMessage());
							} finally
							{
								IOUtils.closeQuietly(is);
							}
							File tempProxyFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(
			                        proxyTempDir.getAbsolutePath()), 
			                        FilenameConflictUtils.validateFilenameForPathTraversal(proxyFile.getName()));
			                // Rename proxy with supporting content name.
			                File renameProxyFileToOriginal = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(
			                		proxyTempDir.getAbsolutePath()),
			                		FilenameConflictUtils.validateFilenameForPathTraversal(info.getName()));
			                tempProxyFile.renameTo(renameProxyFileToOriginal);
			                // The location is the staging folder and the name is the content's
			                // name, which RegisterEncodedProxyTask receives through proxyData.
			                proxyData.setDigitalEssenceLocation(renameProxyFileToOriginal.getParent()); 
			                proxyData.setDigitalEssenceName(renameProxyFileToOriginal.getName());
			                proxyData.setMimeType(info.getMimeType());
			                videoProxies.add(proxyData);
			            } 
						else 
						{
					        throw new BaseTeamsException("", "Unable to create temp directory to copy video proxy.");
					    }
					}
				}
			}
        }
		
		log.debug("<<< copyProxyAndProxyMetadata");
		return videoProxies;
	}

	/**
	 * Return copies of Keyframes for a video asset
	 * @param videoMasterMetadata
	 * @param request
	 * @param entity
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<VideoKeyframe> copyKeyframes(VideoData videoMasterMetadata,
			TaskRequest request, AssetEntity entity, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>> copyKeyframes");
         int keyframePositionIn = 1;
         // Keyframes are read from position 1 up to the count between the master start and end
         // timecodes. For example, a count of 40 reads positions 1 to 40, and a count of 0 skips
         // the read and returns an empty list.
         String startTimeCode = videoMasterMetadata.getStartSmpte();
         String endTimeCode = videoMasterMetadata.getEndSmpte();
         
         // the number of keyframes between the timecodes is the out position
         int keyframePositionOut =  VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframeCount(
        		 entity.getAsset().getAssetId(), startTimeCode, endTimeCode, request.getStorageContext());
        
        List<VideoKeyframeEntity> videoKeyFrameEntities = null;
        if (keyframePositionOut != 0)
        {
        	videoKeyFrameEntities = VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframes(
        		entity.getAsset().getAssetId(), startTimeCode, endTimeCode, keyframePositionIn, keyframePositionOut,
        		request.getStorageContext());
        }
         List<VideoKeyframe> videoKeyframes = new ArrayList<VideoKeyframe>();
         if (videoKeyFrameEntities != null)
         {
	         for (VideoKeyframeEntity videoKeyFrameEntity : videoKeyFrameEntities)
	         {
	        	// Entities with no keyframe object are dropped, so the result holds only usable
	        	// keyframes.
	        	if (videoKeyFrameEntity.getVideoKeyframe() != null)
	        		videoKeyframes.add(videoKeyFrameEntity.getVideoKeyframe());
	         }
         }
         log.debug("<<< copyKeyframes");
         return videoKeyframes;
	}
   
	/**
	 * Returns the video text tracks of the given keyframes
	 * @param videoKeyframes
	 * @param entity
	 * @return
	 */
	private VideoTextTrack[] copyVideoTextTracks(List<VideoKeyframe> videoKeyframes, AssetEntity entity)
	{
		log.debug(">>> copyVideoTextTracks");
        // Collects the text tracks of all keyframes, in keyframe order, into one array. Keyframes
        // with no tracks add nothing, and the result is never null.
        List<VideoTextTrack> tracks = new ArrayList<VideoTextTrack>();
		for(VideoKeyframe videoKeyframe : videoKeyframes)
		{
			if(log.isDebugEnabled())
				log.debug("copying video text track from keyframe " + videoKeyframe.getId());

			 VideoTextTrack[] textTracks = videoKeyframe.getVideoTextTracks();
			 if(textTracks != null)
			 {
				 for(VideoTextTrack track : textTracks)
				 {
					 tracks.add(track);
				 }
			 }
		}
		log.debug("<<< copyVideoTextTracks");
		return tracks.toArray(new VideoTextTrack[0]);
	}
	
	
	/**
	 * Return copies of Video Clips for a video asset
	 * @param request
	 * @param entity
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<VideoClip> copyVideoClips(TaskRequest request, AssetEntity entity, SecuritySession session, 
			AssetEntity newAssetEntity) throws BaseTeamsException
	{
		// Finds the clips of the original video by search and loads them. Each becomes a VideoClip
		// whose parent is the new video, with metadata, policies, subtype, SMPTE range, name and
		// video reference taken from the clip.
		log.debug(">>>copyVideoClips");
		// Get Clips of a video

		//Running search for clips 
		RunAssetSearchForClipsTask retrieveClips = new RunAssetSearchForClipsTask(entity.getAsset().getAssetId());
		SearchResultSummary searchResults = (SearchResultSummary) retrieveClips.execute( request, session).getResultObject();
		// Retrieving the asset Ids from resultset
		int endPos = Integer.parseInt(Long.toString(searchResults.getHitCount()));
		RetrieveAssetIdsFromResultSetTask retrieveAssetIds = new RetrieveAssetIdsFromResultSetTask( new Integer(searchResults.getId().getTeamsNumberId().intValue()).intValue(),
				1, endPos);
		AssetIdentifier[] sdkAssetIds = retrieveAssetIds.execute( request, session).getResultObject();
		// Get the metadata to get clip name and content sub type
		TeamsIdentifier[] metadataFieldIds = {MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE,
				MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
				MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE,
				MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE,
				MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME};
		// Create clips to register on the asset
		List<VideoClip> clips = new ArrayList<VideoClip>();
	    RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria(sdkAssetIds);
		AssetDataLoadRequest dataRequest = buildLoadRequest();
		RetrieveAssetsAndDataFromCriteriaTask retrieveAssetsAndDataFromCriteria = new RetrieveAssetsAndDataFromCriteriaTask(criteria, dataRequest); 
		Asset[] assets = retrieveAssetsAndDataFromCriteria.execute(request, session).getResultObject();
        // The default policies are resolved once for all clips. The list stays empty when the
        // request names no defaults.
        List<SecurityPolicy> policy = new ArrayList<SecurityPolicy>();
        if (copyRequest.getDefaultPolicies() != null)
        {
            policy = new ArrayList<SecurityPolicy>(copyRequest.getDefaultPolicies().size());
            for (TeamsNumberIdentifier pId : copyRequest.getDefaultPolicies())
            {
                policy.add(assignablePolicies.get(pId));
            }
        }
	    for(int i=0; i < assets.length; i++)
	    {
	    	VideoClip clip = new VideoClip();
	    	MetadataCollection mc = assets[i].getMetadata();
	    	// Null-valued fields, the asset id, the original asset id and the security category
	    	// are removed from each clip's metadata.
	    	MetadataUtils.removeFieldsWithNullValuesFromCollection(mc);
	    	removeMetadataElement(mc, MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID);
	    	removeMetadataElement(mc, new TeamsIdentifier("ELDANEX.FIELD.ORIGINAL ASSET ID"));
	    	removeMetadataElement(mc, new TeamsIdentifier("ELDANEX.CATEGORY.SECURITY"));
	    	SecurityPolicy[] securityPolicies = assets[i].getSecurityPolicies(); 
	    	// Clips get the defaults unless their own policies exist and the option is
	    	// EXISTING_OR_DEFAULT. policy is empty when no defaults are set.
	    	if(securityPolicies == null || copyRequest.getCopySecurityPolicies() != ContainerConstants.PolicyCopyOption.EXISTING_OR_DEFAULT)
	    	{
	            securityPolicies = policy.toArray(new SecurityPolicy[policy.size()]);
	    	}
	    	clip.setMetadata(mc);
	    	clip.setMetadataModelId(assets[i].getMetadataModelId());
	    	clip.setParentVideoId(newAssetEntity.getAsset().getAssetId());
	    	clip.setSecurityPolicies(securityPolicies);
	    	// Get content subtype of clip
	    	RetrieveMetadataTask task = new RetrieveMetadataTask(sdkAssetIds, metadataFieldIds);
			
			// Metadata of all clips are getting added to one membership for all assets, so 
			// it is not possible to get each assets, metadata from its associated metadata members.
			// So adding it to map and getting each assets, metadata based on assetId.
			AssetIdMap<MetadataCollection> assetIdMap = task.execute(request, session).getResultObject();
			MetadataCollection metadataCollection = assetIdMap.getAssociatedObjectForAssetId(sdkAssetIds[i]);
			MetadataElement contentSubType = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);
			// A field is used only when it is a MetadataField with a non-null value. Otherwise the
			// clip's property stays unset.
			if(contentSubType != null && contentSubType instanceof MetadataField)
			{
				MetadataValue metadataValue = ((MetadataField) contentSubType).getValue();
				if(metadataValue != null && metadataValue.getValue() != null)
				{
					clip.setContentSubType(metadataValue.getStringValue());
				}
				
			}
			// Now get startSMPTE
			MetadataElement startSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);
			if(startSmpte != null && startSmpte instanceof MetadataField)
			{
				MetadataValue metadataValue = ((MetadataField) startSmpte).getValue();
				if(metadataValue != null && metadataValue.getValue() != null)
				{
					clip.setSmpteIn(metadataValue.getStringValue());
				}
			}
			// Now get endSmpte
			MetadataElement endSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);
			if(endSmpte != null && endSmpte instanceof MetadataField)
			{
				MetadataValue metadataValue = ((MetadataField) endSmpte).getValue();
				if(metadataValue != null && metadataValue.getValue() != null)
				{
					clip.setSmpteOut(metadataValue.getStringValue());
				}
			}

			
			//Now get clipName
			MetadataElement clipName = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
			if(clipName != null && clipName instanceof MetadataField)
			{
				MetadataValue metadataValue = ((MetadataField)clipName).getValue();
				if(metadataValue != null && metadataValue.getValue() != null)
				{
					clip.setVideoClipName(metadataValue.getStringValue());
				}
			}
			
			MetadataElement videoReference = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE);
			// A missing video reference element gives 0. An element that is present but has no
			// value leaves the reference unset.
			if(videoReference != null)
			{
				if(videoReference instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField)videoReference).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						clip.setVideoReference(metadataValue.getIntValue());
					}
				}
			} 
			else
			{
				clip.setVideoReference(0);
			}
			clips.add(clip);
	    }

	    log.debug("<<<copyVideoClips");
	    return clips;
	}

    private void removeMetadataElement(MetadataCollection metadataCollection, TeamsIdentifier teasmIdentifier)
    {
        // Does nothing when the element is absent. Otherwise it removes the element, passing true
        // to the collection's remove call.
        MetadataElement metadataElement = metadataCollection.findElementById(teasmIdentifier);
        if(metadataElement != null)
        {
            metadataCollection.removeMetadataElement(metadataElement, true);
        }
    }

    private boolean hasContent(Asset oldAsset)
    {
        // Only master content counts. An asset with supporting content but no master is treated as
        // having no content.
        return oldAsset.getMasterContentInfo() != null;
    }

    private ContentInfo adjustContent(ContentInfo content) throws BaseTeamsException
    {
        // Null in gives null out. Otherwise the copy has a null id, and its path is the absolute
        // path of the staged file. The content data is the same object as the original's, and it
        // is marked as a temp file.
        ContentInfo result = null;
        if (content != null)
        {
            result = content.deepCopy();
            result.setId(null);

        		// The content must have been loaded as a FILE, as copyContent and copyRendition
        		// request, because its file path is read here.
        		result.setContentPath(content.getContentData().getFile().getAbsolutePath());
    		result.setContentData(content.getContentData());
    		result.getContentData().setTempFile(true);
        }
        return result;
    }

    private void handleSecurityPolicies(List<AssetEntity> assets, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Assigns the policy lists that copyUoiObject set on each new asset.
        AssignSecurityPolicesToNewAssetsTask task = new AssignSecurityPolicesToNewAssetsTask(assets);
        task.execute(request, session);
    }

    /**
     * For each non-container copy this makes a derivative link from original to copy and a
     * derivative-of link from copy to original, with follow-latest taken from each link type. All
     * links are created in one storage call, and nothing happens when both types are null.
     */
    private void handleDerivedLinks(Map<TeamsIdentifier, Asset> oldIdToAsset, TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException
    {
        List<Link> links = new ArrayList<Link>();
        if (derivativeLinkType != null || derivativeOfLinkType != null)
        {
            for (Map.Entry<TeamsIdentifier, Asset> entry : oldIdToAsset.entrySet())
            {
                if(entry.getValue() instanceof Container)
                   continue;
                
            		if (derivativeLinkType != null)
            		{
            			Link link = new Link(entry.getKey(), entry.getValue().getTeamsId(), derivativeLinkType.getId()); 
    	    			link.setFollowLatestVersionOfDestination(derivativeLinkType.isFollowLatestVersionOfDestination());
    	    			links.add(link);
            		}
            		if (derivativeOfLinkType != null)
            		{
            		    Link link = new Link(entry.getValue().getTeamsId(), entry.getKey(), derivativeOfLinkType.getId());
    	    			link.setFollowLatestVersionOfDestination(derivativeOfLinkType.isFollowLatestVersionOfDestination());
	    				links.add(link);
            		}
            }
        }
        if (!links.isEmpty())
        {
            LinkEntityStorageManager.getInstance().createNewLinks(
                    links.toArray(new Link[links.size()]), request.getStorageContext());
        }
    }

    /**
     * Carries the links of the originals over to their copies, once all ids are done. It runs only
     * when intra links are wanted or the link option is not DONT_COPY. Source-side links are
     * handled before destination-side links, duplicates are dropped by link id across both passes,
     * and all results are created in one storage call.
     */
    private void handleOriginalLinks(Map<TeamsIdentifier, List<TeamsIdentifier>> oldIdToNewId, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        ContainerConstants.LinkCopyOption linkOption = copyRequest.getLinkOption();
        ArrayList<Link> links = new ArrayList<Link>();
        Set<LinkIdentifier> linkIds = new HashSet<LinkIdentifier>();
        // copy source and destination links
        if (copyRequest.isCopyIntraLinks() || linkOption != ContainerConstants.LinkCopyOption.DONT_COPY)
        {
            // Every copied original, descendants included, is queried, so links of deep children
            // are carried over too.
            AssetIdentifier[] ids = new AssetIdentifier[oldIdToNewId.size()];
            int i = 0;
            for (TeamsIdentifier a : oldIdToNewId.keySet())
            {
                ids[i++] = new AssetIdentifier(a.getTeamsId());
            }
            Link[] srcLinks = new RetrieveLinksFromSourceAssetsTask(ids).
                    execute(request, session).getResultObject();
            links.ensureCapacity(srcLinks.length);
            // Links that lead outside the copied set are kept on the source side only for COPY_ALL
            // or COPY_SRC_LINK.
            boolean keepOutsideSrcLinks = linkOption == ContainerConstants.LinkCopyOption.COPY_ALL
                    || linkOption == ContainerConstants.LinkCopyOption.COPY_SRC_LINK; 
            for (Link l : srcLinks)
            {
                // The possible-duplicate link types and "has video clips" are never carried over
                // from source links. Clips are recreated separately through registerVideoData.
                // avoid duplication, don't copy "has video clips" and possible duplicates links
                for (Link next : createLink(oldIdToNewId, l, keepOutsideSrcLinks, copyRequest.isCopyIntraLinks()))
                if (!linkIds.contains(next.getLinkId()) &&
                        !next.getLinkId().getLinkTypeId().equalsId(LinkTypeConstants.HAS_VIDEO_CLIPS_LINK_TYPE_ID) &&
                        !next.getLinkId().getLinkTypeId().equalsId(LinkTypeConstants.NEW_POSSIBLE_DUPLICATES_LINK_TYPE_ID) &&
                        !next.getLinkId().getLinkTypeId().equalsId(LinkTypeConstants.POSSIBLE_DUPLICATES_LINK_TYPE_ID))
                {
                	linkIds.add(next.getLinkId());
                    links.add(next);
                }
            }
            Link[] destLinks = new RetrieveLinksToDestinationAssetsTask(ids).
                    execute(request, session).getResultObject();
            links.ensureCapacity(links.size() + destLinks.length);
            // Links that lead outside the copied set are kept on the destination side only for
            // COPY_ALL or COPY_DEST_LINK.
            boolean keepOutsideDestLinks = linkOption == ContainerConstants.LinkCopyOption.COPY_ALL
                    || linkOption == ContainerConstants.LinkCopyOption.COPY_DEST_LINK;
            for (Link l : destLinks)
            {
            	// Mirrors the source-link pass, but filters "belongs to video" instead, which is
            	// the destination-side view of the clip relation.
                // avoid duplication, don't copy "belongs to video" and possible duplicates links
            	for (Link next : createLink(oldIdToNewId, l, keepOutsideDestLinks, copyRequest.isCopyIntraLinks()))
                if (!linkIds.contains(next.getLinkId()) && !
                		next.getLinkId().getLinkTypeId().equalsId(LinkTypeConstants.BELONGS_TO_VIDEO_LINK_TYPE_ID) &&
                        !next.getLinkId().getLinkTypeId().equalsId(LinkTypeConstants.NEW_POSSIBLE_DUPLICATES_LINK_TYPE_ID) &&
                        !next.getLinkId().getLinkTypeId().equalsId(LinkTypeConstants.POSSIBLE_DUPLICATES_LINK_TYPE_ID))
                {
                	linkIds.add(next.getLinkId());
                    links.add(next);
                }

            }
        }
        if (!links.isEmpty())
        {
            LinkEntityStorageManager.getInstance().createNewLinks(
                    links.toArray(new Link[links.size()]), request.getStorageContext());
        }
    }

	/**
	 * 
	 * @param oldIdToNewId
	 * @param oldLink
	 * @param keepOutsideLinks - keep links of assets, which are not under duplication
	 * @param copyIntraLinks - duplicate links between assets under duplication
	 * @return one link per copied source and destination pair
	 */
    private List<Link> createLink(Map<TeamsIdentifier, List<TeamsIdentifier>> oldIdToNewId,
			Link oldLink, boolean keepOutsideLinks, boolean copyIntraLinks) 
    {
        // Turns one link of the originals into links between copies. When both ends were copied, a
        // link is made only if copyIntraLinks is set. When one end was copied, a link is made only
        // if keepOutsideLinks is set, and the uncopied end keeps its original id. When neither end
        // was copied, nothing is made.
        List<TeamsIdentifier> src = oldIdToNewId.get(oldLink.getLinkSourceId());
        List<TeamsIdentifier> dest = oldIdToNewId.get(oldLink.getLinkDestinationId());
        
        List<Link> result = new ArrayList<Link>();
        if (src != null && dest != null)
        {
        		if (!copyIntraLinks) {
        			src = null;
        			dest = null;
        		}
        } else if (keepOutsideLinks && (src != null || dest != null))
        {
        		// Exactly one of the two ends is null here, because the case where both were
        		// copied has already been handled. The null end is filled with the link's original
        		// id.
        		if (src == null)
        		{
        			src = new ArrayList<TeamsIdentifier>(1);
        			src.add(oldLink.getLinkSourceId());
        		}
        		else
        		if (dest == null)
        		{
        			dest = new ArrayList<TeamsIdentifier>(1);
        			dest.add(oldLink.getLinkDestinationId());
        		}
        		// If any source id equals any destination id, no link is made. This prevents a
        		// link that would point from an asset to itself.
        		outer: for (TeamsIdentifier srcId : src)
        		{
        			for (TeamsIdentifier destId : dest)
        			{
        				if (srcId.equalsId(destId))
        				{
        					src = null;
        					dest = null;
        					break outer;
        				}
        			}
        		}
        }

        // One link per source/destination pair: with one copy per original (a 1x1 list) this
        // yields exactly one link; if an original was copied twice, each copy gets its link.
        if (src != null && dest != null)
        {
        		for (TeamsIdentifier srcId : src)
        		{
        			for (TeamsIdentifier destId : dest)
        			{
        				Link link = new Link(srcId, destId, oldLink.getLinkTypeId());
        				link.setContainmentLinkTypeId(oldLink.getContainmentLinkTypeId());
        				link.setFollowLatestVersionOfDestination(oldLink.getFollowLatestVersionOfDestination());
        				result.add(link);
        			}
        		}
        }
		return result;
	}

	/**
	 * Runs only when derived links are requested. It scans all link types and stops once both
	 * derivative types are found. A missing type is logged and left null, so that link direction
	 * is never made. An asset-copy option other than COPY only logs a warning.
	 */
	private void validateDerivative(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    		if (copyRequest.isCreateDerivedLink())
    		{
    			if (copyRequest.getCopyAssets() != ContainerConstants.AssetCopyOption.COPY)
    			{
    				log.warn("Create derivative links option is set, but no assets will be copied per request");
    			}
    			LinkType[] linkTypes = new RetrieveLinkTypesTask().execute(
    					request, session).getResultObject();
    			for (LinkType l : linkTypes)
    			{
    				if (LinkTypeConstants.DERIVATIVE_LINK_TYPE_ID.equals(l.getId()))
    				{
    					derivativeLinkType = l;
    				}
    				if (LinkTypeConstants.DERIVATIVE_OF_LINK_TYPE_ID.equals(l.getId()))
    				{
    					derivativeOfLinkType = l;
    				}
    				if (derivativeLinkType != null && derivativeOfLinkType != null)
    					break;
    			}
    			if (derivativeLinkType == null)
    			{
    				log.warn("\"derivative\" link will not be created since type is undefined in database");
    			}
    			if (derivativeOfLinkType == null)
    			{
    				log.warn("\"is-derivative-of\" link will not be created since type is undefined in database");
    			}
     		}
    }

    private void validatePolicies(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Every policy the member may edit becomes assignable, keyed by id. A null result leaves
        // the map empty.
        RetrieveMemberEditableSecurityPoliciesTask task = new RetrieveMemberEditableSecurityPoliciesTask();
        TaskResult p = task.execute(request, session);
        if (p != null && p.getResultObject() != null)
        {
            SecurityPolicy[] policies = (SecurityPolicy[]) p.getResultObject();
            for (SecurityPolicy policy : policies) {
                assignablePolicies.put(policy.getId(), policy);
            }
        }
        List<TeamsNumberIdentifier> defaultPolicies = copyRequest.getDefaultPolicies();
        // Every default policy must be assignable, or the task fails before anything is locked.
        if (defaultPolicies != null && ! defaultPolicies.isEmpty())
        {
            for (TeamsNumberIdentifier id : defaultPolicies)
            {
                if (! assignablePolicies.containsKey(id))
                    throw new BaseTeamsException("You do not have EDIT MEMBERSHIP permission for policy id "+ id.toString(),
                            "You do not have EDIT MEMBERSHIP permission for policy id "+ id.toString());
            }
        } else 
            if (copyRequest.getCopySecurityPolicies() != ContainerConstants.PolicyCopyOption.EXISTING_OR_DEFAULT)
        {
            throw new BaseTeamsException("Security policies are not provided", "Security policies are not provided");
        }
    }

    private List<AssetIdentifier> checkForDeletedAssets(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Asks storage which of the requested ids are marked as deleted.
        List<AssetIdentifier> deletedIds = AssetEntityStorageManager.getInstance().retrieveDeletedAssetIdsInList
    		(copyContainers, request.getStorageContext());
        
        if(deletedIds != null && !deletedIds.isEmpty())
        {
           // Outside continue mode, one deleted id fails the whole task. In continue mode the
           // deleted ids are removed from copyContainers and returned for reporting.
           if(copyRequest.getErrorHandlingActions() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
           {
        	   BaseTeamsException bte = new BaseTeamsException(
       				"message.error.asset.deleted", "Cannot duplicate asset marked as deleted");
               bte.setErrorCode(ErrorCode.ASSET.ASSET_DELETED);
               throw bte;
           }
           
           // Remove Deleted Assets from the list
           copyContainers.removeAll(deletedIds);
    	}
        
        return deletedIds;
    }
    
    private BulkAssetResult lockAssets(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	   BulkAssetResult lockAssetsResult;
    	   // An empty list returns an empty result without calling the lock task.
    	   if(copyContainers.isEmpty())
    	   {
    		   lockAssetsResult = new BulkAssetResult();
    	   } 
    	   else
    	   {
    		   AssetIdentifier[] aIds = new AssetIdentifier[copyContainers.size()];
    		   for(int i=0; i < aIds.length; i ++)
    		   {
    			   aIds[i]  = new AssetIdentifier(copyContainers.get(i).asString());
    		   }

    		   // Pushes execution options so the lock task follows the request's error handling
    		   // mode. They are removed in a finally block so later tasks see the request as
    		   // before.
    		   request.addExecutionOptions(new TaskExecutionOptions(copyRequest.getErrorHandlingActions(),
    				   request.isPermissionsCheckingSuppressed(), request.isEventSendingSuppressed()));
    		   try 
    		   {
	    		   TaskResult lockResult = new LockAssetsTask(aIds).execute(request, session);
	    		   // The lock task's details hold the ids that were locked and those that failed.
	    		   // executeTask unlocks the locked ones later.
	    		   lockAssetsResult = (BulkAssetResult) lockResult.getResultDetails();
    	       } 
    		   finally
    		   {
    		       request.removeExecutionOptions();
    		   }
    		   // don't process assets which could not be locked
               copyContainers.removeAll(lockAssetsResult.getListOfFailedAssetId());
    	   }
    	   return lockAssetsResult;
    }
}
