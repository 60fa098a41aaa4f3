/*
 * Sends notification emails about review jobs and review job tasks, driven by one incoming Event
 * held for the life of the task. processDataListFromEvent copies named event values into the
 * protected fields, and sendEmailBasedOnRecipientsRole later substitutes those fields into
 * locale-specific subject and body templates, so the data must be read before templates are
 * filled. The name and URL fields are never set here, so they must be assigned beforehand or their
 * placeholders become empty text. findLocalesForMessageInfos groups per-recipient MessageInfo
 * objects by each user's locale, and the from address is prefixed with the review job initiator's
 * display name. raiseEventForNewVersionCheckedIn publishes a follow-up workflow event whose data
 * uses the same key names that processDataListFromEvent reads.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobSummary;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.entity.ReviewJobTaskAssetEntity;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.utils.EmailUtils;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Holds per-event state in mutable fields, so one instance serves one event; the id sets and user
 * list only grow, and repeated processDataListFromEvent calls keep adding to them.
 */
public abstract class SendReviewJobNotificationEmailTask extends TeamsTask
{

    private static final Log log = LogFactory.getLog(SendReviewJobNotificationEmailTask.class);

    /**
     * Incoming event whose data array supplies the due dates, ids and asset id read by the methods
     * below; it is also passed to the template lookups.
     */
    protected Event _event;

    protected EventConfiguration _eventConfiguration;

    protected boolean _isFromTaskLevelEvent;
    
    /**
     * Job due date kept as text exactly as received in the event; substituted for $JOB_DUE_DATE,
     * with null becoming an empty string.
     */
    protected String reviewJobDueDate = null;
    
    /**
     * Task due date as received; substituted for $TASK_DUE_DATE, with null becoming an empty
     * string.
     */
    protected String reviewJobTaskDueDate = null;
    
    protected String jobIdForTask = null;
    
    /**
     * A LinkedHashSet drops repeated task ids while keeping first-seen order, so ids A, B, A give
     * A, B.
     */
    protected LinkedHashSet<String> uniqueTaskIdSet = new LinkedHashSet<String>();
    
    /**
     * Job ids collected the same way as the task ids, without duplicates and in arrival order.
     */
    protected LinkedHashSet<String> uniqueJobIdSet = new LinkedHashSet<String>();
    
    /**
     * A plain list, so it keeps every "_userIdKey" value, duplicates included, in event order.
     */
    protected List<String> addedDeletedUserIds = new ArrayList<String>();
    
    protected String currentUserId;
    
    protected String wasUserManager;
    
    /**
     * Substituted for $REVIEW_JOB_URL in bodies only; not assigned anywhere in this class.
     */
    protected String reviewJobUrl;
    
    /**
     * Substituted for $REVIEW_JOB_TASK_URL in bodies only; not assigned anywhere in this class.
     */
    protected String reviewJobTaskUrl;
    
    /**
     * Substituted for $REVIEW_JOB_NAME in both subject and body; null becomes an empty string.
     */
    protected String reviewJobName = null;
    
    protected String reviewJobTaskName = null;
    

    /**
     * Stores both arguments as given, with no null check; a null event fails later when its data
     * is read.
     */
    public SendReviewJobNotificationEmailTask(Event event, EventConfiguration config)
    {
        _event = event;
        _eventConfiguration = config;
    }
    
   
    /**
     * Performs no checks, so every request and session is accepted before the task runs.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        //do nothing
    }


    /**
     * if an asset is checked in and it is in a review job or review job task,
     * raise an event notifying that a new version has been added to the participated 
     * review job task
     * 
     * @throws BaseTeamsException
     */
    protected void raiseEventForNewVersionCheckedIn(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        
        // Scans the whole array; if several entries are named "LOGICAL_UOI_ID", the last one's
        // value wins.
        NameValue[] eventData = _event.getData();
        String originalAssetId = null;
        if ( eventData != null )
        {
            for (int i = 0; i < eventData.length; i++)
            {
                if ( "LOGICAL_UOI_ID".equals(eventData[i].getName()))
                {
                    originalAssetId = eventData[i].getValue();
                }
            }
        }
        
        // Without an asset id the method returns quietly and publishes nothing.
        if ( originalAssetId != null )
        {
            List<ReviewJobTaskAssetEntity> taskAssetEntityList = null;
            List<ReviewJobAssetEntity> jobAssetEntityList = null;
            
            // Both lookups use the same logical asset id, finding every task asset row and every
            // job asset row that reference it.
            taskAssetEntityList = ReviewJobStorageManager.getInstance().retrieveRJTaskListByAssetId(new TeamsIdentifier(originalAssetId),
                                                                                             request.getStorageContext());
            jobAssetEntityList = ReviewJobStorageManager.getInstance().retrieveReviewJobListByAssetId(new TeamsIdentifier(originalAssetId),
                                                                                                      request.getStorageContext());
            ReviewJobTask rjTask = null;
            ReviewJob reviewJob = null;
            
            // Entries go in this order: one task id per task asset row, then one job id per job
            // asset row, then the acting user's id.
            List<NameValue> dataList = new ArrayList<NameValue>();
            if ( taskAssetEntityList != null )
            {
                for ( ReviewJobTaskAssetEntity assetEntity : taskAssetEntityList )
                {
                    dataList.add(new NameValue("Review Job Task Id",assetEntity.getTaskId().asString()));
                }
            }
            
            if ( jobAssetEntityList != null )
            {
                for ( ReviewJobAssetEntity assetEntity : jobAssetEntityList )
                {
                    dataList.add(new NameValue("Review Job Id",assetEntity.getReviewJobId().asString()));
                }
            }
            // The session user's id travels under "_userIdKey", the key that
            // processDataListFromEvent collects into addedDeletedUserIds.
            dataList.add(new NameValue("_userIdKey",session.getUserId().asString()));
            // Creates a workflow-context event carrying the new-version-added id from
            // WorkflowEvents.
            Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                                    22,
                                    WorkflowEvents.NEW_VERSION_ADDED_FOR_REVIEWJOBTASK_EVENT_ID);
            // The new event points at the original asset id and reuses the incoming event's object
            // name, typed as an asset.
            event.setObjectData(originalAssetId,_event.getObjectName(),"ASSET");
            event.setData(dataList);
            event.setMessage("A new version of an asset has been added in the participated review job task.");
            // Publishes the event even when no task or job rows were found, in which case its data
            // holds only the user id entry.
            EventPublisher.sendTeamsEvent(event, true, session);
        }    
    
        
    } 

    /**
     * 
     * @param request
     * @param session
     * @param taskId
     * @return
     * @throws BaseTeamsException
     */
    protected ReviewJobParticipantEntity getReviewerForTask(TaskRequest request, SecuritySession session, String taskId) throws BaseTeamsException
    {
        // Delegates to EmailUtils for the participant of one task.
        return EmailUtils.getParticipantForTask(request, session, taskId);
    }

    /**
     * 
     * @param request
     * @param session
     * @param jobId
     * @return
     * @throws BaseTeamsException
     */
    protected List<ReviewJobParticipantEntity> getReviewerListForJob(TaskRequest request, SecuritySession session, String jobId) throws BaseTeamsException
    {
        // Delegates to EmailUtils for the participant list of one job.
        return EmailUtils.getParticipantListForJob(request, session , jobId);
    }

    /**
     * 
     * @param localeString
     * @return
     * @throws BaseTeamsException
     */
    protected String getEmailFromAddr(String localeString) throws BaseTeamsException
    {
        // Passes false and the current event to EmailUtils; a null result makes
        // sendEmailBasedOnRecipientsRole skip that locale.
        return EmailUtils.getEmailFrom(localeString, false, _event);
    }

    /**
     * 
     * @param localeString
     * @param templateName
     * @return
     * @throws BaseTeamsException
     */
    protected String getEmailSubject(String localeString, String templateName) throws BaseTeamsException
    {
        // Looks up the subject for the given template and locale; a null result makes
        // sendEmailBasedOnRecipientsRole skip that locale.
        return EmailUtils.getEmailSubject(localeString, false, _event, templateName);
    }

    /**
     * 
     * @param localeString
     * @param templateName
     * @return
     * @throws BaseTeamsException
     */
    protected String getEmailBody(String localeString, String templateName) throws BaseTeamsException
    {
        // Looks up the body for the given template and locale; a null result makes
        // sendEmailBasedOnRecipientsRole skip that locale.
        return EmailUtils.getEmailBody(localeString, false, _event, templateName);
    }
    
    /**
     * Reads the review job values carried in the event data into the fields.
     */
    protected void processDataListFromEvent()
    {
        // cycle through eventData for data such as Review Job Due Date.
        NameValue[] eventData = _event.getData();
        // Null event data leaves every field at its current value.
        if ( eventData != null )
        {
            for (int i = 0; i < eventData.length; i++)
            {
                // Names must match exactly and are case-sensitive; unknown names are ignored, and
                // for single-valued keys a later entry overwrites an earlier one.
                if ( "Review Job Due".equals(eventData[i].getName()))
                {
                    reviewJobDueDate = eventData[i].getValue();
                }
                else if ( "Review Job Task Due".equals(eventData[i].getName()) )
                {
                    reviewJobTaskDueDate = eventData[i].getValue();
                }
                else if ( "Review Job Id For Task".equals(eventData[i].getName()))
                {
                    jobIdForTask = eventData[i].getValue();
                }
                else if ( "Review Job Task Id".equals(eventData[i].getName()))
                {
                    // Repeated task ids collapse into one set entry.
                    uniqueTaskIdSet.add(eventData[i].getValue());
                }
                else if ( "Review Job Id".equals(eventData[i].getName()))
                {
                    uniqueJobIdSet.add(eventData[i].getValue());
                }
                else if ( "_userIdKey".equals(eventData[i].getName()))
                {
                    addedDeletedUserIds.add(eventData[i].getValue());
                }
                else if ( "Review Job Current User Id".equals(eventData[i].getName()))
                {
                    currentUserId = eventData[i].getValue();
                }
                else if ( "Review Job User Was Manager".equals(eventData[i].getName()))
                {
                    wasUserManager = eventData[i].getValue();
                }
            }
        }
    }
    
    /**
     * Works one locale at a time: each map entry's key picks the templates and from address, and
     * its list holds the recipients for that locale.
     */
    protected void sendEmailBasedOnRecipientsRole(Map<String, List<String>> localeEmailListMap,
                                                  String templateSubjectName,
                                                  String templateBodyName,
                                                  ReviewJob reviewJob,
                                                  TaskRequest request,
                                                  SecuritySession session) throws BaseTeamsException
    {
        // Since we are sending multiple emails, send each of them individually.
        for (Map.Entry<String, List<String>> entry : localeEmailListMap.entrySet()) 
        {
            String localeString = entry.getKey();
            List<String> emailAddrList = entry.getValue();
            
            // The from address is resolved per locale and, when reviewJob is not null, prefixed
            // with the initiator's name.
            String fromEmailAddress = addInitiatorNameToFromAddress(getEmailFromAddr(localeString),reviewJob,request,session);
            String subject = null;
            String body = null;
    
            subject = getEmailSubject(localeString, templateSubjectName);
            body = getEmailBody(localeString, templateBodyName);
            // All three values are required; if any is null, no one in this locale's list gets
            // mail and only a warning is logged.
            if (fromEmailAddress != null && subject != null && body != null)
            {
                // String.replace swaps every literal occurrence, not a regex; with reviewJobName
                // null, "Job $REVIEW_JOB_NAME" becomes "Job ".
                subject = subject.replace("$REVIEW_JOB_NAME",
                                          reviewJobName == null ? "" : reviewJobName);
                subject = subject.replace("$JOB_DUE_DATE",
                                          reviewJobDueDate == null ? "" : reviewJobDueDate);
                subject = subject.replace("$REVIEW_JOB_TASK_NAME",
                                          reviewJobTaskName == null ? "" : reviewJobTaskName);
                subject = subject.replace("$TASK_DUE_DATE",
                                          reviewJobTaskDueDate == null ? "" : reviewJobTaskDueDate);
                
                // The body also receives both URLs; none of the placeholder names is a substring
                // of another, so the replacement order does not change the result.
                body = body.replace("$REVIEW_JOB_URL",
                                    reviewJobUrl == null ? "" : reviewJobUrl);
                body = body.replace("$REVIEW_JOB_NAME",
                                    reviewJobName == null ? "" : reviewJobName);
                body = body.replace("$JOB_DUE_DATE",
                                    reviewJobDueDate == null ? "" : reviewJobDueDate);
                body = body.replace("$REVIEW_JOB_TASK_URL",
                                    reviewJobTaskUrl == null ? "" : reviewJobTaskUrl);
                body = body.replace("$REVIEW_JOB_TASK_NAME",
                                    reviewJobTaskName == null ? "" : reviewJobTaskName);
                body = body.replace("$TASK_DUE_DATE",
                                    reviewJobTaskDueDate == null ? "" : reviewJobTaskDueDate);
                
                // Sends one separate message per address with identical subject and body; an empty
                // list sends nothing and logs nothing.
                for (String toAddress : emailAddrList)
                {
                    EmailUtils.sendEmail(fromEmailAddress, subject, body, toAddress);
                }
            }
            else
            {
                log.warn("The notification could not be sent because the recipient email address list was empty or could not find the email template.");
            }
        }        
    }

    /**
     * 
     * @param dueDate
     * @return
     */
    protected String convertDateToString( Date dueDate )
    {
        // A null date gives null rather than an empty string.
        String dateAsString = null;
        if ( dueDate != null )
        {
            // The display pattern comes from server preferences, with "MM/dd/yyyy" as the fallback
            // value.
            String system_Date_Format = Preferences.getPreference("COMMON",
                                                                  "SERVER",
                                                                  "JDK_DISPLAY_DATE_FMT",
                                                                  "MM/dd/yyyy");
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
            dateAsString = sdf.format(dueDate);
        }
        
        return dateAsString;
    }
    
    /**
     * Groups the message infos by the locale of each user.
     * 
     * @param userIdMesageInfoMap
     * @param request
     * @param session
     */
    protected Map<String, List<MessageInfo>> findLocalesForMessageInfos( Map<UserIdentifier, MessageInfo> userIdMesageInfoMap,
                                                                         TaskRequest request,
                                                                         SecuritySession session )
    {
        // Keys are locale strings; each value lists the MessageInfo objects of the users who share
        // that locale.
        Map<String, List<MessageInfo>> returnMap = new HashMap<String, List<MessageInfo>>();
        // get the locale of the participant
        String localeString = null;
        // The client default locale is read once and config variables are expanded, then used
        // whenever a user's own locale cannot be retrieved.
        String defaultLocaleString = ConfigurationUtil.expandConfigVariables(Preferences.getPreference("COMMON",
                                                                                                       "CLIENT",
                                                                                                       SystemServiceConstants.DEFAULT_LOCALE));
        RetrieveLocaleForUserTask retriveLocalTask = null;
        for (Map.Entry<UserIdentifier, MessageInfo> entry : userIdMesageInfoMap.entrySet() ) // every user in the participant list gets a message
        {
            // Reset for each user so a failed lookup falls back to the default instead of the
            // previous user's locale.
            localeString = defaultLocaleString;
            // go back and determine each of the particapants preferences
            // locale setting.
            try
            {
                // A separate lookup task runs for every user, so the cost grows with the number of
                // recipients.
                retriveLocalTask = new RetrieveLocaleForUserTask(entry.getKey());
                LocaleBundle localeBundle = retriveLocalTask.execute(request, session)
                        .getResultObject();
                localeString = localeBundle.getLocaleString();
            }
            catch (Exception e)
            {
                // Any exception, including a null bundle, is swallowed, and the user is grouped
                // under the default locale.
                log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
            }
            
            // make/get an email list for this locale
            List<MessageInfo> messageInfoList = returnMap.get(localeString);
            // Get-or-create: users u1 and u3 in "fr" and u2 whose lookup fails give fr with u1 and
            // u3, plus the default with u2.
            if (messageInfoList == null)
            {
                messageInfoList = new ArrayList<MessageInfo>();
            }
            // add the user's message info to the list
            messageInfoList.add(entry.getValue());
            // store it in the map
            returnMap.put(localeString, messageInfoList);
        }
        
        return returnMap;
        
    }
    
    /**
     * 
     * @param fromEmailAddress
     * @param reviewJob
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    protected String addInitiatorNameToFromAddress(String fromEmailAddress, ReviewJob reviewJob, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        // Returns the address unchanged when either the address or the job is null.
        String newFromEmailAddress = fromEmailAddress;

        if ( fromEmailAddress != null && reviewJob != null )
        {
            String initiatorName = generateInitiatorName(reviewJob, request, session);
            // Delegates the formatting to the two-string overload.
            newFromEmailAddress = addInitiatorNameToFromAddress(fromEmailAddress,initiatorName);
        }
        
        return newFromEmailAddress;
    }

    /**
     * 
     * @param fromEmailAddress
     * @param initiatorName
     * @return
     */
    protected String addInitiatorNameToFromAddress(String fromEmailAddress, String initiatorName )
    {

        String newFromEmailAddress = fromEmailAddress;

        // If either value is null, the address is returned as is.
        if ( fromEmailAddress != null && initiatorName != null )
        {
            // put the address into the correct format
            newFromEmailAddress = initiatorName + "<" + fromEmailAddress + ">";
        }
        
        return newFromEmailAddress;
    }

    /**
     * 
     * @param reviewJob
     * @param request
     * @param session
     * @return
     */
    protected String generateInitiatorName(ReviewJob reviewJob, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        String initiatorName = null;
        
        // A null job yields null, which leaves the from address unchanged; a null id passed to the
        // UserIdentifier overload yields "Deleted" instead.
        if ( reviewJob != null )
        {
            UserIdentifier initiatorId = reviewJob.getInitiatorUserId();
            initiatorName = generateInitiatorName(initiatorId, request, session);
        }
       
        return initiatorName; 
    }

    /**
     * 
     * @param summary
     * @param request
     * @param session
     * @return
     */
    protected String generateInitiatorName(ReviewJobSummary summary, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        String initiatorName = null;
        
        // Same handling as the ReviewJob overload, reading the initiator id from a summary.
        if ( summary != null )
        {
            UserIdentifier initiatorId = summary.getInitiatorUserId();
            initiatorName = generateInitiatorName(initiatorId, request, session);
        }
       
        return initiatorName; 
    }
    
    /**
     * 
     * @param initiatorId
     * @param request
     * @param session
     * @return
     */
    protected String generateInitiatorName(UserIdentifier initiatorId, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Unlike the job and summary overloads, this one never returns null.
        String initiatorName = null;
        TeamsUser initiator = null;
        
        if ( initiatorId != null )
        {
            UserIdentifier[] userIds = {initiatorId};
            // Looks up a one-element array and uses only the first returned user.
            TeamsUser[] users = UserStorageManager.getInstance().retrieveTeamsUsers(userIds, request.getStorageContext(), session);
            if (users != null && users.length > 0)
            {
                initiator = users[0];
            }
        }
        
        if ( initiator != null )
        {
            // Java string concatenation turns a null first or last name into the text "null".
            initiatorName = initiator.getFirstName() + " " + initiator.getLastName();
            // check to see if the user was a deleted, deletedInOTDS user.
            if ( initiator.isDisabled() && "Deleted in OTDS".equals(initiator.getDescription()) )
            {    
                initiatorName += " (Deleted)";
            }    
        }
        else
        {
            // If the id is null or no user comes back, the literal name "Deleted" is used.
            initiatorName = "Deleted";
        }
       
        return initiatorName; 
    }
    /**
     * Gathers, for one recipient address, parallel lists of review names, URLs and initiators,
     * where index i of each list describes the same review.
     */
    protected class  MessageInfo
    {
        String emailAddress = null;
        List<String> nameList = new ArrayList<String>();;
        List<String> urlList = new ArrayList<String>();;
        List<String> initiatorList = new ArrayList<String>();;
       /**
        *  
        * @param emailAddress
        */
        public MessageInfo( String emailAddress )
        {
            this.emailAddress = emailAddress;
        }
        
        public void addReviewName( String reviewName )
        {
            nameList.add(reviewName);
        }
        
        public void addReviewUrl( String reviewUrl )
        {
            urlList.add(reviewUrl);
        }
        
        public void addInitiator( String initiator )
        {
            initiatorList.add(initiator);
        }
        
        /**
         * Joins names with " , ": [A, B] gives "A , B"; an empty list gives "".
         */
        public String reviewNamesToString()
        {
            StringBuffer returnBuf = new StringBuffer();
            
            Iterator<String> itr = nameList.iterator();
            boolean first = true;
            while (itr.hasNext())
            {
                if ( !first )
                {
                    returnBuf.append(" , ");
                }
                returnBuf.append(itr.next());
                first = false;
            }
            return returnBuf.toString();
        }
        
        /**
         * Separates URLs with a blank line (CRLF twice) and tags each with its initiator only when
         * there is more than one URL, so [u1, u2] with [i1, i2] gives "u1 [i1]", a blank line,
         * then "u2 [i2]"; initiatorList needs an entry for every URL index.
         */
        public String reviewUrlsToString()
        {
            StringBuffer returnBuf = new StringBuffer();
            
            
            for ( int i = 0; i < urlList.size(); i++ )
            {
                
                if ( i > 0 )
                {
                    returnBuf.append("\r\n\r\n");
                }
                returnBuf.append(urlList.get(i));
                
                // with several urls, tag each one with its initiator
                if ( urlList.size() > 1 )
                {
                    returnBuf.append(" [" + initiatorList.get(i) + "]");
                }

            }    
            return returnBuf.toString();
        }
        
        /**
         * True only for exactly one URL; an empty list gives false.
         */
        public boolean singleUrl()
        {
            if ( urlList.size() == 1 )
            {
                return true;
            }
            return false;
        }
    }
}
