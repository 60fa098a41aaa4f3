package com.eldanex.server.asset.vocabulary.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.asset.vocabulary.util.ModifyAssetCategoryEventUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.vocabulary.entity.TermEntityStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of task to modify term assignments to a set of asset
 * 
 *
 */
public final class ModifyTermAssignmentsTask extends AssetTask{
	

	private static final Log log = LogFactory.getLog (ModifyTermAssignmentsTask.class);

	public static final int MODIFY_MODE_REPLACE = 0;
	public static final int MODIFY_MODE_ADD = 1;
	public static final int MODIFY_MODE_REMOVE = 2;
	
	/**
	 * Never null after construction; duplicates collapse once put into a set in populateMaps.
	 */
	private TeamsIdentifier []_idsOfTermsToAssign;
	private int _modifyMode;
	
	/**
	 * Instantiates a new modify term assignments task for a set of assets with 
	 * a specified assign/remove mode 
	 * 
	 * @param assets The asset entities to modify
	 * @param idsOfTermsToAssign The ids of terms to assign with this action
	 * @param modifyMode The modify mode 
	 */	
	public ModifyTermAssignmentsTask(AssetEntity[]assets, TeamsIdentifier []idsOfTermsToAssign, int modifyMode)  {

		super(assets);
		// Checked before the mode, so a null id array fails first even when the mode is also
		// invalid.
		setIdsOfTermsToAssign(idsOfTermsToAssign);
		setModifyMode(modifyMode);
	}
	
	/**
	 * Instantiates a new modify term assignments task for a set of assets with 
	 * a specified assign/remove mode 
	 * 
	 * @param assetIds The identifiers of the assets to modify
	 * @param idsOfTermsToAssign The ids of terms to assign with this action
	 * @param modifyMode The modify mode 
	 */	
	public ModifyTermAssignmentsTask(AssetIdentifier []assetIds, TeamsIdentifier []idsOfTermsToAssign, int modifyMode)  {

		super(assetIds);
		setIdsOfTermsToAssign(idsOfTermsToAssign);
		setModifyMode(modifyMode);
	}

	/**
	 * Sets the ids of terms to assign
	 * @param idsOfTermsToAssign a set of ids for the terms 
	 */
	public void setIdsOfTermsToAssign(TeamsIdentifier[] idsOfTermsToAssign) {
		this._idsOfTermsToAssign = idsOfTermsToAssign;
		if(_idsOfTermsToAssign == null){
			throw new IllegalArgumentException("The term ids to assign cannot be null");
		}
	}

	/**
	 * Sets the modify mode
	 * @param modifyMode One of MODIFY_MODE_REPLACE, MODIFY_MODE_ADD or MODIFY_MODE_REMOVE
	 */
	public void setModifyMode(int modifyMode) {
		// The field is assigned before the check, so it holds the rejected value if the exception
		// is caught.
		this._modifyMode = modifyMode;
		if(_modifyMode != MODIFY_MODE_REPLACE && _modifyMode != MODIFY_MODE_ADD && _modifyMode != MODIFY_MODE_REMOVE){
			throw new IllegalArgumentException("Invalid modify mode:" +modifyMode);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.task.AssetTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		// Loads entities and fills the asset id array that populateMaps walks; must come before
		// the storage lookups.
		super.loadAssetsAndSetAssetIds(request,true,session);
		super.validateAssetsAreLocked(getAssets(),session);		
		// One storage read for all assets; the add and remove maps are then worked out as
		// differences against it.
		TeamsIdMap existingAssignmentsMap = TermEntityStorageManager.getInstance().retrieveTermsAssignedToEntities(super.getAssetIds(), request.getStorageContext());	
		TeamsIdMap addMap = new TeamsIdMap(existingAssignmentsMap.size());
		TeamsIdMap removeMap = new TeamsIdMap(existingAssignmentsMap.size());
		populateMaps(existingAssignmentsMap,addMap,removeMap);
		// Additions are written before removals; each map only holds assets with a non-empty
		// change list.
		if(!addMap.isEmpty()){
			log.debug("Adding term assignments...");
			TermEntityStorageManager.getInstance().assignTermsToEntities(addMap, request.getStorageContext());
		}
		if(!removeMap.isEmpty()){
			log.debug("Removing term assignments...");
			TermEntityStorageManager.getInstance().unassignTermsFromEntities(removeMap, request.getStorageContext());
		}
		if(!request.isEventSendingSuppressed()) {
			for(AssetEntity assetEntity : super.getAssets()){
				// Shortcut assets get no category-changed event; the change lists passed can be
				// null for an asset with no additions or removals.
				if((assetEntity.getAsset().getContentType() ==null) || !"SHORTCUT".equals(assetEntity.getAsset().getContentType())){
					ModifyAssetCategoryEventUtil.sendAssetCategoryChangedEvent(assetEntity.getAsset(),
																			   (List)addMap.getAssociatedObjectForTeamsId(assetEntity.getAsset().getAssetId()),
																			   (List)removeMap.getAssociatedObjectForTeamsId(assetEntity.getAsset().getAssetId()),
				   	 	 									                   session);
				}

			}
		}		
		log.trace("<<executeTask()");
		return new TaskResult();
	}


	@SuppressWarnings("unchecked")
	private void populateMaps(TeamsIdMap existingAssignmentMap,
						 TeamsIdMap addMap,
						 TeamsIdMap removeMap) {
		
		log.trace(">>populateMaps()");
		boolean debug = log.isDebugEnabled();
		AssetIdentifier[]assetIds = super.getAssetIds();
		List existingList;
		// Set of requested ids; cloned per asset so one asset's differences never alter another's.
		HashSet<TeamsIdentifier> newAssignmentTermIdSet = new HashSet<TeamsIdentifier>(Arrays.asList(_idsOfTermsToAssign));
		
		for(int i=0;i<assetIds.length;i++){
			if(debug) {
				log.debug("Evaluating asset " + assetIds[i]);
			}			
			existingList = (List)existingAssignmentMap.getAssociatedObjectForTeamsId(assetIds[i]);
			if(existingList != null && !existingList.isEmpty()){
				// We have existing assignments
				List<TeamsIdentifier> existingTermIdList = TeamsIdUtil.buildTeamsIdList(existingList);
				switch(_modifyMode){
					case MODIFY_MODE_ADD:{
						// ADD: requested minus existing. Example: existing {A,B}, requested {B,C}
						// gives add [C].
						HashSet<TeamsIdentifier> addSet = (HashSet<TeamsIdentifier>)newAssignmentTermIdSet.clone();
						addSet.removeAll(existingTermIdList);
						if(!addSet.isEmpty()){
							ArrayList<TeamsIdentifier> addList = new ArrayList<TeamsIdentifier>(addSet);
							addMap.putTeamsIdAndAssociatedObject(assetIds[i], addList);
							if(debug) {
								log.debug("Set these terms for adding: " + addSet);
							}
						}else{
							log.debug("All new terms assigned - not adding");
						}
					}break;
					
					case MODIFY_MODE_REMOVE:{
						ArrayList<TeamsIdentifier> removeList = new ArrayList<TeamsIdentifier>(existingTermIdList);
						// REMOVE: existing kept only where requested. Example: existing {A,B},
						// requested {B,C} gives remove [B].
						removeList.retainAll(newAssignmentTermIdSet);
						if(!removeList.isEmpty()){
							removeMap.putTeamsIdAndAssociatedObject(assetIds[i], removeList);
							if(debug) {
								log.debug("Set these terms for removing: " + removeList);
							}
						}else{
							log.debug("No terms to remove");

						}
					}break;

					case MODIFY_MODE_REPLACE:{
						// REPLACE: add requested minus existing and remove existing minus
						// requested. Example: existing {A,B}, requested {B,C} gives add [C] and
						// remove [A].
						HashSet<TeamsIdentifier> addSet = (HashSet<TeamsIdentifier>)newAssignmentTermIdSet.clone();
						addSet.removeAll(existingTermIdList);
						if(!addSet.isEmpty()){
							// Add new assignments that do not already exist
							ArrayList<TeamsIdentifier> addList = new ArrayList<TeamsIdentifier>(addSet);
							addMap.putTeamsIdAndAssociatedObject(assetIds[i], addList);
							if(debug) {
								log.debug("Set these terms for adding: " + addSet);
							}
						}else{
							log.debug("All new terms assigned - not adding");

						}
						// Remove terms that are already assigned but not in the new assignment
						ArrayList<TeamsIdentifier> removeList = new ArrayList<TeamsIdentifier>(existingTermIdList);
						removeList.removeAll(newAssignmentTermIdSet);
						if(!removeList.isEmpty()){
							removeMap.putTeamsIdAndAssociatedObject(assetIds[i], removeList);
							if(debug) {
								log.debug("Set these terms for removing: " + removeList);
							}
						}else{
							log.debug("No terms to remove");
						}
					}
				}
			}else{
				// No existing assignments
				log.debug("No existing assignments.");
				// With nothing stored, ADD and REPLACE both reduce to adding the whole requested
				// set, which may be empty; REMOVE does nothing.
				if(_modifyMode == MODIFY_MODE_ADD || _modifyMode == MODIFY_MODE_REPLACE){
					log.debug("Doing term assignment add or replace with no existing assignments is just add.");
					addMap.putTeamsIdAndAssociatedObject(assetIds[i],new ArrayList<TeamsIdentifier>(newAssignmentTermIdSet));
				}else{
					log.debug("Doing term assignment delete with no existing assignments is a no-op.");
				}
			}
		}
		log.trace("<<populateMaps()");
	}
	
}
