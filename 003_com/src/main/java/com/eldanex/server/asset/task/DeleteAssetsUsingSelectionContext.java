/*
 * Deletes the assets and containers picked out by a selection context and reports one combined
 * bulk result. executeTask runs a SelectionContextTask to get identifiers, separates out the
 * containers, and sends the remaining assets to one of three delete tasks chosen by the version
 * and content-only flags of the delete options. Containers are then handled by their hierarchical
 * processing option, either through a plain delete or through dissolveContainer, which runs one
 * DissolveContainersStructureTask per container. The asset and container results are finally
 * combined by mergeBulkProcessingResults. Every branch reads the options held in the
 * assetStateOptions field.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.DeleteAssetOptions;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.task.DissolveContainersStructureTask;
import com.eldanex.server.export.task.ExportSelectionContextTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Given a selection context, this task will delete the assets and containers it selects.
 */
public class  DeleteAssetsUsingSelectionContext extends TeamsTask<BulkAssetResult> {

    private static final Log log = LogFactory.getLog(ExportSelectionContextTask.class);

    /**
     * The selection context definition to be used to select assets and containers.
     */
    private SelectionContext context;
    /**
     * The delete options.
     */
    private DeleteAssetOptions assetStateOptions;

    /**
     * Any options object that is not already a DeleteAssetOptions is wrapped through the
     * DeleteAssetOptions copy constructor, so the delete-specific getters used in executeTask can
     * be called on whatever was passed in.
     */
    public DeleteAssetsUsingSelectionContext(SelectionContext context, AssetStateOptions assetStateOptions) {
        this.context = context;
        if(assetStateOptions instanceof DeleteAssetOptions){
            this.assetStateOptions = (DeleteAssetOptions)assetStateOptions;
        }else {
            this.assetStateOptions = new DeleteAssetOptions(assetStateOptions);
        }
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the context is required here; the delete options are defaulted later in executeTask
        // when they are null.
        super.assertParameterNotNull("Selection Context ", context);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>DeleteAssetsUsingSelectionContext");
        SelectionContextTask selectionContext = new SelectionContextTask(context);
        // The selection task's result object is cast to a list of identifiers; later steps call
        // removeAll on it, so it must be a modifiable list.
        List<TeamsIdentifier> teamIds = (List<TeamsIdentifier>) selectionContext.execute(request, session).getResultObject();

        // The storage manager reports which of the selected identifiers are containers, using the
        // request's storage context.
        List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(teamIds, session, request.getStorageContext());

        // Get rid of the containers.
        teamIds.removeAll(containerIds);

        // Stays null when nothing but containers was selected; mergeBulkProcessingResults then
        // returns the container result alone.
        BulkProcessingResult assetResultDetails = null;
        if(teamIds != null && teamIds.size() > 0){
            assetResultDetails = new BulkAssetResult();

            List<AssetIdentifier> assetIdList = convertToAssetIdList(teamIds);

            // First, process assets.
            if(assetStateOptions == null)
                assetStateOptions = new DeleteAssetOptions();

            // The two flags choose one of four paths: all versions with content only, all versions
            // in full, content only for the current version (DeleteAssetsTask with the "SEL_DEL"
            // argument), or a plain DeleteAssetsTask.
            if(assetStateOptions.getApplyToAllVersions()){
                if(assetStateOptions.getDeleteOnlyContent()){
                    log.debug("Deleting content for all versions of asset");
                    ContentDeleteAssetVersionsTask contentDeleteVersionsTask = new ContentDeleteAssetVersionsTask(assetIdList);
                    assetResultDetails = contentDeleteVersionsTask.execute(request, session).getResultDetails();
                }else{
                    log.debug("Deleting all versions of asset");
                    DeleteAssetVersionsTask deleteAssetsTask = new DeleteAssetVersionsTask(assetIdList);
                    assetResultDetails = deleteAssetsTask.execute(request, session).getResultDetails();
                }
            }else{
                if(assetStateOptions.getDeleteOnlyContent()){
                    log.debug("Deleting content of asset");
                    DeleteAssetsTask deleteAssetsTask = new DeleteAssetsTask(assetIdList, "SEL_DEL");
                    assetResultDetails = deleteAssetsTask.execute(request, session).getResultDetails();
                }else{
                    log.debug("Deleting asset");
                    DeleteAssetsTask deleteAssetsTask = new DeleteAssetsTask(assetIdList);
                    assetResultDetails = deleteAssetsTask.execute(request, session).getResultDetails();
                }
            }
        }

        // Starts as an empty BulkAssetResult so that dissolveContainer can fill in its lists and
        // result code directly.
        BulkProcessingResult folderResultDetails = null;
        if(containerIds != null && containerIds.size() > 0){
            folderResultDetails = new BulkAssetResult();
            List<AssetIdentifier> containerIdList = convertToAssetIdList(containerIds);

            DissolveContainersStructureTask deleteContainerTask = null;
            DeleteAssetsTask deleteAssetsTask = null;

            // When no hierarchical option is set, no container is touched and the empty result
            // made above is what gets merged.
            if(assetStateOptions.getHierarchicalProcessingOptions() != null){
                switch(assetStateOptions.getHierarchicalProcessingOptions()){
                    // Deletes only the selected containers through the same asset delete task,
                    // with no structure dissolving.
                    case APPLY_ONLY_TO_THIS_CONTAINER:
                        log.debug("Deleting only this container");
                        deleteAssetsTask = new DeleteAssetsTask(containerIdList);
                        folderResultDetails = deleteAssetsTask.execute(request, session).getResultDetails();
                        break;

                    case APPLY_ONLY_TO_DESCENDANT_CONTAINERS:
                        log.debug("Deleting this container and descendant containers");
                        // Marks descendant containers for deletion but leaves descendant assets
                        // alone (NONE for assets, MARK_FOR_DELETE for containers).
                        dissolveContainer(ContainerConstants.DeleteUoiOptions.NONE, ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE, folderResultDetails, containerIds, request, session);
                        break;
                    case APPLY_ONLY_TO_DESCENDANT_ASSETS:
                        log.debug("Deleting this container and descendant assets");
                        // Marks descendant assets for deletion, then deletes the selected
                        // containers themselves; folderResultDetails is then replaced by the
                        // DeleteAssetsTask result.
                        dissolveContainer(ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE, ContainerConstants.DeleteUoiOptions.NONE, folderResultDetails, containerIds, request, session);
                        deleteAssetsTask = new DeleteAssetsTask(containerIdList);
                        folderResultDetails = deleteAssetsTask.execute(request, session).getResultDetails();
                        break;
                    case APPLY_TO_ALL_DESCENDANTS:
                        log.debug("Deleting this container and descendants");
                        // Marks both descendant assets and descendant containers for deletion.
                        dissolveContainer(ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE, ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE, folderResultDetails, containerIds, request, session);
                        break;
                }
            }
        }

        BulkProcessingResult resultDetails = mergeBulkProcessingResults(assetResultDetails, folderResultDetails);

        TaskResult<BulkProcessingResult> result = new TaskResult<BulkProcessingResult>(resultDetails);
        return result;
    }

    /**
     * Dissolves each container in turn and writes its outcome into the result passed in, adding
     * the container id to the successful or failed list. The result code is recalculated after
     * every container. For example, if three containers succeed, fail and succeed, the code is 0
     * after the first, 1 after the second, and stays 1.
     */
    private void dissolveContainer(ContainerConstants.DeleteUoiOptions assetDeleteOption, ContainerConstants.DeleteUoiOptions containerDeleteOption, BulkProcessingResult assetResultDetails, List<TeamsIdentifier> containerIds, TaskRequest request, SecuritySession session ) throws BaseTeamsException {
        // Loop through containerIds.
        if(assetResultDetails.getFailedObjects() == null) assetResultDetails.setFailedObject(new ArrayList<AssetIdentifier>());
        if(assetResultDetails.getSuccessfulObjects() == null) assetResultDetails.setSuccessfulObjects(new ArrayList<AssetIdentifier>());
        // The two flags start true; each success clears completeFailure and each failure clears
        // completeSuccess, so once both are false the code is 1 for every later iteration.
        boolean completeSuccess = true;
        boolean completeFailure = true;

        DissolveContainersStructureTask deleteContainerTask = null;

        for(TeamsIdentifier containerId : containerIds){
            // Objects that also have other parents are acted on only when the options say so;
            // otherwise the EXCLUDE option is passed.
            deleteContainerTask = new DissolveContainersStructureTask(containerId, -1, assetDeleteOption,
                    containerDeleteOption, assetStateOptions.getDeleteObjectsHavingMultipleParents()? ContainerConstants.OtherParentsOption.PERFORM_ACTION:ContainerConstants.OtherParentsOption.EXCLUDE, ContainerConstants.DeleteStructureOptions.NONE);

            // Carries the all-versions flag over to the dissolve task, so container deletion
            // follows the same version scope as the asset deletion.
            if(assetStateOptions.getApplyToAllVersions()){
                deleteContainerTask.setDeleteAllVersionsOfAsset(true);
            }

            TaskResult<Boolean> containerDeleteResult = deleteContainerTask.execute(request, session);

            // The Boolean result object is unboxed here, so the dissolve task must return a
            // non-null value.
            if(containerDeleteResult.getResultObject()){
                completeFailure = false;
                assetResultDetails.getSuccessfulObjects().add(new AssetIdentifier(containerId.asString()));
            }else{
                completeSuccess = false;
                assetResultDetails.getFailedObjects().add(new AssetIdentifier(containerId.asString()));
            }

            // Result codes: 0 = all succeeded, 2 = all failed, 1 = partially succeeded
            if(completeSuccess){
                assetResultDetails.setResultCode(0);
            }else if(completeFailure){
                assetResultDetails.setResultCode(2);
            }else {
                assetResultDetails.setResultCode(1);
            }
        }
    }

    /**
     * Builds each AssetIdentifier from the identifier's string form and keeps the input order; an
     * empty input gives an empty list.
     */
    private List<AssetIdentifier> convertToAssetIdList(List<TeamsIdentifier> teamsIds){
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        for(TeamsIdentifier teamsId : teamsIds){
            assetIds.add(new AssetIdentifier(teamsId.asString()));
        }
        return assetIds;
    }

    /**
     * This method will merge the results of two {@link BulkProcessingResult} objects into one {@link BulkProcessingResult}.
     * @param result1 The first result.
     * @param result2 The second result.
     * @return The merged result.
     */
    private BulkProcessingResult mergeBulkProcessingResults(BulkProcessingResult result1, BulkProcessingResult result2){
        // When neither branch ran, for example an empty selection, the caller still gets a
        // non-null, empty result.
        if(result1 == null && result2 == null) return new BulkAssetResult();
        if(result1 == null) return result2;
        if(result2 == null) return result1;

        BulkProcessingResult mergedResults = new BulkAssetResult();

        // The merged code is 0 only when both are 0 and 2 only when both are 2; any other pair,
        // such as 0 and 2, gives 1.
        if(result1.getResultCode() == 0 && result2.getResultCode() == 0){
            mergedResults.setResultCode(0);
        } else if(result1.getResultCode() == 2 && result2.getResultCode() == 2){
            mergedResults.setResultCode(2);
        } else{
            mergedResults.setResultCode(1);
        }

        // Now merge the failedObjectToExceptionMap
        if(result1.getFailedObjectToExceptionMap() != null && !result1.getFailedObjectToExceptionMap().isEmpty()){
            if(result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty()){
                // On a duplicate key, the entry from result2 overwrites the one from result1.
                Map combinedMap = new HashMap(result1.getFailedObjectToExceptionMap());
                combinedMap.putAll(result2.getFailedObjectToExceptionMap());
                mergedResults.setFailedObjectToExceptionMap(combinedMap);
            }else {
                // When only one side has entries, that side's map is set on the merged result
                // without being copied.
                mergedResults.setFailedObjectToExceptionMap(result1.getFailedObjectToExceptionMap());
            }
        }else if(result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty()){
            mergedResults.setFailedObjectToExceptionMap(result2.getFailedObjectToExceptionMap());
        }

        // Now merge the successful, ignored and failed object lists
        List mergedSuccessfulObjectList = mergeLists(result1.getSuccessfulObjects(), result2.getSuccessfulObjects());
        // A null from mergeLists means both lists were null or empty, so the merged result keeps
        // whatever default it was created with.
        if(mergedSuccessfulObjectList != null) mergedResults.setSuccessfulObjects(mergedSuccessfulObjectList);

        List mergedIgnoredObjectList = mergeLists(result1.getIgnoredObjects(), result2.getIgnoredObjects());
        if(mergedIgnoredObjectList != null) mergedResults.setIgnoredObjects(mergedIgnoredObjectList);

        List mergedFailedObjectList = mergeLists(result1.getFailedObjects(), result2.getFailedObjects());
        if(mergedFailedObjectList != null) mergedResults.setFailedObjects(mergedFailedObjectList);

        return mergedResults;
    }

    /**
     * Concatenates into a new list only when both inputs are non-empty, keeping duplicates and
     * list order. When only one input is non-empty, that same list instance is returned; when both
     * are null or empty, null is returned.
     */
    private List mergeLists(List list1, List list2){
        List combinedList = null;
        if(list1 != null && !list1.isEmpty()){
            if(list2 != null && !list2.isEmpty()){
                combinedList = new ArrayList(list1);
                combinedList.addAll(list2);
            }else{
                combinedList = list1;
            }
        } else if(list2 != null && !list2.isEmpty()){
            combinedList = list2;
        }
        return combinedList;
    }

    public SelectionContext getContext() {
        return context;
    }

    public void setContext(SelectionContext context) {
        this.context = context;
    }

    public AssetStateOptions getDeletOptions() {
        return assetStateOptions;
    }

    /**
     * Wraps options in the same way as the constructor, so the field always holds a
     * DeleteAssetOptions after this call.
     */
    public void setDeletOptions(AssetStateOptions assetStateOptions) {
        if(assetStateOptions instanceof DeleteAssetOptions){
            this.assetStateOptions = (DeleteAssetOptions)assetStateOptions;
        }else {
            this.assetStateOptions = new DeleteAssetOptions(assetStateOptions);
        }
    }
}
