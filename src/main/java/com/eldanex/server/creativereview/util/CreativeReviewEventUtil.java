/*
 * Builds and publishes workflow events for creative review actions such as create, start, close,
 * asset and user changes, approval states and notifications. Every public method follows the same
 * path: it creates an Event in the WORKFLOW context with the fixed value 21 and a WorkflowEvents
 * id, and sets object data to an id, a name and a type string. It then fills a list of name/value
 * pairs, sets a message and passes the event to EventPublisher.sendTeamsEvent with the caller's
 * session. The methods share no state and can be called in any order. Due dates are turned into
 * text with a pattern read from server preferences.
 */
package com.eldanex.server.creativereview.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Utility class to send creative review system events.
 */
public final class CreativeReviewEventUtil {
    private static final Log log = LogFactory.getLog(CreativeReviewEventUtil.class);
    

    /**
     * The private constructor blocks instantiation, so callers only use the static methods.
     */
    private CreativeReviewEventUtil() {
    }
        

    /**
     * Send create review event
     * 
     * @param creativeReview
     * @param securitySession
     * @throws BaseTeamsException
     */
    public static void sendCreateReviewEvent(CreativeReview creativeReview, SecuritySession securitySession)
            throws BaseTeamsException {
        // The event id is what tells this create event apart from the other review events; context
        // and the value 21 are the same in every method here.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.CREATE_REVIEW_EVENT_ID);
  		// Object data names the review by its id text, its name and the type "CREATIVEREVIEW", so
  		// the event is tied to the review and not to any asset or user.
  		teamsEvent.setObjectData(creativeReview.getId().asString(), creativeReview.getName(), 
  		        "CREATIVEREVIEW");
  		// add parent container id to the event data if review is created inside a container
  		if (creativeReview.getReviewItemId() != null){
  		    // The list is built only when the review has a parent container. Otherwise setData is
  		    // never called and the event is published with no data list at all.
  		    List<NameValue> dataList = new ArrayList<NameValue>(1);
  		    // The container id is stored as text under the key "Parent Container Id".
  		    dataList.add(new NameValue("Parent Container Id", creativeReview.getReviewItemId().asString())); 
  		    teamsEvent.setData(dataList);
  		}
  		// The message is a fixed sentence and carries no review details; those live in the object
  		// data and the data list.
  		teamsEvent.setMessage("A new Creative Review created.");
  
  		// Any BaseTeamsException from publishing reaches the caller, so a failed send is not
  		// hidden from the code that created the review.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send delete review event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendDeleteReviewEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            SecuritySession securitySession) throws BaseTeamsException {
        // Unlike the create event, this one takes the review id and name as separate arguments, so
        // it does not need the review object.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.DELETE_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		// Capacity 1 matches the single entry below.
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		// The user recorded is the one from the session, meaning the user doing the delete, not a
  		// user passed in by the caller.
  		dataList.add(new NameValue("_userIdKey", securitySession.getUserId().asString())); 
  		teamsEvent.setData(dataList);
  		teamsEvent.setMessage("A Creative Review has been deleted.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    
    
    /**
     * Send start review event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendStartReviewEvent(TeamsIdentifier creativeReviewId, final String creativeReviewName,
            final Date dueDate, SecuritySession securitySession) throws BaseTeamsException {
        // Start event; its data is the acting user plus an optional due date.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.START_REVIEW_EVENT_ID);
        
  		// The same object data shape as the other review events, so all of them can be matched to
  		// a review by id.
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		
  		// Capacity 2 covers the user entry and the optional "Review Due" entry.
  		List<NameValue> dataList = new ArrayList<NameValue>(2);
  		// The acting user comes from the session, the same as for delete and close.
  		dataList.add(new NameValue("_userIdKey", securitySession.getUserId()
  		        .asString())); 
  		
  		// Add the review due date
  		if (dueDate != null) {
            // The pattern is looked up on each call from COMMON/SERVER/JDK_DISPLAY_DATE_FMT, with
            // "MM/dd/yyyy" as the fallback. With the fallback the month comes first; a configured
            // "dd.MM.yyyy" would put the day first and use dots.
            String system_Date_Format = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
            // A new SimpleDateFormat is made on each call. That class is not thread-safe, and this
            // way no instance is shared between requests. It formats in the JVM's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
            // Only the formatted text is sent, so anyone reading the event sees the date in the
            // server's display pattern and not as a timestamp.
            String dateString = sdf.format(dueDate);
            // Without a due date the list holds only the user entry.
            dataList.add(new NameValue("Review Due", dateString));
        }
        
        // Add the Review data to the event.
  		teamsEvent.setData(dataList);
  		// setData above is called in every case, so a start event always has at least the user
  		// entry.
  		teamsEvent.setMessage("A Creative Review has started.");
  
  		// The published event and flag match every other method, so the listeners tell events
  		// apart only by event id and data.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send close review event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendCloseReviewEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            SecuritySession securitySession) throws BaseTeamsException {
        // Close event; the data is only the acting user from the session.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.CLOSE_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		// A single entry, so capacity 1.
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		dataList.add(new NameValue("_userIdKey", securitySession.getUserId().asString())); 
  		teamsEvent.setData(dataList);
  		// The message is fixed; which review was closed comes from the object data.
  		teamsEvent.setMessage("A Creative Review has been closed.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }

    
    /**
     * Send review assets event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendReviewAssetsEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            SecuritySession securitySession) throws BaseTeamsException {
        // Sent when a user opens a review session; the acting user is recorded.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.REVIEW_ASSETS_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		// The key "_userIdKey" is the same one the other events use for a user, so listeners can
  		// read the user the same way.
  		dataList.add(new NameValue("_userIdKey", securitySession.getUserId().asString())); 
  		teamsEvent.setData(dataList);
  		teamsEvent.setMessage("A user started a Creative Review session.");
  
  		// Errors from publishing reach the caller unchanged.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send complete review task event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendCompleteReviewTaskEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            SecuritySession securitySession) throws BaseTeamsException {
        // Completion of one reviewer's task. The user comes from the session, so it is whoever
        // completed the task.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                 21, WorkflowEvents.COMPLETE_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		// A single user entry; no task id or due date is sent.
  		dataList.add(new NameValue("_userIdKey", securitySession.getUserId().asString())); 
  		teamsEvent.setData(dataList);
  		teamsEvent.setMessage("A Creative Review task has been completed by a user.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send decline review task event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendDeclineReviewTaskEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            SecuritySession securitySession) throws BaseTeamsException {
        // Decline event; it has the same data shape as the complete event and differs only in
        // event id and message.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.DECLINE_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		// The session user is recorded as the one who declined.
  		dataList.add(new NameValue("_userIdKey", securitySession.getUserId().asString())); 
  		teamsEvent.setData(dataList);
  		teamsEvent.setMessage("A Creative Review task has been declined by a user.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send added assets into review event
     * 
     * @param assetIdList
     * @param creativeReviewId
     * @param creativeReviewName
     * @param dueDate
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendAddedAssetsIntoReviewEvent(List<AssetIdentifier> assetIdList,
            TeamsIdentifier creativeReviewId, String creativeReviewName, Date dueDate,
            SecuritySession securitySession) throws BaseTeamsException {
        // Add-assets event; the data is one entry per asset plus an optional due date.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID);
  		// The object data is the review, not the assets; the asset ids go into the data list.
  		teamsEvent.setObjectData(creativeReviewId.asString(), 
  		        creativeReviewName, 
  		        "CREATIVEREVIEW");

        // The list is sized for every asset plus one due date entry. A null asset list throws a
        // NullPointerException here, before anything is published.
        List<NameValue> dataList = new ArrayList<NameValue>(assetIdList.size() + 1);
        // The loop variable is typed TeamsIdentifier, which compiles only because AssetIdentifier
        // can be assigned to it.
        for (final TeamsIdentifier assetItr : assetIdList) {
            // Every asset uses the same key "Asset Id", so the entries repeat the key in list
            // order. For assets a1 and a2 plus a due date the data is [Asset Id=a1, Asset Id=a2,
            // Review Due=text].
            dataList.add(new NameValue("Asset Id", assetItr.asString()));
        }
        
        // Add the review due date
        if (dueDate != null) {
            // Same preference lookup and fallback pattern as the start event.
            String system_Date_Format = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
            String dateString = sdf.format(dueDate);
            // The due date entry always comes after all asset entries.
            dataList.add(new NameValue("Review Due", dateString));
        }
        
        // Add the Review data to the event.  
		teamsEvent.setData(dataList);
  		// An empty asset list with no due date still publishes, with an empty data list.
  		teamsEvent.setMessage("New Assets have been added to a Creative Review.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send removed assets from review event
     * 
     * @param assetIdList
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendRemovedAssetsFromReviewEvent(List<AssetIdentifier> assetIdList,
            TeamsIdentifier creativeReviewId, String creativeReviewName, SecuritySession securitySession)
            throws BaseTeamsException {
        // Remove-assets event; the data holds only asset ids and no due date.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.REMOVE_ASSETS_FROM_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		// The capacity is exactly the asset count because no other entry is added.
  		List<NameValue> dataList = new ArrayList<NameValue>(assetIdList.size());
  		for (final TeamsIdentifier assetItr : assetIdList) {
            // Repeated "Asset Id" keys, one per asset, in list order. An empty list publishes an
            // event with empty data.
            dataList.add(new NameValue("Asset Id", assetItr.asString()));
        }
  		teamsEvent.setData(dataList);
  		// Fixed message; which assets were removed is known only from the data list.
  		teamsEvent.setMessage("Assets have been removed from a Creative Review.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    
    
    /**
     * Send added user into review session.
     *
     * @param userId
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendAddedUserIntoReviewEvent(final UserIdentifier userId, TeamsIdentifier creativeReviewId,
            String creativeReviewName, SecuritySession securitySession) throws BaseTeamsException {
        // Add-user event; the user recorded is the argument, the person being added, not the
        // session user.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		// The added user is stored under "_userIdKey", the same key that other events use for the
  		// acting user.
  		dataList.add(new NameValue("_userIdKey", userId.asString())); 
  		teamsEvent.setData(dataList);
  		teamsEvent.setMessage("A new user has been added to a Creative Review.");
  
  		// The session is still passed to the publisher, so the caller's identity travels with the
  		// event even though it is not in the data.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send removed user from review session.
     * 
     * @param userId
     * @param creativeReviewId
     * @param creativeReviewName
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendRemovedUserFromReviewEvent(final UserIdentifier userId, TeamsIdentifier creativeReviewId,
            String creativeReviewName, SecuritySession securitySession) throws BaseTeamsException {
        // Remove-user event; the user recorded is the argument, the person removed.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.REMOVE_USER_FROM_REVIEW_EVENT_ID);
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		List<NameValue> dataList = new ArrayList<NameValue>(1);
  		// As with add, the affected user's id is stored, not the caller's.
  		dataList.add(new NameValue("_userIdKey", userId.asString())); 
  		teamsEvent.setData(dataList);
  		teamsEvent.setMessage("A user has been removed from a Creative Review.");
  
  		// Errors from publishing reach the caller.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send update reviewer user from review session.
     *
     * @param userId
     * @param creativeReviewId
     * @param creativeReviewName
     * @param reviewDueDate
     * @param taskDueDate
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendUpdateReviewerEvent(final UserIdentifier userId, TeamsIdentifier creativeReviewId,
            String creativeReviewName, final Date reviewDueDate, final Date taskDueDate,
            SecuritySession securitySession) throws BaseTeamsException {
        // Reviewer update; the data is the user plus up to two optional dates.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.UPDATE_REVIEWER_EVENT_ID);
  		// The object data is still the review, even though the change concerns one reviewer.
  		teamsEvent.setObjectData(creativeReviewId.asString(), 
  		        creativeReviewName, 
  		        "CREATIVEREVIEW");
  		        
  		// The size below is only a starting capacity. The list grows if needed, so a wrong guess
  		// here does not change the content.
  		List<NameValue> dataList = null;
  		// Capacity 3 when both dates are present; otherwise 2 covers the user plus at most one
  		// date.
  		if (reviewDueDate != null && taskDueDate != null) {
  		    dataList = new ArrayList<NameValue>(3);
  		} else {
            dataList = new ArrayList<NameValue>(2);
  		}
  		
  		// The user entry always comes first, before any date.
  		dataList.add(new NameValue("_userIdKey", userId.asString())); 
  		// Add the review due date
        String system_Date_Format = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
        // The formatter is built even when both dates are null, in which case it goes unused.
        SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
        // One string is used for both dates; each entry takes its own copy of the value as it is
        // added.
        String dateString = null;
        
        // With both dates the data is [_userIdKey, Review Due, Review Task Due]. With only the
        // task date it is [_userIdKey, Review Task Due].
        if (reviewDueDate != null) {
            dateString = sdf.format(reviewDueDate);
            dataList.add(new NameValue("Review Due", dateString));
        }
        
        // Add the task due date
        if (taskDueDate != null) {
            // The task date uses the same pattern as the review date, so both read alike.
            dateString = sdf.format(taskDueDate);
            // The key "Review Task Due" keeps the task date apart from the review's own due date.
            dataList.add(new NameValue("Review Task Due", dateString));
        }
        
        // Add the Reviewer data to the event.
        teamsEvent.setData(dataList);
  		// Fixed message; the changed values are in the data list.
  		teamsEvent.setMessage("A user's information from a Creative Review has been updated.");
  
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }

    
    /**
     * Send update review due date
     *
     * @param creativeReviewId
     * @param creativeReviewName
     * @param dueDate
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendUpdateReviewEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            final Date dueDate, SecuritySession securitySession) throws BaseTeamsException {
        // Update-review event; the only data is an optional new due date.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.UPDATE_REVIEW_EVENT_ID);
  		// Review id and name go into the object data as in the other review events.
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		
  		// When dueDate is null the list stays null and setData is never called, so the event goes
  		// out with no data list.
  		List<NameValue> dataList = null;
  		// Add the review due date
        if (dueDate != null) {
            // Capacity 1 for the single due date entry.
            dataList = new ArrayList<NameValue>(1);
            
            // Same preference key and fallback pattern as the other date fields.
            String system_Date_Format = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
            String dateString = sdf.format(dueDate);
            // The date is sent as display text, not as a timestamp.
            dataList.add(new NameValue("Review Due", dateString));
        
            // Add the Review data to the event.
            teamsEvent.setData(dataList);
        }
  		// The message is sent whether or not a due date was given.
  		teamsEvent.setMessage("A Creative Review description has been updated.");
  
  		// Publishing happens in both cases, with or without data.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send update approval state event
     * 
     * @param creativeReviewId
     * @param creativeReviewName
     * @param assetIdentifier
     * @param newApprovalState
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendUpdateApprovalStateEvent(TeamsIdentifier creativeReviewId, String creativeReviewName,
            AssetIdentifier assetIdentifier, int newApprovalState, SecuritySession securitySession)
            throws BaseTeamsException {
        // Update-approval event; the data names one asset and its new state.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.UPDATE_APPROVAL_STATE_EVENT_ID);
  		// The review is the object, and the asset is named only in the data.
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		
  		// Exactly two entries: the asset id, then the state.
  		List<NameValue> dataList = new ArrayList<NameValue>(2);
  		// Add the asset id.
  		dataList.add(new NameValue("Asset Id", assetIdentifier.asString())); 
  		// Add the approval state id.
  		dataList.add(new NameValue("Approval State", newApprovalState));
  		// Add the approval data to the event.
  		teamsEvent.setData(dataList);
  		
  		// The message is fixed; the state value is only in the data.
  		teamsEvent.setMessage("Approval state has been updated on an asset.");
  		// Published with the same flag and session handling as every other event here.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send set approval state event
     * 
     * @param reviewId
     * @param reviewName
     * @param assetId
     * @param approvalStatus
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendSetApprovalStateEvent(final TeamsIdentifier reviewId, final String reviewName,
            final AssetIdentifier assetId, int approvalStatus, final SecuritySession securitySession)
            throws BaseTeamsException {
        // Set-approval event; the data has the same shape as the update-approval event, but the
        // event id and message differ.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.SET_APPROVAL_STATE_EVENT_ID);
  		// Object data is written on one line here; the type is still "CREATIVEREVIEW".
  		teamsEvent.setObjectData(reviewId.asString(), reviewName, "CREATIVEREVIEW");
  		
  		// Two entries: "Asset Id" as text and "Approval State" as the given int.
  		List<NameValue> dataList = new ArrayList<NameValue>(2);
  		// Add the asset id.
  		dataList.add(new NameValue("Asset Id", assetId.asString())); 
  		// Add the approval state id.
  		dataList.add(new NameValue("Approval State", approvalStatus));
  		// Add the approval data to the event.
  		teamsEvent.setData(dataList);
  		
  		// The message describes a state being set, which separates this event from the update
  		// event for anyone reading the text.
  		teamsEvent.setMessage("Approval state is being set on an asset.");
  		// Errors from publishing reach the caller.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

	/**
     * Send an email notification event
     * 
     * @param userId
     * @param creativeReviewId
     * @param reviewName
     * @param dueDate
     * @param message
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendEmailNotificationForReviewEvent(final UserIdentifier userId,
            final TeamsIdentifier creativeReviewId, final String reviewName, final Date dueDate,
            final String message, final SecuritySession securitySession) throws BaseTeamsException {
        // Notification event that records a message sent to a user about a review.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID);
  		// The review name argument here is called reviewName, but it fills the same slot as
  		// creativeReviewName elsewhere.
  		teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
  		        "CREATIVEREVIEW");
  		// Capacity 3: the user, the message and an optional due date, in that order.
  		List<NameValue> dataList = new ArrayList<NameValue>(3);
  		// Add the user id.
  		dataList.add(new NameValue("_userIdKey", userId.toString()));
  		// Add message parameter
  		dataList.add(new NameValue("Message", message)); 
  		// Add the review due date
        if (dueDate != null) {
            // Same date pattern lookup as the other methods, so due dates read the same across
            // events.
            String system_Date_Format = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
            String dateString = sdf.format(dueDate);
            // Without a due date the data holds just the user and the message.
            dataList.add(new NameValue("Review Due", dateString));
        }
  		
  		// Add the parameters to the event data
  		teamsEvent.setData(dataList);
  		// The fixed message says an email has been sent; this method only publishes the event.
  		teamsEvent.setMessage("A notification email has been sent.");
  
  		// Errors from publishing reach the caller.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
    

    /**
     * Send all review tasks completed event
     * 
     * @param initiator
     * @param creativeReviewId
     * @param creativeReviewName
     * @param reviewers
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendAllReviewTasksCompletedForReviewEvent(final UserIdentifier initiator,
            TeamsIdentifier creativeReviewId, String creativeReviewName, final List<UserIdentifier> reviewers,
            SecuritySession securitySession) throws BaseTeamsException {
        // Sent when every reviewer has finished; the data lists the initiator and all reviewers.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 
                21, WorkflowEvents.ALL_REVIEWER_TASKS_COMPLETED_EVENT_ID);
  		// The review is the object; the people are only in the data list.
  		teamsEvent.setObjectData(creativeReviewId.asString(), creativeReviewName, 
  		        "CREATIVEREVIEW");
  		// The list is sized for one initiator plus each reviewer. A null reviewers list throws a
  		// NullPointerException before anything is published.
  		List<NameValue> dataList = new ArrayList<NameValue>(reviewers.size() + 1);
  		// The initiator uses the key "Review Initiator", which keeps it apart from the reviewers.
  		dataList.add(new NameValue("Review Initiator", initiator.asString())); 
  		
  		// Each reviewer is added under the repeated key "_userIdKey". For reviewers r1 and r2 the
  		// data is [Review Initiator=i, _userIdKey=r1, _userIdKey=r2].
  		for (final TeamsIdentifier reviewerItr : reviewers) {
            dataList.add(new NameValue("_userIdKey", reviewerItr.asString()));
        }
  		
  		// An empty reviewer list still publishes, with only the initiator entry.
  		teamsEvent.setData(dataList);
  		// Fixed message; the data list names the people.
  		teamsEvent.setMessage("All reviewers have completed their review tasks.");
  
  		// Published with the caller's session, the same as every other event here.
  		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }


    /**
     * Send new version added to review session event
     * 
     * @param assetId
     * @param assetName
     * @param userId
     * @param reviewList
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static void sendNewVersionAddedForReviewEvent(final TeamsIdentifier assetId, final String assetName,
            final UserIdentifier userId, final Map<TeamsIdentifier, String> reviewList,
            final SecuritySession securitySession) throws BaseTeamsException {
        // New-version event; unlike all other methods here, its object is an asset, not a review.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
                21, WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEW_EVENT_ID);
        // The object data uses the asset id from getId(), the asset name and the type "ASSET".
        teamsEvent.setObjectData(assetId.getId(), assetName, "ASSET");
        
        // Sized for the user plus one entry per review in the map. A null map throws a
        // NullPointerException here.
        List<NameValue> dataList = new ArrayList<NameValue>(reviewList.size() + 1);
        // The user entry comes first, before the review entries.
        dataList.add(new NameValue("_userIdKey", userId.asString()));
        // Each map key adds a "Review ID" entry, in the map's iteration order.
        for (Map.Entry<TeamsIdentifier, String> entry : reviewList.entrySet()) {
            dataList.add(new NameValue("Review ID", entry.getKey().asString()));
        }
        
        // An empty map publishes an event holding only the user entry.
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("A new version of an asset has been added in the participated reviews.");
        
        // Errors from publishing reach the caller.
        EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
    }
}
