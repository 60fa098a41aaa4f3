/*
 * Sends notification emails to the job managers of a review job when a job, participant or task
 * event fires. executeTask first processes the event data, then branches on the event id. Task
 * events load the task and then its job, job events load the job directly, and each branch narrows
 * the job's participants into jobReviewerList. getJobManagerMap keeps only other users who hold
 * the manager role and groups their addresses by locale for the inherited sender. New-version
 * events take a separate path that batches several jobs into one email per manager, while check-in
 * events only hand off to raiseEventForNewVersionCheckedIn.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class SendReviewJobNotificationEmailToJobManagerTask extends SendReviewJobNotificationEmailTask {

	/** Logger instance for this class. */
	private static final Log log = LogFactory.getLog(SendReviewJobNotificationEmailToJobManagerTask.class);

	/**
	 * Locale to manager email addresses, produced by getJobManagerMap; an empty map means nobody
	 * is mailed.
	 */
	protected Map<String, List<String>> localeJobManagerEmailListMap;
	/**
	 * Managers of the one job currently handled by the new-version path.
	 */
	protected List<ReviewJobParticipantEntity> jobManagerList = new ArrayList<ReviewJobParticipantEntity>();
	protected List<ReviewJobParticipantEntity> managerEmailRecipientList = new ArrayList<ReviewJobParticipantEntity>();
	/**
	 * Participants that are candidates for mail in the current event, filled by executeTask or the
	 * new-version path and then filtered down to managers.
	 */
	protected List<ReviewJobParticipantEntity> jobReviewerList = new ArrayList<ReviewJobParticipantEntity>();
	protected Map<UserIdentifier, String> jobManagerIdEmailMap = new HashMap<UserIdentifier, String> ();

	// email subject and body template file name for job manager
	protected static final String manager_subject_template_name = "subject_jobmanager.txt";
	protected static final String manager_body_template_name = "body_jobmanager.txt";


	public SendReviewJobNotificationEmailToJobManagerTask(Event event, EventConfiguration config) {
		super(event, config);
	}


	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	throws BaseTeamsException {

		TaskResult taskResult = new TaskResult();

		// Runs before any branching, so every path, including the early returns, works from the
		// processed event data.
		processDataListFromEvent();

		// Asset check-in events send no mail here; they are passed to
		// raiseEventForNewVersionCheckedIn and an empty result is returned.
		if(WorkflowEvents.ASSET_CHECKIN_WF.equalsId(_event.getEventId())) {
			raiseEventForNewVersionCheckedIn(request, session);
			return taskResult;
		}

		// New-version events are batched per manager across jobs in
		// executeNewVersionAddedEventToJobManager instead of going through the per-job flow below.
		if(WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {
			executeNewVersionAddedEventToJobManager(request, session);
			return taskResult;
		}

		ReviewJob reviewJob = null;

		// For task events the event object id is a task id, so the job is reached through the
		// task's job id.
		if(WorkflowEvents.COMPLETE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId()) ||
				WorkflowEvents.DECLINE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId()) ||
				WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {

			ReviewJobTask reviewJobTask = new ReviewJobTask();
			reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(new TeamsIdentifier(_event.getObjectId()), session, request.getStorageContext());

			reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobTask.getReviewJobId(), request.getStorageContext());
			// A job that cannot be found ends the task with an empty result and no mail.
			if (reviewJob == null) return taskResult;

			reviewJobName = reviewJob.getName();
			reviewJobTaskName = reviewJobTask.getName();

			reviewJobTaskDueDate = convertDateToString(reviewJobTask.getDueDate());
			reviewJobTaskUrl = EmailUtils.getReviewJobTaskUrl(_event.getObjectId());

			List<ReviewJobParticipantEntity> tempReviewerList = new ArrayList<ReviewJobParticipantEntity>();
			// Holds every participant of the job; the checks below decide which of them remain
			// candidates.
			tempReviewerList = getReviewerListForJob(request, session, reviewJobTask.getReviewJobId().asString());

			// Check notifyWhenTaskCompleted flag for complete/decline task
			if((WorkflowEvents.COMPLETE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId()) || WorkflowEvents.DECLINE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId()))
					&& !reviewJob.getNotifyWhenTaskCompleted()) return taskResult;

			// For update task events
			if(WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) {
				// Leave the task owner out of the reviewer list
				for(ReviewJobParticipantEntity rjParticipantEntity : tempReviewerList) {
					// On task updates the task's own assignee is dropped from the candidates by
					// user id. After that the event continues only if the job is in progress and a
					// task due date string was set.
					if (!rjParticipantEntity.getUserId().equalsId(reviewJobTask.getParticipant().getUserId())) {
						jobReviewerList.add(rjParticipantEntity);
					}
				}

				// Check if RJ is IP and Task Due date is updated
				if( !(ReviewJobConstants.STATUS_IN_PROGRESS.equals(reviewJob.getStatus().getId()) && (WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId())) && reviewJobTaskDueDate != null)) return taskResult;
			}
			else {
				// For complete and decline events every participant stays a candidate.
				jobReviewerList = tempReviewerList;
			}
		}
		else {
			// Get list of Job reviewers
			List<ReviewJobParticipantEntity> tempReviewerList = new ArrayList<ReviewJobParticipantEntity>();
			// For job and participant events the event object id is the job id itself.
			tempReviewerList = getReviewerListForJob(request, session, _event.getObjectId());
			
			// A job update whose event data produced no due date is ignored before the job is even
			// loaded.
			if ((WorkflowEvents.UPDATE_REVIEWJOB_EVENT_ID.equals(_event.getEventId())) && reviewJobDueDate == null)
				return taskResult;
			reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(new TeamsIdentifier(_event.getObjectId()), request.getStorageContext());
			if (reviewJob == null) return taskResult;
			
			reviewJobName = reviewJob.getName();
			if (reviewJobDueDate == null)
				reviewJobDueDate = convertDateToString(reviewJob.getDueDate());
			// For participant events, send mail only to the added or updated users
			if (WorkflowEvents.ADD_PARTICIPANT_TO_REVIEWJOB_EVENT_ID.equals(_event.getEventId()) ||
				WorkflowEvents.UPDATE_REVIEWJOB_PARTICIPANT_EVENT_ID.equals(_event.getEventId())) { 
				// Added participants, and updated participants whose wasUserManager value is
				// "false", narrow the candidates to users listed in addedDeletedUserIds. Any other
				// participant update adds nobody here.
				if (WorkflowEvents.ADD_PARTICIPANT_TO_REVIEWJOB_EVENT_ID.equals(_event.getEventId()) ||
					(WorkflowEvents.UPDATE_REVIEWJOB_PARTICIPANT_EVENT_ID.equals(_event.getEventId()) && wasUserManager != null && wasUserManager.equalsIgnoreCase("false"))) {
					for (ReviewJobParticipantEntity entity : tempReviewerList) {
						for (String addedId : addedDeletedUserIds) {
							// Ids are compared by their string form, and a repeated id in
							// addedDeletedUserIds adds the same participant twice.
							if (addedId.equals(entity.getUserId().asString())) 
								jobReviewerList.add(entity);
						}
					}
				}
			}
			else
				jobReviewerList = tempReviewerList;
			// Set review job URL
			reviewJobUrl = EmailUtils.getReviewJobUrl(_event.getObjectId());
		}

		// Get list of job 'Manager'
		localeJobManagerEmailListMap = getJobManagerMap(session, request, jobReviewerList);

		// If there are no managers to email
		if (localeJobManagerEmailListMap.size() == 0)
			return taskResult;
		
		// Job starts and task updates use the manager subject and body templates, while every
		// other event passes null template names to sendEmailBasedOnRecipientsRole.
		if (WorkflowEvents.START_REVIEWJOB_EVENT_ID.equals(_event.getEventId()) || WorkflowEvents.UPDATE_REVIEWJOBTASK_EVENT_ID.equals(_event.getEventId()))
			sendEmailBasedOnRecipientsRole(localeJobManagerEmailListMap, manager_subject_template_name, manager_body_template_name,
				reviewJob, request, session);
		else
			sendEmailBasedOnRecipientsRole(localeJobManagerEmailListMap, null, null, reviewJob, request, session);

		log.debug("<<SendReviewJobNotificationEmailTask");

		return taskResult;
	}

	/**
	 * Keeps managers other than currentUserId, compared case-insensitively, then maps them to
	 * email addresses and finally to locale-keyed address lists. An empty result at any stage
	 * returns an empty map, which the caller treats as nobody to mail. For example, with
	 * participants A (manager), B (no manager role) and C (manager and current user), only A is
	 * looked up.
	 */
	private Map<String, List<String>> getJobManagerMap(SecuritySession session, TaskRequest request, List<ReviewJobParticipantEntity> orgJobManagerList) throws BaseTeamsException {

		ReviewJobRole jobManagerRole = new ReviewJobRole();
		// Matching uses contains against a role object that carries only the manager role id.
		jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);

		List<ReviewJobParticipantEntity> tempManagerList = new ArrayList<ReviewJobParticipantEntity> ();

		for (ReviewJobParticipantEntity entity : orgJobManagerList) {

			ReviewJobParticipant tempparticipant = entity.populateObjectFromEntity();
			if (tempparticipant.getRoleList().contains(jobManagerRole) &&
				!tempparticipant.getUserId().asString().equalsIgnoreCase(currentUserId))
				tempManagerList.add(entity);
		}

		// Get map of job manager id and email
		if (tempManagerList.size() == 0)
			return new HashMap<String, List<String>>();
		
		Map<UserIdentifier, String> tempjobManagerIdEmailMap = EmailUtils.getUserIdEmailMap(request, session, tempManagerList);

		if (tempjobManagerIdEmailMap.isEmpty())
			return new HashMap<String, List<String>>();
		
		// Map of job manager email and locale
		return EmailUtils.findLocalesForUserIds(tempjobManagerIdEmailMap,
				request, session);
	}

	/**
	 * Loads every job in uniqueJobIdSet and skips those with no status, with new-version
	 * notification off, or in neither draft nor in-progress status. It then builds one MessageInfo
	 * per manager across the remaining jobs, groups those messages by locale, fills the manager
	 * templates and sends one email per manager. Unlike getJobManagerMap, this path does not leave
	 * out the current user. For example, a manager on jobs A and B gets a single email whose job
	 * names list both A and B.
	 */
	private void executeNewVersionAddedEventToJobManager (TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// The LinkedHashSet keeps the order of uniqueJobIdSet while dropping equal jobs.
		LinkedHashSet<ReviewJob> uniqueReviewJobSet = new LinkedHashSet<ReviewJob> ();

		for (String jobId : uniqueJobIdSet) {

			ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(new TeamsIdentifier(jobId), request.getStorageContext());
			uniqueReviewJobSet.add(reviewJob);
		}

		Map<UserIdentifier, MessageInfo> userMessageInfoMap = new HashMap<UserIdentifier, MessageInfo>();

		// Construct message info object for each manager
		for (ReviewJob reviewjob : uniqueReviewJobSet) {

			if(reviewjob.getStatus() == null ||
				!reviewjob.getNotifyWhenNewVersion() ||
			   (!ReviewJobConstants.STATUS_DRAFT.equals(reviewjob.getStatus().getId()) &&
			   !ReviewJobConstants.STATUS_IN_PROGRESS.equals(reviewjob.getStatus().getId())))
		    	continue;

			String reviewName = reviewjob.getName();
			String reviewUrl = EmailUtils.getReviewJobUrl(reviewjob.getId().asString());
			String initiator = generateInitiatorName(reviewjob, request, session);

			// Get list of job participants
			jobReviewerList = getReviewerListForJob(request, session, reviewjob.getId().asString());

			// The list is reused for each job, so it is cleared to stop managers of earlier jobs
			// from carrying over.
			jobManagerList.clear();

			// Get the list of job 'Manager'
		    ReviewJobRole jobManagerRole = new ReviewJobRole();
			jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);

			for (ReviewJobParticipantEntity entity : jobReviewerList) {

				ReviewJobParticipant tempparticipant = entity.populateObjectFromEntity();
				if (tempparticipant.getRoleList().contains(jobManagerRole))
					jobManagerList.add(entity);
			}

			for(ReviewJobParticipantEntity manager : jobManagerList) {

				// Managers with no email address are left out of the batch.
				String emailAddress = EmailUtils.getEmailAddress(manager.getUserId(),request, session);
				if (emailAddress != null) {

					// Reuses the manager's MessageInfo from earlier jobs, so each job adds its
					// name, URL and initiator to the same message.
					MessageInfo messageInfo = userMessageInfoMap.get(manager.getUserId());

					if(messageInfo == null)
						messageInfo = new MessageInfo(emailAddress);

					messageInfo.addReviewName(reviewName);
					messageInfo.addReviewUrl(reviewUrl);
					messageInfo.addInitiator(initiator);

					userMessageInfoMap.put(manager.getUserId(), messageInfo);
				}
			}
		}

		// Bailout if there are no user ids to send emails to.
		if(userMessageInfoMap.isEmpty())
			return;

		// Regroups the per-user messages by each recipient's locale.
		Map<String, List<MessageInfo>> localeMessageInfoListMap = findLocalesForMessageInfos(userMessageInfoMap, request, session);

		// send emails to each user.
		for (Map.Entry<String, List<MessageInfo>> entry : localeMessageInfoListMap.entrySet()) {
			String localeString = entry.getKey();
			List<MessageInfo> messageInfoList = entry.getValue();

			// send the messages for the current locale
			String fromEmailAddress = getEmailFromAddr(localeString);
			// If the sender, subject or body is missing for a locale, the recipients in that
			// locale get no mail.
			String subject = getEmailSubject(localeString, manager_subject_template_name);
			String body = getEmailBody(localeString, manager_body_template_name);

			// Send email with all listed reviews
			if (fromEmailAddress == null || subject == null || body == null)
				continue;

			for(MessageInfo msgInfo : messageInfoList){
				String currentFromEmailAddress = fromEmailAddress;
				// Only a message that covers a single URL names its initiator in the from address;
				// a batched message keeps the plain sender.
				if (msgInfo.singleUrl())
					currentFromEmailAddress = addInitiatorNameToFromAddress(fromEmailAddress, msgInfo.initiatorList.get(0));

				// Both placeholders are plain string replacements, and the subject receives only
				// the job names.
				String newSubject = subject.replace("$REVIEW_JOB_NAMES",msgInfo.reviewNamesToString());
				String newBody = body.replace("$REVIEW_JOB_NAMES",msgInfo.reviewNamesToString());
				newBody = newBody.replace("$REVIEW_JOB_URLS",msgInfo.reviewUrlsToString());
				EmailUtils.sendEmail(currentFromEmailAddress, newSubject, newBody, msgInfo.emailAddress);
			}
		}
	}

}
