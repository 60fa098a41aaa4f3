/*
 * Removes assets from one review job, either from review-job entries supplied directly or from
 * asset ids and a selection context resolved against the job's stored entries. executeTask first
 * checks that the caller is an admin of the job, loads the job and switches to a proxy session
 * when one is returned. In id mode it expands the selection into _assetIdList and then replaces
 * _rvAssetList with the matching stored entries, so those two steps must run in that order. It
 * then deletes the entries from storage, strips the same ids from each task of the job, records
 * valid ids or per-asset errors, and raises a workflow event unless event sending is suppressed.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class RemoveAssetsFromReviewJobTask extends ReviewJobBaseTask<ReviewJobResult>
{
    private static final Log log = LogFactory.getLog(RemoveAssetsFromReviewJobTask.class);

    /**
     * Set directly by the first constructor or taken from the first supplied entry by the second;
     * a null value fails validation.
     */
    TeamsIdentifier _reviewJobId;
    List<AssetIdentifier> _assetIdList;
    /**
     * When null at execution, the task runs in id mode and this field is replaced by the entries
     * found in prv_loadReviewAssetList.
     */
    List<ReviewJobAssetEntity> _rvAssetList;
    SelectionContext _selection;

    public RemoveAssetsFromReviewJobTask(TeamsIdentifier reviewJobId, List<AssetIdentifier> assetIdList, SelectionContext selection)
    {
        _reviewJobId = reviewJobId;
        _assetIdList = assetIdList;
        _selection = selection;
    }

    /**
     * A null or empty list leaves _reviewJobId null, so validation rejects the task before
     * anything executes.
     */
    public RemoveAssetsFromReviewJobTask(List<ReviewJobAssetEntity> rvAssetList)
    {
        _rvAssetList = rvAssetList;
        if(_rvAssetList != null && !_rvAssetList.isEmpty())
            _reviewJobId = rvAssetList.get(0).getReviewJobId();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Review Job ID", _reviewJobId);
        // In id mode, at least one of the id list or the selection must be given, and an explicit
        // id list must not be empty.
        if (_rvAssetList == null)
        {
            super.assertParameter("Asset ID List", _selection != null || _assetIdList != null,
                    "Asset ID List or Selection Context must be specified for remove operation.");

            if(_assetIdList != null)
                super.assertListNotEmpty("Asset ID List", _assetIdList);
        } else
        {
            // Every supplied entry must carry the job id taken from the first entry, because the
            // later storage and task cleanup use that single job id.
            for (ReviewJobAssetEntity entity : _rvAssetList)
            {
                super.assertParameter("Review Job ID", entity.getReviewJobId()
                        .equalsId(_reviewJobId),
                        "All assets must belong to the same Review Job.");
            }
        }
    }

    @Override
    protected TaskResult<ReviewJobResult> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. RemoveAssetsFromReviewJobTask");
        TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
        ReviewJobResult rvResult = new ReviewJobResult();
        ReviewJob reviewJob = null;
        
        // The admin check uses the requested job id before the job itself is looked up, so an
        // unknown id is checked here first.
        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, _reviewJobId, session.getUserId());
        if(!isAdmin)
            throw new BaseTeamsException("message.error.reviewjob.not-authorized",
                    null);
        
        SecuritySession activeSession = session; // default
        if (_reviewJobId != null)
        {
            reviewJob = ReviewJobStorageManager.getInstance()
                    .retrieveReviewJobById(_reviewJobId, request.getStorageContext());
            if(reviewJob == null)
            {
                log.warn("An invalid review job id specified:" + _reviewJobId);
                super.assertParameter("Review Job ID", reviewJob != null, "Invalid Review Job ID specified.");
            }
            
            // The proxy session, when present, is used for selection expansion and asset
            // retrieval; the caller's own session is still the one passed to the event.
            SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);
            if(proxySession != null)
                activeSession = proxySession;
        }

        // Collects the identifiers removed from the job's tasks and reported as valid; id mode
        // fills it from each matched asset's id, and entity mode fills it below from original ids.
        List<TeamsIdentifier> deleteIdList = new ArrayList<TeamsIdentifier>();
        if (_rvAssetList == null)
        {
            prv_expandSelectionContext(request, activeSession);
            prv_loadReviewAssetList(rvResult, deleteIdList, request, activeSession);
        }

        // Reached when nothing matched in id mode or an empty list was supplied; an explicit id
        // list gives a not-found error, while a selection-only request fails on the assertions
        // below.
        if(_rvAssetList == null || _rvAssetList.isEmpty())
        {
            if(_assetIdList != null)
                throw new BaseTeamsException("message.error.reviewjob.asset.not-found",
                    null);
            
            super.assertParameterNotNull("Review Job Asset List", _rvAssetList);
            super.assertListNotEmpty("Review Job Asset List", _rvAssetList);
        }
        
        // In id mode this list is already filled for every matched entry, so only entity mode
        // reaches the loop.
        if (deleteIdList.isEmpty())
        {
            for (ReviewJobAssetEntity rvAsset : _rvAssetList)
            {
                deleteIdList.add(rvAsset.getOriginalId());
            }
        }

        // Task cleanup and the valid id list run only after the storage removal succeeds; any
        // exception instead marks every entry with a database error and is not rethrown.
        try
        {
            ReviewJobStorageManager.getInstance().removeAssetsFromReviewJob(
                    _rvAssetList,
                    request.getStorageContext());

            prv_removeAssetsFromTasks(deleteIdList, request);
            rvResult.setValidIdList(deleteIdList);

        } catch (Exception e)
        {
            for (ReviewJobAssetEntity elem : _rvAssetList)
            {
                rvResult.appendError(
                        elem.getOriginalId(),
                        ReviewJobConstants.ERROR.DATABASE_ERROR);
            }
        }
        
        if(reviewJob != null)
            rvResult.setReviewJob(reviewJob);
        
        result.setResultObject(rvResult);
        
        // The event lists the original id of every entry in _rvAssetList, whether or not the
        // removal succeeded.
        if (!request.isEventSendingSuppressed())
        {
            List<NameValue> dataList = new ArrayList<NameValue>();
            String message = "Assets have been removed from a Review Job.";
            for (ReviewJobAssetEntity asset : _rvAssetList)
            {
                dataList.add(new NameValue("Asset Id", asset.getOriginalId()
                        .asString()));
            }
            super.raiseReviewJobEvent(
                    session,
                    WorkflowEvents.REMOVE_ASSETS_FROM_REVIEWJOB_EVENT_ID,
                    reviewJob,
                    22,
                    dataList,
                    message);
        }
        
        log.trace("<<<ExecuteTask. RemoveAssetsFromReviewJobTask");
        return result;
    }

    /**
     * Matches each retrieved asset to the job's stored entry with the same original id and the
     * same version, taking the first match. For example, if the asset has original id X at version
     * 2 and the job holds X at versions 1 and 2, the version 2 entry is chosen; if the job holds
     * only X at version 1, the asset gets a NOT_REVIEW_MEMBER error keyed by its entity id.
     */
    private void prv_loadReviewAssetList(ReviewJobResult result,
            List<TeamsIdentifier> deleteIdList, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        AssetEntity[] assetEntityList = null;

        log.debug("Loading assets...");
        RetrieveAssetsTask task = new RetrieveAssetsTask(_assetIdList);
        TaskResult<AssetEntity[]> assetResult = task.execute(request, session);
        assetEntityList = assetResult.getResultObject();
        log.debug("Assets loaded....");

        List<ReviewJobAssetEntity> exstgElements = ReviewJobStorageManager.getInstance()
                .retrieveAssetsByReviewJobId(_reviewJobId, request.getStorageContext());

        // From here on _rvAssetList is non-null even when nothing matched, which the empty-list
        // check in executeTask relies on.
        _rvAssetList = new ArrayList<ReviewJobAssetEntity>();

        for (int i = 0; i < assetEntityList.length; i++)
        {
            AssetEntity entity = assetEntityList[i];
            TeamsIdentifier originalId = entity.getOriginalUoiId();
            int version = entity.getAsset().getVersion();
            boolean alreadyExists = false;

            TeamsIdentifier xstgOriginalId;
            int xstgVersion;
            if (exstgElements != null && !exstgElements.isEmpty())
            {
                for (ReviewJobAssetEntity rvAsset : exstgElements)
                {
                    xstgOriginalId = rvAsset.getOriginalId();
                    xstgVersion = rvAsset.getVersion();
                    if (originalId.equals(xstgOriginalId) && version == xstgVersion)
                    {
                        alreadyExists = true;
                        _rvAssetList.add(rvAsset);
                        deleteIdList.addAll(entity.getAsset().getAssetId()
                                .asTeamsIdList());
                        break;
                    }
                }
            }
            if (!alreadyExists)
            {
                result.appendError(
                        entity.getEntityId(),
                        ReviewJobConstants.ERROR.NOT_REVIEW_MEMBER);
            }
        }

    }

    /**
     * For each task of the job, keeps only those of the task's asset original ids that appear in
     * deleteIdList and removes them from that task.
     */
    private void prv_removeAssetsFromTasks(List<TeamsIdentifier> deleteIdList,
            TaskRequest request) throws BaseTeamsException
    {
        List<TeamsIdentifier> taskDeleteIds;

        List<TeamsIdentifier> taskIdList = ReviewJobStorageManager.getInstance()
                .retrieveReviewJobTaskIdsByJobId(_reviewJobId, request.getStorageContext());

        // A job with no tasks needs no cleanup.
        if (null == taskIdList || taskIdList.isEmpty())
        {
            // not associated with any review job task, so return
            return;
        }

        List<TeamsIdentifier> exstgElements;

        taskDeleteIds = new ArrayList<TeamsIdentifier>();

        for (TeamsIdentifier taskId : taskIdList)
        {
            exstgElements = ReviewJobStorageManager.getInstance()
                    .retrieveAssetOriginalIdsForTask(taskId, request.getStorageContext());
            if (exstgElements == null || exstgElements.isEmpty())
                continue;

            // One list is reused across tasks, so it is cleared before each task; the removal call
            // is made even when the intersection is empty.
            taskDeleteIds.clear();
            for (TeamsIdentifier originalId : exstgElements)
            {
                if (deleteIdList.contains(originalId))
                {
                    taskDeleteIds.add(originalId);
                }
            }
            
            ReviewJobStorageManager.getInstance().removeAssetsFromReviewJobTask(
                    taskId,
                    taskDeleteIds, request.getStorageContext());
        }

    }

    /**
     * Appends the ids produced by the selection context to _assetIdList and creates the list when
     * it is null, so explicit ids and selected ids are combined.
     */
    private void prv_expandSelectionContext(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        if(_selection == null)
            return;
        
        SelectionContextTask selConTask = new SelectionContextTask(_selection);
        // run the task passing the request and the selection context session
        List<TeamsIdentifier> assetIds = (List) selConTask.execute(request, session)
                .getResultObject();
        // When the selection returns no assets, the request can continue only if an explicit id
        // list was also given; otherwise the assertion below fails.
        if (assetIds != null && assetIds.size() > 0)
        {            
            if (_assetIdList == null)
            {
                _assetIdList = new ArrayList<AssetIdentifier>();
            }

            for (TeamsIdentifier id : assetIds)
            {
                _assetIdList.add(new AssetIdentifier(id.asString()));
            }
        } else
        {
            log.warn("The selection context doesn't return any assets to remove from the reviewJob with id:"
                    + _reviewJobId);
            super.assertParameterNotNull("Asset ID list", _assetIdList);
        }
    }
}
