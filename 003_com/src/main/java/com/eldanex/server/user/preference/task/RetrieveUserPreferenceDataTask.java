/*
 * Loads a user's stored preference values, either all of them or only the ids given, passes them
 * through ValidateUserPreferencesTask, and turns each value's XML string into an ordered tree of
 * UserPreferenceData. executeTask fetches the values from UserPreferenceStorageManager and parses
 * each one with getPreferenceData. getPreferenceData walks the root's children and calls the
 * recursive getPreferenceElement for each. At every level the order comes from SORT_INDEX
 * attributes collected into TreeMaps, which matches the 1-based indices SetUserPreferenceDataTask
 * writes.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class RetrieveUserPreferenceDataTask extends
		TeamsTask<Map<TeamsIdentifier, List<UserPreferenceData>>> {

	private static final Log log = LogFactory
			.getLog(RetrieveUserPreferenceDataTask.class);
	private UserIdentifier userId;
	/**
	 * Optional; when it is null or empty, the task retrieves every stored preference of the user
	 * instead of a subset.
	 */
	private List<TeamsIdentifier> preferenceIdList;

	public RetrieveUserPreferenceDataTask(UserIdentifier userId) {
		this.userId = userId;
	}

	public RetrieveUserPreferenceDataTask(UserIdentifier userId,
			List<TeamsIdentifier> preferenceIdList) {
		this.userId = userId;
		this.preferenceIdList = preferenceIdList;
	}

	/**
	 * Only userId is required here; a null preferenceIdList is accepted and means all preferences.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("userId", userId);
	}

	/**
	 * User retrieveUserPreferences method of UserPreferenceStorageManager
	 */
	protected TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> executeTask(
			TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		assertParameterNotNull("User Id ", userId);

		Map<TeamsIdentifier, UserPreferenceValue> userPreferenceValueMap = null;
		
		// An empty list is treated like null, so it fetches all preferences rather than none.
		if (preferenceIdList != null && preferenceIdList.size() > 0) {
			userPreferenceValueMap = UserPreferenceStorageManager.getInstance().retrieveUserPreferencesById(
					userId, preferenceIdList, request.getStorageContext());
		} else {
			userPreferenceValueMap = UserPreferenceStorageManager.getInstance()
				.retrieveUserPreferences(userId, request.getStorageContext());
		}

		// Validate the retrieved preference values
		ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(
				userPreferenceValueMap, userId);
		// The validating task's result object replaces the retrieved map, so only what it returns
		// is parsed below.
		TaskResult result = userPreferencesTask.executeTask(request, session);
		userPreferenceValueMap = (Map<TeamsIdentifier, UserPreferenceValue>) result
				.getResultObject();

		// This stays null when nothing was retrieved or the validated map is empty, so callers
		// then get a null result object rather than an empty map.
		Map<TeamsIdentifier, List<UserPreferenceData>> preferenceDataMap = null;

		if (userPreferenceValueMap != null && userPreferenceValueMap.size() > 0) {

			preferenceDataMap = new HashMap<TeamsIdentifier, List<UserPreferenceData>>();
			for (TeamsIdentifier preferenceId : userPreferenceValueMap.keySet()) {
				UserPreferenceValue userPreferenceValue = userPreferenceValueMap
						.get(preferenceId);
				String value = userPreferenceValue.getValue();
				log.debug("Preference value: " + value);

				// Each stored value is an XML document string, and parse failures come back as
				// BaseTeamsException.
				List<UserPreferenceData> preference = getPreferenceData(value);
				preferenceDataMap.put(preferenceId, preference);
			}
		} 

		TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> taskResult = new TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>>();
		taskResult.setResultObject(preferenceDataMap);
		log.trace("<<executeTask()");
		return taskResult;
	}

	/**
	 * Parses one stored value and returns the root's children as UserPreferenceData in SORT_INDEX
	 * order; a root with no children gives an empty list, not null.
	 */
	private List<UserPreferenceData> getPreferenceData(String preferenceValue)
			throws BaseTeamsException {
		List<UserPreferenceData> preferenceDataList = new ArrayList<UserPreferenceData>();
		try {
			// Passing false turns off DTD validation, so documents without a DTD still parse.
			SAXBuilder builder = new SAXBuilder(false);
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			StringReader bufReader = new StringReader(preferenceValue);
			InputSource xmlInput = new InputSource(bufReader);
			org.jdom.Document doc = builder.build(xmlInput);
			Element rootElement = doc.getRootElement();
			
			Map<Integer, UserPreferenceData> preferenceDataMap = new TreeMap<Integer, UserPreferenceData>();
			int index = 1;
			// Root children are not checked by name, so every child is handed to
			// getPreferenceElement. A child without SORT_INDEX reuses the last index seen, and the
			// collision loop then moves it up: indices 3 and then none give 3 and 4.
			for (Object o : rootElement.getChildren()) {

				Element preferenceElement = (Element) o;
				String sortIndexString = preferenceElement.getAttributeValue("SORT_INDEX");
				UserPreferenceData preferenceData = getPreferenceElement(preferenceElement);
				if (preferenceData != null) {
					if(sortIndexString != null) {
						index = Integer.parseInt(sortIndexString);
					}
					// The index is bumped until it is free: indices 1, 1, 2 give 1, 2, then 2
					// collides and is bumped to 3; indices 1, 2, 1 give 1, 2, then 1 collides and
					// is bumped past 2 to 3, so all entries are kept.
					while (preferenceDataMap.containsKey(index)) {
						index++;
					}
					preferenceDataMap.put(index, preferenceData);	
				}
			}

			// A TreeMap iterates its keys in ascending order, so the list follows SORT_INDEX
			// rather than document order: indices 2 then 1 put the second child first.
			for (Integer sortIndex : preferenceDataMap.keySet()) {

				preferenceDataList.add(preferenceDataMap.get(sortIndex));
			}
			
		} catch (JDOMException e) {
			throw new BaseTeamsException(
					"message.error.userpreference.parse.xml",
					"Error occured while parsing the User Preference XML", e);
		} catch (IOException e) {
			throw new BaseTeamsException(
					"message.error.userpreference.parse.xml",
					"Error occured while parsing the User Preference XML", e);
		}
		return preferenceDataList;
	}

	/**
	 * Builds one UserPreferenceData from an element. Nested PREFERENCE_ELEMENT children become
	 * sub-preferences through recursion, PREFERENCE_VALUE children's VALUE attributes become
	 * values, and children with other names are skipped.
	 */
	private UserPreferenceData getPreferenceElement(Element element) {

		UserPreferenceData preferenceData = null;

		List<UserPreferenceData> preferenceDataList = new ArrayList<UserPreferenceData>();
		List<String> preferenceValues = new ArrayList<String>();
		Map<Integer, UserPreferenceData> preferenceDataMap = new TreeMap<Integer, UserPreferenceData>();
		Map<Integer, String> preferenceValueMap = new TreeMap<Integer, String>();
		if (element.getChildren() != null) {

			preferenceData = new UserPreferenceData();
			String type = element.getAttributeValue("TYPE");
			preferenceData.setType(type);

			// One running index serves both kinds of child, but each kind has its own TreeMap, so
			// a sub-element at 1 and a value at 1 both keep 1.
			int index = 1;
			for (Object o : element.getChildren()) {

				Element childElement = (Element) o;
				String sortIndexString = childElement.getAttributeValue("SORT_INDEX");
				// SORT_INDEX is read before the name check, so a child with another name still
				// moves the index used by the next unnumbered child.
				if(sortIndexString != null) {
					index = Integer.parseInt(sortIndexString);
				}
				if ("PREFERENCE_ELEMENT".equalsIgnoreCase(childElement.getName())) {

					UserPreferenceData childPreferenceData = getPreferenceElement(childElement);
					while (preferenceDataMap.containsKey(index)) {
						index++;
					}
					preferenceDataMap.put(index, childPreferenceData);

				} else if ("PREFERENCE_VALUE".equalsIgnoreCase(childElement.getName())) {

					String value = childElement.getAttributeValue("VALUE");
					while (preferenceValueMap.containsKey(index)) {
						index++;
					}
					preferenceValueMap.put(index, value);
				}
			}

			for (Integer sortIndex : preferenceDataMap.keySet()) {

				preferenceDataList.add(preferenceDataMap.get(sortIndex));
			}

			for (Integer sortIndex : preferenceValueMap.keySet()) {

				preferenceValues.add(preferenceValueMap.get(sortIndex));
			}

			// Sub-preferences and values are set only when non-empty, so an element with neither
			// keeps UserPreferenceData's defaults rather than empty lists.
			if (preferenceDataList != null && preferenceDataList.size() > 0) {

				preferenceData.setSubPreferences(preferenceDataList);
			}

			if (preferenceValues != null && preferenceValues.size() > 0) {

				preferenceData.setValues(preferenceValues);
			}
		}
		return preferenceData;

	}

}
