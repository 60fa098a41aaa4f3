package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LockUtil;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;

/**
 * Provided to meet the Legacy Agent's requirement for locking an asset and it's content.
 * In 1.X the definition of 'asset' was conflated to be total the asset plus it's
 * content. This task will lock both aspects.
 * 
 * The output is a StatMsg. In the Legacy Agent, a "StatMsg" value of null is used to
 * determine whether or not the operation was successful - null is success
 * "a value that is actually an msg" is failure
 * 
 * If the task should fail to find the asset in question, then the resulting StatMsg will
 * have it's severity as 5
 * 
 */
public final class LegacyLockAssetAndContentTask extends TeamsTask
{
    /**
     * Shared by every instance of the task, since the logger is static.
     */
    private static final Log log = LogFactory.getLog(LegacyLockAssetAndContentTask.class);

    private String _assetId;

    /**
     * Construct the instance for the given asset
     */
    public LegacyLockAssetAndContentTask(String assetId)
    {
        setAssetId(assetId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
    {
        // nothing to validate.
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>executeTask()");

        // The raw id is wrapped as given; whether it resolves to an asset only shows up when the
        // retrieve runs.
        AssetIdentifier id = new AssetIdentifier(_assetId);

        TaskResult result = new TaskResult();
        StatMsg stat = null;

        // do the data load first

        RetrieveAssetTask rat = new RetrieveAssetTask(id);
        result = rat.execute(request, session);

        // A failed load ends the task here with result code 2 and a severity 5 StatMsg, and
        // nothing gets locked.
        if (result.isResultSuccessful() == false)
        {
            // asset didn't load - nothing to do here.
            String msg = new StringBuffer("Asset ").append(id).append(
                    " was not found.").toString();
            log.info(msg);

            stat = new StatMsg(msg, 5);
            result.getResultDetails().setResultCode(2);
            result.setResultObject(stat);
            return result;
        }

        // Safe to cast only because the retrieve succeeded and returns the asset entity as its
        // result object.
        AssetEntity toLock = (AssetEntity) result.getResultObject();

        log.debug("asset loaded.");

        // first lock the asset itself
        stat = LockUtil.lockAsset(toLock, request, session);

        // A non-null StatMsg from LockUtil means the asset lock failed; it is handed back
        // unchanged as the result object.
        if (stat != null)
        {
            // a locking failure of any kind is fatal
            log.info("Lock failed.");

            result.getResultDetails().setResultCode(2);
            result.setResultObject(stat);
            return result;
        }

        // we got to lock the asset, now lock the content,
        LockAssetContentTask coreTask = new LockAssetContentTask(toLock
                .asArray());
        // we tell the overall wrapper to ignore the errors, so that we can use the returned value to give use the correct error code
        request.addExecutionOptions(new TaskExecutionOptions(request
                .getBulkErrorHandlingAction(), true, false));
        // The added options make the wrapper ignore bulk errors, so the content lock reports its
        // failure in res rather than throwing. The outcome is then turned into a StatMsg.
        TaskResult res = coreTask.execute(request, session);
        // Takes the options just added back off the shared request, so later tasks run with the
        // caller's own error handling.
        request.removeExecutionOptions();

        // see what happened
        stat = LockUtil.buildStatMsgFromLockResult(res);
        // A null stat here means the asset and its content are both locked. Unlike the earlier
        // failure paths, no result code is set on this path.
        result.setResultObject(stat);

        log.debug("<<executeTask()");

        return result;
    }

    /**
     * @param assetId
     *            The assetId to set.
     */
    public void setAssetId(String assetId)
    {
        _assetId = assetId;
    }

}
