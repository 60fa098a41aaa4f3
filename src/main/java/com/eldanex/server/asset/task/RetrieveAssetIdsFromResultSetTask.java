/*
 * Packs a result-set lookup of asset identifiers into a task with two modes chosen at
 * construction: a start and end position, or an explicit array of positions. executeTask picks the
 * mode by whether the positions array is null, calls the matching AssetEntityStorageManager method
 * with the request's storage context and session, and returns the identifiers in a TaskResult.
 * Validation is a no-op, so the storage manager sees the values as given.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the set of assetids associated with a result set [in the specified range]
 *
 */
public final class RetrieveAssetIdsFromResultSetTask extends TeamsTask<AssetIdentifier[]>
{
    private static final Log log = LogFactory.getLog(RetrieveAssetIdsFromResultSetTask.class);
    private int _resultSetId;
    private int _startPosition;
    private int _endPosition;
    /**
     * Non-null only when built with the positions constructor, and it doubles as the mode flag; a
     * null array passed there selects the range path with both ends left at 0.
     */
    private int[] _positions;


    /**
     * Leaves _positions null, which sends executeTask down the range path.
     */
    public RetrieveAssetIdsFromResultSetTask(int resultSetId, int startPos, int endPos)
    {
        super();
        _resultSetId = resultSetId;
        _startPosition = startPos;
        _endPosition = endPos;
    }

    public RetrieveAssetIdsFromResultSetTask(int resultSetId, int[] positions)
    {
        super();
        _resultSetId = resultSetId;
        _positions = positions;
    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
        // no validation necessary
    }

    protected TaskResult<AssetIdentifier[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug( ">>executeTask()" );

        TaskResult<AssetIdentifier[]> result = new TaskResult<AssetIdentifier[]>();

        AssetIdentifier[] ids;
        if ( _positions != null)
        {
            ids = AssetEntityStorageManager.getInstance().retrieveAssetIdsFromResultSetForPositions(
                    _resultSetId,  _positions, request.getStorageContext(), session);
        }
        else
        {
            ids = AssetEntityStorageManager.getInstance().retrieveAssetIdsByPositionInResultSet(
                _resultSetId, _startPosition, _endPosition, request.getStorageContext(), session);
        }

        result.setResultObject(ids);

        log.debug( "<<executeTask()" );

        return result;
    }

}
