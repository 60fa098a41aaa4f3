/*
 * Overwrites a review job task's name, description, due date, priority and thumbnail id from a
 * ReviewJobTaskEditData, saves the task and returns its id. executeTask loads the task, checks
 * that the caller is admin of the job the task belongs to, and notes the old due date. It then
 * merges, saves and, unless events are suppressed, raises a task update event.
 * validateRequestAndParameters requires the task id, the edit data, and its name, due date and
 * priority id. Description and thumbnail id may be null and are copied as given.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskEditData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Task which updates a review job task's basic details
 */
public class UpdateReviewJobTaskTask extends ReviewJobBaseTask<TeamsIdentifier>
{
    private static final Log log = LogFactory
            .getLog(UpdateReviewJobTaskTask.class);

    private ReviewJobTaskEditData _editData;
    private TeamsIdentifier _taskId;

    public UpdateReviewJobTaskTask(TeamsIdentifier reviewTaskId,
            ReviewJobTaskEditData editData)
    {
        _taskId = reviewTaskId;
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

        // The session is passed to the lookup. A null result ends the task with a not-found
        // exception.
        ReviewJobTask currentReviewJobTask = ReviewJobStorageManager
                .getInstance().retrieveReviewJobTaskById(_taskId, session,
                        request.getStorageContext());

        if (currentReviewJobTask == null)
            throw new BaseTeamsException(
                    "message.error.reviewjob.task.not-found", null);

        // check the user is an admin
        boolean isAdmin = ReviewJobUtils.isValidAdmin(request,
                currentReviewJobTask.getReviewJobId(), session.getUserId());
        // Admin rights come from the parent job, found through the task's review job id, not from
        // the task itself.
        if (!isAdmin)
            throw new BaseTeamsException(
                    "message.error.reviewjob.not-authorized", null);

        // The old due date is captured before mergeEditData replaces it on the same object.
        Date currentDueDate = currentReviewJobTask.getDueDate();
        Integer currentStatus = 0;
        if (currentReviewJobTask.getTaskStatus() != null)
            currentStatus = currentReviewJobTask.getTaskStatus().getId();

        // merge in the edit data
        mergeEditData(currentReviewJobTask);

        ReviewJobStorageManager.getInstance().updateReviewJobTask(
                currentReviewJobTask, request.getStorageContext());
        taskResult.setResultObject(currentReviewJobTask.getId());

        if (!request.isEventSendingSuppressed())
        {
            // The due-date entry follows the same rule as for jobs: both dates must be non-null
            // and differ for "Review Job Task Due" to be added.
            List<NameValue> dataList = new ArrayList<NameValue>();
            // check due date
            if (currentDueDate != null
                    && currentReviewJobTask.getDueDate() != null
                    && currentReviewJobTask.getDueDate().compareTo(currentDueDate) != 0)
                dataList.add(new NameValue(
                        "Review Job Task Due",
                        formatDueDate(currentReviewJobTask.getDueDate())));
            dataList.add(new NameValue(
                    "_userIdKey",
                    session.getUserId().asString()));

            // raise the event
            String message = "A review job task has been updated.";
            // The event is raised against the task rather than its parent job.
            raiseReviewJobTaskEvent(session,
                    WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID,
                    currentReviewJobTask, 22, dataList,
                    message);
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
        super.assertParameterNotNull("reviewJobTaskId", _taskId);
        // The edit data is checked before the following lines call its getters.
        super.assertParameterNotNull("editData", _editData);
        super.assertParameterNotNull("name", _editData.getName());
        super.assertParameterNotNull("dueDate", _editData.getDueDate());
        super.assertParameterNotNull("priorityId", _editData.getPriorityId());
    }

    private void mergeEditData(ReviewJobTask currentReviewTask)
    {
        currentReviewTask.setName(_editData.getName());
        currentReviewTask.setDescription(_editData.getDescription());
        currentReviewTask.setDueDate(_editData.getDueDate());
        // Priority is changed by setting the id on the task's existing priority object, so that
        // object must already be present on the loaded task.
        currentReviewTask.getPriority().setId(_editData.getPriorityId());
        currentReviewTask.setThumbnailOriginalId(_editData
                .getThumbnailOriginalId());
    }

}
