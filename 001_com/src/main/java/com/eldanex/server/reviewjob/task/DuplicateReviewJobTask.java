/*
 * Creates a new review job from an existing one, taking each field from the ReviewJobCopyData when
 * it gives a value and from the original job otherwise. executeTask loads the original and
 * requires the caller to be a valid admin of it. It then fills a fresh ReviewJob through
 * setBaseProperties, optionally attaches the original participant lists, and saves the job through
 * CreateReviewJobTask. Only after that save, and only when tasks are to be duplicated, does it
 * build each task copy with duplicateTask against the new job's id and save it through
 * CreateReviewJobTaskTask. The two constructor fields drive every step and are not reassigned
 * after construction.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobCopyData;
import com.eldanex.reviewjob.ReviewJobExternalParticipant;
import com.eldanex.reviewjob.ReviewJobMode;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskAssignDetail;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.util.ContainerHelper;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuplicateReviewJobTask extends ReviewJobBaseTask<ReviewJob> 
	{
		private static final Log log = LogFactory.getLog(DuplicateReviewJobTask.class);
		/**
		 * Id of the job to copy; validateRequestAndParameters rejects a null here or in the copy
		 * data.
		 */
		private TeamsIdentifier _reviewJobId = null;
		private ReviewJobCopyData _copyData = null;
		
		
		public DuplicateReviewJobTask(TeamsIdentifier reviewJobId, ReviewJobCopyData copyData)
			{
				_reviewJobId = reviewJobId;
				_copyData = copyData;
			}
		

		@Override
		protected void validateRequestAndParameters(TaskRequest request,
				SecuritySession session)
				throws BaseTeamsException 
			{
				super.assertParameterNotNull("Review Job ID", _reviewJobId);
				super.assertParameterNotNull("Copy Data", _copyData);
			}

	
		@SuppressWarnings("unchecked")
		@Override
		protected TaskResult<ReviewJob> executeTask(TaskRequest request,
				SecuritySession session) throws BaseTeamsException {
			TaskResult<ReviewJob> result = new TaskResult<ReviewJob>();
			log.trace(">>>ExecuteTask. DuplicateReviewJobTask");
			
			//retrieve the existing review job
			ReviewJob origReviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
			// A missing original ends the task with a not-found error before anything is created.
			if (origReviewJob==null)
				throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + _reviewJobId.asString() +"]");
			
			//check permissions
			boolean isAdmin = ReviewJobUtils.isValidAdmin(request, origReviewJob, session.getUserId());
			// Only a user that ReviewJobUtils.isValidAdmin accepts for the original job may
			// duplicate it.
			if (!isAdmin)
				throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
			
			//use the proxy session if there is one
			SecuritySession activeSession = session;		
				
			// The proxy session, when present, reaches only setBaseProperties, where it is used
			// for folder validation; the create calls and the task retrieval below keep the
			// caller's session.
			SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(origReviewJob, request, session);
			if (proxySession!=null)
				activeSession = proxySession;
			
			//start copying data
			ReviewJob newReviewJob = new ReviewJob();
			setBaseProperties(origReviewJob, newReviewJob, request, activeSession);
			
			//If duplicateParticipants is indicated, need to duplicate them before duplicating the tasks
			if (_copyData.getDuplicateParticipants())
				{
					// Participants are placed on the new job before it is created, so they are
					// part of the object handed to CreateReviewJobTask, and so the assignee map
					// built below can be read back from the new job.
					List<ReviewJobParticipant> origParticipantList = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantList(
							_reviewJobId, null, null, true, request.getStorageContext());
					newReviewJob.setParticipantList(origParticipantList);
					
					//now duplicate external participants (Hightail participants), if any
					if (origReviewJob.getHightailReviews())
					{
						// External participants are retrieved only when the original job's
						// getHightailReviews flag is set.
						List<ReviewJobExternalParticipant> origExternalParticipantList = ReviewJobStorageManager.getInstance().retrieveReviewJobExternalParticipantList(
								_reviewJobId, request.getStorageContext());
						newReviewJob.setExternalParticipantList(origExternalParticipantList);						
					}
				}			
			
			//create the new duplicated job
			CreateReviewJobTask createJobTask = new CreateReviewJobTask(newReviewJob, true);
			TaskResult<TeamsIdentifier> createJobResult = createJobTask.execute(request, session);
			// The id returned by the create call is stored on the in-memory job; duplicateTask
			// reads it so each copied task points at the new job, and the returned object carries
			// it.
			newReviewJob.setId(createJobResult.getResultObject());
			
			//now duplicate tasks
			if (_copyData.getDuplicateTasks())
				{
					List<ReviewJobTask> origTaskList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskListByJobId(
							_reviewJobId, true, session, request.getStorageContext());
					// A null task list means no tasks are copied, but the new job is still
					// returned.
					if (origTaskList!=null)
						{
							//setup participant map for check
							Map<UserIdentifier, ReviewJobParticipant> duplicatedParticipantMap = new HashMap<UserIdentifier, ReviewJobParticipant>();
							// When participants were not duplicated the map stays empty, so
							// duplicateTask drops every assignment; for a repeated user id the
							// first participant seen is kept.
							if (_copyData.getDuplicateParticipants())
								{
									for (ReviewJobParticipant participant : newReviewJob.getParticipantList())
										{
											if (!duplicatedParticipantMap.containsKey(participant.getUserId()))
												duplicatedParticipantMap.put(participant.getUserId(), participant);
										}
								}
							
							//duplicate all the tasks
							for (ReviewJobTask taskToDup : origTaskList)
								{
									//skip access tasks
									if (ReviewJobUtils.isTaskType(ReviewJobConstants.TASK_TYPE.JOB_ACCESS_TASK, taskToDup.getTaskType()))
										continue;
									
									// Access-type tasks were skipped above; every other task is
									// copied and saved one at a time, in the order retrieved.
									ReviewJobTask newTask = duplicateTask(taskToDup, newReviewJob, duplicatedParticipantMap);
									
									//save the duplicated task
									CreateReviewJobTaskTask createTaskTask = new CreateReviewJobTaskTask(newTask, true);
									createTaskTask.execute(request, session);
								}
							
						}
				}			

			//set the result and return
			result.setResultObject(newReviewJob);
			log.trace("<<<ExecuteTask. AddAssetsToTasksTask");
			return result;
		}
		
		
		private void setBaseProperties(ReviewJob origReviewJob, ReviewJob newReviewJob, TaskRequest request, SecuritySession session)
		{
			//set basics from the old job
			if (_copyData.getName()!=null)
				newReviewJob.setName(_copyData.getName());
			else
				newReviewJob.setName(origReviewJob.getName());
			
			// A true SetDescriptionNull flag skips the description entirely, even when the copy
			// data supplies one, leaving whatever a new ReviewJob holds.
			if (!_copyData.getSetDescriptionNull())
			{
				if (_copyData.getDescription()!=null)
					newReviewJob.setDescription(_copyData.getDescription());
				else
					newReviewJob.setDescription(origReviewJob.getDescription());
			}
			
			// The folder follows the same rule as the description: its null flag wins over any
			// supplied folder id.
			if (!_copyData.getSetFolderIdNull())
			{
				if (_copyData.getFolderId()!=null)
					newReviewJob.setFolderId(_copyData.getFolderId());
				else
					newReviewJob.setFolderId(origReviewJob.getFolderId());	
				
				//validate the folder id, just to be sure
				try
				{
					// Both container checks run on the chosen folder; if either throws,
					// duplication goes on without a folder instead of failing.
					if (newReviewJob.getFolderId()!=null)
					{
						AssetIdentifier folderAssetId = new AssetIdentifier(newReviewJob.getFolderId().asString());
						ContainerHelper.validateContainer(request, folderAssetId, session);
						ContainerHelper.validateContainersNotDeleted(request, folderAssetId, session);
					}
				}
				catch(BaseTeamsException bte)
				{
					log.warn("Invalid folder id specified, ignoring");
					newReviewJob.setFolderId(null);
				}
			}
			
			// The original due date is never reused: without a copy-data date the new job is due
			// seven days from now.
			if (_copyData.getDueDate()!=null)
				newReviewJob.setDueDate(_copyData.getDueDate());
			else
				{
					Date now = new Date();
					// 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, one week despite the variable
					// name.
					Long dayms = 1000l * 60l * 60l * 24l * 7l;
					newReviewJob.setDueDate(new Date(now.getTime() + dayms));				
				}			
			
			// Type, priority and mode given by id in the copy data become new objects carrying
			// only that id; otherwise the original's objects are set on the new job.
			if (_copyData.getTypeId()!=null)
				{
					ReviewJobType type = new ReviewJobType();
					type.setId(_copyData.getTypeId());
					newReviewJob.setType(type);
				}
			else
				newReviewJob.setType(origReviewJob.getType());	
			
			if (_copyData.getPriorityId()!=null)
				{
					ReviewJobPriority priority = new ReviewJobPriority();
					priority.setId(_copyData.getPriorityId());
					newReviewJob.setPriority(priority);
				}
			else
				newReviewJob.setPriority(origReviewJob.getPriority());	
			
			if (_copyData.getModeId()!=null)
				{
					ReviewJobMode mode = new ReviewJobMode();
					mode.setId(_copyData.getModeId());
					newReviewJob.setMode(mode);
				}
			else
				newReviewJob.setMode(origReviewJob.getMode());				
			
			//If this is a Hightail job, set some Hightail specific properties otherwise set boilerplate properties
			if (origReviewJob.getHightailReviews())
			{
				// For a job with the getHightailReviews flag, the access code always comes from
				// the copy data, even when it is null, and enhanced reviews are not set; other
				// jobs take enhanced reviews from the copy data or else the original.
				newReviewJob.setHightailReviews(true);
				newReviewJob.setHightailAccessCode(_copyData.getHightailAccessCode());
				
			} else { //non-Hightail job
				if (_copyData.getEnhancedReviews()!=null)
					newReviewJob.setEnhancedReviews(_copyData.getEnhancedReviews());
				else
					newReviewJob.setEnhancedReviews(origReviewJob.getEnhancedReviews());				
			}
			
			//duplicate styles too
			newReviewJob.setStyle(origReviewJob.getStyle());
		
			//now, if that's true, carry over the rest of the settings
			if (_copyData.getDuplicateSettings())
				{
					// Notification, asset-handling, activity and sync-limit settings are carried
					// over only when DuplicateSettings is true; otherwise they keep a new
					// ReviewJob's values.
					newReviewJob.setNotifyWhenNewAsset(origReviewJob.getNotifyWhenNewAsset());
					newReviewJob.setNotifyWhenNewVersion(origReviewJob.getNotifyWhenNewVersion());
					newReviewJob.setNotifyWhenTaskAssigned(origReviewJob.getNotifyWhenTaskAssigned());
					newReviewJob.setNotifyWhenTaskCompleted(origReviewJob.getNotifyWhenTaskCompleted());
					
					newReviewJob.setDeleteRejectedAssets(origReviewJob.getDeleteRejectedAssets());
					newReviewJob.setUpdateApprovedAssetsWithStatus(origReviewJob.getUpdateApprovedAssetsWithStatus());
					
					newReviewJob.setActivityName(origReviewJob.getActivityName());
					
					newReviewJob.setLimitActivityToApprovedAssets(origReviewJob.getLimitActivityToApprovedAssets());
					newReviewJob.setLimitSyncToApprovedAssets(origReviewJob.getLimitSyncToApprovedAssets());
				}
		}
		
		
		/**
		 * Builds an unsaved copy of one task for the new job: name, description, priority and type
		 * come from the original, while status, due date and assignments are reset or filtered.
		 */
		private ReviewJobTask duplicateTask(ReviewJobTask taskToDup, ReviewJob newReviewJob, Map<UserIdentifier, ReviewJobParticipant> duplicatedParticipantMap)
		{
			//set base properties
			ReviewJobTask newTask = new ReviewJobTask();
			newTask.setReviewJobId(newReviewJob.getId());
			newTask.setName(taskToDup.getName());
			newTask.setDescription(taskToDup.getDescription());
			newTask.setPriority(taskToDup.getPriority());
			newTask.setTaskType(taskToDup.getTaskType());
			
			//set the initial status explicitly
			ReviewJobTaskStatus taskStatus = new ReviewJobTaskStatus();
			// Every copy starts with status id 1000, whatever the original task's status was.
			taskStatus.setId(1000);
			newTask.setTaskStatus(taskStatus);
			
			//set due date to one week from now
			Date now = new Date();
			// The same 604,800,000 ms week as the job default, counted from the time of copying,
			// not from the original task's due date.
			Long dayms = 1000l * 60l * 60l * 24l * 7l;
			newTask.setDueDate(new Date(now.getTime() + dayms));
			
			//setup participants - only keep assignees that are participants of the new job
			UserIdentifier origParticipantId = null;
			ReviewJobParticipant participant = null;
			List<UserIdentifier> idListToDup = null;
			List<ReviewJobTaskAssignDetail> userDetailList = new ArrayList<ReviewJobTaskAssignDetail>();
			// An assignment survives only if its user id is a key of the participant map. Example:
			// the original is assigned to users A and B and the new job's participants are B and
			// C, so the copy keeps only B's detail; an unassigned task, or a detail with a null
			// user id, contributes nothing.
			if (taskToDup.isTaskAssigned())
				{
					List<ReviewJobTaskAssignDetail> assignedUserDetailList = taskToDup.getTaskAssignedDetailList();
					for (ReviewJobTaskAssignDetail detail : assignedUserDetailList)
					{
						participant = null;
						origParticipantId = detail.getTaskAssignee().getUserId();
						if (origParticipantId !=null)
							participant = duplicatedParticipantMap.get(origParticipantId);
						
						if (participant!=null)
							userDetailList.add(detail);
					}
				}
			// The list is set even when empty, so the copy never lacks one.
			newTask.setTaskAssignedDetailList(userDetailList);
			
			//return the duplicated task
			return newTask;
		}
		
	}
