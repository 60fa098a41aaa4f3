/*
 * Locks a set of metadata fields on a set of assets. One lock record is built for every asset and
 * field pair, and all of them are stored in a single createLocks call through the storage manager.
 * Then, unless the request suppresses events, lock events are published through
 * MetadataFieldTaskHelper. The events go out only after the locks are stored, so an exception from
 * the store sends none. A normal return always carries Boolean.TRUE.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLock;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLockStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LockAssetMetadataFieldsTask extends TeamsTask<Boolean> {
	private static final Log log = LogFactory.getLog(LockAssetMetadataFieldsTask.class);

	// --------------------------------------------------------------------------------------------------
	// Instance Variables.
	// --------------------------------------------------------------------------------------------------
	private AssetMetadataFieldLockStorageManager _lockStorageManager = new AssetMetadataFieldLockStorageManager();

	/**
	 * Assets to lock, crossed with each field id in the list below.
	 */
	private List<AssetIdentifier> _assetIdentifiers = null;
	private List<TeamsIdentifier> _metadataFields = null;


	// --------------------------------------------------------------------------------------------------
	// Constructor & methods.
	// --------------------------------------------------------------------------------------------------
	public LockAssetMetadataFieldsTask(List<AssetIdentifier> assetIdentifiers, List<TeamsIdentifier> metadataFields) {
		this._assetIdentifiers = assetIdentifiers;
		this._metadataFields = metadataFields;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Example: 2 assets and 3 fields give 6 locks; the third constructor argument is null for
		// each of them.
		List<AssetMetadataFieldLock> _locks = new LinkedList<AssetMetadataFieldLock>();
		for (AssetIdentifier assetId : _assetIdentifiers) {
			for (TeamsIdentifier fieldId : _metadataFields) {
				_locks.add(new AssetMetadataFieldLock(assetId, fieldId, null));
			}
		}
		
		_lockStorageManager.createLocks(_locks, request.getStorageContext(), session);
		
		// Events are skipped when the request suppresses them; the stored locks are kept either
		// way.
		if(!request.isEventSendingSuppressed()) {
			MetadataFieldTaskHelper.sendLockAssetMetadataFieldEvent(_assetIdentifiers, _metadataFields, session);
		}
		
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		result.setResultObject(Boolean.TRUE);
		return result;

	}

	/**
	 * The body is empty, so this task adds no checks of its own on the two lists before
	 * executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}
	
}
