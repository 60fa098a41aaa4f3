/*
 * Local counterpart of UserPreferenceService with the same methods and signatures, so the two must
 * change together.
 */
package com.eldanex.preference.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.TeamsUser;

/**
 * Local business interface of UserPreferenceBean (the methods it offers inside the server).
 */
public interface UserPreferenceServiceLocal
{
	UserPreferenceTemplate[] retrievePreferenceTemplates(SecuritySession session) throws BaseTeamsException;

	/**
	 * overwrite is a boxed Boolean, so a null can reach the bean.
	 */
	void createPreferenceTemplate(UserPreferenceTemplate template, Boolean overwrite, SecuritySession session) throws BaseTeamsException;

	Boolean doesPreferenceTemplateExist(String templateName, SecuritySession session) throws BaseTeamsException;

	TeamsUser[] retrieveUsersWithSavedPreferences(SecuritySession session) throws BaseTeamsException;

	String[] retrievePreferenceTemplateNames(SecuritySession session) throws BaseTeamsException;

	/**
	 * User preference data is read and written as raw bytes, found by a string user id and a
	 * section id.
	 */
	byte[] retrieveUserPreference(String sUserId, String sectionId, SecuritySession session) throws BaseTeamsException;

	void updateUserPreference(String sUserId, String sectionId, byte[] preferenceData, SecuritySession session) throws BaseTeamsException;
}
