/*
 * Serializes each preference id's list of UserPreferenceData into an XML string and stores the
 * resulting values for the user through SetUserPreferencesTask. executeTask builds one
 * UserPreferenceValue per id with getUserPreferenceValue, which creates a PREFERENCE root carrying
 * the id. The mutually recursive createPreferenceElement and createPreferenceValue fill that root
 * with PREFERENCE_ELEMENT and PREFERENCE_VALUE elements carrying 1-based SORT_INDEX attributes.
 * This is the layout RetrieveUserPreferenceDataTask parses back in the same order.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SetUserPreferenceDataTask extends TeamsTask {
	private static final Log log = LogFactory
			.getLog(SetUserPreferenceDataTask.class);

	private UserIdentifier userId;
	private Map<TeamsIdentifier, List<UserPreferenceData>> userPreferenceDataMap;

	public SetUserPreferenceDataTask(UserIdentifier userId,
			Map<TeamsIdentifier, List<UserPreferenceData>> userPreferenceDataMap) {
		this.userId = userId;
		this.userPreferenceDataMap = userPreferenceDataMap;
	}

	/**
	 * Both the user and the map must be non-null; an empty map passes and results in nothing being
	 * stored.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("userId", this.userId);
		super.assertParameterNotNull("preferenceDataMap", userPreferenceDataMap);

	}

	/**
	 * Converts the preference data to XML values and stores them for the
	 * user.
	 */
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		Map<TeamsIdentifier, UserPreferenceValue> userPreferenceValueMap = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		// A null list for an id still yields a value: a PREFERENCE root with no children, which
		// reads back as an empty list.
		for (TeamsIdentifier preferenceId : userPreferenceDataMap.keySet()) {
			log.debug("User Preference Id: " + preferenceId.asString());
			userPreferenceValueMap.put(
					preferenceId,
					getUserPreferenceValue(preferenceId,
							userPreferenceDataMap.get(preferenceId)));
		}

		// The map is never null here, so this only skips the store when the input map was empty;
		// either way the returned TaskResult carries no result object.
		if (userPreferenceValueMap != null && userPreferenceValueMap.size() > 0) {
			SetUserPreferencesTask setUserPreferencesTask = new SetUserPreferencesTask(
					userId, userPreferenceValueMap);
			setUserPreferencesTask.execute(request, session);
		} 
		log.trace("<<executeTask()");
		return new TaskResult();
	}

	/**
	 * Builds a fresh DOM document for each id, serializes it to a string with a default
	 * Transformer, and wraps the string as the preference value. Every parser or transformer
	 * failure is logged and rethrown as BaseTeamsException under one message key.
	 */
	private UserPreferenceValue getUserPreferenceValue(
			TeamsIdentifier preferenceId,
			List<UserPreferenceData> userPreferenceDataList)
			throws BaseTeamsException {
		UserPreferenceValue userPreferenceValue = new UserPreferenceValue();

		try {

			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("PREFERENCE");
			rootElement.setAttribute("PREFERENCE_ID", preferenceId.asString());
			doc.appendChild(rootElement);

			if (userPreferenceDataList != null
					&& userPreferenceDataList.size() > 0) {
				createPreferenceElement(userPreferenceDataList, rootElement, doc);
			}

			// serialize the document to a string
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);

			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			transformer.transform(source, result);
			userPreferenceValue.setValue(writer.toString());
			return userPreferenceValue;

		} catch (ParserConfigurationException pce) {

			log.error(pce);
			throw new BaseTeamsException(
					"message.error.userpreference.unable-to-set-preference",
					"An error occur while creating user preference value", pce);

		} catch (TransformerConfigurationException e) {
			log.error(e);
			throw new BaseTeamsException(
					"message.error.userpreference.unable-to-set-preference",
					"An error occur while creating user preference value", e);
		} catch (TransformerException e) {
			log.error(e);
			throw new BaseTeamsException(
					"message.error.userpreference.unable-to-set-preference",
					"An error occur while creating user preference value", e);
		}
	}

	/**
	 * Appends one PREFERENCE_ELEMENT per list entry under the given parent and recurses for
	 * sub-preferences. The index is local to each call, so numbering restarts at 1 under every
	 * parent: two entries with two sub-entries each give 1, 2 at the top and 1, 2 under each.
	 */
	private void createPreferenceElement(
			List<UserPreferenceData> userPreferenceDataList,
			Element rootElement, Document doc) {

		int index = 1;
		for (UserPreferenceData preferenceData : userPreferenceDataList) {

			Element preferenceElement = doc.createElement("PREFERENCE_ELEMENT");
			// A null or empty type is left off, and the reader then gets null from the missing
			// TYPE attribute.
			if (preferenceData.getType() != null
					&& !"".equalsIgnoreCase(preferenceData.getType())) {
				preferenceElement.setAttribute("TYPE", preferenceData.getType());
			}
			preferenceElement.setAttribute("SORT_INDEX", (index++) + "");
			List<String> preferenceValues = preferenceData.getValues();
			if (preferenceValues != null && preferenceValues.size() > 0) {
				// Values are written before nested elements, but the reader keeps the two kinds in
				// separate maps, so this order inside the element does not change how they read
				// back.
				createPreferenceValue(preferenceValues, preferenceElement, doc);
			}
			List<UserPreferenceData> userPreferenceData = preferenceData
					.getSubPreferences();
			if (userPreferenceData != null && userPreferenceData.size() > 0) {

				createPreferenceElement(userPreferenceData, preferenceElement,
						doc);
			}
			rootElement.appendChild(preferenceElement);
		}
	}

	/**
	 * The parameter named rootElement receives the PREFERENCE_ELEMENT being filled, not the
	 * document root. Each string becomes a PREFERENCE_VALUE with its 1-based position as
	 * SORT_INDEX, so list order survives a round trip.
	 */
	private void createPreferenceValue(List<String> preferenceValues,
			Element rootElement, Document doc) {

		int index = 1;
		for (String preferenceValue : preferenceValues) {

			Element preferenceValueElement = doc.createElement("PREFERENCE_VALUE");
			preferenceValueElement.setAttribute("VALUE", preferenceValue);
			preferenceValueElement.setAttribute("SORT_INDEX", (index++) + "");
			rootElement.appendChild(preferenceValueElement);
		}
	}

}
