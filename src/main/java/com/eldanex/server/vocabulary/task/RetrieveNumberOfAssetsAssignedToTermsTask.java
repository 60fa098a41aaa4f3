/*
 * Counts the assets assigned to each of a set of term ids and returns a map from id to count.
 * executeTask forwards the ids and the two filter flags to
 * TermEntityStorageManager.retrieveNumberOfAssetsAssignedToTerms. Validation does nothing, so a
 * null id array is handled inside executeTask by returning an empty map.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.TermEntityStorageManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveNumberOfAssetsAssignedToTermsTask extends TeamsTask<Map<TeamsIdentifier, Long>> {
	private static final Log log = LogFactory.getLog(RetrieveNumberOfAssetsAssignedToTermsTask.class);

	private TeamsIdentifier[] _nodeIds = null;
	/**
	 * Both filters default to false; only the three-argument constructor can turn them on.
	 */
	private boolean _filterDeleted = false;
	private boolean _filterOldVersions = false;

	public RetrieveNumberOfAssetsAssignedToTermsTask(TeamsIdentifier[] nodeIds) {
		_nodeIds = nodeIds;
	}

	/**
	 * @param nodeIds
	 *            the node ids
	 * @param filterDeleted
	 *            whether or not to filter deleted assets
	 * @param filterOldVersions
	 *            whether or not to filter old versions of assets
	 */
	public RetrieveNumberOfAssetsAssignedToTermsTask(TeamsIdentifier[] nodeIds, boolean filterDeleted, boolean filterOldVersions) {
		_nodeIds = nodeIds;
		_filterDeleted = filterDeleted;
		_filterOldVersions = filterOldVersions;
	}

	public TaskResult<Map<TeamsIdentifier, Long>> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeTask()");
		Map<TeamsIdentifier, Long> nodeAssetsMap = new HashMap<TeamsIdentifier, Long>();
		// With null ids the storage manager is not called, and the result holds an empty HashMap
		// rather than null.
		if (_nodeIds != null) {
			TermEntityStorageManager storageManager = TermEntityStorageManager.getInstance();
			StorageContext storageContext = taskRequest.getStorageContext();
			nodeAssetsMap = storageManager.retrieveNumberOfAssetsAssignedToTerms(_nodeIds, _filterDeleted, _filterOldVersions, storageContext, securitySession);
		}
		TaskResult<Map<TeamsIdentifier, Long>> taskResult = new TaskResult<Map<TeamsIdentifier, Long>>();
		// The map and result code 0 are set through getResultDetails, unlike the other tasks here,
		// which call setResultObject on the TaskResult directly.
		taskResult.getResultDetails().setResultObject(nodeAssetsMap);
		taskResult.getResultDetails().setResultCode(0);
		log.trace("<<executeTask()");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}
}
