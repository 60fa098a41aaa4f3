package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.utils.EmailUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class SendReviewJobNotificationEmailToAssigneeTask extends SendReviewJobNotificationEmailTask {
	private static final Log log = LogFactory.getLog(SendReviewJobNotificationEmailToAssigneeTask.class);

	/*Email templates for Task recipients*/
	protected final static String assignee_subject_template_name = "subject_assignee.txt";
	protected final static String assignee_body_template_name = "body_assignee.txt";
	
	protected Map<UserIdentifier, String> jobAssigneeIdEmailMap = new HashMap<UserIdentifier, String>();
	
	protected Map<String, List<String>> localeJobAssigneeEmailListMap;
	
	protected List<ReviewJobParticipantEntity> assigneeEmailRecipientList = new ArrayList<ReviewJobParticipantEntity>();
	
	protected ReviewJobParticipantEntity taskAssignee = new ReviewJobParticipantEntity();
	
	public SendReviewJobNotificationEmailToAssigneeTask(Event e, EventConfiguration config) {
		super (e, config);
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
	    TaskResult taskResult = new TaskResult();

		ReviewJobRole jobManagerRole = new ReviewJobRole();
		jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);

		// Event data is read first because the branches below depend on it, including the task id
		// set used for new versions.
		processDataListFromEvent();
		
		ReviewJob reviewJob = null;
		ReviewJobTask reviewJobTask = new ReviewJobTask();
		
		// New version events are handled apart and return early, before the job lookup and status
		// check below, since they may cover several tasks and jobs.
		if (WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {
			executeNewVersionAddedEventToAssignee(taskRequest, session);
			return taskResult;
		} else if (WorkflowEvents.REOPEN_REVIEWJOB_EVENT_ID.equals(_event.getEventId()) || WorkflowEvents.START_REVIEWJOB_EVENT_ID.equals(_event.getEventId())) {
		    reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(new TeamsIdentifier(_event.getObjectId()), taskRequest.getStorageContext());
		} else {
			reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(new TeamsIdentifier(_event.getObjectId()), session, taskRequest.getStorageContext());
		    reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobTask.getReviewJobId(), taskRequest.getStorageContext());
		}
		
        /* If no job retrieved from id, can just finish this task */
        if (reviewJob == null) {
        	return taskResult;
        }
        
		// Mail is sent only while the job is in progress; any other status ends the task quietly.
		if (!ReviewJobConstants.STATUS_IN_PROGRESS.equals(reviewJob.getStatus().getId())) {
			return taskResult;
		}
		
		// Reopen and start carry a job id, so every task of the job is examined; other events
		// carry a single task id.
		if (WorkflowEvents.REOPEN_REVIEWJOB_EVENT_ID.equals(_event.getEventId()) || WorkflowEvents.START_REVIEWJOB_EVENT_ID.equals(_event.getEventId())) {
			List<ReviewJobTask> taskList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskListByJobId(new TeamsIdentifier(_event.getObjectId()), false, session, taskRequest.getStorageContext());
			reviewJobName = reviewJob.getName();
			if (taskList != null) {
				for (ReviewJobTask task: taskList) {
					reviewJobTaskName = task.getName();
					reviewJobTaskDueDate = convertDateToString(task.getDueDate());
					// Only tasks whose status id is 1001 or 1002 are notified; every other status
					// is skipped without a message.
					if ((task.getTaskStatus().getId().intValue() == 1002) ||
							(task.getTaskStatus().getId().intValue() == 1001)) {
						taskAssignee = getReviewerForTask(taskRequest, session, task.getId().asString());
						// The current user never gets a notice for a change they made; only other
						// assignees of active tasks are emailed.
						if (!taskAssignee.getUserId().asString().equals(currentUserId)) {
							reviewJobTaskUrl = EmailUtils.getReviewJobTaskUrl(task.getId().asString());
							// On start, assignee mail goes out only when the job asks for
							// assignment notices and uses the assignee templates; on reopen it is
							// always sent with null template names.
							if (WorkflowEvents.START_REVIEWJOB_EVENT_ID.equals(_event.getEventId())) {
								if (reviewJob.getNotifyWhenTaskAssigned()) {
									sendEmailBasedOnRecipientsRole(getTaskAssigneeMap(session, taskRequest, taskAssignee), assignee_subject_template_name, assignee_body_template_name, reviewJob, taskRequest, session);
								}
							} else {
								sendEmailBasedOnRecipientsRole(getTaskAssigneeMap(session, taskRequest, taskAssignee), null, null, reviewJob, taskRequest, session);
							}
						}
					}
				}
			}
		} else if (WorkflowEvents.ADD_ASSETS_TO_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {
			//need to get the current user; and be sure we don't send them notifications about their own changes!
			ReviewJobParticipant currentUserParticipant = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantById(reviewJobTask.getReviewJobId(), new UserIdentifier(currentUserId), taskRequest.getStorageContext());
			
			taskAssignee = getReviewerForTask(taskRequest, session, _event.getObjectId());
			reviewJobTaskName = reviewJobTask.getName();
			
			if ((reviewJob.getNotifyWhenNewAsset()) && 
				(currentUserParticipant.getRoleList().contains(jobManagerRole)) &&
				(!taskAssignee.getUserId().asString().equals(currentUserId))) {
				if ((reviewJobTask.getTaskStatus().getId().intValue() == 1002) ||  
						(reviewJobTask.getTaskStatus().getId().intValue() == 1001)) {
						reviewJobTaskUrl = EmailUtils.getReviewJobTaskUrl(reviewJobTask.getId().asString());
						sendEmailBasedOnRecipientsRole(getTaskAssigneeMap(session, taskRequest, taskAssignee), null, null, reviewJob, taskRequest, session);
				}
			}
		} else {

			taskAssignee = getReviewerForTask(taskRequest, session, _event.getObjectId());
			reviewJobTaskName = reviewJobTask.getName();
			reviewJobName = reviewJob.getName();
			
			//shortcut - do not notify if the user making the change is the person assigned to the task!
			if (!taskAssignee.getUserId().asString().equals(currentUserId)) {
				reviewJobTaskUrl = EmailUtils.getReviewJobTaskUrl(_event.getObjectId());
				if (WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {
					// On update, mail is sent only for active tasks and only when a due date
					// string is already set.
					if (((reviewJobTask.getTaskStatus().getId().intValue() == 1002) ||  
							(reviewJobTask.getTaskStatus().getId().intValue() == 1001)) && 
							(reviewJobTaskDueDate != null)) {
						sendEmailBasedOnRecipientsRole(getTaskAssigneeMap(session, taskRequest, taskAssignee), assignee_subject_template_name, assignee_body_template_name, reviewJob, taskRequest, session);
					}
				} else if (WorkflowEvents.CREATE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {
					if (reviewJob.getNotifyWhenTaskAssigned() && ((reviewJobTask.getTaskStatus().getId().intValue() == 1002) ||  
							(reviewJobTask.getTaskStatus().getId().intValue() == 1001))) {
						sendEmailBasedOnRecipientsRole(getTaskAssigneeMap(session, taskRequest, taskAssignee), null, null, reviewJob, taskRequest, session);
					}
				} else {
					sendEmailBasedOnRecipientsRole(getTaskAssigneeMap(session, taskRequest, taskAssignee), null, null, reviewJob, taskRequest, session);
				}
			}
		}

		log.debug("<<SendReviewJobNotificationEmailToAssigneeTask");

		return taskResult;
	}

	/**
	 * It's possible that this participant has several locales, so returns a map!
	 * @param session
	 * @param taskRequest
	 * @param taskAssignee
	 * @return
	 * @throws BaseTeamsException
	 */

	private Map<String, List<String>> getTaskAssigneeMap(SecuritySession session, TaskRequest taskRequest, ReviewJobParticipantEntity taskAssignee) throws BaseTeamsException { 
		List<ReviewJobParticipantEntity> tempAssigneeEmailRecipientList = new ArrayList<ReviewJobParticipantEntity>();
		tempAssigneeEmailRecipientList.add(taskAssignee);
		Map<UserIdentifier, String> tempJobAssigneeIdEmailMap = EmailUtils.getUserIdEmailMap(taskRequest, session, tempAssigneeEmailRecipientList);
		return EmailUtils.findLocalesForUserIds(tempJobAssigneeIdEmailMap, taskRequest, session);
	}

	private void executeNewVersionAddedEventToAssignee(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		ReviewJob reviewJob = new ReviewJob();
		ReviewJobTask tempTask = null;
		List<ReviewJobTask> taskList = new ArrayList<ReviewJobTask>();
		Iterator<String> uniqueTaskIdIter = uniqueTaskIdSet.iterator();
		while (uniqueTaskIdIter.hasNext()) {
		    String taskId = uniqueTaskIdIter.next();
			tempTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(new TeamsIdentifier(taskId), session, taskRequest.getStorageContext());
			reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(tempTask.getReviewJobId(), taskRequest.getStorageContext());
			// New version notices apply only to tasks with status id 1002 in an in-progress job
			// that asks for them; status 1001 is not included here, unlike the other events.
			if (ReviewJobConstants.STATUS_IN_PROGRESS.equals(reviewJob.getStatus().getId()) && 
					(tempTask.getTaskStatus().getId().intValue() == 1002) &&
					(reviewJob.getNotifyWhenNewVersion())) {
				taskList.add(tempTask);
			}
		}
		
		Map<UserIdentifier, MessageInfo> userMessageInfoMap = new HashMap<UserIdentifier, MessageInfo> ();
		
		for (ReviewJobTask reviewjobTask: taskList) {
			final String reviewTaskName = reviewjobTask.getName();
			final String reviewJobTaskUrl = EmailUtils.getReviewJobTaskUrl(reviewjobTask.getId().asString());

			ReviewJobParticipantEntity tempTaskAssignee = getReviewerForTask(taskRequest, session, reviewjobTask.getId().asString());

			String emailAddress = EmailUtils.getEmailAddress(tempTaskAssignee.getUserId(), taskRequest, session);
			if (emailAddress != null) {
			      
			    // One MessageInfo is kept per user, so several tasks for the same assignee go out
			    // as one email listing all names and URLs.
			    MessageInfo messageInfo = userMessageInfoMap.get(tempTaskAssignee.getUserId());
			    if (messageInfo == null) {
			        messageInfo = new MessageInfo(emailAddress);
			    }
			  
			    messageInfo.addReviewName(reviewTaskName);
			    messageInfo.addReviewUrl(reviewJobTaskUrl);  
			    messageInfo.addInitiator(generateInitiatorName(reviewjobTask.getParentJobInfo(), taskRequest, session));
			    userMessageInfoMap.put(tempTaskAssignee.getUserId(), messageInfo);
			}
		}
		
		if (!userMessageInfoMap.isEmpty()) {
			String currentFromEmailAddress, newSubject, newBody;
			Map<String, List<MessageInfo>> localeMessageInfoListMap = findLocalesForMessageInfos(userMessageInfoMap, taskRequest, session); 
		    for (Map.Entry<String, List<MessageInfo>> entry: localeMessageInfoListMap.entrySet()) {
		        final String localeString = entry.getKey();
		        final List<MessageInfo> messageInfoList = entry.getValue();

	            final String fromEmailAddress  = getEmailFromAddr(localeString);
	            final String subject = getEmailSubject(localeString, assignee_subject_template_name);
	            final String body = getEmailBody(localeString, assignee_body_template_name);

	            // A locale with no sender address, subject or body is skipped, so its users get no
	            // mail.
	            if ((fromEmailAddress != null) && (subject != null) &&(body != null)) {
	            	for (MessageInfo msgInfo : messageInfoList) {
	            		currentFromEmailAddress = fromEmailAddress;
	            		// The initiator is added to the sender address only when the message holds
	            		// a single URL, because a combined message can carry several initiators.
	            		if (msgInfo.singleUrl()) {
	                	    currentFromEmailAddress = addInitiatorNameToFromAddress(fromEmailAddress, msgInfo.initiatorList.get(0));
	          		    }
	                    // The same task name list fills both subject and body; URLs are placed in
	                    // the body only.
	                    newSubject = subject.replace("$REVIEW_JOB_TASK_NAMES", msgInfo.reviewNamesToString());
	                    newBody = body.replace("$REVIEW_JOB_TASK_NAMES", msgInfo.reviewNamesToString());
	                    newBody = newBody.replace("$REVIEW_JOB_TASK_URLS", msgInfo.reviewUrlsToString());
	                    EmailUtils.sendEmail(currentFromEmailAddress, newSubject, newBody, msgInfo.emailAddress);
	            	}
				}
			}
		}
	}
}
