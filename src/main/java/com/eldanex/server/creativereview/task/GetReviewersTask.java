/*
 * Lists all reviewers of one review as Reviewer results, in the order the storage query gives for
 * the requested sort field and direction. Validation requires a review id and allows the sort
 * field to be null or one of four fixed names. Execution reads the reviewer records, then, only if
 * there is at least one, the role and status lookup lists, and maps each record with first-match
 * role lookup and a fallback status id. An empty review yields an empty list as the result object,
 * not null.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get a list reviewers in an existing review
 *
 */
public class GetReviewersTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(GetReviewersTask.class);
    private TeamsIdentifier _reviewId;
    /**
     * Passed unchanged to the storage query together with the direction flag; no sorting happens
     * in this class.
     */
    private String _sortField;
    private boolean _sortAscending;

    /**
     * Constructor
     */
    public GetReviewersTask(TeamsIdentifier creativeReviewId, String sortField, boolean sortAscending) {

        _reviewId = creativeReviewId;
        _sortField = sortField;
        _sortAscending = sortAscending;
    }

    /**
     * Validates request and parameters for this task.
     * @param request  TaskRequest sent to this task.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Only these four names are accepted as sort fields.
        String validFields[] = new String[]{"dueDate", "statusId", "fullName", "roleName"};
        super.assertParameterNotNull("creativeReviewId", _reviewId);

        // A null sort field skips the check and goes to the storage query as is; any other value
        // outside the four names is rejected through assertParameter with the message shown.
        if (_sortField != null) {
            super.assertParameter("sortField", Arrays.asList(validFields).contains(_sortField), "Invalid sort field specified.");
        }
    }

    /**
     * Main execution point for the task.
     * @param request
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected TaskResult<List<Reviewer>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        List<CreativeReviewUserEntity> reviewerEntityList = null;
        List<ReviewerRole> roleList = null;
        List<ReviewUserStatus> statusList = null;
        List<Reviewer> reviewerList = new ArrayList<Reviewer>();

        log.trace(">>>ExecuteTask. GetReviewersTask");
        TaskResult<List<Reviewer>> taskResult = new TaskResult<List<Reviewer>>();
        // Records are appended one by one to reviewerList below, so the result keeps this order;
        // for example, sorting by fullName with sortAscending false gives the result list in that
        // same descending order.
        reviewerEntityList = CreativeReviewStorageManager.getInstance().getReviewerList(_reviewId, _sortField, _sortAscending, request.getStorageContext());
        
        // The lookup lists are read only when there is a reviewer to map; for an empty review they
        // stay null, but the loop below then never runs, so they are never touched.
        if (reviewerEntityList.size() > 0) {

            roleList = CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());
            statusList = CreativeReviewStorageManager.getInstance().getReviewerStatusList(request.getStorageContext());
        }

        for (CreativeReviewUserEntity elem : reviewerEntityList) {

            Reviewer user = new Reviewer();
            user.setDueDate(elem.getDueDate());
            user.setUserId(elem.getUserId());
            user.setFullName(elem.getFullName());
            user.setIsAdministrator(elem.getIsAdmin());
            user.setFirstName(elem.getFirstName());
            user.setLastName(elem.getLastName());

                // The first role whose id matches the record's role id is assigned; with no match
                // the role type is left unset for this reviewer.
                for(ReviewerRole role : roleList) {
                    if(role.getRoleIdAsInteger().equals(elem.getRoleId())) {
                        user.setRoleType(role);
                        break;
                    }
                }

            // The status map is rebuilt from the same status list for every record, so each
            // reviewer resolves against identical contents; duplicate ids keep the later status.
            Map<Integer, ReviewUserStatus> reviewerStatusMap = new HashMap<Integer, ReviewUserStatus>();

            for(ReviewUserStatus reviewUserStatus : statusList) {

                reviewerStatusMap.put(reviewUserStatus.getId(), reviewUserStatus);
            }

            // Records without a stored status fall back to status id 1001; any id, stored or
            // fallback, absent from the map leaves the status type null.
            if (elem.getStatusId() != null) {
                user.setStatusType(reviewerStatusMap.get(elem.getStatusId()));
            } else {
                //Default status when none is stored
                user.setStatusType(reviewerStatusMap.get(1001));
            }

            reviewerList.add(user);
        }

        
        taskResult.setResultObject(reviewerList);
        log.trace("<<<ExecuteTask. GetReviewersTask");

        return taskResult;
    }
}
