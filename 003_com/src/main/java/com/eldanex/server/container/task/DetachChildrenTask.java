/*
 * Detaches a set of children from one parent container in the link-matrix tree storage and moves
 * children left with no other parent into an orphan hierarchy. executeTask works out the parent's
 * original id and gets the children, either from the constructor's list or from a
 * SelectionContext. It translates the children to original ids and separates out those that are
 * still linked under another parent. The remaining children get a new link under their tree's
 * orphan root, and their subtree is copied there. Then every child is removed from the parent,
 * containers one subtree at a time and assets in one call. Finally each child is queued on the
 * batch metadata handler, and removal events are sent unless the request suppresses them.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detaches given list of {@link TeamsIdentifier}s from the parent container.
 */
public class DetachChildrenTask extends InheritedMDUpdateInitiator<ListOperationResult>
{
  /**
   * When this is a RootIdentifier, executeTask uses it directly as the original id and does no
   * translation or permission lookup.
   */
  private TeamsIdentifier parentId;
  /**
   * Null when the task is built from a SelectionContext; executeTask then fills it from the
   * selection.
   */
  private UoiList children;
  /**
   * Every constructor sets this to DefaultDataProvider.
   */
  private DataProvider dataProvider;
  /**
   * When true, validation skips the check that forbids detaching from the orphan root folders.
   */
  private boolean isMoveOperation = false;
  /**
   * Set only by the selection constructor; read only when children is null.
   */
  private SelectionContext selectionContext;
  
  /**
   * Bulk operation asset limit, read from the preferences
   */
  private static final int BULK_OPERATION_LIMIT = Preferences.getIntPreference("COMMON", "CLIENT",
                                                             "BULK_OPERATIONS_ASSET_LIMIT", 1000);

  /**
   * Validation requires the list to be non-empty.
   */
  public DetachChildrenTask(UoiList children, TeamsIdentifier parentId)
  {
      this.children = children;
      this.parentId = parentId;
      this.dataProvider = new DefaultDataProvider();
  }

  /**
   * Internal constructor for move operations.
   * Move operations skip the check that prevents removing root folders
   * from the orphan hierarchy.
   */
  DetachChildrenTask(UoiList children, TeamsIdentifier parentId, boolean isMoveOperation)
  {
      this.children = children;
      this.parentId = parentId;
      this.dataProvider = new DefaultDataProvider();
      this.isMoveOperation = isMoveOperation;
  }

  /**
   * Detach all assets in the {@link SelectionContext} from the container
   * with given id.
   * @param selectionContext
   *          the {@link SelectionContext}
   * @param parentId
   *          the parent id from which item must be detached
   */
  public DetachChildrenTask(SelectionContext selectionContext, TeamsIdentifier parentId)
  {
      this.selectionContext = selectionContext;
      this.parentId = parentId;
      this.dataProvider = new DefaultDataProvider();
  }  

  /**
   * The order of steps matters: orphan links are written and subtrees copied before the links
   * under parentId are removed.
   */
  @Override
  protected TaskResult<ListOperationResult> executeTask( BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session ) throws BaseTeamsException
  {
      ListOperationResult result = new ListOperationResult();

      StorageContext context = request.getStorageContext();
      TeamsIdentifier originalUoiId;
      long seqNum = 0;
      // Non-root parents are translated by DataProvider.getOriginalUoiId, which throws when the
      // content-edit translation returns nothing.
      if (parentId instanceof RootIdentifier)
      {
        originalUoiId = parentId;
      }
      else
      {
        originalUoiId = dataProvider.getOriginalUoiId(request, session, parentId);
      }
      // With no original parent id, nothing is changed and an empty result is returned.
      if (originalUoiId != null)
      {
        if (children == null)
        {
          // A null result means the selection was absent or empty, so an empty result is returned
          // and nothing is detached.
          children = getChildIdsBySelection(request, session);
          if (children == null)
          {
            return ContainerUtils.createTaskResult(result);
          }
        }
        OriginalUoiList newChildrenList = dataProvider.getOriginalUoiIdMap(request, session, children);

        // split children in two lists, with parents left and without
        OriginalUoiList childrenWithOtherParents = dataProvider.getChildrenWithOtherParents(context, session, originalUoiId, newChildrenList); 
        // A copy followed by removeAll gives the set difference. For example, children A, B and C
        // where B has another parent leave A and C as the roots to detach.
        OriginalUoiList toBeDetachedRoots = new OriginalUoiList(newChildrenList);
        toBeDetachedRoots.removeAll(childrenWithOtherParents);

        //get original links with original ids and attach them to orphan hierarchy
        Map<TeamsIdentifier, LinkMatrixEntity> newlyDetached = new HashMap<TeamsIdentifier, LinkMatrixEntity>(toBeDetachedRoots.size());
        if (toBeDetachedRoots.size() > 0)
        {
          // Entries in the returned list may be null and are skipped.
          List<LinkMatrixEntity> newlyDetachedList = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(toBeDetachedRoots, context);
          // The running index i is added to each new placement. The first entry gets its placement
          // plus 0, the second plus 1, and so on.
          int i = 0;
          for (LinkMatrixEntity d : newlyDetachedList)
          {
            if (d == null) {
              
              continue;
            }
            List<LinkMatrix> l = new ArrayList<LinkMatrix>(1);
            newlyDetached.put(d.getNode().getChildId(), d);
            LinkMatrix root = NestedTreeUtils.getRootMatrix(d.getNode().getTreeDescriptor().getTreeId(), true);
            Long newChildPlacement = LinkMatrixStorageManager.getInstance().getNewChildPlacement(root, context);
            LinkMatrix toInsert = NestedTreeUtils.createNewChildNode(root, newChildPlacement + i++, d.getNode().getChildId());

              // The orphan root identifier is built by appending "s" to the tree id and marking
              // the identifier as detached. The new link's sequence number is one above that
              // root's current maximum.
              RootIdentifier orpan = new RootIdentifier(new TeamsIdentifier(d.getNode().getTreeDescriptor().getTreeId().toString() + "s"));
              orpan.setDetached(true);
              seqNum = LinkMatrixStorageManager.getInstance().getMaxSequence(orpan, context) + 1;

            toInsert.setAsset(d.getNode().isAsset());
            toInsert.setSequenceNumber(seqNum);
            l.add(toInsert);
            // Each link is saved on its own, before the next iteration reads the placement and
            // maximum sequence again.
            LinkMatrixStorageManager.getInstance().saveChildAttachment(l, request.getStorageContext());
          }

          // Second pass: copies the subtree structure of each newly detached child under its
          // tree's orphan root.
          for (TeamsIdentifier child : newChildrenList)
          {
            LinkMatrixEntity detach = newlyDetached.get(child);
            if (detach != null)
            {
              RootIdentifier orphans = new RootIdentifier(NestedTreeUtils.getRootIdentifier( detach.getNode().getTreeDescriptor()).getTreeId(), true);
              
              LinkMatrix rootMatrix = NestedTreeUtils.getRootMatrix(orphans);
              // Skips the copy when the node already sits in a detached tree as a direct child of
              // the orphan root.
              if (detach.getNode().getTreeDescriptor().isDetached() && NestedTreeUtils.isDirectChild(rootMatrix.getData(), detach.getNode().getData()))
              {
                continue;
              }
              LinkMatrixSubtreeStorageManager.getInstance().copySubTreeStructure(orphans, detach.getNode(), context, session);
            }
          }
        }
        
        List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
        List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>();
        List<TeamsIdentifier> originalAssetIds = new ArrayList<TeamsIdentifier>();
        List<TeamsIdentifier> originalContainerIds = new ArrayList<TeamsIdentifier>();
        List<AssetIdentifier> undefined = new ArrayList<AssetIdentifier>();
        TeamsIdentifier originalId;

        // Sorts each child into assets or containers. Newly detached children use the asset flag
        // on their link node. All others are looked up as entities below.
        for (TeamsIdentifier id : children)
        {
          originalId = newChildrenList.getOriginalId(id.asString());
          LinkMatrixEntity linkMatrixEntity = newlyDetached.get(originalId);
          if (linkMatrixEntity != null)
          {
            if (linkMatrixEntity.getNode().isAsset())
            {
              assetIds.add(id);
              originalAssetIds.add(originalId);
            }
            else
            {
              containerIds.add(id);
              originalContainerIds.add(originalId);
            }
          }
          else
          {
            undefined.add(new AssetIdentifier(id.asString()));
          }
        }

        // A ContainerEntity counts as a container and any other entity as an asset. Null entities
        // are skipped. An original id is added only when the entity has an asset, so the
        // original-id lists can end up shorter than the id lists.
        if (!undefined.isEmpty())
        {
          RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(undefined);
          TaskResult<AssetEntity[]> assetsResult = retrieveAssetsTask.execute(request, session);
          AssetEntity[] undefinedEntities = assetsResult.getResultObject();
          Asset asset;

          for (AssetEntity a : undefinedEntities)
          {
            if (a != null)
            {
              if (a instanceof ContainerEntity)
              {
                containerIds.add(a.getEntityId());
                asset = a.getAsset();
                if (asset != null)
                {
                  originalContainerIds.add(asset.getOriginalAssetId());
                }
              }
              else
              {
                assetIds.add(a.getEntityId());
                asset = a.getAsset();
                if (asset != null)
                {
                  originalAssetIds.add(asset.getOriginalAssetId());
                }
              }
            }
          }
        }            
        // Removal is keyed on parentId as given, not on originalUoiId.
        if (originalContainerIds.size() > 0)
        {
            for (TeamsIdentifier id : originalContainerIds)
            {
                LinkMatrixSubtreeStorageManager.getInstance().removeSubTreeStructure(parentId, id, context);
            }
        }
        if (originalAssetIds.size() > 0)
        {
          LinkMatrixSubtreeStorageManager.getInstance().removeChildAssets(parentId, originalAssetIds, context);
        }

        // The flag is set before the children are added to the handler.
        batchMDUpdateHandler.setPostIndexerQueueUpdate(true);

        // Every child is reported and queued, including children that matched no link and no
        // entity.
        for (TeamsIdentifier id : children)
        {
          result.addValidChild(false, newChildrenList.getOriginalId(id.asString()), id, null);
          batchMDUpdateHandler.addUoi(new AssetIdentifier(id.asString()));
        }
        // Events carry the current ids, not the original ids. Assets and containers get separate
        // event types.
        if (!request.isEventSendingSuppressed())
        {
          if (assetIds.size() > 0)
          {
            ContainerEventUtil.sendRemovedAssetsFromContainerEvent(assetIds, parentId, session);
          }
          if (containerIds.size() > 0)
          {
            ContainerEventUtil.sendContainerParentRemovedEvent(containerIds, parentId, session);
          }
        }
      }
      return ContainerUtils.createTaskResult(result);
  }

  /**
   * parentId is required. Either a SelectionContext or a non-empty child list must be present.
   * Unless this is a move, parentId must not equal the detached root of the public tree or the
   * detached root built from the session user's id.
   */
  @Override
  protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException
  {
      super.assertParameterNotNull("Parent container Id", parentId);
      if (children == null)
      {
        super.assertParameterNotNull("SelectionContext ", selectionContext);
      }
      else
      {
        super.assertListNotEmpty("Child ID list", children);
      }
    if (!isMoveOperation)
    {
      super.assertParameter("parentId",
            (!(new RootIdentifier("ELDANEX.PUBLIC.TREE", true).equals(parentId))) &&
        (!(new RootIdentifier(session.getUserId().asString(), true).equals(parentId))), "Cannot remove root folders from orpan hierarchy");
    }
  }

  /**
   * Writes the inherited isMDUpdateRequired field.
   */
  protected void setMDUpdateRequired( boolean isMDUpdateRequired )
  {
      this.isMDUpdateRequired = isMDUpdateRequired;
  }
  /**
   * Serves the three lookups through translation tasks and LinkMatrixStorageManager.
   */
  private static class DefaultDataProvider implements DataProvider
  {
      private LinkMatrixStorageManager smLinkMatrix = LinkMatrixStorageManager.getInstance();

      /**
       * Returns those children of newChildrenList that hasOtherParents reports for parentId.
       */
      @Override
      public OriginalUoiList getChildrenWithOtherParents(StorageContext context, SecuritySession session, TeamsIdentifier parentId, OriginalUoiList newChildrenList) throws BaseTeamsException 
      {
          return smLinkMatrix.hasOtherParents(parentId, newChildrenList, context);
      }
      
      /**
       * Runs the UoiToOriginal translation with the view-permission filter and casts the result to
       * OriginalUoiList. executeTask resolves original ids through this list.
       */
      @Override
      public OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, UoiList children) throws BaseTeamsException
      {
        return (OriginalUoiList) new TranslateUoisTask.UoiToOriginal(children, ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();
      }


      /**
       * Translates the single parent id with the content-edit filter. An empty result throws
       * BaseTeamsException; otherwise the first entry is returned.
       */
      @Override
      public TeamsIdentifier getOriginalUoiId(TaskRequest request, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException
      {
        OriginalUoiList result = (OriginalUoiList) new TranslateUoisTask.UoiToOriginal(new UoiList(parentId.asTeamsIdList()), ContainerConstants.ChildFilter.PERMISSION_CONTENTEDIT).execute(request, session).getResultObject();
        if (result.isEmpty())
        {
          throw new BaseTeamsException( "message.error.containter.type.container-type-removal-not-permitted",
                                       "Unable to detach Assets from container check if user has required permissions");
        }
                        return result.get(0);
      }
  }

  /**
   * Declares the lookups executeTask depends on, so they can be provided by something other than
   * DefaultDataProvider.
   */
  interface DataProvider
  {
    OriginalUoiList getChildrenWithOtherParents(StorageContext context, SecuritySession session, TeamsIdentifier parentId,
        OriginalUoiList newChildrenList) throws BaseTeamsException;
    OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, UoiList children) throws BaseTeamsException;
    TeamsIdentifier getOriginalUoiId(TaskRequest request, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException;
  }
  
  /**
   * Return the child Ids to be removed based on the Selection context.
   * 
   * @param request
   * @param session
   * @return the {@link UoiList} of child ids, or null if nothing is selected
   * @throws BaseTeamsException
   *           Instance of {@link BaseTeamsException}
   */
  protected UoiList getChildIdsBySelection(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    // Returns null when there is no selection context or the selection yields no ids. Otherwise
    // the ids are wrapped in a UoiList.
    UoiList uoiList = null;
    //get the list of asset ids based on the selection context
    if (selectionContext != null)
    {
      SelectionContextTask selectionContextTask = new SelectionContextTask(selectionContext);
      TaskResult<List<TeamsIdentifier>> identifiers = selectionContextTask.execute(request, session);
      List<TeamsIdentifier> childIds = identifiers.getResultObject();
      if (childIds != null && childIds.size() > 0)
      {
        // BULK_OPERATION_LIMIT is read from preferences when the class loads and defaults to 1000.
        // With that default, 1001 selected ids throw and 1000 are accepted.
        if (childIds.size() > BULK_OPERATION_LIMIT)
        {
          throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED, "The number of assets to be remove to folder "
              + childIds.size() + " exceeded the bulk opertion limit of " + BULK_OPERATION_LIMIT);
        }
        uoiList = new UoiList(childIds);
      }
    }
    return uoiList;
  }
}
