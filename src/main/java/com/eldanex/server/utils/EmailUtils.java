package com.eldanex.server.utils;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;

/**
 * Email utilities class. Generates the urls for a Review Job and Review Job Task.
 *
 */
public class EmailUtils {

    private static final Log log = LogFactory.getLog(EmailUtils.class);

    /**
     * Builds the Job Url for a Review Job Review. Uses the following system setting:
     * <ul>
     * <li>WEB_APPLICATIONS / CONFIG / WEB_APPS_BASE_URL</li>
     * </ul>
     *
     *
     * @param reviewJobId
     * @return
     * @throws BaseTeamsException
     */
    public static String getReviewJobUrl (String reviewJobId) throws BaseTeamsException {
        // A missing base URL setting yields an empty string, not null, so callers must check for
        // an empty URL.
        String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
        StringBuilder reviewJobUrl = new StringBuilder();

        if(webAppsUrl != null ){
            reviewJobUrl.append( webAppsUrl );
            // The job id goes into the path between fixed UI route segments; the trailing segment
            // selects the assets tab of the job inspector.
            reviewJobUrl.append("/otmm/ux-html/?p=jobs/myJobsInspector/");
            reviewJobUrl.append( reviewJobId);
            reviewJobUrl.append("@none@myJobsInspectorAssetsTabView@none");
        }

        return reviewJobUrl.toString();
    }

    /**
     * Builds the url for a Review Job Task.
     * @param reviewJobTaskId
     * @return
     * @throws BaseTeamsException
     */
    public static String getReviewJobTaskUrl (String reviewJobTaskId) throws BaseTeamsException {
        String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
        StringBuilder reviewJobTaskUrl = new StringBuilder();

        if(webAppsUrl != null) {
            reviewJobTaskUrl.append( webAppsUrl );
            // This uses the task inspector route, not the job route, and ends with its own assets
            // tab segment.
            reviewJobTaskUrl.append("/otmm/ux-html/?p=jobs/myTasksInspector/");
            reviewJobTaskUrl.append( reviewJobTaskId);
            reviewJobTaskUrl.append("@none@MyTasksInspectorAssetsTab@none");
        }

        return reviewJobTaskUrl.toString();
    }

    /**
     * Gets the login name of the given user.
     * @param userId
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public static String getName (UserIdentifier userId, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // The storage manager takes an array, so the single id is wrapped in a one-element array.
        UserIdentifier[] userIds = { userId };
        TeamsUser[] users = UserStorageManager
                                        .getInstance()
                                        .retrieveTeamsUsers(userIds,
                                                            request.getStorageContext(),
                                                            session);
        // Returns the login name of the first user found; if no user comes back, the loop never
        // runs and null is returned.
        for( TeamsUser user : users) {
            return user.getLoginName() ;
        }

        return null;
    }

    /**
     * Sends one message to exactly one recipient; to send to several addresses, call this once per
     * address or build the recipient list directly.
     */
    public static void sendEmail(String fromEmailAddress, String subject, String body, String toAddress) throws BaseTeamsException{

        EmailMessage message = new EmailMessage();
        message.setSender(fromEmailAddress);
        message.setSubject(subject);
        message.setBody(body);

        List<String> recipient = new ArrayList();
        recipient.add(toAddress);

        message.setRecipientList(recipient);

        EmailHelper emailHelper = new EmailHelper();
        emailHelper.sendEmail(message);

    }

    /**
     * Find the locale
     * @param userId
     * @param request
     * @param session
     * @return
     */
    public static String findLocaleForUserId(UserIdentifier userId, TaskRequest request, SecuritySession session){

        // The value is unused here; only the key matters, because the lookup groups values by
        // locale.
        Map<UserIdentifier, String> dummyMap = new HashMap();
        dummyMap.put(userId, "");

        Map<String, List<String> > localeMap = findLocalesForUserIds(dummyMap, request, session);

        // With one user the result holds at most one locale key, so the first key is that user's
        // locale.
        Iterator<String> iterator = localeMap.keySet().iterator();
        if(iterator.hasNext()){
            return iterator.next();
        }

        // Reached only when the result map is empty.
        return null;
    }

    /**
     * Finds the locales for the given UserIds.
     * @param userIdEmailMap
     * @param request
     * @param session
     * @return
     */
    public static Map<String, List<String> > findLocalesForUserIds(
                                        Map<UserIdentifier, String> userIdEmailMap,
                                        TaskRequest request,
                                        SecuritySession session){

        // Groups the email addresses by locale so that one message per locale can be rendered. For
        // example, users a and b in en_US and c in fr_FR give {en_US=[a, b], fr_FR=[c]}.
        Map<String, List<String> > returnMap = new HashMap();
        String localeString;

        // Read once, before the loop, and used for every user whose own locale cannot be found.
        String defaultLocaleString = ConfigurationUtil.expandConfigVariables(
                                                           Preferences.getPreference("COMMON", "CLIENT",  SystemServiceConstants.DEFAULT_LOCALE ));

        Iterator<Map.Entry<UserIdentifier, String>> it = userIdEmailMap.entrySet().iterator();

        while( it.hasNext() ){

            Map.Entry<UserIdentifier, String>  entry = it.next();
            // Reset on each pass so that one user's locale never carries over to the next user.
            localeString = defaultLocaleString;

            // Find the Locale for this Person
            try {
                // Any exception here, including a null bundle, is caught below and the user falls
                // back to the default locale.
                RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask(entry.getKey());
                LocaleBundle localeBundle = retriveLocalTask.execute(request, session).getResultObject();
                localeString = localeBundle.getLocaleString();
            }catch (Exception e) {
                //Any Exception in retrieving the locale,
                // will be caught and default locale will be used.
                log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
            }

            // Add the persons details to the Map entry for this Locale
            List<String> emailAddrList = returnMap.get(localeString);
            // The first address for a locale starts a new list. The put below stores it; for an
            // existing list the put is harmless.
            if(emailAddrList == null) {
                emailAddrList = new ArrayList();
            }

            // & Add this persons email address to the list
            emailAddrList.add(entry.getValue());

            returnMap.put( localeString, emailAddrList);

        } // end while loop

        return returnMap;
    }

    /**
     * Groups email addresses by the locale of the user who owns each address; an address that
     * belongs to no user (or whose user's locale cannot be found) goes under the default locale.
     * Blank addresses are skipped and surrounding spaces trimmed.
     */
    public static Map<String, Set<String>> findLocaleForEmails(List<String> emailAddresses,
                                        TaskRequest request,
                                        SecuritySession session){

        Map<String, Set<String>> returnMap = new LinkedHashMap<String, Set<String>>();
        if (emailAddresses == null) {
            return returnMap;
        }
        String defaultLocaleString = ConfigurationUtil.expandConfigVariables(
                                                           Preferences.getPreference("COMMON", "CLIENT",  SystemServiceConstants.DEFAULT_LOCALE ));

        for (String emailAddress : emailAddresses) {
            if (StringUtils.isBlank(emailAddress)) {
                continue;
            }
            emailAddress = emailAddress.trim();
            String localeString = null;
            try {
                TeamsUser[] users = UserStorageManager
                                        .getInstance()
                                        .retrieveUsersByEmailAddress(emailAddress,
                                                            request.getStorageContext(),
                                                            session);
                if (users != null && users.length > 0 && users[0] != null) {
                    localeString = findLocaleForUserId(users[0].getUserId(), request, session);
                }
            } catch (Exception e) {
                log.warn("Unable to find the user of email address [" + emailAddress + "], using DEFAULT_LOCALE");
            }
            if (localeString == null) {
                localeString = defaultLocaleString;
            }

            Set<String> emailSet = returnMap.get(localeString);
            if (emailSet == null) {
                emailSet = new LinkedHashSet<String>();
                returnMap.put(localeString, emailSet);
            }
            emailSet.add(emailAddress);
        }

        return returnMap;
    }

	public static Map<String, List<MessageInfo> > findLocalesForMessageInfos(Map<UserIdentifier, MessageInfo> userIdMesageInfoMap,
		        TaskRequest request, SecuritySession session) {

		    // Same grouping as findLocalesForUserIds, but it keeps whole MessageInfo values per
		    // locale instead of addresses.
		    Map<String, List<MessageInfo> > returnMap = new HashMap();
		    String localeString;
		    
		    String defaultLocaleString = ConfigurationUtil.expandConfigVariables(
		        Preferences.getPreference("COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE ));

		    Iterator<Map.Entry<UserIdentifier, MessageInfo>> it = userIdMesageInfoMap.entrySet().iterator();
		    
		    while(it.hasNext()){

		        Map.Entry<UserIdentifier, MessageInfo>  entry = it.next();
		        // Reset on each pass so that a failed lookup uses the default, not the previous
		        // user's locale.
		        localeString = defaultLocaleString;
		        
		        // Find the Locale for this Person
		        try {
		            RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask(entry.getKey());
		            LocaleBundle localeBundle = retriveLocalTask.execute(request, session).getResultObject();
		            localeString = localeBundle.getLocaleString();
		        }catch (Exception e) {
		            //Any Exception in retrieving the locale,
		            // will be caught and default locale will be used.
		            log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
		        }
		            
		        // Add the persons details to the Map entry for this Locale
		        List<MessageInfo> messageInfoList = returnMap.get(localeString);
		        if(messageInfoList == null) {
		            messageInfoList = new ArrayList();
		        }

		        // & Add this persons message info to the list
		        messageInfoList.add( entry.getValue() );

		        returnMap.put(localeString, messageInfoList);

		    } // end while loop

		    return returnMap;
		}
    /**
     * Gets the Email From setting for the given event and locale.
     * @param localeString
     * @param throwException
     * @return
     */
    public static String getEmailFrom(String localeString, boolean throwException, Event event) throws BaseTeamsException {

        // The sender address is configured per event id and locale.
        String fromEmailAddress = ConfigReader.getEmailFrom(event.getEventId().asString(),localeString);

       // When throwException is false, the error is only logged and null is returned, so the
       // caller must handle a null sender.
       if(fromEmailAddress == null) {
            if(throwException) {
               throw new BaseTeamsException("message.error.review.notification.email.failed",
                       "Unable to send notification for locale [" +
                                                     localeString + "] because the 'from email address' was null");
            } else {
                log.error("Unable to send notification for locale [" + localeString +
                        "] because the 'from email address' was null");
            }
        }
       return fromEmailAddress;
    
    }


    /**
     * Gets the Email Subject for the Locale and the Email Template name .
     * @param localeString
     * @param throwException
     * @return
     */
    public static String getEmailSubject(String localeString, boolean throwException, Event event, String subjectTemplateName ) throws BaseTeamsException {

		// The subject is looked up by event id, locale and template name. A null result is either
		// thrown or logged and returned, depending on throwException.
		String subject = ConfigReader.getEmailSubject(event.getEventId().asString(), localeString, subjectTemplateName);
		
		if(subject == null) {
			if(throwException) {
				throw new BaseTeamsException("message.error.review.notification.email.failed",
					"Unable to send notification for locale [" + localeString + "] because the 'subject' was null");
			} else {
				log.error("Unable to send notification for locale [" + localeString + "] because the 'subject' was null");
			}
		}
		return subject;

    }
	
    /**
     * Gets the Email body for the Locale and the Email Template name.
     * @param localeString
     * @param throwException
     * @return
     */
    
    public static String getEmailBody(String localeString, boolean throwException, Event event, String bodyTemplateName) throws BaseTeamsException {

    	// The body follows the same rule: when throwException is false, a missing template comes
    	// back as null after logging.
    	String body = ConfigReader.getEmailBody(event.getEventId().asString(), localeString, bodyTemplateName);

    	if(body == null) {
    		if(throwException) {
    			throw new BaseTeamsException("message.error.review.notification.email.failed",
					"Unable to send notification for locale [" + localeString + "] because the 'body' was null");
    		} else {
    			log.error("Unable to send notification for locale [" + localeString + "] because the 'body' was null");
    		}
    	}
    	return body;

    }

    /**
     * Retrieves all Participants belonging to the ReviewJob with the given ID.
     * Participants are returned order by their full name
     * @param request
     * @param session
     * @param jobId
     * @return
     */
    public static List<ReviewJobParticipantEntity> getParticipantListForJob( TaskRequest request, SecuritySession session,
                                                                             String jobId) throws BaseTeamsException {

            // Participants are requested with the sort field fullName and the flag true.
            List<ReviewJobParticipantEntity> reviewers
            =ReviewJobStorageManager.getInstance().getparticipantListForJob( new TeamsIdentifier(jobId),
                                             "fullName",
                                                                                                       true,
                                                                                                       request.getStorageContext());

            return reviewers;
    }

    /**
     * Retrieves the Review Job Task with the given values and populates a ReviewJobParticipantEntity and returns it.
     * @param request
     * @param session
     * @param taskId
     * @return
     */
    public static ReviewJobParticipantEntity getParticipantForTask( TaskRequest request, SecuritySession session,
                                                                        String taskId  )  throws BaseTeamsException {

            // The task is loaded by id, and its single participant is copied into a new entity
            // tied to the task's review job.
            ReviewJobTask task
            =ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById( new TeamsIdentifier(taskId),
                                                                                            session,
                                                                                            request.getStorageContext());

            ReviewJobParticipant participant = task.getParticipant();

            ReviewJobParticipantEntity reviewerEntity = new ReviewJobParticipantEntity();
            reviewerEntity.populateEntityFromObject(task.getReviewJobId(),  participant );

            return reviewerEntity;
    }

    /**
    * Gets a map with key=UserId value=EmailAddress for all the ReviewJobParticipantEntitys in a List.
    * @param request
    * @param session
    * @param reviewerList
    * @return
    * @throws BaseTeamsException
    */
    public static Map<UserIdentifier, String> getUserIdEmailMap(TaskRequest request, SecuritySession session,
            List<ReviewJobParticipantEntity> reviewerList ) throws BaseTeamsException {

        // Participants without a usable address are left out, so the map may hold fewer entries
        // than the list. A null list gives an empty map.
        Map<UserIdentifier, String> userIdEmailMap = new HashMap();

        if(reviewerList != null) {
        
	        for ( ReviewJobParticipantEntity user : reviewerList) {
	            
					// The address is looked up once per participant; a duplicate user id keeps the
					// last address stored.
					String emailAddress = getEmailAddress( user.getUserId(), request, session);
					if( emailAddress != null) {
						userIdEmailMap.put( user.getUserId(), emailAddress);
					}
	            
	        }
        }
        return userIdEmailMap;
    }

    /**
     * Gets the Email Address belonging to the given User.
     * @param userId
     * @param request
     * @param session
     * @return
     */
    public static String getEmailAddress (UserIdentifier userId, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        UserIdentifier[] userIds = { userId };
        TeamsUser[] users = UserStorageManager
                                        .getInstance()
                                        .retrieveTeamsUsers(userIds,
                                                            request.getStorageContext(),
                                                            session);

        for( TeamsUser user : users) {
        	// Only users who are enabled, have email enabled and have a non-blank address count;
        	// otherwise null is returned.
        	if( ! user.isDisabled() && user.isEmailEnabled()) {
	            String emailAddress = user.getEmailAddress();  
				if(!StringUtils.isBlank(emailAddress)) {
					return user.getEmailAddress() ;
				}
        	}
        }

        return null;
    }

    
    /********************** Inner Class MessageInfo **********************/
    private class MessageInfo {
    	
    	String emailAddress = null;
    	
    	List<String> reviewNameList = new ArrayList();
    	List<String> reviewUrlList = new ArrayList();

    	
    	public MessageInfo( String emailAddress) {
    		this.emailAddress = emailAddress;
    	}
    	
    	public void addReviewName( String reviewName ) {
    		reviewNameList.add(reviewName);
    	}

    	public void addReviewUrl( String reviewUrl ) {
    		reviewUrlList.add(reviewUrl);
    	}
    	
    	/**
    	 * Joins the names with " , ", for example [A, B] gives "A , B". An empty list gives "".
    	 */
    	public String reviewNamesToString() {
    		StringBuffer returnBuf = new StringBuffer();
    		
    		boolean first = true;
    		for ( String reviewName : reviewNameList) {
    			if(!first) returnBuf.append( " , " );
    			returnBuf.append( reviewName );
    			first = false;
    		}
    		return returnBuf.toString();
    	}
    	
    	/**
    	 * Separates the URLs with a blank line (CRLF CRLF), so each link stands on its own line in
    	 * the body.
    	 */
    	public String reviewUrlsToString() {
    		StringBuffer returnBuf = new StringBuffer();
    		
    		boolean first = true;
    		for ( String reviewUrl : reviewUrlList) {
    			if(!first) returnBuf.append( "\r\n\r\n" );
    			returnBuf.append( reviewUrl );
    			first = false;
    		}
    		return returnBuf.toString();
    	}
    	
    }
    
}
