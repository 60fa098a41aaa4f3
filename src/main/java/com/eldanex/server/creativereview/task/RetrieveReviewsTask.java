/*
 * Turns a set of review filters into one page of creative reviews with paging metadata. Either
 * constructor fills a shared criteria object. executeTask first asks the storage manager for
 * review ids using the caller's window. When the requested count is positive, it repeats the query
 * with start and count zeroed to get a total, then loads full entities for the first id map and
 * converts them to reviews. With a count of zero or less, only the summary is returned, and its
 * total comes from the first query.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.creativereview.ReviewList;
import com.eldanex.creativereview.ReviewRequestCriteria;
import com.eldanex.creativereview.ReviewStatus;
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
import com.eldanex.server.creativereview.util.CreativeReviewAssetUtil;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewsTask extends TeamsTask<ReviewList> {

	private static final Log log = LogFactory.getLog(RetrieveReviewsTask.class);

	/**
	 * executeTask briefly overwrites this object's start index and count and then restores them,
	 * so anything reading it during that call sees zeros.
	 */
	private ReviewRequestCriteria criteria;

	public RetrieveReviewsTask(UserIdentifier userId,
			CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFlag,
			CreativeReviewConstants.ADMIN_FILTER adminFilter,
			TeamsNumberIdentifier role, TeamsNumberIdentifier status,
			CreativeReviewConstants.TASK_STATUS_FILTER userStatus,
			CreativeReviewSortCriteria sortCriteriaForReview,
			CreativeReviewSortCriteria sortCriteriaForTask,
			boolean showCompletedReviews, boolean showCompletedTasks,
			int startIndex, int count) {
		super();
		criteria = new ReviewRequestCriteria();
		criteria.setReviewUserId(userId);
		criteria.setReviewerFilter(reviewerFlag);
		criteria.setAdminFilter(adminFilter);
		// Role and status are optional, and null leaves that filter unset. The role is built from
		// its numeric id only, with a null second argument.
		if (role != null) {
			criteria.setReviewerRole(new ReviewerRole(role.getTeamsNumberId()
					.intValue(), null));
		}
		if (status != null) {
			ReviewStatus rStatus = new ReviewStatus();
			rStatus.setId(status.getTeamsNumberId().intValue());
			criteria.setStatus(rStatus);
		}
		criteria.setReviewTaskStatus(userStatus);
		criteria.setTaskSortCriteria(sortCriteriaForTask);
		criteria.setReviewSortCriteria(sortCriteriaForReview);
		criteria.setRetrieveCompletedReviews(showCompletedReviews);
		criteria.setRetrieveCompletedTasks(showCompletedTasks);
		criteria.setStartIndex(startIndex);
		criteria.setCount(count);
	}

	public RetrieveReviewsTask(ReviewRequestCriteria criteria) {
		super();
		// The reference is stored as given, so the temporary start and count changes in
		// executeTask land on the caller's object.
		this.criteria = criteria;
	}

	@Override
	protected TaskResult<ReviewList> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveReviewsTask");

		List<CreativeReview> result = new ArrayList<CreativeReview>();
		List<CreativeReviewEntity> entities = null;
		Map<TeamsIdentifier, String> creativeReviewIds = CreativeReviewStorageManager
				.getInstance().retrieveReviews(criteria,
						request.getStorageContext(), session);
		// for paging
		CollectionSummary collectionMetadata = new CollectionSummary();
		int count = criteria.getCount();
		int startIndex = criteria.getStartIndex();
		collectionMetadata.setOffset(criteria.getStartIndex());
		collectionMetadata.setLimit(count);
		// Example: with start 20 and count 10, the first map holds the window. The second query,
		// with 0 and 0, might return 35 ids, giving a total of 35, offset 20 and limit 10.
		if (count > 0) {
			criteria.setStartIndex(0);
			criteria.setCount(0);
			Map<TeamsIdentifier, String> totalIds = CreativeReviewStorageManager
					.getInstance().retrieveReviews(criteria,
							request.getStorageContext(), session);
			collectionMetadata.setTotalNumberOfItems(totalIds.size());
			// Restoring the window leaves the criteria as it was before this call.
			criteria.setStartIndex(startIndex);
			criteria.setCount(count);
		} else {
			// No second query is made here, so the total is simply the size of the first result.
			collectionMetadata.setTotalNumberOfItems(creativeReviewIds.size());
		}

		// get all data when count >0, not only ids
		if (count > 0) {
			entities = CreativeReviewStorageManager.getInstance()
					.retrieveReviewsByIds(creativeReviewIds,
							session.getUserId(), request.getStorageContext());

			// Each job is converted using the criteria's reviewer filter, and results keep the
			// order of the entity list.
			for (CreativeReviewEntity entity : entities) {
				CreativeReviewJobEntity job = entity.getCreativeReview();
				CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFilter = criteria
						.getReviewerFilter();
				CreativeReview review = CreativeReviewAssetUtil
						.jobEntityToReviewObject(job, reviewerFilter, request,
								session);
				result.add(review);
			}
		}
		ReviewList reviewArray = new ReviewList();
		// For a count of zero or less, the reviews are never set, and the list built above stays
		// empty and unused.
		if (count > 0)
			reviewArray.setReviews(result);
		reviewArray.setReviewCollectionSummary(collectionMetadata);
		// The null check covers the case where reviews were never set, reporting an actual count
		// of zero.
		if (reviewArray.getReviews() != null) {
			collectionMetadata.setActualCountOfItems(reviewArray.getReviews()
					.size());
		} else {
			collectionMetadata.setActualCountOfItems(0);
		}
		TaskResult<ReviewList> r = new TaskResult<ReviewList>();
		r.setResultObject(reviewArray);

		log.trace("<<<ExecuteTask. RetrieveReviewsTask");

		return r;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the admin filter is required here. Every other criteria field may be left unset.
		super.assertParameterNotNull("adminFilter", criteria.getAdminFilter());
	}
}
