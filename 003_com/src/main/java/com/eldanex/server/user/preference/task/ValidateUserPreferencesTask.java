/*
 * Checks a user's stored preference XML values against the loaded preference definitions and
 * types, then repairs and saves what it finds. executeTask first loads preference details and
 * types through sub-tasks into fields that the private helpers read, so the helpers only work
 * after that point. Each value is rebuilt by validatePreference, which walks PREFERENCE_ELEMENT
 * and PREFERENCE_VALUE children recursively and drops those failing structure, SQL or branding
 * checks. Changed values are saved, and values whose root fails are sent for removal. A second
 * pass appends missing MODEL entries to object-view preferences, and the caller's map, updated in
 * place, is returned.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.task.RetrieveBrandConfsOnCurrentSessionTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreference;
import com.eldanex.user.preference.UserPreferenceType;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Helper Task class to read a Stored preference values and validate the classifiers
 * against the required content. Additionally updates the missing model preference
 * values. 
 * NOTE:
 * This class should not be used directly outside this package.
 * 
 */
public class ValidateUserPreferencesTask extends TeamsTask {

	private static Log log = LogFactory
			.getLog(ValidateUserPreferencesTask.class);
	/**
	 * The caller's map, kept by reference: updates are merged into it and removed ids are taken
	 * out of it, and it is returned as the task result.
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> _userPreferenceValueMap;
	/**
	 * Values that differ from the stored ones after validation; filled by the first pass, later
	 * replaced by the model pass result, and handed to SetUserPreferencesTask for saving.
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> _updatedValuesMap;
	/**
	 * Ids whose value failed the root check in validatePreference and must be deleted from
	 * storage.
	 */
	private List<TeamsIdentifier> _removedValueIdList;
	private UserIdentifier _userId;
	/**
	 * Preference definitions keyed by id, loaded in executeTask; a root whose PREFERENCE_ID has no
	 * entry here makes the whole value invalid.
	 */
	private Map<TeamsIdentifier, UserPreference> _prefDetailsMap;
	/**
	 * Preference types keyed by the TYPE attribute of PREFERENCE_ELEMENT; they supply the
	 * validation query and column used to check values.
	 */
	private Map<TeamsIdentifier, UserPreferenceType> _prefTypesMap;
	/**
	 * Storage context, request and session come from executeTask and are reused by every sub-task
	 * and JDBC call the helpers make.
	 */
	private StorageContext _storageContext;
	private TaskRequest _request;
	private SecuritySession _session;
	
	/**
	 * Patterns used by isEqual to strip formatting, so pretty-printed output can match compact
	 * stored XML.
	 */
	private static String NEW_LINE_TABS = "[\\t\\r\\n]";
	private static String EXTRA_SPACES = "\\s+";
	private static String SPACE_TAG_START_END = "> <";
	private static String SPACE_TAG_VALUE = " />";
	
      
	/**
	 * Constructor
	 * 
	 * @param userPreferencesMap
	 *            During wakeup the client will recieve the user's preferences as
	 *            an <b>XMLObject</b> and this map will parsed from that object
	 * @param userId
	 */
	public ValidateUserPreferencesTask(
			Map<TeamsIdentifier, UserPreferenceValue> userPreferencesMap,
			UserIdentifier userId) {
		_userPreferenceValueMap = userPreferencesMap;
		_userId = userId;
		// Both collectors start empty and are filled by executeTask.
		_updatedValuesMap = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		_removedValueIdList = new ArrayList<TeamsIdentifier>();
	}

	/**
	 * @see TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>ValidateUserPreferencesTask");
		// Kept in fields because the helpers run further sub-tasks that need the same request and
		// session.
		_request = request;
		_session = session;
		_storageContext = _request.getStorageContext();
		// The executeTask method of GetUserPreferenceDetailsTask already
		// contains code that tries to not make db calls if it can avoid it
		TaskResult prefDetailsResult = new GetUserPreferenceDetailsTask().execute(_request, _session);
		// Must be loaded before the loop: isValidPreferenceRoot and validateModelsInPreference
		// read this map.
		_prefDetailsMap = (Map<TeamsIdentifier, UserPreference>) prefDetailsResult
				.getResultObject();
		// The executeTask method of GetUserPreferenceTypesTask already contains
		// code that tries to not make db calls if it can avoid it.
		TaskResult prefTypesResult = new GetUserPreferenceTypesTask().execute(_request, _session);
		// Read by isValidPreferenceValue to pick a check per TYPE, and by the model pass for the
		// MODEL query.
		_prefTypesMap = (Map<TeamsIdentifier, UserPreferenceType>) prefTypesResult
				.getResultObject();
		// Validate each stored preference value
		if (_userPreferenceValueMap.isEmpty()) {		
           // With nothing stored there is nothing to validate or save, and the empty map is
           // returned as is.
           log.warn("No preferences retrieved!");
		} else {
			// Updates and removals are only recorded during the loop and applied after it, so the
			// map being iterated isn't changed meanwhile.
			for (TeamsIdentifier prefId : _userPreferenceValueMap.keySet()) {
				UserPreferenceValue userPrefValue = _userPreferenceValueMap
						.get(prefId);
				if (userPrefValue != null) {
					try {
						if (log.isDebugEnabled()) {
							log.debug("[Validation] Before Validation:\n"
									+ userPrefValue.getValue());
						}
						// Returns a rebuilt, pretty-printed value with failing children dropped,
						// or null when the root doesn't match this preference.
						UserPreferenceValue updatedPrefValue = validatePreference(
								prefId, userPrefValue);
						if (log.isDebugEnabled()) {
							if (updatedPrefValue != null) {
								log
										.debug("[Validation] After Validation:\n"
												+ updatedPrefValue.getValue());
							} else {
								log
										.debug("[Validation] After Validation: NULL");
							}
						}
						// Only content changes are saved: isEqual ignores the pretty-print layout
						// that validatePreference adds, so an unchanged value isn't rewritten.
						if ((updatedPrefValue != null)
								&& !isEqual(userPrefValue, updatedPrefValue)) {
							log
									.info("[Validation] Updating preference value: "
											+ prefId);
							_updatedValuesMap.put(prefId, updatedPrefValue);
						} else if (updatedPrefValue == null) {
							// A null result means the root was wrong for this id, so the whole
							// value is deleted rather than repaired.
							log
									.warn("[Validation] Removing invalid preference value: "
											+ prefId);
							// Record the preference value for removal
							_removedValueIdList.add(prefId);
						}
					} catch (Exception e) {
						// Any failure, including a BaseTeamsException from the helpers, is
						// rewrapped under the parse error key, so one bad value stops the whole
						// task.
						throw new BaseTeamsException(
								"message.error.userpreference.parse.xml",
								"Error occured while parsing the User Preference XML",
								e);
					}
				} else {
					// A key with a null value is neither updated nor removed.
					log.warn("[Validation] No preference value set for: "
							+ prefId.asString());
				}
			}
			// Now Persist the changes if there are any
			if (!_updatedValuesMap.isEmpty()) {
				// Saves through SetUserPreferencesTask and also merges the new values into the
				// caller's map.
				updatePreferenceValues();
			}
			if (!_removedValueIdList.isEmpty()) {
				// Ids returned here could not be removed and stay in the caller's map.
				List<TeamsIdentifier> notRemovedList = removePreferenceValues();
				if ((notRemovedList != null) && !notRemovedList.isEmpty()) {
					log
							.warn("The following preference values could not be removed:");
					for (TeamsIdentifier teamsId : notRemovedList) {
						log.warn(teamsId.asString());
					}
				}
			}
			// From here _updatedValuesMap is replaced by the model pass result, which reads the
			// caller's map after the merges and removals above, so model entries are added to
			// already cleaned values.
			_updatedValuesMap.clear();
			// Validate the model view
			_updatedValuesMap = validateModelsInPreference();
			// Now Persist the changes if there are any
			if (!_updatedValuesMap.isEmpty()) {
				updatePreferenceValues();
			}
		}
		TaskResult result = new TaskResult();
		// The result is the same map object passed to the constructor, now holding the repaired
		// values.
		result.setResultObject(this._userPreferenceValueMap);
		log.trace("<<ValidateUserPreferencesTask");
		return result;
	}

	/**
	 * Creates a non-validating builder that does not resolve external entities.
	 */
	private static SAXBuilder createPreferenceBuilder() {
		// false turns off DTD validation; with both external entity features off, references to
		// outside entities aren't loaded while parsing stored values.
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * @param prefId
	 * @param prefValue
	 * @return
	 * @throws BaseTeamsException
	 */
	private UserPreferenceValue validatePreference( TeamsIdentifier prefId, UserPreferenceValue prefValue )
			throws BaseTeamsException {
		// Null is returned when prefValue is null or the root check fails, which the caller treats
		// as a removal.
		UserPreferenceValue updatedValue = null;
		if (prefValue != null) {
			try {
				// Populate the stored preferences xml to JDOMElement. DO NOT
				// VALIDATE XML HERE.
				Element preferenceElement = createPreferenceBuilder()
						.build(new InputSource(new StringReader(prefValue
								.getValue()))).getRootElement();
				// A wrong root rejects the whole value; children are only checked under a matching
				// root.
				if (isValidPreferenceRoot(prefId, preferenceElement)) {
					if (log.isDebugEnabled()) {
						log.debug("[Validation] Validating preference: "
								+ prefId);
					}
					List<Element> updatedChildList = new ArrayList<Element>();
					for (Object childElementObj : preferenceElement
							.getChildren()) {
						Element childElement = (Element) childElementObj;
						// The result is only used as a keep flag; the copy below is taken from
						// childElement, which validatePreferenceType has already pruned in place.
						Element updatedChild = validatePreferenceElement(
								childElement, preferenceElement);
						if (updatedChild != null) {
							// A copy is needed because childElement still has preferenceElement as
							// parent, and JDOM refuses to add an element that already has a parent
							// elsewhere.
							updatedChild = (Element) childElement.clone();
							updatedChild.setContent(childElement
									.cloneContent());
							updatedChildList.add(updatedChild);
						}
					}
					// Replaces all content, so text, comments and children not kept are dropped.
					preferenceElement.setContent(updatedChildList);
					// Pretty printing changes the layout, which is why the caller compares with
					// isEqual and not plain string equality.
					updatedValue = new UserPreferenceValue(
							new XMLOutputter(Format.getPrettyFormat())
									.outputString(preferenceElement));
				}
			} catch (JDOMException e) {
				throw new BaseTeamsException(
						"message.error.userpreference.parse.xml",
						"Error occured while parsing the User Preference XML",
						e);
			} catch (IOException e) {
				throw new BaseTeamsException(
						"message.error.userpreference.parse.xml",
						"Error occured while parsing the User Preference XML",
						e);
			}
		}
		return updatedValue;
	}

	/**
	 * @param prefId
	 * @param element
	 * @return
	 * @throws BaseTeamsException
	 */
	private boolean isValidPreferenceRoot(TeamsIdentifier prefId, Element element)
			throws BaseTeamsException {
		// All conditions must hold: name PREFERENCE in any case, a PREFERENCE_ID equal to prefId's
		// string, and a definition for that id. Example: prefId P1 with PREFERENCE_ID p1 fails,
		// because the id comparison is case-sensitive.
		return (element != null)
				&& element.getName().equalsIgnoreCase("PREFERENCE")
				&& (element.getAttributeValue("PREFERENCE_ID") != null)
				&& (prefId != null)
				&& prefId.asString()
						.equals(element.getAttributeValue("PREFERENCE_ID"))
				&& _prefDetailsMap.get(new TeamsIdentifier(element
						.getAttributeValue("PREFERENCE_ID"))) != null;
	}

	/**
	 * @param element
	 * @param parent
	 * @return
	 * @throws BaseTeamsException
	 */
	private Element validatePreferenceElement(Element element, Element parent)
			throws BaseTeamsException {
		Element updatedElement = null;
		// Other element names return null and are dropped. A PREFERENCE_VALUE directly under the
		// root is dropped too, because isValidPreferenceValue needs a PREFERENCE_ELEMENT parent.
		if (element.getName().equalsIgnoreCase("PREFERENCE_ELEMENT")) {
			updatedElement = validatePreferenceType(element);
		} else if (element.getName().equalsIgnoreCase("PREFERENCE_VALUE")
				&& isValidPreferenceValue(element, parent)) {
			updatedElement = element;
		}
		return updatedElement;
	}

	/**
	 * @param element
	 * @return
	 * @throws BaseTeamsException
	 */
	private Element validatePreferenceType(Element element)
			throws BaseTeamsException {
		// Prunes the element's children in place and returns it, or returns null when no value
		// child survives.
		boolean isValid = (element != null)
				&& element.getName().equalsIgnoreCase("PREFERENCE_ELEMENT");
		if (isValid) {
			boolean containsValueChild = false;
			List<Element> updatedChildList = new ArrayList<Element>();
			for (Object childElementObj : element.getChildren()) {
				Element childElement = (Element) childElementObj;
				Element updatedChild = validatePreferenceElement(childElement,
						element);
				if (updatedChild != null) {
					updatedChild = (Element) childElement.clone();
					updatedChild.setContent(childElement.cloneContent());
					updatedChildList.add(updatedChild);
					// Only a kept child named exactly PREFERENCE_VALUE counts, as this test is
					// case-sensitive; a kept nested PREFERENCE_ELEMENT alone doesn't save its
					// parent.
					if ("PREFERENCE_VALUE".equals(updatedChild.getName())) {
						containsValueChild = true;
					}
				}
			}
			if (containsValueChild) {
				// The element is pruned in place, which validatePreference relies on when it
				// copies it.
				element.setContent(updatedChildList);
			} else {
				// An element left with no value child is dropped as a whole by its caller.
				element = null;
			}
		}
		return element;
	}

	/**
	 * @param element
	 * @param parent
	 * @return
	 * @throws BaseTeamsException
	 */
	private boolean isValidPreferenceValue(Element element, Element parent)
			throws BaseTeamsException {
		// Structural rule: the parent must be a PREFERENCE_ELEMENT and the value element must
		// carry a VALUE attribute.
		boolean isValid = (parent != null)
				&& parent.getName().equalsIgnoreCase("PREFERENCE_ELEMENT")
				&& (element != null)
				&& element.getName().equalsIgnoreCase("PREFERENCE_VALUE")
				&& (element.getAttributeValue("VALUE") != null);
		// Without a TYPE attribute, or with a TYPE not found in _prefTypesMap, the structural
		// check alone decides.
		if (isValid && parent.getAttributeValue("TYPE") != null) {
			UserPreferenceType type = _prefTypesMap.get(new TeamsIdentifier(
					parent.getAttributeValue("TYPE")));
			// User branding preferences are validated separately below
			if (type != null
					&& (type.getTypeId() == null || !"USER BRANDING"
							.equals(type.getTypeId().asString()))) {
				Connection connection = _storageContext.getJDBCConnection();
				PreparedStatement ps = null;
				ResultSet rs = null;
				String query = type.getValidationQuery().toString();
				// Only String bindings are handled for now.
				Map<Integer,Object> bindingsMap = new HashMap<Integer,Object>();
				int bindingsIndex = 1;
				StringBuilder prefValueQuery = null;
				// The check for "where" ignores case, so a query written with "WHERE" also takes
				// this branch.
				if(query.toLowerCase(Locale.ENGLISH).contains("where")){
					//if the query contains $USER_ID$ then it has to be bound like <parameterIndex,object> like <1,String>,<2,Int> ...
					if(query.contains("$USER_ID$")){
						// The placeholder is bound first, so its index comes before the value's.
						query = query.replace("$USER_ID$", "?");
						bindingsMap.put(bindingsIndex++, this._session.getUserId().asString());
					}
					// Example: SELECT ID FROM T WHERE OWNER = $USER_ID$ with column ID becomes
					// SELECT ID FROM T WHERE OWNER = ? AND ID = ?, bound as 1 to the session user
					// id and 2 to the VALUE attribute.
					prefValueQuery = new StringBuilder(query).append(" AND ")
					.append(type.getColumnName()).append(" = ?");
					bindingsMap.put(bindingsIndex++, element.getAttributeValue("VALUE"));
				}else{					
					// Without a where clause one is appended; $USER_ID$ isn't replaced on this
					// path.
					prefValueQuery = new StringBuilder(type
							.getValidationQuery()).append(" where ").append(
							type.getColumnName()).append(" = ?");
					bindingsMap.put(bindingsIndex++, element.getAttributeValue("VALUE"));
				}
				if (log.isDebugEnabled()) {
					log.debug("Running SQL : " + prefValueQuery.toString());
				}
				try {
					ps = connection.prepareStatement(prefValueQuery.toString());
					// Only String values are bound; every value put into the map above is a
					// String.
					if(bindingsMap != null && bindingsMap.size() > 0){
						for(Map.Entry<Integer,Object> entry : bindingsMap.entrySet()){
							if(entry.getValue().getClass().isAssignableFrom(String.class)){
								ps.setString(entry.getKey(), (String)entry.getValue());
							}
						}
					}
					rs = ps.executeQuery();
					// The value is valid when the query returns at least one row.
					isValid = rs.next();
				} catch (SQLException e) {
					// The SQLException is not attached as a cause, so only this message reaches
					// the caller.
					throw new BaseTeamsException(
							"message.error.userpreference.invalid-value-specified",
							"Unable to validate the specified User Preference Value");
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (SQLException e) {
							// Eat this.
						}
					}
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							// Eat this.
						}
					}
				}
			  }else if( type != null && type.getTypeId() != null && type.getTypeId().asString().equals("USER BRANDING") ){
				  // get the brandings available on the current session
				  RetrieveBrandConfsOnCurrentSessionTask retrieveBrandingForUserTask = new RetrieveBrandConfsOnCurrentSessionTask();
				  // Branding values are checked against the brandings available to the current
				  // session rather than a SQL query.
				  List<Branding> brandingConf = (List<Branding>) retrieveBrandingForUserTask.execute( this._request, this._session ).getResultObject();
				  // given value XML text
				  String givenValue = element.getAttributeValue("VALUE");
				  // Reset so that only an exact string match with a branding id makes the value
				  // valid.
				  isValid = false;
				  // check if this given value is present in the brandings of user
				  for ( Branding branding:brandingConf ){
					  if( branding.getId().asString().equals(givenValue) ){
						  isValid = true;
						  break;
					  }
				  }
			  } 
			}
		return isValid;
	}

	/**
	 * 
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<TeamsIdentifier> removePreferenceValues()
			throws BaseTeamsException {
		// Stays null when the template step doesn't run, which the loop below treats as every id
		// removed.
		List<TeamsIdentifier> notRemovedList = null;
		if ((_removedValueIdList != null) && !_removedValueIdList.isEmpty()) {
			RemoveUserPreferenceValuesByIdTask prefTask = new RemoveUserPreferenceValuesByIdTask(
					_userId, _removedValueIdList);
			// A non-empty result list from this task leads to the template removal step.
			TaskResult result = prefTask.execute(_request, _session);
			List<TeamsIdentifier> templateValsToRemove = (List<TeamsIdentifier>) result
					.getResultObject();
			// What template values were restored but not removed?
			if ((templateValsToRemove != null)
					&& !templateValsToRemove.isEmpty()) {
				// The template task gets the full removal list, not just the ids returned above;
				// its result becomes the list of ids not removed.
				RemoveUserPreferenceTemplateValuesByIdTask templateTask = new RemoveUserPreferenceTemplateValuesByIdTask(
						_userId, _removedValueIdList);
				result = templateTask.execute(_request, _session);
				notRemovedList = (List<TeamsIdentifier>) result
						.getResultObject();
			}
			// Only ids confirmed removed leave the caller's map.
			for (TeamsIdentifier prefId : _removedValueIdList) {
				if ((notRemovedList == null)
						|| !notRemovedList.contains(prefId)) {
					_userPreferenceValueMap.remove(prefId);
				}
			}
		}
		return notRemovedList;
	}

	/**
	 * @throws BaseTeamsException
	 */
	private void updatePreferenceValues() throws BaseTeamsException {
		log.info("Updating user preferences for: " + _userId.asString());
		if ((_updatedValuesMap != null) && !_updatedValuesMap.isEmpty()) {
			if (log.isDebugEnabled()) {
				for (TeamsIdentifier prefId : _updatedValuesMap.keySet()) {
					log.debug("Updating: " + prefId.asString());
				}
			}
			// The caller's map is updated before saving, so it already holds the new values even
			// if the save throws.
			_userPreferenceValueMap.putAll(_updatedValuesMap);
			try {
				// SetUserPreferencesTask checks each value against the schema file, stores the
				// values and drops the session's cached preferences.
				SetUserPreferencesTask prefTask = new SetUserPreferencesTask(_userId, _updatedValuesMap);
				prefTask.execute(_request, _session);
			} catch (Exception e) {
				throw new BaseTeamsException(
						"message.error.userpreference.unable-to-set-values",
						"Error occurred while attempting to update user preference values after validation",
						e);
			}
		}
	}

	/**
	 * @param v1
	 * @param v2
	 * @return
	 * @throws BaseTeamsException
	 */
	private boolean isEqual(UserPreferenceValue v1, UserPreferenceValue v2)
			throws BaseTeamsException {
		boolean isEqual = false;
		// Two nulls are equal; one null, or a null string on either side, is not.
		if ((v1 == null) && (v2 == null)) {
			isEqual = true;
		} else if ((v1 != null) && (v2 != null)) {
			String v1Str = v1.getValue();
			String v2Str = v2.getValue();
			// Example: "<A>\n  <B X='1' />\n</A>" becomes "<A>  <B X='1' /></A>", then "<A> <B
			// X='1' /></A>", then "<A><B X='1' /></A>", then "<A><B X='1'/></A>". Whitespace
			// inside attribute values is collapsed the same way.
			if ((v1Str != null) && (v2Str != null)) {
				// Strip out the formatting
				String v1TransStr = v1Str.replaceAll(NEW_LINE_TABS, "")
						.replaceAll(EXTRA_SPACES, " ").replaceAll(
								SPACE_TAG_START_END, "><").replaceAll(
								SPACE_TAG_VALUE, "/>");
				String v2TransStr = v2Str.replaceAll(NEW_LINE_TABS, "")
						.replaceAll(EXTRA_SPACES, " ").replaceAll(
								SPACE_TAG_START_END, "><").replaceAll(
								SPACE_TAG_VALUE, "/>");
				isEqual = v1TransStr.equals(v2TransStr);
			}
		}
		return isEqual;
	}

	/**
	 * @see TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the map is checked; the user id isn't.
		assertParameterNotNull("User Preference Map",
				this._userPreferenceValueMap);
	}
	
	/**
	 * @return
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> validateModelsInPreference() throws BaseTeamsException {
		// Returns only preferences to which MODEL entries were added, keyed by id, each as a new
		// pretty-printed value.
		Map<TeamsIdentifier, UserPreferenceValue> updatedPrefVals = new HashMap();
		for (TeamsIdentifier prefId : _userPreferenceValueMap.keySet()) {
			boolean updatePref = false;
			// Keys without details or without a stored value are skipped.
			UserPreference prefDetails = _prefDetailsMap.get(prefId);
			// Only object-view preferences with a stored value get model entries.
			if (prefDetails != null && prefDetails.isObjectView()
					&& _userPreferenceValueMap.get(prefId) != null) {
				try {
					Element rootElement = createPreferenceBuilder().build(
							new InputSource(new StringReader(_userPreferenceValueMap
									.get(prefId).getValue()))).getRootElement();
					UserPreferenceType type = _prefTypesMap
							.get(new TeamsIdentifier("MODEL"));
					// All model ids from the MODEL type's validation query, run as is without
					// bindings.
					List<String> modelIds = getValidationQueryResult(type);
					// When the count of PREFERENCE_ELEMENT children of any type equals the count
					// of model ids, the value is taken as complete and nothing is added.
					boolean isValid = rootElement.getChildren(
							"PREFERENCE_ELEMENT").size() == modelIds.size();
					if (!isValid) {
						for (Object childElementObj : rootElement
								.getChildren("PREFERENCE_ELEMENT")) {
							Element childElement = (Element) childElementObj;
							boolean validElem = (childElement != null)
									&& childElement.getName()
											.equalsIgnoreCase(
													"PREFERENCE_ELEMENT");
							if (validElem) {
								boolean validType = (childElement
										.getAttributeValue("TYPE") != null)
										&& childElement.getAttributeValue(
												"TYPE").equalsIgnoreCase(
												"MODEL");
								if (validType) {
									for (Object childPrefValElemObj : childElement
											.getChildren("PREFERENCE_VALUE")) {
										Element childPrefValElement = (Element) childPrefValElemObj;
										String modelId = childPrefValElement
												.getAttributeValue("VALUE");
										if ((modelId != null)
												&& (modelId != "")
												&& modelIds.contains(modelId)) {
											// Each model already present is crossed off; whatever
											// stays in modelIds is missing from the value.
											modelIds.remove(modelId);
										}
									}
								}
							}
						}
					} else {
						modelIds.clear();
					}
					// Example: the query yields m1, m2, m3 and the root has two MODEL elements
					// with values m1 and x; the counts differ, m1 is crossed off, and elements for
					// m2 and m3 are appended, each with SORT_INDEX 1.
					if ((modelIds != null) && !modelIds.isEmpty()) {
						for (String id : modelIds) {
							Element childElem = new Element(
									"PREFERENCE_ELEMENT");
							childElem.setAttribute("TYPE", "MODEL");
							Element childPrefValElement = new Element(
									"PREFERENCE_VALUE");
							childPrefValElement.setAttribute("VALUE", id);
							childPrefValElement.setAttribute("SORT_INDEX", "1");
							childElem.setContent(childPrefValElement);
							rootElement.addContent(childElem);
							updatePref = true;
						}
					}
					// Unchanged values are left out, so executeTask doesn't save them again.
					if (updatePref) {
						UserPreferenceValue updatedValue = new UserPreferenceValue(
								new XMLOutputter(Format.getPrettyFormat())
										.outputString(rootElement));
						updatedPrefVals.put(prefId, updatedValue);
					}
				} catch (JDOMException e) {
					throw new BaseTeamsException(
							"message.error.userpreference.parse.xml",
							"Error occured while parsing the User Preference XML",
							e);
				} catch (IOException e) {
					throw new BaseTeamsException(
							"message.error.userpreference.parse.xml",
							"Error occured while parsing the User Preference XML",
							e);
				}
			}
		}
		return updatedPrefVals;
	}

	/**
	 * @param type
	 * @return
	 */
	private List<String> getValidationQueryResult(UserPreferenceType type)
			throws BaseTeamsException {
		// Stays empty when type is null, as when no MODEL type was loaded.
		List<String> result = new ArrayList();
		if (type != null) {
			Connection connection = _storageContext.getJDBCConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			String prefValueQuery = type.getValidationQuery();
			if (log.isDebugEnabled()) {
				log.debug("Running SQL : " + prefValueQuery);
			}
			try {
				ps = connection.prepareStatement(prefValueQuery);
				rs = ps.executeQuery();
				// Only the first column of each row is read, one string per row.
				while (rs.next()) {
					// Assume that for this pref there is only one column
					result.add(rs.getString(1));
				}
			} catch (SQLException e) {
				throw new BaseTeamsException(
						"message.error.userpreference.invalid-value-specified",
						"Unable to validate the specified User Preference Value");
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						// Eat this.
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						// Eat this.
					}
				}
			}
		}
		return result;
	}
}
