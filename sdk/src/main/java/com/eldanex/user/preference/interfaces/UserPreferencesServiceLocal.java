/*
 * Declares the in-server contract for user preferences, matching UserPreferencesService method for
 * method: value reads and writes keyed by preference identifier, definition and group lookups,
 * template management and date ranges. Values move either as single UserPreferenceValue objects or
 * as lists of UserPreferenceData trees, and each setter accepts the map type its matching retrieve
 * method returns. Each of the twenty methods takes a SecuritySession last and declares
 * BaseTeamsException.
 */
package com.eldanex.user.preference.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreference;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceDateRange;
import com.eldanex.user.preference.UserPreferenceGroup;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of UserPreferencesBean (the methods it offers inside the server).
 */
public interface UserPreferencesServiceLocal
{
	/**
	 * Maps each preference identifier to that user's single UserPreferenceValue.
	 */
	Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferences(UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Narrows the read to one preference group, given by its TeamsIdentifier.
	 */
	Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesGroup(UserIdentifier userId, TeamsIdentifier preferenceGroupId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes the preference identifiers to read; returns the same map type as
	 * retrieveUserPreferences.
	 */
	Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesById(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Writes a map of the same type the retrieve methods return.
	 */
	void setUserPreferences(UserIdentifier userId, Map<TeamsIdentifier, UserPreferenceValue> preferences, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, UserPreference> getUserPreferenceDetails(SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, UserPreferenceGroup> getUserPreferenceGroupDetails(SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, UserPreference> getUserPreferenceDetailsById(List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, UserPreferenceGroup> getUserPreferenceGroupDetailsById(List<TeamsIdentifier> preferenceGroupIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Template named by string; the result is a boxed Boolean rather than the primitive boolean
	 * removeUserPreferenceTemplate returns.
	 */
	Boolean copyUserPreferencesToNewTemplate(String newTemplateName, String newtemplateDescr, String userLoginName, SecuritySession session) throws BaseTeamsException;

	UserPreferenceTemplate getUserPreferenceTemplateByName(String templateName, SecuritySession session) throws BaseTeamsException;

	List<String> getAllUserPreferenceTemplateNames(SecuritySession session) throws BaseTeamsException;

	List<UserPreferenceTemplate> getAllUserPreferenceTemplates(SecuritySession session) throws BaseTeamsException;

	boolean removeUserPreferenceTemplate(TeamsNumberIdentifier userPreferenceTemplateId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Keyed by plain Long, unlike the TeamsNumberIdentifier ids of the other template methods.
	 */
	Map<Long, String> getAllUserPreferenceTemplateData(SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, List<UserPreferenceData>> retrieveUserPreferenceData(UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, List<UserPreferenceData>> retrieveUserPreferenceDataByIds(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Accepts the map type retrieveUserPreferenceData returns, each value a list of
	 * UserPreferenceData trees.
	 */
	void setUserPreferenceData(UserIdentifier userId, Map<TeamsIdentifier, List<UserPreferenceData>> preferenceDataMap, SecuritySession session) throws BaseTeamsException;

	void updateUserPreferenceTemplate(String preferenceTemplateName,String preferenceTemplateDescription, SecuritySession session) throws BaseTeamsException;

	UserPreferenceTemplate getUserPreferenceTemplateById(TeamsNumberIdentifier userPreferenceTemplateId, SecuritySession session) throws BaseTeamsException;

	List<UserPreferenceDateRange> getUserPreferenceDateRanges(SecuritySession session) throws BaseTeamsException;
}
