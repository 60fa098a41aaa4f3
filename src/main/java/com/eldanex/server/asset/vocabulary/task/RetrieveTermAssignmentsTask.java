package com.eldanex.server.asset.vocabulary.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.vocabulary.entity.TermEntity;
import com.eldanex.server.vocabulary.entity.TermEntityStorageManager;
import com.eldanex.vocabulary.Term;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a task to retrieve term assignments 
 * 
 *
 */
public final class RetrieveTermAssignmentsTask extends AssetTask{


	/**
	 * Task that reads the terms stored for each asset and returns them as an AssetIdMap in the
	 * task result.
	 */
	private static final Log log = LogFactory.getLog (RetrieveTermAssignmentsTask.class);
	/**
	 * False by default, so the map values stay as TermEntity lists unless a constructor sets it.
	 */
	private boolean convertToTerm = false;
	
	/**
	 * Instantiates a new retrieve term assignments task. The vocabulary
	 * terms for each asset will be retrieved.
	 * 
	 * @param assets The assets to retrieve vocabulary terms for
	 */	
	public RetrieveTermAssignmentsTask(AssetEntity[] assets) {
		super(assets);
	}

	
	/**
	 * Instantiates a new retrieve term assignments task. The vocabulary
	 * terms for each asset will be retrieved.
	 * 
	 * @param assetIds The identifiers of the assets to retrieve vocabulary terms for
	 */	
	public RetrieveTermAssignmentsTask(AssetIdentifier[] assetIds) {
		super(assetIds);
	}

	
	/**
	 * Instantiates a new retrieve term assignments task. The vocabulary
	 * terms for each asset will be retrieved.
	 * 
	 * @param assetIds The identifiers of the assets to retrieve vocabulary terms for
	 * @param convertToTerm A boolean indicating whether to convert retrieve {@link TermEntity}s into {@link Term}s.
	 */	
	public RetrieveTermAssignmentsTask(AssetIdentifier[] assetIds, boolean convertToTerm) {
		super(assetIds);
		this.convertToTerm = convertToTerm;
	}

	
	/**
	 * Instantiates a new retrieve term assignments task. The vocabulary
	 * terms for each asset will be retrieved.
	 * 
	 * @param assets The assets to retrieve vocabulary terms for
	 * @param convertToTerm A boolean indicating whether to convert retrieve {@link TermEntity}s into {@link Term}s.
	 */	
	public RetrieveTermAssignmentsTask(AssetEntity[] assets, boolean convertToTerm) {
		super(assets);
		this.convertToTerm = convertToTerm;
	}

	
	/* (non-Javadoc)
	 * @see com.eldanex.server.asset.task.AssetTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult result = new TaskResult();
		
		// Load the assets
		super.loadAssetsAndSetAssetIds(request,session);
		log.debug("Assets loaded.");
		TeamsIdMap map = TermEntityStorageManager.getInstance().retrieveTermsAssignedToEntities(super.getAssetIds(), request.getStorageContext());	
		if(log.isDebugEnabled()) {
			log.debug("Retrieved map " + map);
		}
		// Check to see if the map needs to be converted into a TermsMap
		if(this.convertToTerm) {
			// Converts in place; the same map object comes back with Term lists as values.
			map = this.convertTermEnititiesMapToTermsMap(map);
		}
		// The result wraps the map's contents in an AssetIdMap, whether converted or not.
		result.setResultObject(new AssetIdMap(map.asMap()));
		log.trace("<<executeTask()");
		return result;
	}


	/**
	 * Converts a {@link TeamsIdMap} of {@link AssetIdentifier}s to {@link TermEntity}s to one containing {@link AssetIdentifier}s
	 * to {@link Term}s.
	 * @param map the map to convert in place; may be null
	 * @return the same map, with its values converted
	 */
	@SuppressWarnings("unchecked")
	private TeamsIdMap convertTermEnititiesMapToTermsMap(TeamsIdMap map) {
		Set<TeamsIdentifier>teamsIdSet = null;
		List<TermEntity>vocabularyTerms = null;
		if(map != null) {
			teamsIdSet = map.getTeamsIdSet();
			// Only values are replaced while iterating over the key set, which keeps the key set
			// itself unchanged.
			for (TeamsIdentifier teamsId : teamsIdSet) {
				vocabularyTerms = (List<TermEntity>)map.getAssociatedObjectForTeamsId(teamsId);
				map.putTeamsIdAndAssociatedObject(teamsId, this.convertTermEntityListToTermList(vocabularyTerms));
			}
		}
		return map;
	}
	
	/**
	 * Convert a List of {@link TermEntity}s to a List of {@link Term}s.
	 * @param termEntities the term entities to convert
	 * @return the terms, or null if the given list is null or empty
	 */
	private List<Term> convertTermEntityListToTermList(List<TermEntity>termEntities) {
		List<Term> termList = null;
		// An empty or null list becomes null, not an empty list, so callers must check for null.
		if(termEntities != null && !termEntities.isEmpty()) {
			termList = new ArrayList<Term>();
			for (TermEntity te : termEntities) {
				// Null entries are skipped, so the result can be shorter than the input.
				if(te != null) {
					termList.add(te.getTerm());
				}
			}
		}
		return termList;
	}
	
}
