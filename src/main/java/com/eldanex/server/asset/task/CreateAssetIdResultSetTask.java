/*
 * Builds a search result from a fixed set of asset ids by delegating to
 * CreateSearchResultWithIdsTask and returns that task's result, whose result object is the new
 * result's id. An unsuccessful result is turned into an exception instead of being returned.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.task.CreateSearchResultWithIdsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a search result of assets for display to a user.
 *
 */
public final class CreateAssetIdResultSetTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(CreateAssetIdResultSetTask.class);
    private AssetIdentifier[] _assetIds;

    public CreateAssetIdResultSetTask(AssetIdentifier[] assetIds)
    {
        this.setAssetIds(assetIds);
    }


    @Override

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        TaskResult<TeamsNumberIdentifier> result =
            new CreateSearchResultWithIdsTask(_assetIds).execute(request, session);

        // Failure becomes a BaseTeamsException with the default error key, so callers never
        // receive an unsuccessful result from this task.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to create asset result set");
        }

        if (log.isDebugEnabled())
        {
            TeamsNumberIdentifier resultId = result.getResultObject();
            log.debug("Result id is " + resultId);
        }

        return result;
    }

    /**
     * No checks are made, so a null id array is passed on to the search task unchanged.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
    {}

    /**
     * Also used by the constructor; calling it later replaces the ids used by the next execution.
     */
    public void setAssetIds(AssetIdentifier[] assetIds)
    {
        this._assetIds = assetIds;
    }

}
