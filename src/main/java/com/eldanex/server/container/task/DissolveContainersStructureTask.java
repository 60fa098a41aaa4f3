/*
 * Deletes a container hierarchy: starting at one top container it walks the not deleted
 * descendants down to a given depth, collects the assets and containers the delete options mark,
 * locks and deletes them in bulk, and can detach the top container from its parents. executeTask
 * drives the whole flow. The inner processor only gathers identifiers, and lockAndDelete does the
 * locking and deleting with per-item events suppressed. verifyNonDeletableAssetsForDeletedParents
 * decides which excluded containers must still go because no live parent outside the delete list
 * is left. mergeBulkProcessingResults and mergeLists fold the asset and container outcomes into
 * one bulk result; the options are fixed at construction, and setDeleteAllVersionsOfAsset only has
 * an effect if called before the task runs.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.ContainerConstants.DeleteStructureOptions;
import com.eldanex.container.ContainerConstants.DeleteUoiOptions;
import com.eldanex.container.ContainerConstants.OtherParentsOption;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetVersionsTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.task.TranslateUoisTask.OriginalToUoi;
import com.eldanex.server.container.task.TranslateUoisTask.UoiToOriginal;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Task whose result details carry the merged bulk outcome of both deletions; it also registers the
 * top container with the batch handler that the base class passes into executeTask.
 */
public class DissolveContainersStructureTask extends InheritedMDUpdateInitiator<Boolean>
{
  /**
   * Container at the top of the hierarchy; it is translated to original ids for the walk, and it
   * is added to the container delete list whenever containers are marked.
   */
  private TeamsIdentifier topContainer;
  /**
   * MARK_FOR_DELETE makes the walk collect assets and delete them; NONE leaves assets untouched.
   */
  private DeleteUoiOptions assetOption;
  /**
   * EXCLUDE holds the top container's children back from deletion; only containers among them can
   * still be put back by the parent check.
   */
  private OtherParentsOption otherParentOption;
  /**
   * MARK_FOR_DELETE makes the walk collect containers and delete them together with the top
   * container; NONE deletes no containers.
   */
  private DeleteUoiOptions containerOption;
  /**
   * DISSOLVE_LINKS detaches the walk root from each of its parents after deletion; any other value
   * leaves links alone.
   */
  private DeleteStructureOptions structOption;
  /**
   * Levels below the top container used by both the descendant walk and the exclusion lookup; it
   * is not validated.
   */
  private int depth;
  /**
   * When true, the asset delete list is replaced by all versions of the marked assets before
   * locking; false unless the setter is called.
   */
  private boolean deleteAllVersionsOfAsset = false;
  /**
   * Kind of children the walk looks for; the constructor leaves it null, and executeTask sets it
   * from the two delete options.
   */
  private ChildType childType;

  private static final Log log = LogFactory.getLog(DissolveContainersStructureTask.class); 

  /**
   * childType is not set here, so it stays null until executeTask derives it.
   */
  public DissolveContainersStructureTask(TeamsIdentifier topContainer, int depth, DeleteUoiOptions assetOption, DeleteUoiOptions containerOption, OtherParentsOption otherParentOption, DeleteStructureOptions structOption)
  {
    this.topContainer = topContainer;
    this.depth = depth;
    this.assetOption = assetOption;
    this.containerOption = containerOption;
    this.otherParentOption = otherParentOption;
    this.structOption = structOption;
    
  }
  public boolean isDeleteAllVersionsOfAsset() 
  {
    return deleteAllVersionsOfAsset;
  }
  public void setDeleteAllVersionsOfAsset(boolean deleteAllVersionsOfAsset) 
  {
    this.deleteAllVersionsOfAsset = deleteAllVersionsOfAsset;
  }
  @Override
  protected TaskResult<Boolean> executeTask(BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    batchMDUpdateHandler.setPostIndexerQueueUpdate(false);
    log.info(">>DissolveContainerStructure for top container:" + topContainer.asString());
    
    batchMDUpdateHandler.addUoi(new AssetIdentifier(topContainer.asString()));
   
    BulkAssetResult assetResult = new BulkAssetResult();
    BulkAssetResult containerResult = new BulkAssetResult();
    
    TaskResult<Boolean> taskresult = new TaskResult<Boolean>();
    //now from delete options figure out the the type of children we need
    if(assetOption == DeleteUoiOptions.MARK_FOR_DELETE && containerOption == DeleteUoiOptions.MARK_FOR_DELETE)
    {
      // Both options marked means the walk needs every child; when neither is marked the field
      // keeps its earlier value, which is null on a fresh task.
      ChildType childType = this.childType;
      this.childType = ChildType.ASSETS_AND_CONTAINERS;
    }
    else if (assetOption == DeleteUoiOptions.MARK_FOR_DELETE)
    {
      ChildType childType = this.childType;
      this.childType = ChildType.ASSETS;
    }
    else if(containerOption == DeleteUoiOptions.MARK_FOR_DELETE)
    {
      ChildType childType = this.childType;
      this.childType = ChildType.CONTAINERS;
    }
     
    // Administrators get no filter; other users get the delete permission filter, which is applied
    // both to translating the top container and to the descendant walk.
    ChildFilter filter = (session.isSystemAdministrator() ? ChildFilter.NONE : ChildFilter.PERMISSION_DELETEASSET);
    OriginalUoiList oUoi = (new UoiToOriginal(new UoiList(topContainer.asTeamsIdList()), filter)).execute(request, session).getResultObject();
    
    // An empty translation means the top container could not be resolved under the chosen filter,
    // so the task fails before anything is locked or deleted.
    if(oUoi.isEmpty())
    {
      throw new BaseTeamsException("message.error.container.default", "Parent container not found");
    }
    StorageContext context = request.getStorageContext();
    List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(oUoi, context);
    // Only the first returned link becomes the walk root; with no links the task deletes nothing
    // and returns a result with no details.
    if(!containersLinks.isEmpty())
    {
      LinkMatrixEntity parent  = containersLinks.get(0);

      // After the walk, the deletable asset and container sets are read through the getters, not
      // through the processor's result.
      DissolveAssetLinksAndGetDeletables task1 = new DissolveAssetLinksAndGetDeletables(parent, depth, childType);
      task1.handleAllDescendants(context.getHibernateSession(), session, filter);
      
      // exclude case specially here
      UoiList ids = null;
      // ids stays null unless EXCLUDE is chosen, and null means nothing is held back in the steps
      // below.
      if(otherParentOption == OtherParentsOption.EXCLUDE)  
      {
        // collect the children of the top container that must be kept out of deletion
        if(containerOption == DeleteUoiOptions.MARK_FOR_DELETE && assetOption == DeleteUoiOptions.NONE)
          ids   =   (new GetChildrenMultiSubtreeTask( depth, ChildFilter.NONE, ChildType.CONTAINERS,topContainer)).execute(request, session).getResultObject();
        else
          ids   =   (new GetChildrenMultiSubtreeTask( depth, ChildFilter.NONE, ChildType.ASSETS_AND_CONTAINERS,topContainer)).execute(request, session).getResultObject();

        if(ids != null && !ids.isEmpty() )
        {
          //get the deleted asset ids from all the ids
          RetrieveAssetsTask retrieveAssetsInSubTreesFromId = new RetrieveAssetsTask(Arrays.asList(ids.getAssetIds()));
          AssetEntity[] allAssets = retrieveAssetsInSubTreesFromId.execute(request, session).getResultObject();
          
          if(allAssets != null && allAssets.length>0 )
          {
            for (AssetEntity asset : allAssets) 
            {
              //if the asset is already deleted explicitly it will remain so
              if(asset.getContentState().equalsIgnoreCase("DELETED"))
              {
                // Children whose content state is DELETED, compared case-insensitively, leave the
                // exclusion list, so the later removeAll calls no longer hold them back.
                ids.remove(asset.getOriginalUoiId());
              }
            }
          }
        }
      }

      //delete based on delete asset options set
      switch (assetOption)
      {
        case MARK_FOR_DELETE:
          //now we have a list of UOIs from the db, translate UOIs 
          OriginalUoiList assetOUoi  = new OriginalUoiList(task1.getDeletableAssets());
          // The filter here is NONE because permission filtering already happened during the walk.
          UoiList assetUois   = (new OriginalToUoi(assetOUoi, ChildFilter.NONE)).execute(request, session).getResultObject();
          
          if(ids != null)
          {
            // Excluded assets are simply dropped; unlike containers, they get no parent check.
            assetUois.removeAll(ids);
          }
          
          if(deleteAllVersionsOfAsset)
          {
            RetrieveAssetVersionsTask assetVersionsTask = new RetrieveAssetVersionsTask(Arrays.asList(assetUois.getAssetIds()));
            // The version list replaces the marked assets outright. For example, two marked assets
            // with three versions each yield six identifiers to lock and delete.
            List<AssetIdentifier> assetIdsList = (List<AssetIdentifier>) assetVersionsTask.execute(request, session).getResultObject();
            assetUois.clear();
            assetUois.addAll(assetIdsList);
          }
          assetResult = lockAndDelete(request, session, assetUois);
          List successfullyDeleted = assetResult.getSuccessfulObjects();
          // assetUois is cut down to what did not succeed; any leftover is reported as failed with
          // result code 1. For example, five submitted and four deleted leaves one failed object.
          assetUois.removeAll(successfullyDeleted);
          if (assetUois.size() > 0)
          {
            assetResult.setFailedObjects(assetUois);
            assetResult.setResultCode(1);
          }
          break;
        case NONE:
        default:
          break;
      }
      //delete based on delete container options set
      switch (containerOption)
      {
        case MARK_FOR_DELETE:
          OriginalUoiList contOUoi  = new OriginalUoiList(task1.getDeletableContainers());
          UoiList cntUois = (new OriginalToUoi(contOUoi, ChildFilter.NONE)).execute(request, session).getResultObject();

          //add the top one back in 
          cntUois.add(topContainer);
          
          if(ids != null)
          {
            cntUois.removeAll(ids);
            // Excluded containers whose parents outside the list are all being deleted, deleted or
            // missing are put back, so they are deleted with the rest.
            cntUois = verifyNonDeletableAssetsForDeletedParents(cntUois,ids, request, session);
          }
          containerResult = lockAndDelete(request, session, cntUois);
          List successfullyDeletedCont = containerResult.getSuccessfulObjects();
          // Failures are worked out on a copy so that cntUois still holds every submitted
          // container, which is what the event below reports.
          UoiList failedCont = new UoiList(cntUois);
          failedCont.removeAll(successfullyDeletedCont);
          if (failedCont.size() > 0)
          {
            containerResult.setFailedObjects(failedCont);
            containerResult.setResultCode(1);
          }
          // one event is sent for all containers that were submitted for deletion
          if (!request.isEventSendingSuppressed()) 
          {
            ContainerEventUtil.sendDeleteContainerEvent(cntUois.getAssetIds(),session);
          }
          break;
        case NONE:
        default:
          break;
      }
      
      //delete based on delete structure options set
      switch (structOption)
      {
        // The top container's own links as a child give the parents it has to be detached from.
        case DISSOLVE_LINKS:
          List<LinkMatrixEntity> linksForChildIds 
          = LinkMatrixStorageManager.getInstance().getLinksForChildIds(oUoi, ChildType.ASSETS_AND_CONTAINERS, session, context);
          // Remembers parents already detached from, so several links to one parent cause only one
          // detach.
          Set<TeamsIdentifier> parents = new HashSet<TeamsIdentifier>();
          for (LinkMatrixEntity e : linksForChildIds)
          {
            TeamsIdentifier parentId = e.getNode().getParentId();
            boolean alreadyDetached = false;
            // A link with no parent id hangs directly under a tree root. The root identifier of
            // the walk root's tree is used instead, and if that root is already detached nothing
            // is done for it.
            if(parentId == null)
            {
              RootIdentifier rootId = NestedTreeUtils.getRootIdentifier(parent.getNode().getTreeDescriptor()); 
              parentId = rootId;
              alreadyDetached = rootId.isDetached();
            }
            if(!parents.contains(parentId) && !alreadyDetached)
            {
              //because we might have isolated children we need to find items to detach from as the parent is null
              DetachChildrenTask detachTask = new DetachChildrenTask(new UoiList(parent.getNode().getChildId().asTeamsIdList()), parentId);
              // A failed detach aborts with an exception, after the asset and container deletions
              // have already run.
              TaskResult<ListOperationResult> detachTaskResult = detachTask.execute(request, session);
              if(!detachTaskResult.isResultSuccessful())
              {
                throw new BaseTeamsException("message.error.container.unable-to-detach-child-assets", "Unable to detach children");
              }
              parents.add(parentId);
            }
          }
          break;
        default:
          break;
      }
      
      // Both bulk outcomes go into the result details; the task result's Boolean result object is
      // not set here.
      taskresult.setResultDetails(mergeBulkProcessingResults(assetResult, containerResult));
    }
    log.info("<<DissolveContainerStructure for top container:" + topContainer.asString());
    return taskresult;
  }
  
  /**
   * Null or empty input returns an empty BulkAssetResult without running any task.
   */
  private BulkAssetResult lockAndDelete(TaskRequest request, SecuritySession session, UoiList uois) throws BaseTeamsException
  {
    BulkAssetResult result = new BulkAssetResult();
    if(uois != null && !uois.isEmpty())
    {
      //lock and delete the assets
      boolean wasSuppressed = request.isEventSendingSuppressed();
      request.setEventSendingSuppressed(true);
      try
      {
        new LockAssetsTask(uois.getAssetIds()).execute(request, session);
        // The returned result is the delete task's bulk details; the lock task's result is not
        // read.
        result = (BulkAssetResult) (new DeleteAssetsTask(uois.getAssetIds(), true)).execute(request, session).getResultDetails();
      }
      finally
      {
        request.setEventSendingSuppressed(wasSuppressed);
      }
    }
    return result;
  }
  
  /**
   * Finds the detached root for this particular parent 
   * @param parent
   * @return
   */
  private RootIdentifier getDetachedRoot(LinkMatrixEntity parent)
  {
    // Builds a new descriptor that carries only the detached flag and the parent's tree id, then
    // lets NestedTreeUtils turn it into a root identifier.
    TreeDescriptor treeDescriptor = new TreeDescriptor();
    treeDescriptor.setDetached(true);
    treeDescriptor.setTreeId(parent.getNode().getTreeDescriptor().getTreeId());
    return NestedTreeUtils.getRootIdentifier(treeDescriptor);
  }
  
  /**
   * Checks each id of doNotDeleteIds against its immediate parents. An id stays excluded from deletion
   * if it has a parent outside deleteIds that is a root or a not deleted asset; otherwise it is added
   * to deleteIds. Returns the resulting list of ids to delete.
   * @param deleteIds
   * @param doNotDeleteIds
   * @return
   */
  private UoiList verifyNonDeletableAssetsForDeletedParents(UoiList deleteIds,UoiList doNotDeleteIds,TaskRequest request,SecuritySession session) throws BaseTeamsException
  {
      // Holds the ids that keep a live parent outside deleteIds; deleteIds itself is changed in
      // place and is also the return value.
      UoiList doNotDeleteIdsListNew=new UoiList();
      for (TeamsIdentifier id : doNotDeleteIds)
      {
          List<TeamsIdentifier> immediateParentIds =LinkMatrixStorageManager.getInstance().getImmediateParentIds(id, ChildFilter.NONE, session,request.getStorageContext());
          List<TeamsIdentifier> retrieveParents=new ArrayList<TeamsIdentifier>();
          for (TeamsIdentifier parentId : immediateParentIds)
          {
              if(!deleteIds.contains(parentId))
              {// do not retrieve parents that are being deleted
                 retrieveParents.add(parentId);
              }
          }
          
          // With no parent left outside deleteIds, the id is deleted along with its parents.
          if(retrieveParents.size()!=0)
          {
              for (TeamsIdentifier containerId : retrieveParents)
              {
                  //the link matrix would not have the top container and root linked as parents so just add them
                  if(containerId instanceof com.eldanex.container.RootIdentifier)
                  {
                      doNotDeleteIdsListNew.add(id);
                  }
                  else
                  {
                      RetrieveAssetTask retrieveTask = new RetrieveAssetTask( new AssetIdentifier(containerId.getTeamsId()));
                      AssetEntity assetEntity = retrieveTask.execute(request, session).getResultObject();
                      // If the asset is null or deleted we don't even need to try and delete that, its already done, just set the links.
                      Asset parentAsset = assetEntity.getAsset();
                      if((parentAsset == null || parentAsset.isDeleted()))
                      {
                          // A missing or deleted parent protects nothing, so the next parent is
                          // tried.
                          continue;
                      }
                      else
                      {
                          // The first live asset parent is enough to keep the id, so the remaining
                          // parents are not retrieved.
                          doNotDeleteIdsListNew.add(id);
                         break;
                      }
                  }
              }
            }
            else
            {
                deleteIds.add(id);
            }
              // Example: X has parents P1 in deleteIds and P2 deleted; P2 is skipped, X is never
              // kept and is added here. Had P2 been live, X would stay out. The contains check
              // prevents duplicates.
              if(!doNotDeleteIdsListNew.contains(id) && !deleteIds.contains(id)) {  
                  deleteIds.add(id);  //add to the remaiing list of delete Ids.  
              }
      }
      return deleteIds;
  }
  
  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    // The top container and all four options must be non-null; depth and the all-versions flag are
    // not checked.
    super.assertParameterNotNull("Top container", topContainer);
    super.assertParameterNotNull("Asset option", assetOption);
    super.assertParameterNotNull("Container option", containerOption);
    super.assertParameterNotNull("Structure option", structOption);
    super.assertParameterNotNull("Other subtree option", otherParentOption);
  }
  
  /**
   * This method merges the two BulkProcessingResult Results. This is used to club the assets and containers delete results in one.
   * 
   * @param firstResult firstResult
   * @param secondResult secondResult
   * @return BulkProcessingResult mergedResults
   */
  private BulkProcessingResult mergeBulkProcessingResults(BulkProcessingResult firstResult, BulkProcessingResult secondResult)
  {
    // Both callers' results are always non-null here, since empty BulkAssetResults are used when a
    // kind is not deleted.
    BulkProcessingResult mergedResults = new BulkAssetResult();
    
    if(firstResult == null && secondResult == null)
    {
      //this really shouldn't happen unless both were not performed
      mergedResults.setResultObject(Boolean.FALSE);
    }
    // With one side null, the other side's lists are copied, and the result object is TRUE only
    // for result code 0.
    if(firstResult == null)
    {
      mergedResults.setSuccessfulObjects(secondResult.getSuccessfulObjects());
      mergedResults.setFailedObjects(secondResult.getFailedObjects());
      if(secondResult.getResultCode() == 0)
      {
        mergedResults.setResultObject(Boolean.TRUE);
      }
      else
      {
        mergedResults.setResultObject(Boolean.FALSE);  
      }
      return mergedResults;
    }
    if(secondResult == null)
    {
      mergedResults.setSuccessfulObjects(firstResult.getSuccessfulObjects());
      mergedResults.setFailedObjects(firstResult.getFailedObjects());
      if(firstResult.getResultCode() == 0)
      {
        mergedResults.setResultObject(Boolean.TRUE);
      }
      else
      {
        mergedResults.setResultObject(Boolean.FALSE);  
      }
      return mergedResults;
    }
    
    //we have results for both the bulk processes
    //check the result code and decide which one is to be used
    if(firstResult.getResultCode() == 0 && secondResult.getResultCode() == 0)
    {
      mergedResults.setResultCode(0);
      mergedResults.setResultObject(Boolean.TRUE);
    }
    else if(firstResult.getResultCode() == 2 && secondResult.getResultCode() == 2)
    {
      //both the bulk result codes are fails hence we too fail
      mergedResults.setResultCode(2);
      mergedResults.setResultObject(Boolean.FALSE);  
    }
    else 
    {
      //what ever remains om the possible result codes is a mix of success and fail
      mergedResults.setResultCode(1);  
      mergedResults.setResultObject(Boolean.FALSE);  
    }
    
    //copy the failed to exception map
    if(firstResult.getFailedObjectToExceptionMap() != null && !firstResult.getFailedObjectToExceptionMap().isEmpty())
    {
      if(secondResult.getFailedObjectToExceptionMap() != null && !secondResult.getFailedObjectToExceptionMap().isEmpty())
      {
        //merge map with both objects, the first object's map is our new map
        Map combinedMap = new HashMap(firstResult.getFailedObjectToExceptionMap());
        // On a shared key the second result's exception wins, because it is put last.
        combinedMap.putAll(secondResult.getFailedObjectToExceptionMap());
        mergedResults.setFailedObjectToExceptionMap(combinedMap);
      }
      else
      {
        mergedResults.setFailedObjectToExceptionMap(firstResult.getFailedObjectToExceptionMap());
      }
    }
    else if (secondResult.getFailedObjectToExceptionMap() != null && !secondResult.getFailedObjectToExceptionMap().isEmpty()) 
    {
      mergedResults.setFailedObjectToExceptionMap(secondResult.getFailedObjectToExceptionMap());
    }
    
    
    //copy the successful object list
    List mergedSuccessfulObjectList = mergeLists(firstResult.getSuccessfulObjects(), secondResult.getSuccessfulObjects());
    // When mergeLists returns null, the merged result keeps whatever list it started with.
    if(mergedSuccessfulObjectList != null)
    {
      mergedResults.setSuccessfulObjects(mergedSuccessfulObjectList);
    }
    
    //copy the ignored list
    List mergedIgnoredObjectList = mergeLists(firstResult.getIgnoredObjects(), secondResult.getIgnoredObjects());
    if(mergedIgnoredObjectList != null)
    {
      mergedResults.setIgnoredObjects(mergedIgnoredObjectList);
    }
    
    //copy the Failed list
    List mergedFailedObjectList = mergeLists(firstResult.getFailedObjects(), secondResult.getFailedObjects());
    if(mergedFailedObjectList != null)
    {
      mergedResults.setFailedObjects(mergedFailedObjectList);
    }
    
    return mergedResults;
  }
  
  /**
   * Method merges two list objects
   * 
   * @param list1 list
   * @param list2 list
   * @return List mergedList
   */
  private List mergeLists(List list1, List list2)
  {
    List combinedList = null;
    if(list1 != null && !list1.isEmpty()) 
    {
      if(list2 != null && !list2.isEmpty()) 
      {
        //merge the two lists
        Set set1 = new HashSet(list1);
        Set set2 = new HashSet(list2);
        //union of the successful list
        set1.addAll(set2);
        combinedList = new ArrayList(set1);
      }
      else 
      {
        return list1;
      }
    }
    else if(list2 != null && !list2.isEmpty())
    {
      return list2; 
    }
    return combinedList;
  }
  //------------------------- AUXILLARY TASKS ---------------------------------------------------------------------------
  /**
   * Walks the not deleted descendants of the given parent and collects the assets and containers
   * that are marked for deletion by the delete options.
   */
  private class DissolveAssetLinksAndGetDeletables extends HierarchyBatchableProccessor<Set<TeamsIdentifier>>
  { 
    /**
     * Walk root node; its not deleted descendants are scrolled from the database.
     */
    private LinkMatrix parent;
    private List<LinkMatrixEntity> entities = new ArrayList<LinkMatrixEntity>();
    /**
     * Sets, so a node reached through several links is recorded once.
     */
    private Set<AssetIdentifier> deletableAssets  = new HashSet<AssetIdentifier> ();
    private Set<TeamsIdentifier> deletableContainers  = new HashSet<TeamsIdentifier> (); // UOI's for container top and below
    private ChildType childType;
    
    /**
     * copyDepth goes to the base processor together with the configured batch size and the root
     * entity.
     */
    public DissolveAssetLinksAndGetDeletables(LinkMatrixEntity parent, int copyDepth,ChildType childType)
    {
      super(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES, copyDepth, parent);
      this.parent = parent.getNode();
      this.childType = childType;
    }
    
    @Override
    protected long getBatchSize()
    {
      return entities.size();
    }

    /**
     * No node is skipped, so every scrolled descendant reaches processEntity.
     */
    @Override
    protected boolean isSkipNode(LinkMatrixEntity node)
    {
      return false;
    }

    /**
     * Nothing is written per batch; the walk only collects ids in memory.
     */
    @Override
    protected void processBatch() throws BaseTeamsException
    {
    }

    @Override
    protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parentEntity)
    {
      // Reads the enclosing task's options. Assets are stored as AssetIdentifiers built from the
      // child's teams id, and containers by their child id as is; a NONE option collects nothing
      // of that kind.
      if(node.getNode().isAsset())
      {
        switch (assetOption)
        {
          case MARK_FOR_DELETE:
            deletableAssets.add(new AssetIdentifier(node.getNode().getChildId().getTeamsId()));
            break;
          case NONE:
          default:
            break;
        }
      }
      else
      {
        switch (containerOption)
        {
        case MARK_FOR_DELETE:
            deletableContainers.add(node.getNode().getChildId());
            break;
          case NONE:
          default:
            break;
        }
      }
    }
    
    @Override
    protected Set<TeamsIdentifier> getResult()
    {
      //return the containers marked for deletion
      return getDeletableContainers();
    }

    /**
     * A scrollable cursor lets large subtrees be read row by row from the Hibernate session
     * instead of loaded at once.
     */
    @Override
    protected ScrollableResults getScrollableResults(Session session)
    {
      ScrollableResults scrollableResults = LinkMatrixSubtreeStorageManager.getInstance().getAllNotDeletedDescendants(parent,true,session);
      return scrollableResults;
    }
    
    protected  Set<AssetIdentifier>  getDeletableAssets()
    {
      // Returns the set itself, not a copy; the caller reads it only after the walk ends.
      return deletableAssets;
    }
    
    protected  Set<TeamsIdentifier>  getDeletableContainers()
    {
      return deletableContainers;
    }
    
  }


}
