/*
 * Loads a user's preferences, either a given set of ids or all of them, and parses each stored XML
 * value into an ordered list of UserPreferenceData trees. executeTask fetches the raw values
 * through the storage manager. Unless a cached flag says the session user was already validated,
 * it runs them through ValidateUserPreferencesTask, then hands each value string to
 * getPreferenceData. getPreferenceData reads the root element, and getPreferenceElement recurses
 * through nested PREFERENCE_ELEMENT children. Both order entries by their SORT_INDEX attribute and
 * use the same carry-over-and-bump rule.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.cache.CacheManager;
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
	 * Null or empty means every preference of the user is loaded; otherwise only these ids are
	 * requested.
	 */
	private List<TeamsIdentifier> preferenceIdList;

	/**
	 * Constructor.
	 * 
	 * @param userId
	 *            the user id.
	 */
	public RetrieveUserPreferenceDataTask(UserIdentifier userId) {
		this.userId = userId;
	}

	/**
	 * @param userId
	 * @param preferenceIdList
	 */
	public RetrieveUserPreferenceDataTask(UserIdentifier userId,
			List<TeamsIdentifier> preferenceIdList) {
		this.userId = userId;
		this.preferenceIdList = preferenceIdList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("userId", userId);
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		assertParameterNotNull("User Id ", userId);

		Map<TeamsIdentifier, UserPreferenceValue> userPreferenceValueMap = null;

		boolean isRetrieveAllPrefs = false;
		if ((preferenceIdList != null) && (preferenceIdList.size() > 0)) {
			userPreferenceValueMap = UserPreferenceStorageManager.getInstance()
					.retrieveUserPreferencesById(userId, preferenceIdList,
							request.getStorageContext());
		} else {
			// Marks a full load, the only case in which the validated flag is written back to the
			// cache below.
			isRetrieveAllPrefs = true;
			userPreferenceValueMap = UserPreferenceStorageManager.getInstance()
					.retrieveUserPreferences(userId, request.getStorageContext());
		}

		// The flag is looked up under "USER_PREFERENCE_DATA" with the session's user id, not with
		// userId; a missing or false entry triggers validation.
		Boolean isAlreadyValidated = (Boolean) CacheManager.getInstance()
				.getCachedObject("USER_PREFERENCE_DATA",
						session.getUserId().asString());
		if ((isAlreadyValidated == null) || (isAlreadyValidated == false)) {
			ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(
					userPreferenceValueMap, userId);
			// executeTask is called directly on the nested task, and its result object replaces
			// the fetched map, so the parsing below works on the validated values.
			TaskResult result = userPreferencesTask.executeTask(request,
					session);
			userPreferenceValueMap = (Map) result.getResultObject();
			// Only a full load sets the flag; after a load by id it stays unset, so a later call
			// validates again.
			if (isRetrieveAllPrefs) {
				CacheManager.getInstance().setCachedObject("USER_PREFERENCE_DATA",
						session.getUserId().asString(), true);
			}
		}

		Map<TeamsIdentifier, List<UserPreferenceData>> preferenceDataMap = null;
		// A null or empty map leaves preferenceDataMap null, so the result object is null rather
		// than an empty map.
		if ((userPreferenceValueMap != null)
				&& (userPreferenceValueMap.size() > 0)) {
			preferenceDataMap = new HashMap<TeamsIdentifier, List<UserPreferenceData>>();
			for (TeamsIdentifier preferenceId : userPreferenceValueMap.keySet()) {
				UserPreferenceValue userPreferenceValue = userPreferenceValueMap
						.get(preferenceId);
				String value = userPreferenceValue.getValue();
				log.debug("Preference value: " + value);
				List<UserPreferenceData> preference = this
						.getPreferenceData(value);
				preferenceDataMap.put(preferenceId, preference);
			}
		}

		TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> taskResult = new TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>>();

		taskResult.setResultObject(preferenceDataMap);

		log.trace("<<executeTask()");
		return taskResult;
	}

	/**
	 * Parses one preference value as XML and converts each child of its root with
	 * getPreferenceElement, returning them in ascending SORT_INDEX order through a TreeMap. A
	 * child without SORT_INDEX reuses the last index seen, so indexes 5, none, none end up at 5, 6
	 * and 7 after bumping. JDOM and IO failures become BaseTeamsException; a non-numeric
	 * SORT_INDEX makes Integer.parseInt throw NumberFormatException, which neither catch clause
	 * handles.
	 */
	private List<UserPreferenceData> getPreferenceData(String preferenceValue)
			throws BaseTeamsException {
		List<UserPreferenceData> preferenceDataList = new ArrayList<UserPreferenceData>();
		try {
			// A non-validating builder; the two features below stop it from resolving external
			// general and parameter entities.
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element rootElement = builder
					.build(new InputSource(new StringReader(preferenceValue)))
					.getRootElement();
			Map<Integer, UserPreferenceData> preferenceDataMap = new TreeMap<Integer, UserPreferenceData>();

			int index = 1;
			for (Object childElementObj : rootElement.getChildren()) {
				Element childElement = (Element) childElementObj;
				String sortIndexString = childElement.getAttributeValue("SORT_INDEX");
				UserPreferenceData preferenceData = getPreferenceElement(childElement);
				if (preferenceData != null) {
					if(sortIndexString != null) {
						index = Integer.parseInt(sortIndexString);
					}
					// A collision moves the entry up until a free index is found. For example,
					// indexes 1, 1, 1 put the first at 1, the second at 2 and the third at 3.
					while(preferenceDataMap.containsKey(index)) {
						++index;
					}
					preferenceDataMap.put(index, preferenceData);
				}
			}
			for(Integer sortIndex : preferenceDataMap.keySet()) {
				preferenceDataList.add(preferenceDataMap.get(sortIndex));
			}
			return preferenceDataList;
		} catch (JDOMException e) {
			throw new BaseTeamsException(
					"message.error.userpreference.parse.xml",
					"Error occured while parsing the User Preference XML", e);
		} catch (IOException e) {
			throw new BaseTeamsException(
					"message.error.userpreference.parse.xml",
					"Error occured while parsing the User Preference XML", e);
		}

	}

	/**
	 * Builds one UserPreferenceData from an element: its TYPE attribute, sub-preferences from
	 * PREFERENCE_ELEMENT children converted recursively, and values from the VALUE attributes of
	 * PREFERENCE_VALUE children. Names match case-insensitively, and other children are skipped,
	 * though their SORT_INDEX still moves the shared index. Sub-preferences and values use
	 * separate TreeMaps but one counter, so both may hold the same index: a value and then an
	 * element, neither with SORT_INDEX, both land at 1. Each list is set only if it is non-empty.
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
			int index = 1;
			for (Object childElementObj : element.getChildren()) {
				Element childElement = (Element) childElementObj;
				String sortIndexString = childElement.getAttributeValue("SORT_INDEX");
				if(sortIndexString != null) {
					index = Integer.parseInt(sortIndexString);
				}
				if ("PREFERENCE_ELEMENT".equalsIgnoreCase(childElement
						.getName())) {
					UserPreferenceData childPreferenceData = this
							.getPreferenceElement(childElement);
					while(preferenceDataMap.containsKey(index)) {
						++index;
					}
					preferenceDataMap.put(index, childPreferenceData);
				} else if ("PREFERENCE_VALUE".equalsIgnoreCase(childElement
						.getName())) {
					String value = childElement.getAttributeValue("VALUE");
					while(preferenceValueMap.containsKey(index)) {
						++index;
					}
					preferenceValueMap.put(index, value);
				}
			}
			for(Integer sortIndex : preferenceDataMap.keySet()) {
				preferenceDataList.add(preferenceDataMap.get(sortIndex));
			}
			for(Integer sortIndex : preferenceValueMap.keySet()) {
				preferenceValues.add(preferenceValueMap.get(sortIndex));
			}
			if (preferenceDataList.size() > 0)
				preferenceData.setSubPreferences(preferenceDataList);

			if (preferenceValues.size() > 0)
				preferenceData.setValues(preferenceValues);
		}

		return preferenceData;
	}
}
