/*
 * Returns the review job tasks that match a ReviewJobTaskRequestCriteria and, by default, fills in
 * their thumbnail content information. Validation requires at least one filter: a job id, a
 * non-empty task type list, or a participant user id. When a job id is given, the job must exist
 * before the task query runs. Thumbnails are filled in by PopulateReviewJobTaskThumbnailsTask,
 * with the tasks split between the caller's session and a proxy session according to each parent
 * job's review mode.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * RetrieveFacetFilteredTaskListTask - returns a ReviewJobTaskList object
 * containing the list of tasks matching the specified criteria.
 *
 */
public class RetrieveFacetFilteredTaskListTask extends TeamsTask<ReviewJobTaskList> {

    private static final Log log = LogFactory.getLog(RetrieveFacetFilteredTaskListTask.class);

    /**
     * query criteria object
     */
    private ReviewJobTaskRequestCriteria _criteria;

    /**
     * Controls retrieving/attaching thumbnail content info to ReviewJobTask
     * objects before returning them
     */
    private boolean _retrieveThumbnailContentInfo = true;

    /**
     * constructor for criteria object
     *
     * @param criteria
     */
    public RetrieveFacetFilteredTaskListTask(ReviewJobTaskRequestCriteria criteria) {
        _criteria = criteria;
    }

    @Override
    protected TaskResult<ReviewJobTaskList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");
        TaskResult<ReviewJobTaskList> result = new TaskResult<ReviewJobTaskList>();
        // Check whether Review Job exists in the system. If ReviewJobId is present
        // in the criteria
        if(_criteria.getReviewJobId() != null) {
            TeamsIdentifier reviewJobId = _criteria.getReviewJobId();
            ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobId, request.getStorageContext());
            if (reviewJob == null) {
                throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + reviewJobId.asString() + "]");
            }
        }
        // The whole criteria object goes to storage; the filtering happens there.
        ReviewJobTaskList taskListObject = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskList(_criteria, false, session, request.getStorageContext());
        List<ReviewJobTask> taskList = taskListObject.getReviewTaskList();

        // Skips the thumbnail step when the list is null or empty.
        if (taskList != null && !taskList.isEmpty() && _retrieveThumbnailContentInfo) {
            populateThumbnailContentInfo(taskList, session, request);
        }

        result.setResultObject(taskListObject);
        log.trace("<<executeTask()");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // check input parameters
        TeamsIdentifier reviewJobId = _criteria.getReviewJobId();
        List<ReviewJobTaskType> taskTypeList = _criteria.getTypeList();
        UserIdentifier userId = _criteria.getParticipantUserId();

        boolean taskTypeOk = taskTypeList != null && !taskTypeList.isEmpty();
        // Passes if any of the three filters is present. For example, a criteria with only a
        // participant user id is valid, while one with an empty type list and no ids fails with
        // the given message.
        super.assertParameter("Review Job Task Filter", reviewJobId != null || taskTypeOk || (userId != null), "Must provide a valid filter for retrieving review job tasks.");
    }

    /**
     * Add content thumbnails to all tasks in the list provided.
     *
     * @param taskList - Provides the tasks to populate
     * @param originalSession - Provides the session from submission
     * @param request
     * @throws BaseTeamsException
     */
    private void populateThumbnailContentInfo(List<ReviewJobTask> taskList, SecuritySession originalSession, TaskRequest request) throws BaseTeamsException {
        // Stays null until a lookup returns a proxy session; from then on, tasks are routed by
        // mode alone and no further lookups run.
        SecuritySession proxySession = null;
        List<ReviewJobTask> originalSessionTaskList = new ArrayList<ReviewJobTask>();
        List<ReviewJobTask> proxySessionTaskList = new ArrayList<ReviewJobTask>();

        // In strict mode only, every task uses the caller's session and no proxy session is
        // requested.
        if (ReviewJobUtils.isStrictModeOnly()) {
            originalSessionTaskList = taskList;
        } else {
            for (ReviewJobTask task : taskList) {
                if (proxySession == null) {
                    // Until a proxy session is found, each task triggers a lookup for its job's
                    // mode. If task 1 gets null it goes to the original list, and task 2 triggers
                    // another lookup. Once a proxy is returned, that task goes to the proxy list.
                    proxySession = ReviewJobUtils.getProxySecuritySession(task.getParentJobInfo().getMode(), request, originalSession);
                    if (proxySession != null) {
                        proxySessionTaskList.add(task);
                    } else {
                        originalSessionTaskList.add(task);
                    }
                } else {
                    // After the proxy is known, a null mode or STRICT_REVIEW_MODE keeps the task
                    // on the caller's session, and any other mode uses the proxy.
                    if (task.getParentJobInfo().getMode() == null || ReviewJobConstants.STRICT_REVIEW_MODE.equals(task.getParentJobInfo().getMode().getId())) {
                        originalSessionTaskList.add(task);
                    } else {
                        proxySessionTaskList.add(task);
                    }
                }
            }
        }

        // Each group is populated in its own task run under its own session, and an empty group is
        // skipped.
        if (!originalSessionTaskList.isEmpty()) {
            PopulateReviewJobTaskThumbnailsTask populateThumbnailTask = new PopulateReviewJobTaskThumbnailsTask(originalSessionTaskList);
            populateThumbnailTask.execute(request, originalSession);
        }

        if (!proxySessionTaskList.isEmpty()) {
            PopulateReviewJobTaskThumbnailsTask populateThumbnailTask = new PopulateReviewJobTaskThumbnailsTask(proxySessionTaskList);
            populateThumbnailTask.execute(request, proxySession);
        }
    }

}
