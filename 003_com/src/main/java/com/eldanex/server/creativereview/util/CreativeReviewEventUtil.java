/*
 * Publishes workflow events that describe changes to a Creative Review: its lifecycle, its assets,
 * its users, due dates, approval states and notifications. Every public method follows the same
 * order of steps. It builds an Event in the WORKFLOW context with the number 21 and one
 * WorkflowEvents id, sets the object data to a review id, a label and the type string
 * "CREATIVEREVIEW", fills a list of NameValue entries, sets a fixed message, and passes the event
 * to EventPublisher.sendTeamsEvent with true and the caller's session. The methods share no state,
 * so they can be called in any order and from any thread.
 */
package com.eldanex.server.creativereview.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/** 
 * This Class handles the sending of Creative Review events.
 * 
 */  
public final class CreativeReviewEventUtil 
{
	private static final Log log = LogFactory.getLog(CreativeReviewEventUtil.class);
    
    /**
     * The private constructor, together with the final class, stops instantiation, so callers use
     * only the static methods.
     */
    private CreativeReviewEventUtil() 
    {
    }
    
    /**
     * Send create review event.
     * @param review
     * @throws BaseTeamsException
     */
    public static void sendCreateReviewEvent(CreativeReview review, SecuritySession session) throws BaseTeamsException
    {
        // The constructor arguments are the same in every method here except the WorkflowEvents
        // id, so that id is what tells the event kinds apart.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.CREATE_REVIEW_EVENT_ID);
        
        // The id and name come from the review itself, so the review, its id and its review item
        // id must be non-null or a NullPointerException is thrown before anything is published.
        teamsEvent.setObjectData(review.getId().asString(), review.getName(), 
        		"CREATIVEREVIEW");
        
        List<NameValue> dataList = new ArrayList<NameValue>(1);
        // The only data entry is the parent container, taken from getReviewItemId. Unlike most
        // other methods, no acting-user entry is added here.
        dataList.add(new NameValue("Parent Container Id", review.getReviewItemId().asString()));
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("A new Creative Review created.");
        
        // Any BaseTeamsException from publishing goes straight to the caller, because this method
        // does not catch it.
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send delete event
     * @param creativeReviewId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendDeleteReviewEvent(TeamsIdentifier creativeReviewId, String reviewName,
    		SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.DELETE_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // The acting user comes from the session, not from a parameter, so the session must carry
        // a user id.
        dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
        teamsEvent.setData(dataList);
    	teamsEvent.setMessage("A Creative Review has been deleted.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send start review event.
     * @param creativeReviewId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendStartReviewEvent(TeamsIdentifier creativeReviewId, String reviewName,
    		Date dueDate, SecuritySession session) 
    throws BaseTeamsException
    {
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.START_REVIEW_EVENT_ID);
        teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
        
        // The capacity of 2 covers the user entry plus the optional due date. Without a due date
        // the list holds one entry.
        List<NameValue> dataList = new ArrayList<NameValue>(2);
        dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
        
        if (dueDate != null)
        {
        	// A new SimpleDateFormat is made on each call because that class is not thread-safe,
        	// and a local instance is never shared between concurrent callers.
        	SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
    		String dateString = sdf.format(dueDate);
        	// The "Review Due" entry is added only when a due date is given, so consumers must
        	// treat it as optional.
        	dataList.add(new NameValue("Review Due", dateString));
        }
        
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("A Creative Review has started.");
        
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send close review event
     * @param creativeReviewId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendCloseReviewEvent(TeamsIdentifier creativeReviewId, String reviewName, SecuritySession session)
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.CLOSE_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // This follows the same pattern as delete: the only entry is the session user's id under
        // "_userIdKey".
        dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
        teamsEvent.setData(dataList);
        
    	teamsEvent.setMessage("A Creative Review has been closed.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send review assets event
     * @param creativeReviewId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendReviewAssetsEvent(TeamsIdentifier creativeReviewId, 
    		String reviewName, SecuritySession session)
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.REVIEW_ASSETS_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // The session user is recorded as the one who opened the review session.
        dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
       
        teamsEvent.setData(dataList);
    	
    	teamsEvent.setMessage("A user started a Creative Review session.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send complete review event 
     * @param creativeReviewId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendCompleteReviewTaskEvent(TeamsIdentifier creativeReviewId,
    		String reviewName, SecuritySession session)
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.COMPLETE_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // The completing user is taken from the session, so this must be called within the
        // reviewer's own session for the entry to name the right person.
        dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
       
        teamsEvent.setData(dataList);
    	
    	teamsEvent.setMessage("A Creative Review task has been completed by a user.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send decline review event
     * @param creativeReviewId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendDeclineReviewTaskEvent(TeamsIdentifier creativeReviewId, 
    		String reviewName, SecuritySession session)
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.DECLINE_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // The declining user also comes from the session. Only the event id and the message differ
        // from the complete event.
        dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
       
        teamsEvent.setData(dataList);
    	   
    	teamsEvent.setMessage("A Creative Review task has been declined by a user.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send event for adding assets to a Creative Review
     * @param assetList - List of asset ids
     * @param creativeReviewId creative review id
     * @param session Security Session
     * @throws BaseTeamsException
     */
    public static void sendAddedAssetsIntoReviewEvent(List<AssetIdentifier> assetList, 
    		TeamsIdentifier creativeReviewId, String reviewName, Date reviewDueDate, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	// The capacity is the number of assets plus one slot for the optional due date. For
    	// example, 3 assets give a capacity of 4, with 3 "Asset Id" entries and maybe one "Review
    	// Due". A null asset list throws here, and an empty one sends an event without asset
    	// entries.
    	List<NameValue> dataList = new ArrayList<NameValue>(assetList.size() + 1);
    	
    	// Each AssetIdentifier is read through the TeamsIdentifier type, which compiles only
    	// because AssetIdentifier is a TeamsIdentifier. The "Asset Id" key repeats once per asset,
    	// so the data is an ordered list with duplicate keys, not a map.
    	for (TeamsIdentifier identifier : assetList)
        {
        	dataList.add(new NameValue("Asset Id", identifier.asString()));
        }
    	
    	if (reviewDueDate != null)
        {
    		SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
    		String dateString = sdf.format(reviewDueDate);
    		// The due date is appended after all asset entries, so it is always the last entry
    		// when it is present.
    		dataList.add(new NameValue("Review Due", 
    				dateString));
        }
    	
    	teamsEvent.setData(dataList);
    	
    	teamsEvent.setMessage("New Assets have been added to a Creative Review.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send event for removing assets from Creative Review
     * @param assetList List of asset ids
     * @param creativeReviewId creative review id
     * @param session Security Session
     * @throws BaseTeamsException
     */
    public static void sendRemovedAssetsFromReviewEvent(List<AssetIdentifier> assetList,
    		TeamsIdentifier creativeReviewId,
    		String reviewName, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.REMOVE_ASSETS_FROM_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	// The capacity is exactly the asset count because no date entry follows. Two assets
    	// produce two "Asset Id" entries, in list order.
    	List<NameValue> dataList = new ArrayList<NameValue>(assetList.size());
    	for (TeamsIdentifier identifier : assetList)
        {
        	dataList.add(new NameValue("Asset Id", identifier.asString()));
        }
    	teamsEvent.setData(dataList);
    	
    	teamsEvent.setMessage("Assets have been removed from a Creative Review.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send add user to Creative Review event
     * @param userId
     * @param creativeReviewId
     * @param session
     */
    public static void sendAddedUserIntoReviewEvent(UserIdentifier userId, TeamsIdentifier creativeReviewId,
    		String reviewName, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // The user recorded is the one passed in, meaning the user who was added, not the session
        // user who made the change. The session is used only for publishing.
        dataList.add(new NameValue("_userIdKey", userId.asString()));
        
    	teamsEvent.setData(dataList);
    	teamsEvent.setMessage("A new user has been added to a Creative Review.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send remove user from Creative Review event
     * @param userId
     * @param creativeReviewId
     * @param session
     */
    public static void sendRemovedUserFromReviewEvent(UserIdentifier userId, TeamsIdentifier creativeReviewId,
    		String reviewName, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.REMOVE_USER_FROM_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	List<NameValue> dataList = new ArrayList<NameValue>(1);
        // As with adding a user, the entry names the removed user rather than the caller.
        dataList.add(new NameValue("_userIdKey", userId.asString()));
        
        teamsEvent.setData(dataList);
    	teamsEvent.setMessage("A user has been removed from a Creative Review.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send update reviewer event
     * @param userId
     * @param creativeReviewId
     * @param reviewDueDate
     * @param taskDueDate
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendUpdateReviewerEvent(UserIdentifier userId, TeamsIdentifier creativeReviewId,
    		String reviewName, Date reviewDueDate, Date taskDueDate, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.UPDATE_REVIEWER_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	List<NameValue> dataList = null;
    	// The capacity is 3 only when both dates are present, and 2 otherwise. With only a review
    	// date the list holds the user, then "Review Due". With neither date it holds just the
    	// user entry, since capacity is only a sizing hint.
    	if (reviewDueDate != null && taskDueDate != null)
    		dataList = new ArrayList<NameValue>(3);
    	else
    		dataList = new ArrayList<NameValue>(2);
    	dataList.add(new NameValue("_userIdKey", userId.asString()));
    	
    	// A single formatter is made before the checks and serves both dates. It is created even
    	// when both dates are null.
    	SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
    	String dateString = null;
    	if (reviewDueDate != null)
    	{
    		// dateString is reused for both dates, which works because each formatted value is
    		// copied into its NameValue before the next assignment.
    		dateString = sdf.format(reviewDueDate);
    		dataList.add(new NameValue("Review Due", 
    				dateString));
    	}
    	
    	if (taskDueDate != null)
    	{
    		dateString = sdf.format(taskDueDate);
    		// The task due date uses its own key, "Review Task Due", so consumers can tell it
    		// apart from the review-wide "Review Due".
    		dataList.add(new NameValue("Review Task Due", 
    				dateString));
    	}
    	
    	teamsEvent.setData(dataList);
    	teamsEvent.setMessage("A user's information from a Creative Review has been updated.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    } 
    
    /**
     * Send update review event
     * @param creativeReviewId
     * @param dueDate
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendUpdateReviewEvent(TeamsIdentifier creativeReviewId, String reviewName,
    		Date dueDate, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.UPDATE_REVIEW_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	// dataList stays null without a due date. In that case setData is never called and the
    	// event keeps whatever data it was built with.
    	List<NameValue> dataList = null;
    	if (dueDate != null)
    	{
    		dataList = new ArrayList<NameValue>(1);
    		SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
    		String dateString = sdf.format(dueDate);
    		dataList.add(new NameValue("Review Due", 
    				dateString));
    		// setData is called inside the branch, so only a non-null list is ever passed.
    		teamsEvent.setData(dataList);
    	}
    	
    	// The event is published whether or not a due date was given. It then carries only the
    	// message and the object data.
    	teamsEvent.setMessage("A Creative Review description has been updated.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    
    /**
     * Send update approval state event
     * @param creativeReviewId
     * @param userId
     * @param assetId
     * @param approvalState
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendUpdateApprovalStateEvent(TeamsIdentifier creativeReviewId,
    		UserIdentifier userId, AssetIdentifier assetId, int approvalState, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.UPDATE_APPROVAL_STATE_EVENT_ID);
    	// The second object-data value here is the user id string, not the review name as in the
    	// other methods, so the label field holds the user for approval events.
    	teamsEvent.setObjectData(creativeReviewId.asString(), userId.asString(), 
        		"CREATIVEREVIEW");
    	List<NameValue> dataList = new ArrayList<NameValue>(2);
    	dataList.add(new NameValue("Asset Id", assetId.asString()));
    	// The approval state goes in as a raw int with no lookup of its display name.
    	dataList.add(new NameValue("Approval State", approvalState));
  
    	teamsEvent.setData(dataList);
    	teamsEvent.setMessage("Approval state has been updated on an asset.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Send set approval state event
     * @param creativeReviewId
     * @param userId
     * @param assetId
     * @param approvalState
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendSetApprovalStateEvent(TeamsIdentifier creativeReviewId,
    		UserIdentifier userId, AssetIdentifier assetId, int approvalState, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.SET_APPROVAL_STATE_EVENT_ID);
    	// The payload matches sendUpdateApprovalStateEvent exactly. Only the SET_APPROVAL_STATE
    	// event id and the message differ.
    	teamsEvent.setObjectData(creativeReviewId.asString(), userId.asString(), 
        		"CREATIVEREVIEW");
    	List<NameValue> dataList = new ArrayList<NameValue>(2);
    	dataList.add(new NameValue("Asset Id", assetId.asString()));
    	dataList.add(new NameValue("Approval State", approvalState));
  
    	teamsEvent.setData(dataList);
    	teamsEvent.setMessage("Approval state is being set on an asset.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
    
    /**
     * Notify the user by email. 
     * @param userId The userId to be notified.
     * @param creativeReviewId the creative review id
     * @param reviewName the name of the review 
     * @param dueDate the due date of the review 
     * @param message
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendEmailNotificationForReviewEvent(UserIdentifier userId, 
    		TeamsIdentifier creativeReviewId, String reviewName, Date dueDate, 
    		String message, SecuritySession session) 
    throws BaseTeamsException
    {
    	Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 21, 
        		WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID);
    	teamsEvent.setObjectData(creativeReviewId.asString(), reviewName, 
        		"CREATIVEREVIEW");
    	
    	// The capacity of 3 covers the user, the message and the optional due date.
    	List<NameValue> dataList = new ArrayList<NameValue>(3);
    	// The user id string is built with toString(), while the other methods in this class use
    	// asString().
    	dataList.add(new NameValue("_userIdKey", userId.toString()));
    	// The caller's message text is carried as its own "Message" entry, separate from the
    	// event's fixed message set below.
    	dataList.add(new NameValue("Message", message));
    	
    	if (dueDate != null)
        {
    		SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
    		String dateString = sdf.format(dueDate);
    		dataList.add(new NameValue("Review Due", dateString));
        }
    	
    	teamsEvent.setData(dataList);
    	// This method sends no email itself. It only publishes an event whose message says a
    	// notification was sent.
    	teamsEvent.setMessage("A notification email has been sent.");
    	
    	EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
}
