package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ReviewJobBaseTask
 * 
 * Abstract class that adds some generic review job functionality to the base class.
 */
public abstract class ReviewJobBaseTask<ResultType> extends TeamsTask<ResultType>{

    /**
     * Raises an event related to a review job.
     * @param session Security session to use.
     * @param eventId Defines the nature of the event.
     * @param reviewJob Job related to the event
     * @param message description of the event.
     */
    protected void raiseReviewJobEvent(SecuritySession session,
            TeamsIdentifier eventId, ReviewJob reviewJob, int eventComponentId, List<NameValue> dataList, String message) throws BaseTeamsException {
        
        // The event is built with the fixed component id 22; the eventComponentId parameter does
        // not affect it.
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 22, eventId);

        // dataList is modified in place, so the caller's list gains the current user entry.
        dataList.add(new NameValue("Review Job Current User Id", session.getUserId().asString()));
        event.setObjectData(reviewJob.getId().asString(), reviewJob.getName(), "REVIEWJOB");
        event.setData(dataList);
        event.setMessage(message);
        EventPublisher.sendTeamsEvent(event, true, session);
    }

    /**
     * Raises an event related to a review job task.
     * @param session Security session to use.
     * @param eventId Defines the nature of the event.
     * @param reviewJobTask Task related to the event
     * @param message description of the event.
     */
    protected void raiseReviewJobTaskEvent(SecuritySession session,
            TeamsIdentifier eventId, ReviewJobTask reviewJobTask, int eventComponentId, List<NameValue> dataList, String message) throws BaseTeamsException {
        
        // This also uses 22 whatever eventComponentId is passed, and it appends the job id and
        // user id to the caller's dataList.
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 22, eventId);

        dataList.add(new NameValue("Review Job Id For Task", reviewJobTask.getReviewJobId().asString()));
        dataList.add(new NameValue("Review Job Current User Id", session.getUserId().asString()));
        event.setObjectData(reviewJobTask.getId().asString(), reviewJobTask.getName(), "REVIEWJOBTASK");
        event.setData(dataList);
        event.setMessage(message);
        EventPublisher.sendTeamsEvent(event, true, session);
    }

    /**
     * Raises an event related to a review job task, unless the request suppresses event sending.
     */
    protected void raiseReviewJobTaskEvent(SecuritySession session,
            TeamsIdentifier eventId, ReviewJobTask reviewJobTask, int eventComponentId, List<NameValue> dataList, String message,
            TaskRequest request) throws BaseTeamsException {
        if (request != null && request.isEventSendingSuppressed()) {
            return;
        }
        raiseReviewJobTaskEvent(session, eventId, reviewJobTask, eventComponentId, dataList, message);
    }
    
    /**
     * Helper method for formatting date to be included in message.
     */
    protected String formatDueDate(Date dueDate) {
        
        String dateString = null;
        if (dueDate != null) {
            // The date pattern comes from the server preference and falls back to MM/dd/yyyy. A
            // new SimpleDateFormat is built per call, since that class is not thread-safe.
            String system_Date_Format = Preferences.getPreference(
                    "COMMON",
                    "SERVER",
                    "JDK_DISPLAY_DATE_FMT",
                    "MM/dd/yyyy");

            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
            dateString = sdf.format(dueDate);
        }
        
        // A null due date gives an empty string, never null, so it can go straight into event
        // data.
        return dateString != null ? dateString : "";
    }

    /**
     * Returns true if all the tasks for the associated review job are completed.
     */
    protected boolean allTasksCompleted(TeamsIdentifier reviewJobId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        boolean allTasksComplete = true;
        
        ReviewJobTaskRequestCriteria requestCriteria = new ReviewJobTaskRequestCriteria();
        requestCriteria.setReviewJobId(reviewJobId);
        
        List<ReviewJobTaskStatus> statusList = new ArrayList<ReviewJobTaskStatus>();
        // Statuses 1000, 1001 and 1002 are treated as not complete. The job counts as finished
        // when no task has any of them, which also holds for a job with no tasks.
        statusList.add(createTaskStatusObject(1000));
        statusList.add(createTaskStatusObject(1001));
        statusList.add(createTaskStatusObject(1002));
        
        requestCriteria.setStatusList(statusList);
        
        // Retrieve summary information for review job tasks when all of the following are true:
        // 1) Job id matches the passed value
        // 2) Status is one of the statuses listed above
        ReviewJobTaskList taskListObject = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskList(requestCriteria, true, session, request.getStorageContext());
        // Only the summary total is used; passing true to the lookup asks for summary information,
        // not full task objects.
        if(taskListObject.getCollectionSummary().getTotalNumberOfItems() > 0) {
            allTasksComplete = false;
        }

        return allTasksComplete;
    }

    /**
     * Helper method that creates a review job task status object.
     */
    protected ReviewJobTaskStatus createTaskStatusObject(int taskStatusId) {
        ReviewJobTaskStatus taskStatus = new ReviewJobTaskStatus();
        taskStatus.setId(taskStatusId);
        return taskStatus;
    }

}
