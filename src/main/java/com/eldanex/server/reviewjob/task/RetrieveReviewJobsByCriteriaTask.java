package com.eldanex.server.reviewjob.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobList;
import com.eldanex.reviewjob.ReviewJobRequestCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveReviewJobsByCriteriaTask
 *
 * Retrieves a list of review jobs using the specified criteria.
 */
public class RetrieveReviewJobsByCriteriaTask extends
		TeamsTask<ReviewJobList> {
	private static final Log log = LogFactory.getLog(RetrieveReviewJobsByCriteriaTask.class);

	private ReviewJobRequestCriteria criteria;

	public RetrieveReviewJobsByCriteriaTask(ReviewJobRequestCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	protected TaskResult<ReviewJobList> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>executeTask");

		// List to store the complete review job information which will be
		// returned in the result object
		List<ReviewJob> reviewJobList = new ArrayList<ReviewJob>();

		// Boolean indicating whether the caller is admin. or not
		boolean isJobAdmin = ReviewJobUtils.isJobAdminUser(request, session.getUserId());


		// If the user isn't an Admin user, then alter the manager filter in
		// the request criteria
		if (!isJobAdmin) {

			// Get the current manager filter
			ReviewJobConstants.MANAGER_FILTER managerFilter = criteria.getManagerFilter();
			// A user who is not a job admin may not list jobs by temporary manager. An empty page
			// with a total of zero is returned instead of an error.
			if (ReviewJobConstants.MANAGER_FILTER.TEMP_MANAGER_ONLY.equals(managerFilter)) {
				// Return only the summary information
				CollectionSummary collectionSummary = createCollectionSummary(0);
				collectionSummary.setActualCountOfItems(0);
				return createTaskResult(collectionSummary, reviewJobList);
			}
			else if (ReviewJobConstants.MANAGER_FILTER.MANAGER_AND_TEMP_MANAGER.equals(managerFilter)) {
				// This mutates the caller's criteria object, so a reused criteria keeps
				// MANAGER_ONLY after this call.
				criteria.setManagerFilter(ReviewJobConstants.MANAGER_FILTER.MANAGER_ONLY);
			}
		}

		// Retrieve the id list using the current manager filter
		List<TeamsIdentifier> reviewJobIdList = ReviewJobStorageManager.getInstance()
				.retrieveReviewJobIdsByCriteria(criteria, true,
						request.getStorageContext(), session);

		// Create the collection summary based on the returned id list
		CollectionSummary collectionSummary = createCollectionSummary(reviewJobIdList.size());

		// The total in the summary counts every matching id, while the paging below narrows the
		// list to count items from startIndex. For example, 25 ids with start 20 and count 10 give
		// end index min(25, 30) = 25, so 5 jobs are returned.
		int count = criteria.getCount();
		int startIndex = criteria.getStartIndex();
		// error check the subList parameters
		if (reviewJobIdList == null || startIndex >= reviewJobIdList.size() || count <= 0) {
			collectionSummary.setActualCountOfItems(0);
		}
		else {
			// min keeps the end inside the list. A negative startIndex is not checked here, and
			// subList would throw for it.
			int endIndex = Math.min(reviewJobIdList.size(), startIndex + count);

			// Adjust the id list to reflect just the current page
			reviewJobIdList = reviewJobIdList.subList(startIndex, endIndex);
			collectionSummary.setActualCountOfItems(reviewJobIdList.size());

			// Loop through the list of ReviewJobs objects
			for (TeamsIdentifier reviewJobId : reviewJobIdList) {

				// Retrieve the full review job information
				RetrieveReviewJobByIdTask retrieveReviewJobTask = new RetrieveReviewJobByIdTask(
								reviewJobId, criteria.getParticipantFilter(),
								criteria.isRetrieveTaskSummaries(),
								criteria.isRetrieveParticipantTaskSummaries());
				// Each job on the page is loaded by its own task, so one page of n jobs costs n
				// further retrievals.
				TaskResult<ReviewJob> result = retrieveReviewJobTask.execute(
						request, session);

				// add to the return value
				reviewJobList.add(result.getResultObject());
			}
		}

		log.trace("<<<executeTask");
		return createTaskResult(collectionSummary, reviewJobList);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("criteria", criteria);
		super.assertParameterNotNull("managerFilter", criteria.getManagerFilter());

	}

	/**
	 * Creates the collection summary to be returned in the result object.
	 * @param totalNumberOfItems The total number of items for the current criteria.
	 */
	private CollectionSummary createCollectionSummary(int totalNumberOfItems) {
		CollectionSummary collectionSummary = new CollectionSummary();
		collectionSummary.setTotalNumberOfItems(totalNumberOfItems);
		collectionSummary.setLimit(criteria.getCount());
		collectionSummary.setOffset(criteria.getStartIndex());
		return collectionSummary;
	}

	/**
	 * Creates the result object to be returned.
	 */
	private TaskResult<ReviewJobList> createTaskResult(
			CollectionSummary collectionSummary, List<ReviewJob> reviewJobList) {
		ReviewJobList list = new ReviewJobList();
		list.setCollectionSummary(collectionSummary);
		list.setReviewJobList(reviewJobList);

		TaskResult<ReviewJobList> taskResult = new TaskResult<ReviewJobList>();
		taskResult.setResultObject(list);
		return taskResult;
	}
}
