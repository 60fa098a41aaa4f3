package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.util.LocalizationUtils;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.SystemServiceConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared helpers for notification tasks; the default notification is the stored message with ID 0
 * and type 0, one per locale.
 */
public abstract class OTMMNotificationBaseTask<ResultType> extends TeamsTask<ResultType> {
	
	/**
	 * Function used to retrieve a default locale notification message with the ID and Type set to 0.
	 * 
	 * @param session
	 * @param request
	 * @param locale
	 * @return the default notification message for the locale
	 * @throws BaseTeamsException
	 */
	protected OtmmNotificationMessage retrieveDefaultNotificationMessageByLocale(SecuritySession session, TaskRequest request, String locale) throws BaseTeamsException { 
	
		// Retrieve the existing OtmmNotificationMessage from the database
		OtmmNotificationMessage otmmNotificationMessage = OtmmNotificationStorageManager.getInstance().retrieveNotificationMessageByIdTypeLocale(new TeamsIdentifier("0"), new TeamsIdentifier("0"), locale, request.getStorageContext());
		
		// Every locale with messages is expected to have a default, so a missing one is an error.
		if (otmmNotificationMessage == null)
			throw new BaseTeamsException("message.error.default-notification-not-found", 
				"The default otmm notification for the given locale " + locale + " does not exist.");
		
		return otmmNotificationMessage;
	} // end retrieveDefaultNotificationMessageByLocale
	
	/**
	 * Function used to retrieve the original notification message for the given
	 * modifiedMessage object passed
	 * 
	 * @param session
	 * @param request
	 * @param modifiedMessage
	 * @return the stored notification message, or null if none exists
	 * @throws BaseTeamsException
	 */
	protected OtmmNotificationMessage retrieveOrigNotificationMessageByIdTypeLocale(SecuritySession session, TaskRequest request, OtmmNotificationMessage modifiedMessage) throws BaseTeamsException { 
		
		// Retrieve the original OtmmNotificationMessage from the database
		OtmmNotificationMessage otmmNotificationMessage = OtmmNotificationStorageManager.getInstance().retrieveNotificationMessageByIdTypeLocale(modifiedMessage.getNotificationId(), modifiedMessage.getType(), modifiedMessage.getLocale(), request.getStorageContext());
		
		// Returns null when no row matches, unlike the default lookups, which throw.
		return otmmNotificationMessage;
	}
	
	/**
	 * Function used to fill a original notification object's From and Footer with 
	 * Default notification object's From and Footer
	 * 
	 * @param defaultMessage
	 * @param retrievedNotificationMessage
	 * @return the filled retrievedNotificationMessage
	 * @throws BaseTeamsException
	 */
	protected OtmmNotificationMessage fillDefaultFromAndFooterMessage(OtmmNotificationMessage defaultMessage, OtmmNotificationMessage retrievedNotificationMessage) throws BaseTeamsException { 
	    
		// Overwrites the target's From and Footer, even with null when the default has none.
		retrievedNotificationMessage.setFrom(defaultMessage.getFrom());
		retrievedNotificationMessage.setFooter(defaultMessage.getFooter());
		
		return retrievedNotificationMessage;
	}
	
	/**
	 * @param aOtmmNotificationMessageToCreateOrUpdate
	 * @param defaultNotificationMessage
	 * @return boolean true if custom from is present in the notification message
	 *         to be created/updated, else false.
	 */
	protected boolean hasCustomFromForCreateOrUpdate(OtmmNotificationMessage aOtmmNotificationMessageToCreateOrUpdate,
			OtmmNotificationMessage defaultNotificationMessage) {
		boolean hasCustomFrom = false;
		// A blank or whitespace-only From, or one equal to the default's, does not count as
		// custom.
		if (aOtmmNotificationMessageToCreateOrUpdate.getFrom() != null
				&& aOtmmNotificationMessageToCreateOrUpdate.getFrom().trim().length() > 0
				&& !aOtmmNotificationMessageToCreateOrUpdate.getFrom().equals(defaultNotificationMessage.getFrom())) {
			hasCustomFrom = true;
		}
		return hasCustomFrom;
	}
	
	/**
	 * @param aOtmmNotificationMessageToCreateOrUpdate
	 * @param defaultNotificationMessage
	 * @return boolean true if Custom Footer from is present in the notification
	 *         message to be created/updated, else false.
	 */
	protected boolean hasCustomFooterForCreateOrUpdate(OtmmNotificationMessage aOtmmNotificationMessageToCreateOrUpdate,
			OtmmNotificationMessage defaultNotificationMessage) {
		boolean hasCustomFooter = false;
		/* 
		 * Checking meaningful value of Custom Footer in the given notification
		 * message 
		 */
		if (aOtmmNotificationMessageToCreateOrUpdate.getCustomFooter() != null
				&& aOtmmNotificationMessageToCreateOrUpdate.getCustomFooter().trim().length() > 0) {
			// The default's custom footer is preferred for comparison; its core footer is used
			// only when that is null.
			if (defaultNotificationMessage.getCustomFooter() != null) {
				if (!aOtmmNotificationMessageToCreateOrUpdate.getCustomFooter().equals(
						defaultNotificationMessage.getCustomFooter())) {
					hasCustomFooter = true;
				}
			
			} else {
				/* 
				 * Comparing given Custom Footer with the Footer from default
				 * notification message 
				 */
				if (!aOtmmNotificationMessageToCreateOrUpdate.getCustomFooter().equals(
						defaultNotificationMessage.getFooter())) {
					hasCustomFooter = true;
				}
			}
		}
		return hasCustomFooter;
	}
	
	/**
	 * Function used to retrieve the default locale default notification message with the ID
	 * and Type set to 0 and have the locale set to the system default locale system setting
	 * value. If the system default locale system setting value is null, or no message exists
	 * for it, use en_US as the default locale. If the default locale default notification
	 * message cannot be found using en_US, an error is returned.
	 * 
	 * @param request
	 * @param session
	 * @return the default locale default notification message
	 * @throws BaseTeamsException
	 */
	protected OtmmNotificationMessage retrieveDefaultLocaleDefaultNotificationMessage(TaskRequest request, SecuritySession session)
		throws BaseTeamsException {
		
		OtmmNotificationMessage defaultLocaleDefaultNotificationMessage = null;
		// The system default locale setting is tried first; en_US is the fallback both when the
		// setting is null and when no default exists for it.
		String defaultLocaleString = SystemSettingTaskHelper.getSystemSetting("COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE);
		if (defaultLocaleString != null) {
			defaultLocaleDefaultNotificationMessage = 
				OtmmNotificationStorageManager.getInstance().
					retrieveNotificationMessageByIdTypeLocale(new TeamsIdentifier("0"), new TeamsIdentifier("0"), defaultLocaleString, request.getStorageContext());
		}
						
		if (defaultLocaleDefaultNotificationMessage == null) {
			defaultLocaleDefaultNotificationMessage =
				OtmmNotificationStorageManager.getInstance().
					retrieveNotificationMessageByIdTypeLocale(new TeamsIdentifier("0"), new TeamsIdentifier("0"), "en_US", request.getStorageContext());
		}
		
		// Failing here means even the en_US default is absent.
		if (defaultLocaleDefaultNotificationMessage == null) 
			throw new BaseTeamsException("message.error.default-notification-not-found", 
					"The default otmm notification for the default locale " + "en_US does not exist.");
		
		return defaultLocaleDefaultNotificationMessage;
	} // end retrieveDefaultLocaleDefaultNotificationMessage
	
	/**
	 * Function that returns a list of locales that are missing a default OTMMNotificationMessage in the database.
	 * 
	 * This function is used when adding a list of new OTMMNotificationMessages via the addNotificationMessages()
	 * function in OtmmNotificationStorageManager.java. Validation is done to ensure that every new locale being 
	 * added has a mirrored default OTMMNotificationMessage added when adding a new locale specific
	 * OTMMNotificationMessage.
	 * 
	 * @param otmmNotificationMessages
	 * @param request
	 * @return List<String>
	 * @throws BaseTeamsException
	 */
	protected List<String> retrieveLocalesMissingDefaultNotificationList(List<OtmmNotificationMessage> otmmNotificationMessages, TaskRequest request) 
		throws BaseTeamsException {
	
		// A set, so a locale used by several messages is looked up only once.
		Set<String> localeSet = new HashSet<String>();
		
		// Create a list of locales based on the default locale notifications being added.
		List<String> newDefaultNotificationLocaleList = new ArrayList<String>();
		TeamsIdentifier defaultNotificationId = new TeamsIdentifier("0");
		for (OtmmNotificationMessage otmmNotificationMessage : otmmNotificationMessages) {
			// Messages that are themselves defaults count as supplying their locale's default.
			if (otmmNotificationMessage.getNotificationId().equalsId(defaultNotificationId)) {
				newDefaultNotificationLocaleList.add(otmmNotificationMessage.getLocale());
			}
			localeSet.add(otmmNotificationMessage.getLocale());
		}
		
		// Remove all locales having default being added from the locale set.
		localeSet.removeAll(newDefaultNotificationLocaleList);
		
		// The locales remaining in the set all have non-default locale OTMMNotificationMessages being added.
		// Create a list of locales that are missing a default OTMMNotificationMessage set in the database.
		List<String> localesMissingDefaultNotificationMessageList = new ArrayList<String>();
		for (String locale : localeSet) {
			OtmmNotificationMessage defaultNotificationMessageForLocale = 
				OtmmNotificationStorageManager.getInstance().
					retrieveNotificationMessageByIdTypeLocale(new TeamsIdentifier("0"), new TeamsIdentifier("0"), 
						locale, request.getStorageContext());
			// Only locales with no default in storage are returned.
			if (defaultNotificationMessageForLocale == null) {
				localesMissingDefaultNotificationMessageList.add(locale);
			}
		}
		return localesMissingDefaultNotificationMessageList;
	}
		
	/**
	 * Function used to generate missing default notification messages and adds them to the OTMMNotificationMessage List 
	 * of message that will be added to the database.
	 * 
	 * This function generates new local specific default notification messages to add to the notificationMessagesToAdd
	 * list. When generating these default notifications message, the From and Footer columns are cloned from the default    
	 * locale default notification message. The ID and Type are also cloned from the default locale default notification message. 
	 * 
	 * @param localesMissingDefaultNotificationMessageList
	 * @param defaultLocaleDefaultNotificationMessage
	 * @param notificationMessagesToAdd
	 */
	protected void generateMissingDefaultMessages(List<String> localesMissingDefaultNotificationMessageList, OtmmNotificationMessage defaultLocaleDefaultNotificationMessage, List<OtmmNotificationMessage> notificationMessagesToAdd) {
		// Generated defaults copy only From and Footer; subject, title and content stay unset.
		for (String locale : localesMissingDefaultNotificationMessageList) {
			OtmmNotificationMessage newDefaultNotificationMessage = new OtmmNotificationMessage();
			// Setting default values for default locale creation
			newDefaultNotificationMessage.setNotificationId(defaultLocaleDefaultNotificationMessage.getNotificationId()); // 0
			newDefaultNotificationMessage.setType(defaultLocaleDefaultNotificationMessage.getType()); // 0
			newDefaultNotificationMessage.setLocale(locale);
			newDefaultNotificationMessage.setFrom(defaultLocaleDefaultNotificationMessage.getFrom());
			newDefaultNotificationMessage.setFooter(defaultLocaleDefaultNotificationMessage.getFooter());
			notificationMessagesToAdd.add(newDefaultNotificationMessage);
		}
	}
	
	// Function used to create a set of validated unique locale codes for given OTMMNotificationMessage objects.
	protected Set<String> validateLocaleCodes(List<OtmmNotificationMessage> otmmNotificationMessages) 
		throws BaseTeamsException{
		
		Set<String> localeCodeSet = new HashSet<String>();
		// Each distinct code is validated once; the first invalid one throws and stops the whole
		// batch.
		for (OtmmNotificationMessage otmmNotificationMessage : otmmNotificationMessages) {
			String localeCode = otmmNotificationMessage.getLocale();
			// If set does not already contain the locale code
			if (!localeCodeSet.contains(localeCode)) {
				// Validate that the locale code being used in each new OTMMNotificationMessage is valid/supported by the system
				// Required so that locale-specific OTMMNotificationMessage is not added for a locale not supported by the system 
				// An error will be thrown if the locale code is not a valid locale code or is not supported by the system.
				LocalizationUtils.validateLocaleCode(localeCode);
				localeCodeSet.add(localeCode);
			}
		}
		return localeCodeSet;
	}
}
