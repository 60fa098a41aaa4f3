package com.eldanex.server.event.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.AuditEventDetails;
import com.eldanex.event.AuditEventDetails.FieldEditDetails;
import com.eldanex.event.AuditEventDetails.NameValueDetails;
import com.eldanex.event.AuditEventDetails.PolicyEditDetails;
import com.eldanex.event.AuditEventDetails.PolicyEditItem;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;
import com.eldanex.server.security.task.RetrieveAllSecurityPoliciesTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Builds the detail view for one stored audit event, chosen by its event ID: metadata field edits,
 * security policy edits, or plain name/value pairs for placement and export events.
 */
public class RetrieveAuditEventDetailsTask extends TeamsTask<AuditEventDetails>
{
	
	private static final Log log = LogFactory.getLog(RetrieveAuditEventDetailsTask.class);
	private Long 			 _sequenceId;
	
	/**
	 * Constructor
	 * @param sequenceId Sequence id of the AuditEvent to return
	 */
	public RetrieveAuditEventDetailsTask(Long sequenceId)
	{
		_sequenceId = sequenceId;
	}

	/**
	 * Validate parameters
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// Only the sequence id is checked here; whether an event exists for it is found out in
		// executeTask.
		super.assertParameterNotNull("sequenceId", _sequenceId);
	}

	/**
	 * Retrieve and return the specified AuditEvent
	 */
	@Override
	protected TaskResult<AuditEventDetails> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>RetrieveAuditEventDetails.executeTask()");

		AuditEventDetails details = null;
		
		// Retrieve the audit event
		Event event = EventStorageManager.getInstance().retrieveAuditEventBySeq(_sequenceId, request.getStorageContext());
		// When no event has this sequence id, nothing is thrown and the result object stays null.
		if (event != null)
		{
			// Parse the event detail arguments
			NameValue[] data = EventUtils.extractAttributesFromEventXmlContent(event.getXmlContent());
			// A null attribute array is an error, but an empty array passes and yields empty
			// details for the matched event type.
			if (data == null)
			{
				throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
				"No event data present");
			}

			// Build the appropriate event details based on the event ID
			details = new AuditEventDetails(event.getEventId(), event.getSequence());
			// These three event IDs share one argument layout, so adding an edit event with the
			// same layout only needs another condition here.
			if (details.getEventId().equalsId(WorkflowEvents.SAVE_METADATA_CHANGES_WF) ||
				details.getEventId().equalsId(WorkflowEvents.METADATA_UPDATE_CONTAINER_EVENT_ID) ||
				details.getEventId().equalsId(WorkflowEvents.BULK_EDIT_ASSETS_ASSET_EDIT))
			{
				// If we get here then this is a metadata or asset edit.  Each field edit is
				// expected as:  Name=MetadataField Id
				//               Name=MetadataField Display Value
				//               Name=MetadataField Data Type
				// Any other arguments are ignored
				details.setFieldEditDetails(extractMetadataDetails(data));
			}
			else if (details.getEventId().equalsId(WorkflowEvents.SAVE_ASSET_SECURITYPOLICY_CHANGES_WF))
			{
				// Process as a policy id list.  We will need names for both the new and the old
				// policies, so get the list of all policies up front, map of ID to name
				Map<TeamsNumberIdentifier, String> idToNameMap = getAllSecurityPolicyNames(request, session);

				// Extract the attributes
				details.setPolicyEditDetails(extractPolicyDetails(data, idToNameMap));
			}
			else if (details.getEventId().equalsId(WorkflowEvents.ASSET_PLACED_EVENT_ID) ||
					details.getEventId().equalsId(WorkflowEvents.ASSET_PLACEMENT_REMOVED_EVENT_ID) ||
					details.getEventId().equalsId(WorkflowEvents.ASSET_EXPORTED_EVENT_ID))
			{
				// The list wraps the parsed array, so the placement details hold the arguments in
				// their stored order.
				List<NameValue> nameValueList = Arrays.asList(data);
				NameValueDetails placementDetails = new NameValueDetails(nameValueList);
				details.setNameValueDetails(placementDetails);
			}
			else
			{
				// Any event ID not listed above is an error rather than empty details, so each new
				// event type with details needs its own branch.
				throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
					"Event type does not contain detail information");
			}
		}
		
		// Build the result
		TaskResult<AuditEventDetails> result = new TaskResult<AuditEventDetails>();
		// The result object is null when the event was not found.
		result.setResultObject(details);
		
		log.trace("<<RetrieveAuditEventDetails.executeTask()");
		return result;
	}
	
	/**
	 * Parse a list of string values separated by the tag space character
	 * into a list of individual strings
	 * @param input Input string
	 * @return List of parsed strings, or an empty list if the input string list
	 *         is blank
	 */
	private List<String> parseMetadataValueList(String input)
	{
		List<String> 	 valueList = new ArrayList<String>();
		// Null, empty and whitespace-only input all give an empty list rather than a list with one
		// empty string.
		if (StringUtils.isBlank(input)) return valueList;
		// The limit of -1 keeps trailing empty strings, so the new and old lists keep one entry
		// per value even when the last ones are empty. For example, "a", separator, "b", separator
		// gives three entries: "a", "b" and "".
		String[] values = input.split("\udb40\udc20", -1);
		for (String value : values)
		{
			valueList.add(value);
		}
		return valueList;
	}
	
    /** 
    * Extract each metadata detail from the Audit event arguments.  See the
    * comment in executeTask for the format.
    * @param data Array of detail elements for this audit event
    * @return List &lt;FieldEditDetails&gt; of FieldEditDetails objects containing 
    *         metadata edit details
    * @throws BaseTeamsException the retrieval detail error
    */
   private List<FieldEditDetails> extractMetadataDetails(NameValue[] data) throws BaseTeamsException
   {
	   // Process each field edit detail into a FieldEditDetail object, putting it in a list
	   List<FieldEditDetails> fieldDetailsList = new ArrayList<FieldEditDetails>();
	   
	   // As we walk through the data, build the appropriate FieldEditDetails object, 
	   // then when its complete put it in the list to return
	   FieldEditDetails fieldDetails = null;
	   // Tracks whether the current field has had its display value, so a data type that comes
	   // before the display value is rejected.
	   boolean 			haveDisplayValue = false;
	   // Arguments with any other name are skipped without affecting the current field.
	   for (int i = 0; i < data.length; i++)
	   {
			String name = data[i].getName();
			String value = data[i].getValue();
			String oldValue = data[i].getOldValue();
			// A new field Id is accepted only after the previous field was closed by its data
			// type, so two Ids in a row throw.
			if ("MetadataField Id".equals(name))
			{
				// Beginning of a new set of field detail info.  Do some validation
				if (fieldDetails != null)
				{
					throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
						"Unable to parse XML, invalid sequence of arguments");
				}

				// Create a new FieldEditDetails object, and set the field ID
				fieldDetails = new FieldEditDetails(new TeamsIdentifier(value));
				haveDisplayValue = false;
			}
			else if ("MetadataField Display Value".equals(name))
			{
				// Set the field values.  Do some validation
				if (fieldDetails == null)
				{
					throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
						"Unable to parse XML, invalid sequence of arguments");
				}

				// Parse the value/oldValue strings into lists, set them on the detail
				haveDisplayValue = true;
				// The same separator rule applies to both sides, so a blank old value becomes an
				// empty list.
				List<String> newValues = parseMetadataValueList(value);
				List<String> oldValues = parseMetadataValueList(oldValue);
				fieldDetails.setNewValues(newValues);
				fieldDetails.setOldValues(oldValues);
			}
			else if ("MetadataField Data Type".equals(name))
			{
				// Set the data type on the EditFieldDetails object
				if ((fieldDetails == null) || !haveDisplayValue)
				{
					// Only a data type closes a field. A field that gets an Id but no data type
					// before the array ends is dropped without error.
					throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
						"Unable to parse XML, invalid sequence of arguments");
				}

				// Set values on the detail
				fieldDetails.setDataType(value);
				
				// This one is complete.  Add it to our list of field detail edits
				fieldDetailsList.add(fieldDetails);
				
				// Clear the temporary object, we are ready for the next one
				fieldDetails = null;
			}
	   }
	   
	   // Holds only completed fields, in the order their data types appeared. The list is empty if
	   // none completed.
	   return fieldDetailsList;
   }
   
   /**
	* Extract security policy details from the Audit event arguments. 
	* @param data Array of detail elements for this audit event
	* @param idToNameMap the id to name map
	* @return PolicyEditDetails containing the new and old security policies
	* @throws BaseTeamsException the retrieval detail error
	*/
   private PolicyEditDetails extractPolicyDetails(NameValue[] data, Map<TeamsNumberIdentifier, String> idToNameMap) throws BaseTeamsException
   {
		// Extract the new and the old list of security policies from the
		// security policy id list argument
		PolicyEditDetails details = new PolicyEditDetails();
		boolean           foundDetails = false;
		// If the list argument appears more than once, the last occurrence wins.
		for (int i = 0; i < data.length; i++)
		{
			String name = data[i].getName();
			String value = data[i].getValue();
			String oldValue = data[i].getOldValue();
			if ("Security policy id list".equals(name))
			{
				// The value holds the new policies, the old value the previous ones.  The
				// security policy list is of the format "2001,2000"
				List<PolicyEditItem> newValues = parsePolicyIdList(value, idToNameMap);
				List<PolicyEditItem> oldValues = parsePolicyIdList(oldValue, idToNameMap);
				details.setNewValues(newValues);
				details.setOldValues(oldValues);
				foundDetails = true;
			}
		}
		// A missing policy list is an error, while a present but blank list gives empty new and
		// old lists.
		if (!foundDetails)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
							"No security policy detail information present");
		}
		
		return details;
   }

	/**
	* Parse a comma-separated list of numeric IDs into a list of PolicyEditItem objects.
	* This requires a map of numeric IDs to names to translate IDs into names.
	* 
	* @param input Input string
    * @param idToNameMap the id to name map
    * @return List of PolicyEditItem objects, will be empty if input string
	*         is blank
	* @throws BaseTeamsException the retrieval detail error
	*/
	private List<PolicyEditItem> parsePolicyIdList(String input, Map<TeamsNumberIdentifier, String> idToNameMap) throws BaseTeamsException
	{
		List<PolicyEditItem> valueList = new ArrayList<PolicyEditItem>();
		if (StringUtils.isBlank(input)) return valueList;
		// Splits on commas only, so whitespace around an id makes Long parsing fail. For example,
		// "2001,2000" parses, but "2001, 2000" throws.
		String[] values = input.split(",");
		for (String value : values)
		{
			try
			{
				TeamsNumberIdentifier id = new TeamsNumberIdentifier(new Long(value));
				// An id with no entry in the map still gives an item, with a null name.
				String name = idToNameMap.get(id);
				valueList.add(new PolicyEditItem(id, name));
			}
			catch (NumberFormatException nfe)
			{
				// One bad id fails the whole event's details; no partial list is returned.
				throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-details",
					"Invalid security policy id value: " + value);
			}
		}
		return valueList;
	}

	/**
     * Create a map of security policy ID to name for all of the 
     * defined security policies.
     * @param request the request
     * @param session the session
     * @return the all security policy names
     * @throws BaseTeamsException the retrieval detail error
     */
	private Map<TeamsNumberIdentifier, String> getAllSecurityPolicyNames(TaskRequest request,   SecuritySession session) throws BaseTeamsException
	{
		// Built fresh on each call, so the names reflect the policies at the time of the request,
		// not at the time of the event.
		Map<TeamsNumberIdentifier, String> idToNameMap = new HashMap<TeamsNumberIdentifier, String>();
		// Runs as a nested task with the caller's request and session.
		SecurityPolicy[] secPolicies = (SecurityPolicy[]) new RetrieveAllSecurityPoliciesTask().execute(request, session).getResultObject();
		// A null policy array gives an empty map, so every item then has a null name.
		if (secPolicies != null)
		{
			for (int i = 0; i < secPolicies.length; i++)
			{
				TeamsNumberIdentifier id = secPolicies[i].getId();
				String          	  name = secPolicies[i].getName();
				idToNameMap.put(id, name);
			}
		}
		return idToNameMap;
	}
}
