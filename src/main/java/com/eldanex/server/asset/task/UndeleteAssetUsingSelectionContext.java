package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.UndeleteOptions;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UndeleteAssetUsingSelectionContext extends TeamsTask<BulkAssetResult> {

  public final static Log log = LogFactory.getLog(UndeleteAssetUsingSelectionContext.class);

  private SelectionContext selectionContext = null;
  private UndeleteOptions assetStateOptions = null;

  /**
   * Instantiates a new undelete asset using selection context.
   *
   * @param selectionContext          the selection context
   * @param selectedAssetStateOptions the selected asset state options
   */
  public UndeleteAssetUsingSelectionContext(SelectionContext selectionContext, AssetStateOptions selectedAssetStateOptions) {
    this.selectionContext = selectionContext;

    // Any AssetStateOptions that is not already an UndeleteOptions is wrapped, so the field always
    // holds the UndeleteOptions type that the undelete logic reads.
    if (selectedAssetStateOptions instanceof UndeleteOptions) {
      this.assetStateOptions = (UndeleteOptions) selectedAssetStateOptions;
    } else
      this.assetStateOptions = new UndeleteOptions(selectedAssetStateOptions);
  }

  /**
   * Gets the selection context.
   *
   * @return the selection context
   */
  public SelectionContext getSelectionContext() {
    return selectionContext;
  }

  /**
   * Sets the selection context.
   *
   * @param selectionContext the new selection context
   */
  public void setSelectionContext(SelectionContext selectionContext) {
    this.selectionContext = selectionContext;
  }

  /**
   * Gets the asset state options.
   *
   * @return the asset state options
   */
  public AssetStateOptions getAssetStateOptions() {
    return assetStateOptions;
  }

  /**
   * Sets the asset state options.
   *
   * @param assetStateOptions the new asset state options
   */
  public void setAssetStateOptions(AssetStateOptions assetStateOptions) {
    // Same conversion as the constructor, so that callers can pass any AssetStateOptions subtype.
    if (assetStateOptions instanceof UndeleteOptions) {
      this.assetStateOptions = (UndeleteOptions) assetStateOptions;
    } else
      this.assetStateOptions = new UndeleteOptions(assetStateOptions);
  }

  /**
   * Method to validate task parameters before execution. Used to perform initial validation on method parameters
   * passed by the caller. If parameter validation fails (due garbage in), this will save on processing and the
   * execution process will be stopped.
   *
   * @param request TaskRequest for which this operation is being run
   * @param session Instance of SecuritySession which maintains information about user session.
   * @throws BaseTeamsException The exception thrown by the all teams system
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    // Only the selection context is required. Null options are replaced with defaults when the
    // task runs.
    super.assertParameterNotNull("Selection Context", selectionContext);
  }

  /**
   * Method to execute task. This method will perform all of the undelete operations in order and will return result
   * details collected from each.
   */
  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    log.debug(">>UndeleteAssetUsingSelectionContext");

    /* variables */
    TaskResult<BulkAssetResult> assetResultDetails = null;
    // These hold the results of undeleting assets found inside folders and of undeleting the
    // folders themselves. They stay null when no containers were selected.
    TaskResult<BulkAssetResult> folderResultDetailsAssets = null;
    TaskResult<BulkAssetResult> folderResultDetails = null;

    /* get all assets from selection context */
    SelectionContextTask selectionContextTask = new SelectionContextTask(selectionContext);
    // The selection task resolves the context into a flat list of ids that mixes assets and
    // containers.
    List<TeamsIdentifier> assetIds = selectionContextTask.execute(request, session).getResultObject();

    // get only container ids
    List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(assetIds, session, request.getStorageContext());

    // A null options object is replaced by default UndeleteOptions, so the getters below can be
    // called without a null check.
    if (assetStateOptions == null) {
      assetStateOptions = new UndeleteOptions();
    }

    // Containers are taken out of the selected ids so that plain assets and containers each go
    // through their own path and no id is undeleted twice. This changes the list returned by the
    // selection task in place.
    assetIds.removeAll(containerIds);

    // process undelete of assets only
    assetResultDetails = processUndeleteOfAssets(assetIds, request, session);

    // process undelete of folders and files inside folder
    if (containerIds != null && containerIds.size() > 0) {
      // Converted once here so that the APPLY_ONLY_TO_THIS_CONTAINER and
      // APPLY_ONLY_TO_DESCENDANT_ASSETS branches keep the originally selected containers even
      // after containerIds is reassigned.
      List<AssetIdentifier> containerIdList = convertToAssetIdList(containerIds);

      // A null processing option means none of the cases below run. Selected containers then get
      // no undelete, and only the plain assets from the first call are processed.
      if (assetStateOptions.getHierarchicalProcessingOptions() != null) {
        switch (assetStateOptions.getHierarchicalProcessingOptions()) {
          case APPLY_ONLY_TO_THIS_CONTAINER: {
            if (containerIdList != null && containerIdList.size() > 0) {
              UndeleteAssetsTask undeleteAssetsTask = new UndeleteAssetsTask(containerIdList);
              // A system administrator may also undelete assets locked by other users. Other
              // sessions keep the default lock behaviour.
              if (session.isSystemAdministrator()) {
                undeleteAssetsTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
              }
              folderResultDetails = undeleteAssetsTask.execute(request, session);
            }
            break;
          }
          case APPLY_ONLY_TO_DESCENDANT_ASSETS: {
            /*
             * Get all assets inside folder and undelete
             */
            assetIds = getAllAssetsInsideFolder(containerIds, ContainerConstants.ChildType.ASSETS, SelectionConstants.Descendants.IMMEDIATE, request, session);

            // Immediate children can include sub-containers. Those are removed here, so this mode
            // undeletes only the direct child assets. The originally selected containers are then
            // undeleted through containerIdList.
            containerIds = ContainerStorageManager.getInstance().filterContainerIds(assetIds, session, request.getStorageContext());
            assetIds.removeAll(containerIds);

            folderResultDetailsAssets = processUndeleteOfAssets(assetIds, request, session);
            folderResultDetails = processUndeleteOfFolders(containerIdList, request, session);
            break;
          }
          case APPLY_ONLY_TO_DESCENDANT_CONTAINERS: {

            // containerIds is replaced by every descendant container returned by the selection.
            // The list passed on is built from that result, not from containerIdList.
            containerIds = getAllAssetsInsideFolder(containerIds, ContainerConstants.ChildType.CONTAINERS, SelectionConstants.Descendants.ALL, request, session);
            folderResultDetails = processUndeleteOfFolders(convertToAssetIdList(containerIds), request, session);
            break;
          }
          case APPLY_TO_ALL_DESCENDANTS: {
            /*
             * Get all assets inside folder and undelete Get sub-folder ids and undelete
             */
            assetIds = getAllAssetsInsideFolder(containerIds, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, SelectionConstants.Descendants.ALL, request, session);

            // The ALL-depth selection returns assets and containers mixed together. Containers are
            // split out so each group goes to the matching undelete call.
            containerIds = ContainerStorageManager.getInstance().filterContainerIds(assetIds, session, request.getStorageContext());

            assetIds.removeAll(containerIds);
            folderResultDetailsAssets = processUndeleteOfAssets(assetIds, request, session);
            folderResultDetails = processUndeleteOfFolders(convertToAssetIdList(containerIds), request, session);
            break;
          }
        }
      }

    }
    /* merge result objects for all three tasks */
    assetResultDetails.setResultDetails(mergeResults(assetResultDetails, folderResultDetailsAssets, folderResultDetails));
    log.debug("<<UndeleteAssetUsingSelectionContext");

    return assetResultDetails;
  }

  /**
   * this method is used to process undelete of folders. This method accepts container identifiers.
   *
   * @param containerIdList containers to undelete
   * @param request         request to run tasks for
   * @param session         session to run operations against
   * @return TaskResult instance of all teams task
   * @throws BaseTeamsException if unexpected errors occur.
   */
  private TaskResult<BulkAssetResult> processUndeleteOfFolders(List<AssetIdentifier> containerIdList, TaskRequest request, SecuritySession session) throws BaseTeamsException {

    // An empty TaskResult is returned for a null or empty list, so callers never get null back.
    TaskResult<BulkAssetResult> taskResult = new TaskResult<BulkAssetResult>();
    if (containerIdList != null && containerIdList.size() > 0) {
      UndeleteAssetsTask undeleteAssetsTask = new UndeleteAssetsTask(containerIdList);
      // setting flag
      if (session.isSystemAdministrator()) {
        undeleteAssetsTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
      }
      taskResult = undeleteAssetsTask.execute(request, session);
    }

    return taskResult;
  }

  /**
   * this method process undelete of assets
   *
   * @param assetIds asset identifiers to undelete
   * @param request  request to run tasks for
   * @param session  session to run operations against
   * @return TaskResult instance of all teams task
   * @throws BaseTeamsException if unexpected errors occur.
   */
  private TaskResult<BulkAssetResult> processUndeleteOfAssets(List<TeamsIdentifier> assetIds, TaskRequest request, SecuritySession session) throws BaseTeamsException {
    // As with folders, a null or empty id list yields an empty TaskResult, never null.
    TaskResult<BulkAssetResult> taskResult = new TaskResult<BulkAssetResult>();
    if (assetIds != null && assetIds.size() > 0) {
      // convert teams id to asset ids objects
      List<AssetIdentifier> assetIdList = convertToAssetIdList(assetIds);

      // When the options ask for all versions, a version-aware task is used. The lock override
      // below is applied only on the non-version path.
      if (assetStateOptions != null && assetStateOptions.getApplyToAllVersions()) {
        log.debug("Un-deleting all version of assets inside folder");
        UnDeleteAssetVersionsTask unDeleteAssetVersionsTask = new UnDeleteAssetVersionsTask(assetIdList);
        taskResult = unDeleteAssetVersionsTask.execute(request, session);
      } else {
        log.debug("Un-deleting all assets inside folder(Not-version)");
        UndeleteAssetsTask undeleteAssetsTask = new UndeleteAssetsTask(assetIdList);
        if (session.isSystemAdministrator()) {
          undeleteAssetsTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
        }
        taskResult = undeleteAssetsTask.execute(request, session);
      }
    }
    return taskResult;
  }

  /**
   * This methods return list of assets under folder based on type and descendant.
   *
   * @param containerIds       container ids to search assets for
   * @param childType          type of asset to search
   * @param includeDescendants search all descendant or immediate
   * @param request            request to run against
   * @param session            session to run as
   * @return list of assets inside a folder
   * @throws BaseTeamsException if unexpected errors occur.
   */
  private List<TeamsIdentifier> getAllAssetsInsideFolder(List<TeamsIdentifier> containerIds, ContainerConstants.ChildType childType, SelectionConstants.Descendants includeDescendants, TaskRequest request, SecuritySession session) throws BaseTeamsException {
    List<TeamsIdentifier> assetIds = null;
    SelectionContextTask contextTask = null;
    AssetIdsSelectionContext assetIdsSelectionContext = null;
    assetIdsSelectionContext = new AssetIdsSelectionContext();
    // The given containers become the roots of a new selection. childType limits which kind of
    // child is returned, and includeDescendants chooses between immediate children and all levels.
    assetIdsSelectionContext.setAssetIds(containerIds);
    assetIdsSelectionContext.setChildType(childType);
    assetIdsSelectionContext.setIncludeDescendants(includeDescendants);
    contextTask = new SelectionContextTask(assetIdsSelectionContext);
    assetIds = contextTask.execute(request, session).getResultObject();
    return assetIds;
  }


  /**
   * This method will convert list of teamsIdentifier to list of AssetIdentifier.
   *
   * @param teamsIds list of teams identifier
   * @return list of asset identifiers
   */
  private List<AssetIdentifier> convertToAssetIdList(List<TeamsIdentifier> teamsIds) {
    List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
    for (TeamsIdentifier teamsId : teamsIds) {
      // Each id is rebuilt from its string form. The returned list is new, so the input list is
      // not changed.
      assetIds.add(new AssetIdentifier(teamsId.toString()));
    }
    return assetIds;
  }

  /**
   * Method to mergeResults result contains successful assets, failed assets and ignored assets.
   *
   * @param assetResultDetails           asset operation result
   * @param folderResultDetailsAssets    assets inside folder operation result
   * @param folderResultDetails          folder operation result
   * @return instance of BulkAssetResult containing mergeResults result output
   */
  private BulkAssetResult mergeResults(TaskResult<BulkAssetResult> assetResultDetails, TaskResult<BulkAssetResult> folderResultDetailsAssets, TaskResult<BulkAssetResult> folderResultDetails) {
    BulkAssetResult mergedResult = new BulkAssetResult();

    // If at most one of the three results is non-null, its details object is returned as is, not
    // copied. processUndeleteOfAssets never returns null, so in executeTask assetResultDetails is
    // always non-null here.
    if (assetResultDetails == null && folderResultDetails == null && folderResultDetailsAssets == null) {
      return mergedResult;
    } else if (assetResultDetails == null && folderResultDetails == null) {
      return (BulkAssetResult) folderResultDetailsAssets.getResultDetails();
    } else if (assetResultDetails == null && folderResultDetailsAssets == null) {
      return (BulkAssetResult) folderResultDetails.getResultDetails();
    } else if (folderResultDetails == null && folderResultDetailsAssets == null) {
      return (BulkAssetResult) assetResultDetails.getResultDetails();
    }

    // Missing results are replaced with empty TaskResult instances so that the checks below can
    // call getResultDetails() on all three.
    if (assetResultDetails == null) {
      assetResultDetails = new TaskResult<>();
    }
    if (folderResultDetails == null) {
      folderResultDetails = new TaskResult<>();
    }
    if (folderResultDetailsAssets == null) {
      folderResultDetailsAssets = new TaskResult<>();
    }

    // The merged code is 0 only when every result that holds objects has code 0 and 2 only when
    // every such result has code 2. Any other mix gives 1. For example, codes 0, 0 and 2 merge to 1.
    // A result holding no objects, such as a placeholder made above, is left out of this check.
    Map combinedFailedObjects;
    // check result code: 0 when all succeeded, 2 when all failed, 1 otherwise
    if ((hasNoObjects(folderResultDetailsAssets) || folderResultDetailsAssets.getResultDetails().getResultCode() == 0) && (hasNoObjects(folderResultDetails) || folderResultDetails.getResultDetails().getResultCode() == 0) && (hasNoObjects(assetResultDetails) || assetResultDetails.getResultDetails().getResultCode() == 0)) {
      mergedResult.setResultCode(0);
    } else if ((hasNoObjects(folderResultDetailsAssets) || folderResultDetailsAssets.getResultDetails().getResultCode() == 2) && (hasNoObjects(folderResultDetails) || folderResultDetails.getResultDetails().getResultCode() == 2) && (hasNoObjects(assetResultDetails) || assetResultDetails.getResultDetails().getResultCode() == 2)) {
      mergedResult.setResultCode(2);
    } else {
      mergedResult.setResultCode(1);
    }

    // merge the failed object maps
    if (folderResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null && !folderResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
      if (folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null && !folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
        if (folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null && !folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
          if (folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null && !folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
            if (folderResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null && !folderResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
              if (assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null && !assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
                // putAll overwrites entries with equal keys. When one object fails in more than
                // one phase, the entry added last wins: folder entries first, then asset entries,
                // then entries for assets inside folders.
                combinedFailedObjects = new HashMap<>(folderResultDetails.getResultDetails().getFailedObjectToExceptionMap());
                combinedFailedObjects.putAll(assetResultDetails.getResultDetails().getFailedObjectToExceptionMap());
                combinedFailedObjects.putAll(folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap());
                mergedResult.setFailedObjectToExceptionMap(combinedFailedObjects);
              } else if ((folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null || (!folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap().isEmpty())) && (folderResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null || (!folderResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()))) {
                combinedFailedObjects = new HashMap<>(folderResultDetails.getResultDetails().getFailedObjectToExceptionMap());
                combinedFailedObjects.putAll(folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap());
                mergedResult.setFailedObjectToExceptionMap(combinedFailedObjects);
              }
            } else if ((folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null || (!folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap().isEmpty())) && (assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null || (!assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()))) {
              combinedFailedObjects = new HashMap<>(folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap());
              combinedFailedObjects.putAll(assetResultDetails.getResultDetails().getFailedObjectToExceptionMap());
              mergedResult.setFailedObjectToExceptionMap(combinedFailedObjects);
            }
          } else if ((folderResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null || (!folderResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty())) && (assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null || (!assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()))) {
            combinedFailedObjects = new HashMap<>(folderResultDetails.getResultDetails().getFailedObjectToExceptionMap());
            combinedFailedObjects.putAll(assetResultDetails.getResultDetails().getFailedObjectToExceptionMap());
            mergedResult.setFailedObjectToExceptionMap(combinedFailedObjects);
          }
        } else if ((folderResultDetails.getResultDetails().getFailedObjectToExceptionMap() == null || folderResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) && (assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null || (!assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()))) {
          mergedResult.setFailedObjectToExceptionMap(assetResultDetails.getResultDetails().getFailedObjectToExceptionMap());
        }
      } else if ((assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() == null || assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) && (folderResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null || (!folderResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()))) {
        mergedResult.setFailedObjectToExceptionMap(folderResultDetails.getResultDetails().getFailedObjectToExceptionMap());
      } else if (assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null) {
        combinedFailedObjects = new HashMap<>(folderResultDetails.getResultDetails().getFailedObjectToExceptionMap());
        combinedFailedObjects.putAll(assetResultDetails.getResultDetails().getFailedObjectToExceptionMap());
        mergedResult.setFailedObjectToExceptionMap(combinedFailedObjects);
      }
    } else if ((assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() == null || assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) && (folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null || (!folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap().isEmpty()))) {
      mergedResult.setFailedObjectToExceptionMap(folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap());
    } else if (assetResultDetails.getResultDetails().getFailedObjectToExceptionMap() != null && !assetResultDetails.getResultDetails().getFailedObjectToExceptionMap().isEmpty()) {
      combinedFailedObjects = new HashMap<>(assetResultDetails.getResultDetails().getFailedObjectToExceptionMap());
      if (folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap() != null) {
        combinedFailedObjects.putAll(folderResultDetailsAssets.getResultDetails().getFailedObjectToExceptionMap());
      }
      mergedResult.setFailedObjectToExceptionMap(combinedFailedObjects);
    }

    /* get all successful objects from result detail */
    List mergeSuccessfulObjectList = mergeLists(folderResultDetails.getResultDetails().getSuccessfulObjects(), assetResultDetails.getResultDetails().getSuccessfulObjects(), folderResultDetailsAssets.getResultDetails().getSuccessfulObjects());
    if (mergeSuccessfulObjectList != null) {
      mergedResult.setSuccessfulObjects(mergeSuccessfulObjectList);
    }

    /* get all ignored objects from result detail */
    List mergeIgnoredObjectList = mergeLists(folderResultDetails.getResultDetails().getIgnoredObjects(), assetResultDetails.getResultDetails().getIgnoredObjects(), folderResultDetailsAssets.getResultDetails().getIgnoredObjects());
    if (mergeIgnoredObjectList != null) {
      mergedResult.setIgnoredObjects(mergeIgnoredObjectList);
    }

    /* get all failed objects from result detail */
    List mergeFailedObjectList = mergeLists(folderResultDetails.getResultDetails().getFailedObjects(), assetResultDetails.getResultDetails().getFailedObjects(), folderResultDetailsAssets.getResultDetails().getFailedObjects());
    if (mergeFailedObjectList != null) {
      mergedResult.setFailedObjects(mergeFailedObjectList);
    }
    return mergedResult;
  }

  /**
   * Returns true when the result holds no successful, failed or ignored objects.
   */
  private boolean hasNoObjects(TaskResult<BulkAssetResult> taskResult) {
    return (taskResult.getResultDetails().getSuccessfulObjects() == null || taskResult.getResultDetails().getSuccessfulObjects().isEmpty())
        && (taskResult.getResultDetails().getFailedObjects() == null || taskResult.getResultDetails().getFailedObjects().isEmpty())
        && (taskResult.getResultDetails().getIgnoredObjects() == null || taskResult.getResultDetails().getIgnoredObjects().isEmpty())
        && (taskResult.getResultDetails().getFailedObjectToExceptionMap() == null || taskResult.getResultDetails().getFailedObjectToExceptionMap().isEmpty());
  }

  /**
   * When at most one list is non-empty, that list itself is returned. It may be null or empty and
   * is not copied, so callers then share it with the source result. When two or three lists are
   * non-empty, a new ArrayList is built.
   */
  @SuppressWarnings("unchecked")
  private List mergeLists(List list1, List list2, List list3) {
    List combinedList = null;
    if ((list1 == null || list1.isEmpty()) && (list2 == null || list2.isEmpty())) {
      return list3;
    } else if ((list2 == null || list2.isEmpty()) && (list3 == null || list3.isEmpty())) {
      return list1;
    } else if ((list1 == null || list1.isEmpty()) && (list3 == null || list3.isEmpty())) {
      return list2;
    } else {
      if (list1 != null && !list1.isEmpty()) {
        if (list2 != null && !list2.isEmpty()) {
          if (list3 != null && !list3.isEmpty()) {
            combinedList = new ArrayList(list1);
            combinedList.addAll(list2);
            combinedList.addAll(list3);
          } else {
            // With list1 and list2 non-empty and list3 empty, list2's items come first. For
            // example, [a] and [b] give [b, a].
            combinedList = new ArrayList(list2);
            combinedList.addAll(list1);
          }
        } else {
          combinedList = new ArrayList(list1);
          combinedList.addAll(list3);
        }
      } else {
        combinedList = new ArrayList(list2);
        combinedList.addAll(list3);
      }
    }
    return combinedList;
  }
}
