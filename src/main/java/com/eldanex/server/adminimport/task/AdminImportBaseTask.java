/*
 * Provides the shared base for admin-import tasks: log message formats with Type, Id and Name
 * placeholders, an overwrite flag, a null-or-empty check for imported lists, and two helpers. One
 * helper attaches an error text to a failing exception, and the other broadcasts a node-sync
 * message over JMS. Subclasses override validateRequestAndParameters and executeTask, because the
 * defaults here check nothing and return null. The branding subclass shows the usual flow: it
 * reads existing config, adds or updates imported items, calls addErrorMessageToExceptionData
 * before rethrowing any failure, and calls notifyToSyncAllNodes once its changes are stored.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Base class for AdminImport tasks.
 */
public class AdminImportBaseTask<ResultType> extends TeamsTask<ResultType>
{				
	/**
	 * Each delete prefix ends in an opening quote, so the caller appends the table name and a
	 * closing quote to build the statement; the drop prefix takes the bare table name.
	 */
	protected static final String DROP_TABLE_SQL_PRE_STR = "drop table ";
	protected static final String DELETE_ROW_META_TABLE_INCLUSION_STR = "delete from METADATA_TABLE_INCLUSIONS where TABLE_NAME = '";
	protected static final String DELETE_ROW_LOOKUP_TABLE_INCLUSION_STR = "delete from LOOKUP_TABLE_INCLUSIONS where TABLE_NAME = '";
	protected static final String DELETE_ROW_CASCADING_TABLE_ELEMENTS_STR = "delete from CASCADING_TABLE_ELEMENTS where TABLE_NAME = '";
	
	/**
	 * The placeholders are filled in order as type, id and name; for example format(IMPORT_ERROR,
	 * "Branding", "42", "Blue") gives "ERROR -> Import Configuration -> [Type: Branding] -> [Id:
	 * 42; Name: Blue]. ", and subclasses append the exception message after it.
	 */
	protected static final String IMPORT_ERROR = "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ";
	
	protected static final String IMPORT_LOCK_ERROR = "ERROR -> locking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ";
	protected static final String IMPORT_UNLOCK_ERROR = "ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ";
	
	protected static final String IMPORT_ERROR_GENERAL = "ERROR -> Import Configuration -> [Type: %s]. ";	
	protected static final String IMPORT_GET_ALL_ERROR = "ERROR -> Import Configuration -> Get all %s. ";
	protected static final String IMPORT_ERROR_NAME_CONFLICT = "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.";
	protected static final String IMPORT_ERROR_INVALID_MAPPING = "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: invalid mapping.";
	protected static final String IMPORT_ERROR_UNKNOWN_FET = "ERROR -> Import Configuration -> [Type: %s] -> unknown FET [FET: %s; Role: %s].";
	protected static final String IMPORT_ERROR_UNKNOWN_USER_GROUP = "ERROR -> Import Configuration -> [Type: %s] -> unknown user group [User Group Id: %s; Path: %s].";
	protected static final String IMPORT_ERROR_UNKNOWN_BRANDING = "ERROR -> Import Configuration -> [Type: %s] -> unknown branding [Branding Id: %s; Name: %s].";
	protected static final String IMPORT_ERROR_UNKNOWN_FACET_CONFIG = "ERROR -> Import Configuration -> [Type: %s] -> unknown facet configuration [Facet Configuration Id: %s; Name: %s].";
	
	/**
	 * The leading space lets getCauseText's result be appended straight onto a message text; a
	 * cause of "timeout" becomes " [Cause: timeout]".
	 */
	protected static final String BTE_CAUSE_TEXT = " [Cause: %s]";
		
	protected static final String IMPORT_INFO = "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].";	
	protected static final String IMPORT_INFO_GENERAL = "Import Configuration -> [Type: %s].";	
	protected static final String IMPORT_INFO_NEW = "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.";
	protected static final String IMPORT_INFO_OVERWRITE = "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.";
	protected static final String IMPORT_INFO_SKIP = "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.";
	protected static final String IMPORT_INFO_SYSTEM_CONFIG = "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: system config is not allowed to change.";
	
	protected static final String IMPORT_WARN_ID_CONFLICT = "WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: id conflict.";
	protected static final String IMPORT_WARN_INVALID_MAPPING = "WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: invalid mapping.";
	protected static final String IMPORT_WARN_UNKNOWN_SYS_FET = "WARNING -> Import Configuration -> [Type: %s] -> ignoring unknown system FET [FET: %s; Role: %s].";
	
	/**
	 * Subclasses set this from their constructors; those that read it skip an item that already
	 * exists when it is false and update that item when it is true.
	 */
	protected boolean isOverwrite = false; // AdminImport by default don't overwrite existing config
	
	/**
	 * Validates the request and parameters.
	 * Override this method to perform additional validations
	 * @param request the task request
	 * @param securitySession the security session
	 * @throws BaseTeamsException if some validation fails
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
            throws BaseTeamsException
	{
		
	}
	
	/**
	 * Template method implementing the task implementation.
	 * 
	 * @param request the task request
	 * @param securitySession the security session.
	 * @return the task result
	 * @throws BaseTeamsException
	 */
	@Override
	protected TaskResult<ResultType> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
    {
		// Task processed within child task 
		return null;
    }
	
	/**
	 * A null list and an empty list are treated the same, so callers can return an empty result
	 * without any null check of their own.
	 */
	protected boolean isConfigurationEmpty(List configs) throws BaseTeamsException 
	{
	  if(configs == null || configs.size() == 0) {
				return true;					
		}
		
		return false;
	}
	
	/**
	 * Gives the exception a new map holding only the "AdminImportError" entry, so callers higher
	 * up can read one key for the user-facing text whatever the failure was.
	 */
	protected void addErrorMessageToExceptionData(BaseTeamsException bte, String messageText, boolean addCause) {		
		Map map = new HashMap();
	
		// Pass false for an exception built locally with no cause; otherwise the cause text would
		// just repeat the message.
		if(addCause) {
			// For example, "Error retrieving existing Brandings" with a root cause of
			// "SQLException: timeout" becomes "Error retrieving existing Brandings [Cause:
			// SQLException: timeout]".
			map.put("AdminImportError", messageText+getCauseText(bte));
		}
		else {
			map.put("AdminImportError", messageText);
		}
		
		bte.setData(map);
			
	}
	
	private String getCauseText(BaseTeamsException bte) {
		// Commons Lang returns the root cause's class name and message, falling back to the
		// exception itself when it has no cause.
		String text = ExceptionUtils.getRootCauseMessage(bte);
		
		// The fallbacks run in order from root cause to debug message to plain message, and the
		// first non-blank text wins.
		if(StringUtils.isBlank(text)) {
			text = bte.getDebugMessage();
			
			if(StringUtils.isBlank(text)) {
				text = bte.getMessage();
			}
		}
		
		// When all three texts are blank, an empty string is returned so nothing is appended,
		// rather than an empty "[Cause: ]".
		if(!StringUtils.isBlank(text)) {
			return String.format(BTE_CAUSE_TEXT, text);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Sends one map message; a JMS failure reaches the caller as BaseTeamsException or
	 * IOException, and the branding task turns either into its own send-jms-message error after
	 * its changes are already stored.
	 */
	protected void notifyToSyncAllNodes(SecuritySession securitySession, String messageType, String taskName) throws BaseTeamsException, IOException {
		final HashMap<String, Object> messageData;
		
		messageData = new HashMap<String, Object>();
		// The inner destination names the node-sync queue; the message itself goes to the
		// broadcast destination built below with type MESSAGE_BROADCAST.
		messageData.put("DESTINATION_NAME", JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/SyncNodesTasks");
		messageData.put("MESSAGE_TYPE", messageType);
		messageData.put("PARAMETER__LOGIN_NAME", securitySession.getLoginName());
		//webAdminSyncNodeTask
		messageData.put("WebAdminSyncNodeTask", taskName);
		
		final String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/message-broadcast";
		JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, destinationName,
				"MESSAGE_BROADCAST",
				JmsUtil.buildMessageListForOneMessageMap(messageData), true);
	}

}
