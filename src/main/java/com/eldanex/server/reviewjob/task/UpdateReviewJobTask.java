/*
 * Overwrites a review job's editable details with a ReviewJobEditData after checking that the job
 * exists and that the caller is its admin, then saves the job and returns its id.
 * validateRequestAndParameters requires the id, the edit data, and its name, due date, type,
 * priority, mode and enhanced-reviews values. executeTask records the due date before
 * mergeEditData copies the fields, so that the update event can report a changed due date.
 * mergeEditData calls validateReviewTypeSwitch only when the enhanced-reviews value differs, and
 * an exception there stops the task before the job is saved.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobEditData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Task which updates a review job's basic details
 */
public class UpdateReviewJobTask extends ReviewJobBaseTask<TeamsIdentifier>
{
    private static final Log log = LogFactory
            .getLog(UpdateReviewJobTask.class);

    private ReviewJobEditData _editData;
    private TeamsIdentifier _reviewJobId;

    public UpdateReviewJobTask(TeamsIdentifier reviewJobId,
            ReviewJobEditData editData)
    {
        _reviewJobId = reviewJobId;
        _editData = editData;
    }

    /**
     * @see com.eldanex.server.common.task.BaseTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>executeTask");
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();

        ReviewJob currentReviewJob = ReviewJobStorageManager.getInstance()
                .retrieveReviewJobById(_reviewJobId, request.getStorageContext());

        if (currentReviewJob == null)
            throw new BaseTeamsException("message.error.reviewjob.not-found",
                    null);

        // check the user is an admin
        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, currentReviewJob,
                session.getUserId());
        if (!isAdmin)
            throw new BaseTeamsException(
                    "message.error.reviewjob.not-authorized", null);

        // The due date is captured before the merge because mergeEditData replaces it on this same
        // object.
        Date currentDueDate = currentReviewJob.getDueDate();
        Integer currentStatus = 0;
        if (currentReviewJob.getStatus() != null)
            currentStatus = currentReviewJob.getStatus().getId();

        // merge in the edit data
        mergeEditData(currentReviewJob, session, request);

        // The save runs only after the merge and any enhanced-reviews checks have succeeded, so a
        // refused switch leaves storage unchanged.
        ReviewJobStorageManager.getInstance().updateReviewJob(currentReviewJob,
                request.getStorageContext());

        taskResult.setResultObject(currentReviewJob.getId());

        if (!request.isEventSendingSuppressed())
        {
            // The due-date entry is added only when both the old and new dates are non-null and
            // compareTo finds them different. For example, an old date followed by a later new
            // date adds "Review Job Due" with the formatted new date. Equal dates, or a job that
            // had no due date before, add nothing.
            List<NameValue> dataList = new ArrayList<NameValue>();
            // check due date
            if (currentDueDate != null
                    && currentReviewJob.getDueDate() != null
                    && currentReviewJob.getDueDate().compareTo(currentDueDate) != 0)
                dataList.add(new NameValue(
                        "Review Job Due",
                        formatDueDate(currentReviewJob.getDueDate())));
            // This entry names the caller, meaning the user who made the edit.
            dataList.add(new NameValue(
                    "_userIdKey",
                    session.getUserId().asString()));

            // raise the event
            String message = "A review Job has been updated.";
            raiseReviewJobEvent(session, WorkflowEvents.UPDATE_REVIEWJOB_EVENT_ID, currentReviewJob,
                    22, dataList, message);
        }

        log.trace("<<<ExecuteTask. UpdateReviewTask");
        return taskResult;
    }

    /**
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("reviewJobId", _reviewJobId);
        // The edit data is checked before the following lines call its getters.
        super.assertParameterNotNull("editData", _editData);
        super.assertParameterNotNull("name", _editData.getName());
        super.assertParameterNotNull("dueData", _editData.getDueDate());
        super.assertParameterNotNull("typeId", _editData.getTypeId());
        super.assertParameterNotNull("priorityId", _editData.getPriorityId());
        super.assertParameterNotNull("modeId", _editData.getModeId());
        super.assertParameterNotNull("enhancedReviews", _editData.getEnhancedReviews());
    }

    /**
     * Copies each edited field onto the loaded job in place. Fields that validation does not
     * require, such as description, folder id and thumbnail id, are copied even when null. Type,
     * priority and mode are changed by setting the id on the job's existing objects, so those
     * objects must already be present on the loaded job.
     */
    private void mergeEditData(ReviewJob currentReviewJob,
            SecuritySession session, TaskRequest request)
            throws BaseTeamsException
    {
        currentReviewJob.setName(_editData.getName());
        currentReviewJob.setDescription(_editData.getDescription());
        currentReviewJob.setFolderId(_editData.getFolderId());
        currentReviewJob.setDueDate(_editData.getDueDate());
        currentReviewJob.getType().setId(_editData.getTypeId());
        currentReviewJob.getPriority().setId(_editData.getPriorityId());
        currentReviewJob.getMode().setId(_editData.getModeId());

        // allow changing the closing comments if closed
        if (currentReviewJob.getCloseUserId() != null)
            currentReviewJob.setClosingComments(_editData.getClosingComments());

        currentReviewJob.setThumbnailOriginalId(_editData
                .getThumbnailOriginalId());
        currentReviewJob
                .setNotifyWhenNewAsset(_editData.getNotifyWhenNewAsset());
        currentReviewJob
                .setNotifyWhenNewVersion(_editData.getNotifyWhenNewVersion());
        currentReviewJob
                .setNotifyWhenTaskAssigned(_editData.getNotifyWhenTaskAssigned());
        currentReviewJob
                .setNotifyWhenTaskCompleted(_editData.getNotifyWhenTaskCompleted());

        // Delete rejected assets setting
        currentReviewJob
                .setDeleteRejectedAssets(_editData.getDeleteRejectedAssets());

        currentReviewJob
                .setUpdateApprovedAssetsWithStatus(_editData.getUpdateApprovedAssetsWithStatus());
        
        // The switch is validated before the flag is set, so validateReviewTypeSwitch still reads
        // the job's old value.
        if(_editData.getEnhancedReviews()!=currentReviewJob.getEnhancedReviews()){
            validateReviewTypeSwitch(currentReviewJob, session, request);
            currentReviewJob.setEnhancedReviews(_editData.getEnhancedReviews());
        }
    
    }
    
    /**
     * Validates the business logic around review type switches. Enhanced reviews can only be enabled if VIKI integration is enabled, and the review type cannot be changed once review/approval tasks have been started.
     * @param currentReviewJob Current ReviewJob
     * @param session Current session
     * @param request Current request
     * @throws BaseTeamsException
     */
    private void validateReviewTypeSwitch(ReviewJob currentReviewJob,
            SecuritySession session, TaskRequest request)
            throws BaseTeamsException
    {
        // This check fails only when the job does not currently have enhanced reviews and the
        // system setting is not "Y" in any case, with a default of "N". Turning enhanced reviews
        // off therefore never depends on the setting.
        if (!(currentReviewJob.getEnhancedReviews() || "Y".equalsIgnoreCase(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI",
                "CREATIVEREVIEW_ENABLED", "N")))) {
            throw new BaseTeamsException("message.error.reviewjob.invalid-enhanced-reviews", "Cannot enable enhanced reviews since VIKI integration not enabled.");
        }
        // This applies in both directions: once asset approvals exist for the job, any change of
        // the value is refused.
        if(ReviewJobStorageManager.getInstance().assetApprovalsExist(_reviewJobId, request.getStorageContext()))
            throw new BaseTeamsException("message.error.reviewjob.invalid-enhanced-reviews", "Cannot change enhanced reviews since review/approval tasks have been started.");
    }

}
