/*
 * Removes field-level metadata locks for every pairing of the given assets with the given metadata
 * field ids, then announces the unlock unless the request suppresses events. executeTask builds
 * one lock object per asset and field pair and passes the whole batch to the lock storage manager
 * in a single call. It then optionally sends the event and reports TRUE.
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

/**
 * <p>Unlocks asset metadata fields.</p> 
 */
public class UnlockAssetMetadataFieldsTask extends TeamsTask<Boolean> {

    private static final Log log = LogFactory.getLog(UnlockAssetMetadataFieldsTask.class);

    /**
     * Each task instance creates its own lock storage manager instead of sharing one.
     */
    private AssetMetadataFieldLockStorageManager _lockStorageManager = new AssetMetadataFieldLockStorageManager();

    private List<AssetIdentifier> _assetIdentifiers = null;
    private List<TeamsIdentifier> _metadataFields = null;

    /**
     * Constructs a new UnlockAssetMetadataFieldsTask.
     * @param assetIdentifiers the asset identifiers
     * @param metadataFields the metadata field teams ids
     */
    public UnlockAssetMetadataFieldsTask(List<AssetIdentifier> assetIdentifiers, List<TeamsIdentifier> metadataFields) {
        super();
        _assetIdentifiers = assetIdentifiers;
        _metadataFields = metadataFields;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) 
        throws BaseTeamsException {

        // Builds the cross product of the two lists, so 2 assets and 3 fields give 6 locks, and an
        // empty list on either side gives none.
        List<AssetMetadataFieldLock> _locks = new LinkedList<AssetMetadataFieldLock>();
        for(AssetIdentifier assetId: _assetIdentifiers) {
        	for(TeamsIdentifier fieldId : _metadataFields) {
        		// The third constructor argument is left null here; only the asset and field are
        		// filled in.
        		_locks.add(new AssetMetadataFieldLock(assetId, fieldId, null));
        	}
        }
        
       // The event below is sent only after this call returns, so if the unlock throws, no event
       // goes out.
       _lockStorageManager.unlock(_locks, request.getStorageContext(), session);
        //Send the unlock update event...
    	if(!request.isEventSendingSuppressed()) {
    		// The event carries the original asset and field lists, not the lock objects built
    		// above.
    		MetadataFieldTaskHelper.sendUnlockAssetMetadataFieldEvent(_assetIdentifiers, _metadataFields, session);
    	}
        TaskResult<Boolean> result = new TaskResult<Boolean>();
        // A result is only reached on success, and it is always TRUE; failures surface as
        // exceptions instead.
        result.setResultObject(Boolean.TRUE);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException {
    }

}
