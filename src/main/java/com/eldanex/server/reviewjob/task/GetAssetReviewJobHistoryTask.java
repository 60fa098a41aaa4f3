/*
 * Returns one page of an asset's review job history, with each job loaded in full. executeTask
 * first resolves the asset to get its original identifier. It then fetches the sorted review job
 * ids for that identifier, cuts the requested window from them and loads each id through
 * RetrieveReviewJobByIdTask using the same request and session. The collection summary reports the
 * full id count, the requested offset and limit, and how many jobs were actually returned.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobList;
import com.eldanex.reviewjob.ReviewJobSortCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAssetReviewJobHistoryTask extends TeamsTask<ReviewJobList> {

	private static final Log log = LogFactory.getLog(GetAssetReviewJobHistoryTask.class);
	private AssetIdentifier _assetId;
	private ReviewJobSortCriteria _sortCriteria;
	private int _startIndex;
	private int _count;

	/**
	 * Passed unchanged to each per-job retrieval together with the two summary flags below; the
	 * constructor always replaces the false defaults.
	 */
	ReviewJobConstants.PARTICIPANT_RETRIEVAL _participantFilter;
	boolean _retrieveTaskSummaries = false;
	boolean _retrieveParticipantTaskSummaries = false;

	public GetAssetReviewJobHistoryTask(AssetIdentifier assetId, ReviewJobSortCriteria sortCriteria, int startIndex, int count,
			ReviewJobConstants.PARTICIPANT_RETRIEVAL participantFilter, boolean retrieveTaskSummaries, boolean retrieveParticipantTaskSummaries) {
		_assetId = assetId;
		_sortCriteria = sortCriteria;
		_startIndex = startIndex;
		_count = count;

		_participantFilter = participantFilter;
		_retrieveTaskSummaries = retrieveTaskSummaries;
		_retrieveParticipantTaskSummaries = retrieveParticipantTaskSummaries;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the asset id is checked here; a count of zero or less, or a start at or past the
		// end of the history, is not rejected and simply yields an empty page.
		super.assertParameterNotNull("assetId", _assetId);
	}

	@Override
	protected TaskResult<ReviewJobList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>executeTask");
		// resolve the asset
		RetrieveAssetTask retrieveAssetTask = new RetrieveAssetTask(_assetId, true);
		TaskResult<AssetEntity> assetResult = retrieveAssetTask.execute(request, session);
		AssetEntity assetEntity = assetResult.getResultObject();
		// History is looked up by the asset's original identifier, not by the id that was passed
		// in, which is why the asset must be resolved first.
		TeamsIdentifier originalId = assetEntity.getOriginalUoiId();

		List<TeamsIdentifier> reviewJobIdList = ReviewJobStorageManager.getInstance().retrieveAssetReviewJobIdHistory(originalId,
				_sortCriteria, request.getStorageContext());
		List<ReviewJob> reviewJobList = new ArrayList<ReviewJob>();
		CollectionSummary collectionSummary = new CollectionSummary();
		// The total counts every review job in the history before paging, so callers can work out
		// the remaining pages from it.
		collectionSummary.setTotalNumberOfItems(reviewJobIdList.size());
		collectionSummary.setLimit(_count);
		collectionSummary.setOffset(_startIndex);

		// select the requested page of review job ids
		if ((reviewJobIdList != null) && (_startIndex < reviewJobIdList.size()) && (_count > 0)) {
			// Clamps the window to the end of the list: with 10 ids, start 8 and count 5, endIndex
			// is min(10, 13) = 10, the page holds ids 8 and 9, and the actual count is 2.
			int endIndex = Math.min(reviewJobIdList.size(), _startIndex + _count);
			reviewJobIdList = reviewJobIdList.subList(_startIndex, endIndex);
			collectionSummary.setActualCountOfItems(reviewJobIdList.size());

			// Jobs are appended in sorted-id order, so the returned list keeps the requested sort.
			for (TeamsIdentifier reviewJobId : reviewJobIdList) {
				// invoke review job retrieval
				RetrieveReviewJobByIdTask retrieveReviewJobTask = new RetrieveReviewJobByIdTask(reviewJobId, _participantFilter,
						_retrieveTaskSummaries, _retrieveParticipantTaskSummaries);
				TaskResult<ReviewJob> result = retrieveReviewJobTask.execute(request, session);
				reviewJobList.add(result.getResultObject());
			}
		} else {
			// Reached when the start is at or past the end of the history or the count is not
			// positive; the job list stays empty.
			collectionSummary.setActualCountOfItems(0);
		}

		// populate the return object
		ReviewJobList list = new ReviewJobList();
		list.setCollectionSummary(collectionSummary);
		list.setReviewJobList(reviewJobList);

		TaskResult<ReviewJobList> taskResult = new TaskResult<ReviewJobList>();
		taskResult.setResultObject(list);

		log.trace("<<<executeTask");
		return taskResult;
	}
}
