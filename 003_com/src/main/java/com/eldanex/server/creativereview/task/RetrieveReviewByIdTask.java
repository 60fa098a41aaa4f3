/*
 * Loads one creative review for the session user and turns its stored job record into a
 * CreativeReview. executeTask asks the storage manager singleton for the review by id and user. If
 * a review is found, it loads the lookup lists from the same storage context, copies the job's
 * plain fields, and resolves each coded field (status, priority, type, mode) by matching ids
 * against those lists. When the reviewer flag is CURRENT, the session user's own reviewer record
 * becomes the review's only reviewer. validateRequestAndParameters requires a non-null review id.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.ReviewMode;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/* Task to retrieve a review by id
 *
 */
public class RetrieveReviewByIdTask extends TeamsTask<CreativeReview>
{
	private static final Log log = LogFactory.getLog(RetrieveReviewByIdTask.class);

	private TeamsIdentifier _creativeReviewId;
	/**
	 * Only the value CURRENT adds a reviewer; any other value, including null, leaves the
	 * reviewers list empty.
	 */
	private CreativeReviewConstants.REVIEWER_RETRIEVAL _reviewerFlag; 

	public RetrieveReviewByIdTask(TeamsIdentifier reviewId, CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFlag)
	{
		_creativeReviewId = reviewId;
		_reviewerFlag = reviewerFlag;
	}

	@Override
	protected TaskResult<CreativeReview> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>>ExecuteTask. RetrieveReviewByIdTask");
		CreativeReviewEntity reviewEntity = null;

		List<ReviewPriority> priorityList = null;
		List<ReviewStatus> statusList = null;
		List<ReviewUserStatus> userStatusList = null;
		List<ReviewType> typeList = null;
		List<ReviewerRole> roleList = null;
		List<ReviewMode> modeList = null;
		CreativeReview review = null;

		// The session user id is passed along with the review id; a null return skips all of the
		// mapping below.
		reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_creativeReviewId,session.getUserId(), request.getStorageContext());

		if(reviewEntity!=null)
		{
			// Lookup lists are fetched only after a review is found, so an unknown id costs a
			// single storage call.
			priorityList = CreativeReviewStorageManager.getInstance().getPriorityList(request.getStorageContext());

			statusList= CreativeReviewStorageManager.getInstance().getStatusList(request.getStorageContext());

			userStatusList = CreativeReviewStorageManager.getInstance().getReviewerStatusList(request.getStorageContext());

			typeList = CreativeReviewStorageManager.getInstance().getReviewTypeList(request.getStorageContext());

			roleList= CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());

			modeList= CreativeReviewStorageManager.getInstance().getReviewModeList(request.getStorageContext());

			CreativeReviewJobEntity ele = reviewEntity.getCreativeReview();

			review = new CreativeReview();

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
				// Each lookup is a linear scan where the first entry with an equal id wins; if
				// none matches, the field is left unset on the review.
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

			// The list is set on the review even when it stays empty, so a found review carries a
			// non-null reviewers list.
			List<Reviewer> reviewers = new ArrayList<Reviewer>();

			if(_reviewerFlag==CreativeReviewConstants.REVIEWER_RETRIEVAL.CURRENT)
			{
				Reviewer reviewer = new Reviewer();

				// The reviewer row is keyed by this review's id and the session user; when it is
				// null, no reviewer is added.
				CreativeReviewUserEntity user=CreativeReviewStorageManager.getInstance().getReviewer(ele.getId(),
						session.getUserId(),request.getStorageContext());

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
						// Roles are matched with getRoleIdAsInteger against the user's role id,
						// unlike the other lookups, which compare getId.
						if(role.getRoleIdAsInteger().equals(user.getRoleId()))
						{
							reviewer.setRoleType(role);
							break;
						}
					}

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

			review.setReviewers(reviewers);
		}

		TaskResult<CreativeReview> r = new TaskResult<CreativeReview>();

		// review is still null when no entity was found, so the result object is left unset rather
		// than holding an empty review.
		if(review!=null)
		{
			r.setResultObject(review);
		}

		log.trace("<<<ExecuteTask. RetrieveReviewByIdTask");

		return r;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the review id is checked; the reviewer flag may be null and then behaves like any
		// value other than CURRENT.
		super.assertParameterNotNull("reviewId", _creativeReviewId);
	}

}
