/*
 * Builds one page of creative reviews for a user. The storage manager first returns the
 * identifiers that match the admin, role, status and task-status filters, the two sort criteria
 * and the paging settings. The full review entities for those identifiers are then loaded and
 * copied into CreativeReview objects. Numeric status, priority, type and mode values are resolved
 * against lookup lists read once per call, and when requested, the session user's own reviewer row
 * is attached. The page comes back as a ReviewList whose CollectionSummary holds the offset, the
 * limit, the identifier count and the number of reviews actually built.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.creativereview.ReviewList;
import com.eldanex.creativereview.ReviewMode;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve review list. The caller can provide sort criteria for
 * tasks and reviews separately
 *
 */
public class RetrieveReviewsTask extends TeamsTask<ReviewList>
{
    private static final Log log = LogFactory.getLog(RetrieveReviewsTask.class);
    private UserIdentifier _userId;
    private TeamsNumberIdentifier _role;
    private TeamsNumberIdentifier _status;
    private CreativeReviewConstants.TASK_STATUS_FILTER _taskStatusFilter;
    /**
     * The review sort and the task sort are kept as separate criteria, and both go to the storage
     * query unchanged.
     */
    private CreativeReviewSortCriteria _sortCriteriaForReview;
    private CreativeReviewSortCriteria _sortCriteriaForTask;
    private CreativeReviewConstants.ADMIN_FILTER _adminFilter;
    /**
     * Passed to the storage query and recorded as the summary offset.
     */
    private int _startIndex;
    /**
     * Passed to the storage query and recorded as the summary limit. A value of zero or less still
     * runs the identifier query but skips loading entities and attaching reviews.
     */
    private int _count;
    /**
     * Only CURRENT attaches a reviewer entry to each review. Any other value, including null,
     * leaves every review with an empty reviewer list, because the check uses == and cannot throw.
     */
    private CreativeReviewConstants.REVIEWER_RETRIEVAL _reviewerFlag;
    // set to true by default
    private boolean _showReviewCompleted = true;
    private boolean _showTaskCompleted = true;

    /**
     * Stores every argument as given. The userStatus argument becomes the task-status filter, and
     * no argument is checked here.
     */
    public RetrieveReviewsTask(UserIdentifier userId,
                               CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFlag, CreativeReviewConstants.ADMIN_FILTER adminFilter,
                               TeamsNumberIdentifier role, TeamsNumberIdentifier status,
                               CreativeReviewConstants.TASK_STATUS_FILTER userStatus, CreativeReviewSortCriteria sortCriteriaForReview,
                               CreativeReviewSortCriteria sortCriteriaForTask,
                               boolean showCompletedReviews, boolean showCompletedTasks, int startIndex, int count)
    {
        _userId = userId;
        _reviewerFlag = reviewerFlag;
        _adminFilter = adminFilter;
        _role = role;
        _status = status;
        _taskStatusFilter = userStatus;
        _sortCriteriaForReview = sortCriteriaForReview;
        _sortCriteriaForTask = sortCriteriaForTask;
        _showReviewCompleted = showCompletedReviews;
        _showTaskCompleted = showCompletedTasks;
        _startIndex = startIndex;
        _count = count;
    }

    @Override
    protected TaskResult<ReviewList> executeTask(TaskRequest request,
                                                 SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. RetrieveReviewsTask");

        List<CreativeReview> result = new ArrayList<CreativeReview>();
        List<CreativeReviewEntity> entities=null;

        List<ReviewPriority> priorityList=null;
        List<ReviewStatus> statusList=null;
        List<ReviewUserStatus> userStatusList=null;
        List<ReviewType> typeList=null;
        List<ReviewerRole> roleList=null;
        List<ReviewMode> modeList=null;

        // The returned map supplies the total-item count, and the same map is later handed to
        // retrieveReviewsByIds to load the page's entities.
        Map<TeamsIdentifier, String> creativeReviewIds = CreativeReviewStorageManager.getInstance().
            retrieveReviews(_userId,
                            _adminFilter,
                            _role,
                            _status,
                            _taskStatusFilter,
                            _sortCriteriaForReview,
                            _sortCriteriaForTask,
                            _startIndex,
                            _count,
                            _showReviewCompleted,
                            _showTaskCompleted,
                            request.getStorageContext(),
                            session
                    );

        CollectionSummary collectionMetadata = new CollectionSummary();
        
        collectionMetadata.setOffset(_startIndex);
        
        collectionMetadata.setLimit(_count);
        
        // The total is the size of the identifier map returned for these filters and paging
        // values. For example, startIndex 20 and count 10 with ten identifiers returned gives
        // offset 20, limit 10 and total 10.
        collectionMetadata.setTotalNumberOfItems(creativeReviewIds.size());

        if (_count > 0)
        {
            // Entities are read with the session user's id, not _userId, which only drives the
            // identifier query.
            entities = CreativeReviewStorageManager.getInstance().retrieveReviewsByIds(creativeReviewIds,
                                                                                       session.getUserId(),
                                                                                       request.getStorageContext());
            // Lookup lists load only when at least one entity exists. With none they stay null,
            // which the loop below never touches because it then runs zero times.
            if(entities.size()>0)
            {
                priorityList = CreativeReviewStorageManager.getInstance().
                    getPriorityList(request.getStorageContext());

                statusList=CreativeReviewStorageManager.getInstance().getStatusList(request.getStorageContext());

                userStatusList=CreativeReviewStorageManager.getInstance().getReviewerStatusList(request.getStorageContext());

                typeList=CreativeReviewStorageManager.getInstance().getReviewTypeList(request.getStorageContext());

                roleList=CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());

                modeList=CreativeReviewStorageManager.getInstance().getReviewModeList(request.getStorageContext());
            }

            for(CreativeReviewEntity entity:entities)
            {
                CreativeReview review = new CreativeReview();

                // Every scalar field and lookup id is read from the nested job entity, not from
                // the outer CreativeReviewEntity.
                CreativeReviewJobEntity ele = entity.getCreativeReview();

                review.setId(ele.getId());

                review.setCreated(ele.getCreated());

                review.setOwnerUserId(ele.getOwnerUserId());

                review.setInitiatorName(ele.getInitiatorName());

                review.setCloseUserId(ele.getCloseUserId());

                review.setClosingComments(ele.getClosingComments());

                review.setCompleted(ele.getCompleted());

                review.setDeleted(ele.getDeleted());

                review.setDeleteUserId(ele.getDeleteUserId());

                review.setDescription(ele.getDescription());

                review.setName(ele.getName());

                review.setDueDate(ele.getDueDate());

                review.setFolderName(ele.getFolderName());

                review.setIsDeleted(ele.getIsDeleted());

                review.setReviewItemId(ele.getReviewItemId());

                review.setStarted(ele.getStarted());

                review.setStartedUser(ele.getStartedUser());

                review.setStartUserId(ele.getStartUserId());

                //Copy Review's Status

                for(ReviewStatus status:statusList)
                {
                    // This is a linear search by id in which the first match wins and ends the
                    // loop. If nothing matches, the status stays unset on the review, and the same
                    // holds for priority, type and mode below.
                    if(status.getId().equals(ele.getStatus()))
                    {
                        review.setStatus(status);
                        break;
                    }
                }

                for(ReviewPriority priority:priorityList)
                {
                    if(priority.getId().equals(ele.getPriority()))
                    {
                        review.setPriority(priority);
                        break;
                    }
                }

                for(ReviewType type :typeList)
                {
                    if(type.getId().equals(ele.getType()))
                    {
                        review.setType(type);
                        break;
                    }
                }

                for(ReviewMode mode :modeList)
                {
                    if(mode.getId().equals(ele.getMode()))
                    {
                        review.setMode(mode);
                        break;
                    }
                }

                List<Reviewer> reviewers = new ArrayList<Reviewer>();

                // Only this branch adds to the reviewer list. The entry describes the caller's own
                // assignment, not every reviewer on the review.
                if(_reviewerFlag==CreativeReviewConstants.REVIEWER_RETRIEVAL.CURRENT)
                {
                    Reviewer reviewer = new Reviewer();

                    // Looks up one reviewer row by review id and session user id, so the result
                    // depends on who is calling, even when _userId names someone else.
                    CreativeReviewUserEntity user=CreativeReviewStorageManager.getInstance().getReviewer(ele.getId(),
                                                                                                         session.getUserId(),request.getStorageContext());

                    // A session user who is not a reviewer on this review gets no reviewer entry.
                    if(user!=null)
                    {
                    reviewer.setDueDate(user.getDueDate());

                    reviewer.setFullName(user.getFullName());

                    reviewer.setIsAdministrator(user.getIsAdmin());

                    reviewer.setUserId(user.getUserId());

                    reviewer.setFirstName(user.getFirstName());

                    reviewer.setLastName(user.getLastName());

                    for(ReviewerRole role: roleList)
                    {
                        // Roles are compared through their integer id form, unlike the other
                        // lookups, which compare getId directly. When no role matches, the role
                        // type is left unset.
                        if(role.getRoleIdAsInteger().equals(user.getRoleId()))
                        {
                            reviewer.setRoleType(role);
                            break;
                        }
                    }

                    // Reviewer status is resolved against the reviewer-status list, not the
                    // review-status list used for the review itself.
                    for(ReviewUserStatus status:userStatusList)
                    {
                        if(status.getId().equals(user.getStatusId()))
                        {
                            reviewer.setStatusType(status);
                            break;
                        }
                    }

                    reviewers.add(reviewer);
                    }
                }

                // The list is set even when empty, so a review with no matching reviewer carries
                // an empty list rather than a missing one.
                review.setReviewers(reviewers);

                result.add(review);
            }
        }

        ReviewList reviewArray = new ReviewList();

        // This repeats the earlier positive-count guard. With a count of zero or less, setReviews
        // is skipped and the ReviewList keeps whatever it holds by default.
        if (_count > 0)
        {
            reviewArray.setReviews(result);
        }

        reviewArray.setReviewCollectionSummary(collectionMetadata);
        
        // The actual count is the number of reviews built, which can be below the limit, and a
        // null review list counts as zero. For example, limit 10 with seven entities loaded gives
        // an actual count of 7 against a total equal to the identifier map size.
        if(reviewArray.getReviews()!=null)
        {
        		collectionMetadata.setActualCountOfItems(reviewArray.getReviews().size());
        }
        else
        {
        		collectionMetadata.setActualCountOfItems(0);
        }

        TaskResult<ReviewList> r = new TaskResult<ReviewList>();

        // Only the result object is set on the TaskResult. Failures reach the caller as
        // BaseTeamsException rather than through the result.
        r.setResultObject(reviewArray);

        log.trace("<<<ExecuteTask. RetrieveReviewsTask");

        return r;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session) throws BaseTeamsException
    {
        // Only the admin filter is required. Null role, status, task-status filter, sort criteria
        // or reviewer flag reach the query or the loop unchecked.
        super.assertParameterNotNull("adminFilter", _adminFilter);
    }
}
