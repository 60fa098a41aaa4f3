/*
 * Sends creative review notification emails for the one workflow event given to the constructor,
 * and chooses a branch in executeTask by comparing the event id with WorkflowEvents constants.
 * Most branches read name/value pairs from the event data and look up the review or its reviewers
 * through CreativeReviewStorageManager. They then resolve each recipient's locale, load that
 * locale's sender, subject and body templates from ConfigReader keyed by the event id, fill the
 * $-placeholders and mail one message per address. The broadcast paths, processReviewEvent and the
 * new-version branch, group recipients by locale so templates are read once per locale, and they
 * skip a locale whose template is incomplete; single-recipient paths throw instead. The asset
 * check-in branch sends no mail itself and instead raises an event, through
 * CreativeReviewEventUtil, that lists the reviews to notify.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.creativereview.CreativeReviewNotification;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.EmailHelper;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.UserIdentifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;
import evsara.common.common.WorkflowEvents;

/**
 * Handles exactly one event per instance; the event and configuration are fixed at construction
 * and every branch reads the event's id, object id, object name and data.
 */
public class SendCreativeReviewNotificationEmailTask extends TeamsTask {

    //---------------------------------------------------------------------------
    // Statics
    //---------------------------------------------------------------------------
    private static final Log log =
        LogFactory.getLog(SendCreativeReviewNotificationEmailTask.class);

    //---------------------------------------------------------------------------
    // Instance members
    //---------------------------------------------------------------------------
    private Event _event;
    private EventConfiguration _eventConfiguration;

    /** constructors **/
    public SendCreativeReviewNotificationEmailTask(Event event,
    		EventConfiguration config) {
        // The event's object id is used as the review id in every branch except asset check-in,
        // where the asset comes from the event data instead.
        this._event = event;
        this._eventConfiguration = config;
    }

    //---------------------------------------------------------------------------
    // Instance methods
    //---------------------------------------------------------------------------
    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>SendCreativeReviewNotificationEmailTask");

        // No result object is ever set on this TaskResult, so callers get it back empty whichever
        // branch runs.
        TaskResult taskResult = new TaskResult();
        // START_REVIEW and UPDATE_REVIEW share processReviewEvent, which mails each reviewer of
        // the review whose status id is not 1004.
        if(_event.getEventId().equalsId(WorkflowEvents.START_REVIEW_EVENT_ID)){
            processReviewEvent(request, session);
        } else if(_event.getEventId().equalsId(WorkflowEvents.UPDATE_REVIEW_EVENT_ID)){
            processReviewEvent(request, session);
        } else if(_event.getEventId().equalsId(WorkflowEvents.UPDATE_REVIEWER_EVENT_ID)){
            // The whole data array is scanned; if a name appears twice, the later value overwrites
            // the earlier one.
            String reviewDueDate = null;
            String reviewerId = null;
            String taskDueDate = null;
            NameValue[] eventData = _event.getData();
            if(eventData != null){
                for(int i=0; i< eventData.length; i++){
                    if("Review Due".equals(eventData[i].getName()))
                        reviewDueDate = eventData[i].getValue();
                    if("_userIdKey".equals(eventData[i].getName()))
                        reviewerId = eventData[i].getValue();
                    if("Review Task Due".equals(eventData[i].getName()))
                        taskDueDate = eventData[i].getValue();
                }
            }
            //if the task due date is not null that means either the review due date or the task due date is changed 
            if(taskDueDate != null){	
                // The URL is built from the event's object id, which in this branch identifies the
                // review.
                String reviewUrl = EmailHelper.getReviewUrl(
                	new TeamsIdentifier(_event.getObjectId()));
                
                // The reviewer's stored record is fetched only to check its status before any
                // address or template lookup.
                CreativeReviewUserEntity user =
        			CreativeReviewStorageManager.getInstance()
        					.getReviewer(new TeamsIdentifier(_event.getObjectId()), 
        							new UserIdentifier(reviewerId),
        							request.getStorageContext());
                // A reviewer whose status id is 1004 gets no mail; the int is compared against a
                // long literal, so status 1004 makes this test false and the block is skipped.
                if (user.getStatusId().intValue() != 1004L) {
                    String emailAddress = 
                    	EmailHelper.getEmailAddress(new UserIdentifier(reviewerId), request, session);
                    // In this branch a reviewer without an address is skipped quietly, where the
                    // other single-recipient branches throw.
                    if(emailAddress != null){

                    	// Templates are loaded with throwException true, so a missing sender,
                    	// subject or body for this locale aborts the task with BaseTeamsException.
                    	String localeString = findLocaleForUserId(user.getUserId(), request, session);
                    	String fromEmailAddress = getEmailFrom(localeString, true);
                    	String subject = getEmailSubject(localeString, true);
                    	String body = getEmailBody(localeString, true);
            			
            			subject = subject.replace("$REVIEW_NAME", _event.getObjectName());
            			// The subject prefers the review due date and falls back to the task due
            			// date: with no Review Due entry and Review Task Due set to D, the subject
            			// shows D.
            			subject = subject.replace("$DUE_DATE", reviewDueDate != null ? reviewDueDate : taskDueDate);
                    	body = body.replace("$REVIEW_NAME", _event.getObjectName());
                    	// The body always shows the task due date, even when the subject shows the
                    	// review due date.
                    	body = body.replace("$DUE_DATE", taskDueDate);
                    	body = body.replace("$REVIEW_URL", reviewUrl);

                    	sendEmail(fromEmailAddress, subject, body, emailAddress);
                    }
                }
            }else{
                log.info("There are changes for the review or task other than the due date, won't send out email notifications.");
            }
        } else if(_event.getEventId().equalsId(WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID)){
            // The review is loaded as the session user, and mail goes out only when the review and
            // its notification settings both exist.
            CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance()
                        .retrieveCreativeReviewById(new TeamsIdentifier(_event.getObjectId()), session.getUserId(), 
                        		request.getStorageContext());
            CreativeReviewNotification notificationSettings = CreativeReviewStorageManager.getInstance()
                        .getReviewNotification(new TeamsIdentifier(_event.getObjectId()), request.getStorageContext());
            // Only reviews with status 2 send this notification, and only when notify-on-new-asset
            // is set. A review with no settings row is skipped, as in the check-in branch.
            if(reviewEntity != null && (notificationSettings != null) && (notificationSettings.getNotifyWhenNewAsset() == true) && reviewEntity.getCreativeReview().getStatus().intValue() == 2L){
                // processReviewEvent reads Review Due from this event's own data, so an add-assets
                // event without that entry sends nothing.
                processReviewEvent(request, session);
            }
        } else if(_event.getEventId().equalsId(WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID)){
            // Only a review with status 2 notifies the newly added user.
            CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance()
                        .retrieveCreativeReviewById(new TeamsIdentifier(_event.getObjectId()), session.getUserId(), 
                        		request.getStorageContext());
            if(reviewEntity != null && reviewEntity.getCreativeReview().getStatus().intValue() == 2L){
                // The new user's id comes from the last _userIdKey entry in the event data.
                String reviewerId = null;
                NameValue[] eventData = _event.getData();
                if(eventData != null){
                    for(int i=0; i< eventData.length; i++){
                        if("_userIdKey".equals(eventData[i].getName()))
                            reviewerId = eventData[i].getValue();
                    }
                }
                // The due date here comes from the stored review, formatted by
                // convertDateToString, rather than from the event data; a review with no due date
                // sends nothing.
                String reviewDueDate = convertDateToString(reviewEntity.getCreativeReview().getDueDate());
                if(reviewDueDate != null){
                    String reviewUrl = EmailHelper.getReviewUrl(new TeamsIdentifier(_event.getObjectId()));
                    String emailAddress = EmailHelper.getEmailAddress(
                    		new UserIdentifier(reviewerId), request, session);
                    // A missing address is an error here, reported with the same message key the
                    // other branches use.
                    if (emailAddress == null) {
                        throw new BaseTeamsException("message.error.review.notification.email.failed",
                                "The notification could not be sent because the recipient email address list was empty.");
                    }

                    String localeString = findLocaleForUserId(new UserIdentifier(reviewerId), 
                    										  request, session);
                	String fromEmailAddress = getEmailFrom(localeString, true);
                	String subject = getEmailSubject(localeString, true);
                	String body = getEmailBody(localeString, true);

        			// Only $REVIEW_NAME and $DUE_DATE in the subject and $REVIEW_URL in the body
        			// are filled in this branch; any other placeholder text in the template is
        			// sent as written.
        			subject = subject.replace("$REVIEW_NAME", _event.getObjectName());
        			subject = subject.replace("$DUE_DATE", reviewDueDate);
                	body = body.replace("$REVIEW_URL", reviewUrl);
                	sendEmail(fromEmailAddress, subject, body, emailAddress);
                }
            }
        } else if(_event.getEventId().equalsId(WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID)){
            //get the due date, reviewer and message from eventData
            String reviewDueDate = null;
            String reviewerId = null;
            String notificationMessage = null;
            // Review Due, the reviewer id and an optional free-text Message are taken from the
            // event data.
            NameValue[] eventData = _event.getData();
            if(eventData != null){
                for(int i=0; i< eventData.length; i++){
                    if("Review Due".equals(eventData[i].getName()))
                        reviewDueDate = eventData[i].getValue();
                    if("_userIdKey".equals(eventData[i].getName()))
                        reviewerId = eventData[i].getValue();
                    if("Message".equals(eventData[i].getName()))
                        notificationMessage = eventData[i].getValue();
                }
            }
            // Without a Review Due entry no lookups are made and nothing is sent.
            if (reviewDueDate != null) {
                String reviewUrl = EmailHelper.getReviewUrl(new TeamsIdentifier(_event.getObjectId()));
                // There are two overdue checks, one for the review as a whole and one for this
                // reviewer's own task, and either one being true adds the overdue sentence.
                boolean isReviewOverdue = CreativeReviewStorageManager.getInstance().isReviewOverdue(
                		new TeamsIdentifier(_event.getObjectId()), request.getStorageContext());
                boolean isReivewUserOverdue = CreativeReviewStorageManager.getInstance().isReviewUserOverdue(
                		new TeamsIdentifier(_event.getObjectId()), new UserIdentifier(reviewerId), 
                		request.getStorageContext());

                CreativeReviewUserEntity user =
                	CreativeReviewStorageManager.getInstance()
        				.getReviewer(new TeamsIdentifier(_event.getObjectId()), 
        				new UserIdentifier(reviewerId), request.getStorageContext());
                // As in the other reviewer branches, status id 1004 suppresses the mail.
                if (user.getStatusId().intValue() != 1004L) {
                    String emailAddress = EmailHelper.getEmailAddress(new UserIdentifier(reviewerId), request, session);
                    if (emailAddress == null) {
                        throw new BaseTeamsException("message.error.review.notification.email.failed",
                                        "The notification could not be sent because the recipient email address list was empty.");
                    }

                    String localeString = findLocaleForUserId(new UserIdentifier(reviewerId), 
                    										  request, session);
                	String fromEmailAddress = getEmailFrom(localeString, true);
                	String subject = getEmailSubject(localeString, true);
                	String body = getEmailBody(localeString, true);

                	subject = subject.replace("$REVIEW_NAME", _event.getObjectName());
                    subject = subject.replace("$DUE_DATE", reviewDueDate);
                    
                    // $OVER_DUE is replaced by a fixed English sentence or by an empty string,
                    // whatever the recipient's locale.
                    if(isReviewOverdue || isReivewUserOverdue)
                    	body = body.replace("$OVER_DUE", "This review is past due. ");
                    else
                        body = body.replace("$OVER_DUE", "");
                    body = body.replace("$REVIEW_URL", reviewUrl);
                    // notificationMessage stays null if the event has no "Message" entry, and
                    // the placeholder is then replaced with an empty string.
                    body = body.replace("$MESSAGE", notificationMessage != null ? notificationMessage : "");

                    sendEmail(fromEmailAddress, subject, body, emailAddress);
                }
            }
        }else if (_event.getEventId().equalsId(WorkflowEvents.ALL_REVIEWER_TASKS_COMPLETED_EVENT_ID)) {

            // This mail goes to the user named in the event's Review Initiator entry, not to the
            // reviewers.
            CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance()
                        .retrieveCreativeReviewById(new TeamsIdentifier(_event.getObjectId()), 
                        		session.getUserId(), request.getStorageContext());	
            
            if(reviewEntity != null){
                String initiator = null;
                NameValue[] eventData = _event.getData();
                if(eventData != null){
                    for(int i=0; i< eventData.length; i++){
                        if("Review Initiator".equals(eventData[i].getName()))
                            initiator = eventData[i].getValue();
                    }
                }
                String reviewUrl = EmailHelper.getReviewUrl(new TeamsIdentifier(_event.getObjectId()));
                // A stored review without a due date sends nothing, which is the same rule as in
                // the add-user branch.
                String reviewDueDate = convertDateToString(reviewEntity.getCreativeReview().getDueDate());
                if(reviewDueDate != null){
                    String emailAddress = EmailHelper.getEmailAddress(new UserIdentifier(initiator), request, session);
                    if (emailAddress == null) {
                        throw new BaseTeamsException("message.error.review.notification.email.failed",
                                "The notification could not be sent because the recipient email address list was empty.");
                    }

                    String localeString = findLocaleForUserId(new UserIdentifier(initiator), 
                    										  request, session);
                	String fromEmailAddress = getEmailFrom(localeString, true);
                	String subject = getEmailSubject(localeString, true);
                	String body = getEmailBody(localeString, true);

        			subject = subject.replace("$REVIEW_NAME", _event.getObjectName());
        			subject = subject.replace("$DUE_DATE", reviewDueDate);
                	body = body.replace("$REVIEW_NAME", _event.getObjectName());
                	body = body.replace("$REVIEW_URL", reviewUrl);

                	sendEmail(fromEmailAddress, subject, body, emailAddress);
                }
            }
        }else if (_event.getEventId().equalsId(WorkflowEvents.ASSET_CHECKIN_WF)) {
            // Check-in sends no email here; it finds the reviews that hold the asset named by
            // LOGICAL_UOI_ID and passes the qualifying ones on as an event.
            NameValue[] eventData = _event.getData();
            String originalAssetId = null;
            if(eventData != null){
                for(int i=0; i< eventData.length; i++){
                    if("LOGICAL_UOI_ID".equals(eventData[i].getName()))
                        originalAssetId = eventData[i].getValue();
                }
            }
               if(originalAssetId != null){
                // The history task maps each review id to a string value; that value is carried
                // unchanged into the outgoing event map.
                GetReviewAssetReviewHistoryTask getReviewHistoryTask = 
                    				new GetReviewAssetReviewHistoryTask(new TeamsIdentifier(originalAssetId), null);
                Map<TeamsIdentifier, String> reviewList = getReviewHistoryTask.execute(
                		request, session).getResultObject();
                if(reviewList.size() > 0){
                    //check if "Notify me when a new asset version is added" is checked for a review
                    //generate a list of review ids and send them to the event handler
                    Map<TeamsIdentifier, String> reviewsToNotify = new HashMap<TeamsIdentifier, String>();
                    // A review is kept only when it exists, its status is 2, and its settings ask
                    // for notice of a new version; a review with no settings row is dropped.
                    for (Map.Entry<TeamsIdentifier, String> entry : reviewList.entrySet()) {
                        CreativeReviewNotification notificationSettings = CreativeReviewStorageManager.getInstance()
                        		.getReviewNotification(entry.getKey(), request.getStorageContext());
                        //check the review status
                        CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance()
                            .retrieveCreativeReviewById(entry.getKey(), session.getUserId(), request.getStorageContext());
                        if(reviewEntity != null && (reviewEntity != null && reviewEntity.getCreativeReview().getStatus()
                        		.intValue() == 2L)){
                            if((notificationSettings != null) && (notificationSettings.getNotifyWhenNewVersion() == true)){
                                reviewsToNotify.put(entry.getKey(), entry.getValue());
                            }	
                        }
                    }

                    // The event is raised only when at least one review qualifies and the request
                    // does not suppress event sending; the asset name and the triggering user come
                    // from this check-in event.
                    if((reviewsToNotify.size() >= 1) && !request.isEventSendingSuppressed()){
                        CreativeReviewEventUtil.sendNewVersionAddedForReviewEvent(
                                new TeamsIdentifier(originalAssetId),
                                _event.getObjectName(), _event.getUserId(), reviewsToNotify, session);
                    } 
                }
            }
        }else if (_event.getEventId().equalsId(WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEW_EVENT_ID)) {
            // Every Review ID entry is collected, so one event may name several reviews.
            NameValue[] eventData = _event.getData();
            String originalAssetId = null;
            List<String> reviewIds = new ArrayList<String>();
            if(eventData != null){
                for(int i=0; i< eventData.length; i++){
                    if("Review ID".equals(eventData[i].getName()))
                        reviewIds.add(eventData[i].getValue());
                }
            }

            // Keyed by user, so a reviewer who appears in several of the named reviews gets one
            // email listing all of them.
            Map<UserIdentifier, MessageInfo> userMessageInfoMap =
        		new HashMap<UserIdentifier, MessageInfo>();
            for(String id : reviewIds) {
            	CreativeReviewEntity reviewEntity =
            		CreativeReviewStorageManager.getInstance()
                	.retrieveCreativeReviewById(new TeamsIdentifier(id), session.getUserId(),
                			request.getStorageContext());
            	// The review name comes from the stored review, because this event's object name
            	// refers to something else.
            	String reviewName = reviewEntity.getCreativeReview().getName();
            	String reviewUrl = EmailHelper.getReviewUrl(new TeamsIdentifier(id));
            	String reviewDueDate = convertDateToString(reviewEntity.getCreativeReview().getDueDate());
            	// A review without a due date adds no recipients at all.
            	if (reviewDueDate != null) {
            		List<CreativeReviewUserEntity> users = 
            			CreativeReviewStorageManager.getInstance()
            				.getReviewerList(new TeamsIdentifier(reviewEntity.getId()), 
            						"fullName", true, request.getStorageContext());
            		// No status check is made here, unlike getUserIdEmailMap, so every listed
            		// reviewer with an address is included.
            		for (CreativeReviewUserEntity user : users) {
		            	String emailAddress = EmailHelper.getEmailAddress(
		            			user.getUserId(), request, session);
		            	if (emailAddress != null) {
		            		// For example, user U in reviews A and B ends up with names [A, B] and
		            		// URLs [urlA, urlB], because the same MessageInfo is fetched and
		            		// extended for the second review.
		            		MessageInfo messageInfo = userMessageInfoMap.get(user.getUserId());
		            		if (messageInfo == null) {
		            			messageInfo = new MessageInfo(emailAddress);
		            		}
		            		messageInfo.addReviewName(reviewName);
		            		messageInfo.addReviewUrl(reviewUrl);
		            		userMessageInfoMap.put(user.getUserId(), messageInfo);
		                }
            		}
            	}
            }

        	// Thrown when no review yielded an addressed reviewer, which includes an event with no
        	// Review ID entries.
        	if (userMessageInfoMap.isEmpty()) {
        		throw new BaseTeamsException("message.error.review.notification.email.failed",
        				"The notification could not be sent because the recipient email address list was empty.");
        	}
        	
        	// Recipients are grouped by locale so that each locale's templates are read once.
        	Map<String, List<MessageInfo>> localeMessageInfoListMap = 
        		findLocalesForMessageInfos(userMessageInfoMap, request, session);
        	for(Map.Entry<String, List<MessageInfo>> entry : localeMessageInfoListMap.entrySet()) {
        		String localeString = entry.getKey();
        		List<MessageInfo> messageInfoList = entry.getValue();
            	String fromEmailAddress = getEmailFrom(localeString, false);
            	String subject = getEmailSubject(localeString, false);
            	String body = getEmailBody(localeString, false);
            	// Templates are read with throwException false, so a locale missing any piece is
            	// logged and skipped while the other locales still send.
            	if (fromEmailAddress != null && subject != null &&
            		body != null) {
            		for (MessageInfo msgInfo : messageInfoList) {
            			// New strings are built for each recipient so the locale template stays
            			// untouched for the next MessageInfo.
            			String newSubject = subject.replace("$REVIEW_NAMES", 
            				msgInfo.reviewNamesToString());
            			String newBody = body.replace("$REVIEW_NAMES", 
            				msgInfo.reviewNamesToString());
            			newBody = newBody.replace("$REVIEW_URLS", 
            				msgInfo.reviewUrlsToString());
                    	sendEmail(fromEmailAddress, newSubject, newBody, msgInfo.emailAddress);
            		}
            	}
        	}
        }
        log.debug("<<SendCreativeReviewNotificationEmailTask");
        return taskResult;
    }

    /**
     * Performs no checks, so every event is accepted and each branch does its own null handling.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    }

    /**
     * Mails each reviewer of the event's review, grouped by locale; the event data must carry a
     * Review Due entry, or the method returns without sending.
     */
    private void processReviewEvent(TaskRequest request, SecuritySession session) 
    		throws BaseTeamsException {

        String reviewDueDate = null;
        String reviewUrl = EmailHelper.getReviewUrl(new TeamsIdentifier(_event.getObjectId()));
        NameValue[] eventData = _event.getData();
        if(eventData != null){
            for(int i=0; i< eventData.length; i++){
                if("Review Due".equals(eventData[i].getName()))
                    reviewDueDate = eventData[i].getValue();
            }
        }
    	if(reviewDueDate == null)
    		return;

    	// Reviewers with status id 1004 or without an address are already removed in this map.
    	Map<UserIdentifier, String> userIdEmailMap = getUserIdEmailMap(request, session);
    	Map<String, List<String>> localeEmailListMap = 
    		findLocalesForUserIds(userIdEmailMap, request, session);

        // The map is empty when no reviewer qualified, and that case is reported as an error
        // rather than ignored.
        if(localeEmailListMap.isEmpty()){
            throw new BaseTeamsException("message.error.review.notification.email.failed",
                    "The notification could not be sent because the recipient email address list was empty.");
        }

    	for (Map.Entry<String, List<String>> entry : localeEmailListMap.entrySet()) {
    		String localeString = entry.getKey();
    		List<String> emailAddrList = entry.getValue();

        	String fromEmailAddress = getEmailFrom(localeString, false);
        	String subject = getEmailSubject(localeString, false);
        	String body = getEmailBody(localeString, false);

        	// An incomplete template for one locale skips only that locale's recipients.
        	if (fromEmailAddress == null || subject == null ||
        		body == null)
        		continue;
        	
			// Placeholders are filled once per locale, because the name, date and URL are the same
			// for every recipient of this review.
			subject = subject.replace("$REVIEW_NAME", _event.getObjectName());
			subject = subject.replace("$DUE_DATE", reviewDueDate);
        	body = body.replace("$REVIEW_URL", reviewUrl);
        	body = body.replace("$REVIEW_NAME", _event.getObjectName());
        	body = body.replace("$DUE_DATE", reviewDueDate);

        	// Each address gets its own message rather than one message with many recipients.
        	for (String toAddress : emailAddrList)
        		sendEmail(fromEmailAddress, subject, body, toAddress);
    	}
    }

    /**
     * Builds the reviewer id to address map for the event's review, dropping reviewers with status
     * id 1004 or no address; the fullName ordering of the list is not kept because the map is a
     * HashMap.
     */
    private Map<UserIdentifier, String> getUserIdEmailMap(TaskRequest request, SecuritySession session)
    	throws BaseTeamsException {
    	
    	Map<UserIdentifier, String> userIdEmailMap = new HashMap<UserIdentifier, String>();
        List<CreativeReviewUserEntity> reviewers =
            	    CreativeReviewStorageManager.getInstance()
                        .getReviewerList(new TeamsIdentifier(_event.getObjectId()), "fullName", true, 
                        		request.getStorageContext());
            if (reviewers != null)
            {
                for (CreativeReviewUserEntity user : reviewers)
                {
                    if (user.getStatusId().intValue() != 1004L)
                    {
                    	String emailAddress = EmailHelper.getEmailAddress(user.getUserId(), request, session);
                        if (emailAddress != null) {
                        	userIdEmailMap.put(user.getUserId(), emailAddress);
                        }
                    }
                }
            }
        return userIdEmailMap;
    }
    
    /**
     * Resolves one user's locale by passing a one-entry map to findLocalesForUserIds and returning
     * its only key; the empty-string value just fills the map slot.
     */
    private String findLocaleForUserId(UserIdentifier userId, TaskRequest request, SecuritySession session) {
    	Map<UserIdentifier, String> dummyMap = new HashMap<UserIdentifier, String>();
    	dummyMap.put(userId, "");
    	Map<String, List<String>> localeMap = 
    		findLocalesForUserIds(dummyMap, request, session);
    	// findLocalesForUserIds adds one entry for each input user, so with one input this loop
    	// returns at once and the null below is not reached.
    	for (Iterator<String> iterator = localeMap.keySet().iterator(); iterator.hasNext(); ) {
    		return iterator.next();
    	}
    	return null;
    }

    /**
     * Groups map values by locale. Each user's locale comes from RetrieveLocaleForUserTask, and
     * any exception falls back to the DEFAULT_LOCALE client preference, which is read once per
     * call.
     */
    private Map<String, List<String>> findLocalesForUserIds(
    		Map<UserIdentifier, String> userIdEmailMap, 
    		TaskRequest request, SecuritySession session) {

    	Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
        String defaultLocaleString = ConfigurationUtil.expandConfigVariables(
			Preferences.getPreference(
					"COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));
    	for (Map.Entry<UserIdentifier, String> entry : userIdEmailMap.entrySet()) {

	    	// The default is reset for each user so that one failed lookup does not leave another
	    	// user's locale in place.
	    	String localeString = defaultLocaleString;
	    	try {
	            RetrieveLocaleForUserTask retriveLocalTask = 
	            	new RetrieveLocaleForUserTask(entry.getKey());
	            LocaleBundle localeBundle =
	            	retriveLocalTask.execute(request, session).getResultObject();
	            localeString = localeBundle.getLocaleString();
    		}
    		catch (Exception e) {
                log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
    		}
    			
        	// A list is created on first use of a locale; for example, users a, b and c with
        	// locales en, fr and en give {en:[a's address, c's address], fr:[b's address]}.
        	List<String> emailAddrList = returnMap.get(localeString);
        	if (emailAddrList == null) {
        		emailAddrList = new ArrayList<String>();
        	}
    		emailAddrList.add(entry.getValue());
    		returnMap.put(localeString, emailAddrList);
    	}
    	return returnMap;
    }

    /**
     * Uses the same locale grouping as findLocalesForUserIds, applied to MessageInfo values for
     * the new-version path.
     */
    private Map<String, List<MessageInfo>> findLocalesForMessageInfos(
    		Map<UserIdentifier, MessageInfo> userIdMesageInfoMap, 
    		TaskRequest request, SecuritySession session) {

    	Map<String, List<MessageInfo>> returnMap = new HashMap<String, List<MessageInfo>>();
        String defaultLocaleString = ConfigurationUtil.expandConfigVariables(
			Preferences.getPreference(
					"COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));
    	for (Map.Entry<UserIdentifier, MessageInfo> entry : userIdMesageInfoMap.entrySet()) {

	    	String localeString = defaultLocaleString;
	    	try {
	            RetrieveLocaleForUserTask retriveLocalTask = 
	            	new RetrieveLocaleForUserTask(entry.getKey());
	            LocaleBundle localeBundle =
	            	retriveLocalTask.execute(request, session).getResultObject();
	            localeString = localeBundle.getLocaleString();
    		}
    		catch (Exception e) {
                log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
    		}
    			
        	List<MessageInfo> messageInfoList = returnMap.get(localeString);
        	if (messageInfoList == null) {
        		messageInfoList = new ArrayList<MessageInfo>();
        	}
    		messageInfoList.add(entry.getValue());
    		returnMap.put(localeString, messageInfoList);
    	}
    	return returnMap;
    }

    /**
     * Looks up the sender for this event id and locale. A missing value either throws or is logged
     * and returned as null, depending on throwException.
     */
    private String getEmailFrom(String localeString, boolean throwException) throws BaseTeamsException {
    	String fromEmailAddress = ConfigReader.getEmailFrom(_event.getEventId().asString(), localeString);
    	if (fromEmailAddress == null) {
    		if (throwException) {
                throw new BaseTeamsException("message.error.review.notification.email.failed",
                		"Unable to send notification for locale [" + localeString + 
                		"] because the 'from email address' was null");
    		}
    		else {
    			log.error("Unable to send notification for locale [" + localeString + 
    					"] because the 'from email address' was null");
    		}
    	}
    	return fromEmailAddress;
    }

    /**
     * Follows the same rule as getEmailFrom, applied to the subject template for the event id and
     * locale.
     */
    private String getEmailSubject(String localeString, boolean throwException) throws BaseTeamsException {
    	String subject = ConfigReader.getEmailSubject(_event.getEventId().asString(), localeString);
    	if (subject == null) {
    		if (throwException) {
                throw new BaseTeamsException("message.error.review.notification.email.failed",
                		"Unable to send notification for locale [" + localeString + 
                		"] because the 'subject' was null");
    		}
    		else {
    			log.error("Unable to send notification for locale [" + localeString + 
    					"] because the 'subject' was null");
    		}
    	}
    	return subject;
    }

    /**
     * Follows the same rule as getEmailFrom, applied to the body template for the event id and
     * locale.
     */
    private String getEmailBody(String localeString, boolean throwException) throws BaseTeamsException {
    	String body = ConfigReader.getEmailBody(_event.getEventId().asString(), localeString);
    	if (body == null) {
    		if (throwException) {
                throw new BaseTeamsException("message.error.review.notification.email.failed",
                		"Unable to send notification for locale [" + localeString + 
                		"] because the 'body' was null");
    		}
    		else {
    			log.error("Unable to send notification for locale [" + localeString + 
    					"] because the 'body' was null");
    		}
    	}
    	return body;
    }

    /**
     * Builds a single-recipient EmailMessage and sends it through the common EmailHelper, which is
     * a different class from the creativereview EmailHelper used for URLs and addresses.
     */
    private void sendEmail(String fromEmailAddress, String subject, 
    	String body, String toAddress) throws BaseTeamsException {

        EmailMessage message = new EmailMessage();
        message.setSender(fromEmailAddress);
        message.setSubject(subject);
        message.setBody(body);
        List<String> recipient = new ArrayList<String>();
        recipient.add(toAddress);
        message.setRecipientList(recipient);

        com.eldanex.common.email.EmailHelper emailHelper = new com.eldanex.common.email.EmailHelper();
        emailHelper.sendEmail(message);
    	
    }
    
    /**
     * Collects, for one recipient address, the names and URLs of every review they are to hear
     * about; each review adds one name and one URL, so the two lists grow together.
     */
    private class MessageInfo 
    {
    	String emailAddress = null;
    	List<String> reviewNameList = new ArrayList<String>();
    	List<String> reviewUrlList = new ArrayList<String>();

    	public MessageInfo(String emailAddress) {
    		this.emailAddress = emailAddress;
    	}

    	public void addReviewName(String reviewName) {
    		reviewNameList.add(reviewName);
    	}

    	public void addReviewUrl(String reviewUrl) {
    		reviewUrlList.add(reviewUrl);
    	}

    	/**
    	 * Joins the names with " , ", so [A, B] becomes "A , B" and an empty list gives an empty
    	 * string.
    	 */
    	public String reviewNamesToString() {
    		StringBuffer returnBuf = new StringBuffer();
        	boolean first = true;
    		for (String reviewName : reviewNameList) {
    			if (!first) returnBuf.append(" , ");
    			returnBuf.append(reviewName);
    			first = false;
    		}
    		return returnBuf.toString();
    	}

    	/**
    	 * Separates URLs with two CRLF pairs so that each URL stands as its own paragraph in a
    	 * plain-text body.
    	 */
    	public String reviewUrlsToString() {
    		StringBuffer returnBuf = new StringBuffer();
        	boolean first = true;
    		for (String reviewUrl : reviewUrlList) {
    			if (!first) returnBuf.append("\r\n\r\n");
    			returnBuf.append(reviewUrl);
    			first = false;
    		}
    		return returnBuf.toString();
    	}
    }

	/**
	 * Formats the date with the JDK_DISPLAY_DATE_FMT server preference, defaulting to MM/dd/yyyy,
	 * and returns null for a null date, which the callers treat as a reason to send nothing.
	 */
	private String convertDateToString(Date dueDate) {
		String dateAsString = null;
		if(dueDate != null){ 
			String system_Date_Format = Preferences.getPreference(
				"COMMON", 
				"SERVER", 
				"JDK_DISPLAY_DATE_FMT", 
				"MM/dd/yyyy");
			// A new formatter is made on each call, since SimpleDateFormat keeps mutable state.
			SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
			dateAsString = sdf.format(dueDate);
		}
		return dateAsString;
	}
}
