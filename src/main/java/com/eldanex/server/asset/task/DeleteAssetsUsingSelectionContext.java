/*
 * Deletes everything a SelectionContext resolves to, splitting the resolved identifiers into
 * containers and plain assets and handling each group separately. Assets go to one of three delete
 * tasks, chosen by the all-versions and content-only flags of the DeleteAssetOptions held in the
 * task. Containers are deleted or dissolved according to its hierarchical processing option,
 * through dissolveContainer for the cases that reach descendants. Each group yields a
 * BulkProcessingResult, and mergeBulkProcessingResults combines the two. Throughout the class,
 * result code 0 means only successes, 2 only failures and 1 a mix.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.DeleteAssetOptions;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.DeleteStructureOptions;
import com.eldanex.container.ContainerConstants.DeleteUoiOptions;
import com.eldanex.container.ContainerConstants.OtherParentsOption;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.task.DissolveContainersStructureTask;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.export.task.ExportSelectionContextTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteAssetsUsingSelectionContext extends TeamsTask<BulkAssetResult> {

	private static final Log log = LogFactory.getLog(ExportSelectionContextTask.class);
	//set by the constructor
	private SelectionContext context;
	/**
	 * Always a DeleteAssetOptions, because both the constructor and setDeletOptions wrap any other
	 * AssetStateOptions in one, so the delete-specific flags can be read without casting.
	 */
	private DeleteAssetOptions assetStateOptions;
	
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
	 * A DeleteAssetOptions is kept as passed; any other options object, null included, goes
	 * through the DeleteAssetOptions copy constructor.
	 */
	public void setDeletOptions(AssetStateOptions assetStateOptions) {
		if (assetStateOptions instanceof DeleteAssetOptions)
			this.assetStateOptions = (DeleteAssetOptions)assetStateOptions;
		else
			this.assetStateOptions = new DeleteAssetOptions(assetStateOptions);
	}

	public DeleteAssetsUsingSelectionContext(SelectionContext context, AssetStateOptions assetStateOptions) {
		this.context = context;
		if (assetStateOptions instanceof DeleteAssetOptions)
			this.assetStateOptions = (DeleteAssetOptions)assetStateOptions;
		else
			this.assetStateOptions = new DeleteAssetOptions(assetStateOptions);
	}

	/**
	 * Only the selection context is required here, because the options field is already filled by
	 * the constructor.
	 */
	protected void validateRequestAndParameters(TaskRequest req,SecuritySession session) throws BaseTeamsException{
		super.assertParameterNotNull("Selection Context ", this.context);
	}
	
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>DeleteAssetsUsingSelectionContext");

		//execute the selection context task
		SelectionContextTask selectionContext = new SelectionContextTask(context);
		// The selection task resolves the context to identifiers; the raw cast assumes its result
		// object is a List of TeamsIdentifier.
		List<TeamsIdentifier> teamIds = (List)selectionContext.execute(request,session).getResultObject();
		// containerIds is the subset of teamIds that the storage manager recognises as containers.
		List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(teamIds, session, request.getStorageContext());
		
		//Extract out the containers and the assets
		teamIds.removeAll(containerIds);

		// After removeAll on the resolved list, teamIds holds only non-container ids. Each group's
		// result stays null when its list is empty, and mergeBulkProcessingResults treats null as
		// absent.
		BulkProcessingResult assetResultDetails = null;
		if (teamIds != null && teamIds.size() > 0){
			assetResultDetails = new BulkAssetResult();
			List<AssetIdentifier> assetIdList = convertToAssetIdList(teamIds);
			if(assetStateOptions==null)
				assetStateOptions = new DeleteAssetOptions();
			// All versions plus content-only uses ContentDeleteAssetVersionsTask, and all versions
			// alone uses DeleteAssetVersionsTask. Content-only alone uses DeleteAssetsTask with
			// the "SEL_DEL" argument, and neither flag uses plain DeleteAssetsTask; e.g.
			// applyToAllVersions=false with deleteOnlyContent=true takes the third path.
			if (assetStateOptions.getApplyToAllVersions()) {
				if (assetStateOptions.getDeleteOnlyContent()) {
					log.debug("Deleting content for all versions of asset");
					ContentDeleteAssetVersionsTask contentDeleteVersionsTask = new ContentDeleteAssetVersionsTask(assetIdList);
					assetResultDetails = contentDeleteVersionsTask.execute(request, session).getResultDetails();
					
				} else {
					log.debug("Deleting all versions of asset");
					DeleteAssetVersionsTask deleteAssetsTask = new DeleteAssetVersionsTask(assetIdList);
					assetResultDetails = deleteAssetsTask.execute(request,session).getResultDetails();
				}
			} else if (assetStateOptions.getDeleteOnlyContent()) {
				log.debug("Deleting content of asset");
				DeleteAssetsTask deleteAssetsTask = new DeleteAssetsTask(assetIdList,"SEL_DEL");
				assetResultDetails = deleteAssetsTask.execute(request,session).getResultDetails();

			} else {
				log.debug("Deleting asset");
				DeleteAssetsTask deleteAssetsTask = new DeleteAssetsTask(assetIdList);
				assetResultDetails = deleteAssetsTask.execute(request,session).getResultDetails();
			}
		}
		
		BulkProcessingResult folderResultDetails = null;
		if (containerIds != null && containerIds.size() > 0){
			folderResultDetails = new BulkAssetResult();
			List<AssetIdentifier> containerIdList = convertToAssetIdList(containerIds);
			DissolveContainersStructureTask deleteContainerTask = null;
			DeleteAssetsTask deleteAssetsTask = null;
			// With no hierarchical option set, no container task runs and the empty
			// BulkAssetResult created above is what gets merged.
			if(assetStateOptions.getHierarchicalProcessingOptions()!=null){
				switch (assetStateOptions.getHierarchicalProcessingOptions()) {
					// Deletes the selected containers themselves through the ordinary asset delete
					// task, without walking their contents.
					case APPLY_ONLY_TO_THIS_CONTAINER:
						log.debug("Deleting only this container");
						deleteAssetsTask = new DeleteAssetsTask(containerIdList);
						folderResultDetails = deleteAssetsTask.execute(request,session).getResultDetails();
					break;

					// First the structure under each container is dissolved with assets marked for
					// delete and containers left alone, then the selected containers themselves
					// are deleted. The two results are kept apart and merged so neither overwrites
					// the other; result2's initial instance is replaced by the task result.
					case APPLY_ONLY_TO_DESCENDANT_ASSETS:
						log.debug("Deleting this container and descendant assets");
						BulkProcessingResult result1 = new BulkAssetResult();
						BulkProcessingResult result2 = new BulkAssetResult();
						dissolveContainer(DeleteUoiOptions.MARK_FOR_DELETE, DeleteUoiOptions.NONE, result1, containerIds, request, session);
						deleteAssetsTask = new DeleteAssetsTask(containerIdList);
						result2 = deleteAssetsTask.execute(request,session).getResultDetails();
						folderResultDetails = mergeBulkProcessingResults(result1, result2);
					break;

					// Dissolves with containers marked for delete and assets left alone,
					// accumulating straight into folderResultDetails.
					case APPLY_ONLY_TO_DESCENDANT_CONTAINERS:
						log.debug("Deleting this container and descendant containers");
						dissolveContainer(DeleteUoiOptions.NONE, DeleteUoiOptions.MARK_FOR_DELETE, folderResultDetails, containerIds, request, session);
					break;

					// Marks both assets and containers under each selected container for delete,
					// accumulating into folderResultDetails.
					case APPLY_TO_ALL_DESCENDANTS:
						log.debug("Deleting this container and descendants");
						dissolveContainer(DeleteUoiOptions.MARK_FOR_DELETE, DeleteUoiOptions.MARK_FOR_DELETE, folderResultDetails, containerIds, request, session);

					break;	
				}		
			}
		}

		// Combines asset and container outcomes; if both are null an empty BulkAssetResult is
		// returned.
		BulkProcessingResult resultDetails = mergeBulkProcessingResults(assetResultDetails, folderResultDetails);		
		return new TaskResult<BulkProcessingResult>(resultDetails);
	}
	
	
	/**
	 * Runs DissolveContainersStructureTask once per container and accumulates every outcome into
	 * the passed result, which must be non-null; its lists are created first if missing so the
	 * adds below cannot fail. The two DeleteUoiOptions are forwarded unchanged, while the
	 * multiple-parents and all-versions flags come from the task's options.
	 */
	private void dissolveContainer(DeleteUoiOptions assetDeleteOption, DeleteUoiOptions containerDeleteOption, BulkProcessingResult assetResultDetails,  List<TeamsIdentifier> containerIds, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		//Make sure the result lists exist
		if(assetResultDetails.getFailedObjects()==null)	assetResultDetails.setFailedObjects(new ArrayList());
		if(assetResultDetails.getSuccessfulObjects()==null)	assetResultDetails.setSuccessfulObjects(new ArrayList());
		DissolveContainersStructureTask deleteContainerTask = null;
		TaskResult<Boolean> containerDeleteResult = null;

		for (TeamsIdentifier containerId : containerIds) {
			//Check access rights so that the correct message can be handled
			ChildFilter filter = session.isSystemAdministrator() ? ChildFilter.NONE : ChildFilter.PERMISSION_DELETEASSET;
			OriginalUoiList oUoi = new TranslateUoisTask.UoiToOriginal(new UoiList(containerId.asTeamsIdList()), filter).execute(request,session).getResultObject();
			// An empty translation means the container was filtered out, so it is recorded as
			// failed without running the dissolve: code 2 if nothing has succeeded so far,
			// otherwise 1.
			if (oUoi.isEmpty()){
				assetResultDetails.getFailedObjects().add(new AssetIdentifier(containerId.asString()));
				assetResultDetails.setResultCode(assetResultDetails.getSuccessfulObjects().isEmpty() ? 2 : 1);
				continue;
			}
			
			// Objects that have other parents are acted on only when
			// deleteObjectsHavingMultipleParents is set; otherwise they are excluded.
			deleteContainerTask = new DissolveContainersStructureTask(containerId, -1, assetDeleteOption,containerDeleteOption,(assetStateOptions.getDeleteObjectsHavingMultipleParents()? OtherParentsOption.PERFORM_ACTION:OtherParentsOption.EXCLUDE),DeleteStructureOptions.NONE);
			if (assetStateOptions.getApplyToAllVersions()) {
				deleteContainerTask.setDeleteAllVersionsOfAsset(true);
			}
			
			containerDeleteResult = deleteContainerTask.execute(request, session);
			assetResultDetails.getSuccessfulObjects().addAll(containerDeleteResult.getResultDetails().getSuccessfulObjects());
			assetResultDetails.getFailedObjects().addAll(containerDeleteResult.getResultDetails().getFailedObjects());
			// The sub-task's code copied here is overwritten by the recomputation below whenever
			// at least one of the lists is non-empty.
			assetResultDetails.setResultCode(containerDeleteResult.getResultDetails().getResultCode());
			//Remove the successful objects from the failed objects
			if (assetResultDetails.getSuccessfulObjects() == null || assetResultDetails.getFailedObjects() == null)
				continue;
			
			// Failures from an earlier container that a later one reported as successful are
			// dropped, so after this step no object is in both lists.
			assetResultDetails.getFailedObjects().removeAll(assetResultDetails.getSuccessfulObjects());				
			// The code reflects the cumulative lists across all containers processed so far, e.g.
			// 3 successes and 1 failure give 1; if both lists are empty the sub-task's code stays.
			if ((assetResultDetails.getFailedObjects().size()  > 0) &&  (assetResultDetails.getSuccessfulObjects().size()  > 0))
				assetResultDetails.setResultCode(1);
			else if ((assetResultDetails.getFailedObjects().size()  == 0) &&  (assetResultDetails.getSuccessfulObjects().size()  > 0))
				assetResultDetails.setResultCode(0);
			else if ((assetResultDetails.getFailedObjects().size()  > 0) && (assetResultDetails.getSuccessfulObjects().size()  == 0))
				assetResultDetails.setResultCode(2);
		}
	}
		

	/**
	 * @param teamsIds
	 * @return asset identifiers for the given ids
	 */
	private List<AssetIdentifier> convertToAssetIdList(
			List<TeamsIdentifier> teamsIds) {
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		for (TeamsIdentifier teamsId : teamsIds) {
			// Each id becomes an AssetIdentifier built from its string form, keeping input order
			// and duplicates.
			assetIds.add(new AssetIdentifier(teamsId.asString()));
		}
		return assetIds;
	}
	

	/**
	 * Merges asset and folder processing result
	 * @param result1 - Asset result
	 * @param result2 - Folder result
	 * @return merged result details object
	 */
	private BulkProcessingResult mergeBulkProcessingResults(BulkProcessingResult result1, BulkProcessingResult result2) {
		// A null result stands for a group with nothing to process, so the other result is
		// returned as is.
		if (result1 == null && result2 == null) {
			return new BulkAssetResult();
		} else if (result1 == null){
			return result2;
		} else if (result2 == null) {
			return result1;
		} else {
			BulkProcessingResult mergedResults = new BulkAssetResult();
			// Code 0 only when both are 0 and 2 only when both are 2; any other pair, e.g. 0 and
			// 2, gives 1.
			if (result1.getResultCode() == 0 && result2.getResultCode() == 0) {
				mergedResults.setResultCode(0);
			} else if (result1.getResultCode() == 2 && result2.getResultCode() == 2) {
				mergedResults.setResultCode(2);
			} else {
				mergedResults.setResultCode(1);
			}
			
			if (result1.getFailedObjectToExceptionMap() != null && !result1.getFailedObjectToExceptionMap().isEmpty()) {
				if (result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty()) {
					// For a key present in both maps the entry from result2 wins, since putAll
					// runs last.
					Map combinedMap = new HashMap(result1.getFailedObjectToExceptionMap());
					combinedMap.putAll(result2.getFailedObjectToExceptionMap());
					mergedResults.setFailedObjectToExceptionMap(combinedMap);
				} else{
					mergedResults.setFailedObjectToExceptionMap(result1.getFailedObjectToExceptionMap());
				}
			} else if (result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty()) {
					mergedResults.setFailedObjectToExceptionMap(result2.getFailedObjectToExceptionMap());
			}
			
			// mergeLists returns null when both inputs are null or empty, and then the list on the
			// merged result is not set.
			List mergedSuccessfulObjectList = mergeLists(result1.getSuccessfulObjects(), result2.getSuccessfulObjects());
			if (mergedSuccessfulObjectList != null) {
				mergedResults.setSuccessfulObjects(mergedSuccessfulObjectList);
			}
			
			List mergedIgnoredObjectList = mergeLists(result1.getIgnoredObjects(), result2.getIgnoredObjects());
			if (mergedIgnoredObjectList != null) {
				mergedResults.setIgnoredObjects(mergedIgnoredObjectList);
			}
			
			List mergedFailedObjectList = mergeLists(result1.getFailedObjects(), result2.getFailedObjects());
			if (mergedFailedObjectList != null) {
				mergedResults.setFailedObjects(mergedFailedObjectList);
			}			
			return mergedResults;
		}
	}
	
	/**
	 * @param list1
	 * @param list2
	 * @return Merged Set
	 */
	private List mergeLists(List list1, List list2) {
		// Every non-empty input goes through a HashSet, even when it is the only one, so
		// duplicates by equals and hashCode are dropped and order is not kept. For example, [a, b]
		// and [b, c] yield a, b and c in hash order.
		List combinedList = null;
		//add all list1 objects
		if (list1 != null && !list1.isEmpty()){
			//add all list2 objects
			if (list2 != null && !list2.isEmpty()){
				java.util.Set combinedSet = new HashSet(list1);
				java.util.Set setTwo = new HashSet(list2);
				combinedSet.addAll(setTwo);
				combinedList =  new ArrayList(combinedSet);
			} else {
				java.util.Set combinedSet = new HashSet(list1);
				combinedList =  new ArrayList(combinedSet);
			}
		} else if (list2 != null && !list2.isEmpty()){
			java.util.Set combinedSet = new HashSet(list2);
			combinedList =  new ArrayList(combinedSet);
		} 
		return combinedList;
	}
}
