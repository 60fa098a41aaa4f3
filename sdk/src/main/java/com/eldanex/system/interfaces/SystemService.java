/*
 * Declares the remote calls that the client facade SystemServices reaches by looking up
 * "SystemBean" through JNDI with this interface. They cover reading and writing system settings,
 * their groups and components, the settings search, cached and public settings, announcements,
 * password rules, locale bundles and server details. Every call can fail with BaseTeamsException.
 * Most calls carry a SecuritySession, but the public-configuration, announcement, e-mail, URL,
 * password-rule, detail and Unicode calls take none.
 */
package com.eldanex.system.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.Announcement;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.PasswordRules;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemSettingComponent;
import com.eldanex.system.SystemSettingConfigurationGroup;
import com.eldanex.system.SystemSettingsSearchResult;
import java.util.List;
import java.util.Map;

/**
 * Remote business interface of SystemBean: system settings, announcements, locale, password rules and system details.
 */
public interface SystemService
{
	/**
	 * Takes no session, unlike the other settings reads.
	 */
	Map<PrefDataId, PrefData> retrievePublicSystemConfiguration() throws BaseTeamsException;

	/**
	 * The one call that the SystemServices facade forwards; it passes the PrefDataId and session
	 * through unchanged.
	 */
	PrefData retrieveSystemSettingsByPrefDataId(PrefDataId prefId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Results come keyed by PrefDataId, the same key type that retrieveSystemSettingsByPrefDataId
	 * accepts for a single setting.
	 */
	Map<PrefDataId, PrefData> retrieveSystemSettingsUnderComponent(String component, String key, SecuritySession session) throws BaseTeamsException;

	void addOrUpdateSystemSetting(SystemConfigurationData systemConfigurationData, SecuritySession session) throws BaseTeamsException;

	Map<PrefDataId, PrefData> retrieveCacheableSystemSettings(SecuritySession session) throws BaseTeamsException;

	List<Announcement> retrieveAnnouncements() throws BaseTeamsException;

	String retrieveAdministratorEmailAddress() throws BaseTeamsException;

	String retrieveBaseServerUrl() throws BaseTeamsException;

	PasswordRules retrievePasswordRules() throws BaseTeamsException;

	PasswordRules retrievePasswordRulesForUserPartition(String userPartitionName) throws BaseTeamsException;

	LocaleBundle getLocaleBundleForUser(SecuritySession session) throws BaseTeamsException;

	void clearSystemCaches(SecuritySession session) throws BaseTeamsException;

	Map<String, String> retrieveSystemDetails() throws BaseTeamsException;

	/**
	 * Answers with a primitive boolean, so the result is true or false and never null.
	 */
	boolean retrieveIsUnicodeDatabase() throws BaseTeamsException;

	/**
	 * Returns the new group's identifier. That value is later passed to
	 * retrieveSystemSettingConfigurationGroupById, retrieveSystemSettingComponentsbyGroupId and
	 * deleteSystemSettingsComponentGroupById.
	 */
	TeamsNumberIdentifier addSystemSettingConfigurationGroup(SystemSettingConfigurationGroup systemSettingConfigurationGroup, SecuritySession session) throws BaseTeamsException;

	void updateSystemSettingConfigurationGroup(SystemSettingConfigurationGroup systemSettingConfigurationGroup, SecuritySession session) throws BaseTeamsException;

	List<SystemSettingConfigurationGroup> retrieveAllSystemSettingConfigurationGroups(SecuritySession session) throws BaseTeamsException;

	SystemSettingConfigurationGroup retrieveSystemSettingConfigurationGroupById(TeamsNumberIdentifier groupId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns the new component's identifier, which retrieveSystemSettingsComponentById,
	 * deleteSystemSettingsComponentById and deleteSystemSetting take.
	 */
	TeamsNumberIdentifier addSystemSettingComponent(SystemSettingComponent systemSettingComponent, SecuritySession session) throws BaseTeamsException;

	/**
	 * Names the component and the list of settings under it in one call.
	 */
	void deleteSystemSetting(TeamsNumberIdentifier componentId, List<SystemConfigurationData> systemConfigurationDataList, SecuritySession session) throws BaseTeamsException;

	void updateSystemSettingComponent(SystemSettingComponent systemSettingComponent, SecuritySession session) throws BaseTeamsException;

	List<SystemSettingComponent> retrieveSystemSettingComponentsbyGroupId(TeamsNumberIdentifier groupId, SecuritySession session) throws BaseTeamsException;

	SystemSettingComponent retrieveSystemSettingsComponentById(TeamsNumberIdentifier componentId, SecuritySession session) throws BaseTeamsException;

	void deleteSystemSettingsComponentById(TeamsNumberIdentifier componentId, SecuritySession session) throws BaseTeamsException;

	void deleteSystemSettingsComponentGroupById(TeamsNumberIdentifier GroupId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Gives one SystemSettingsSearchResult whose list holds a SystemSettingsSearchResponse for
	 * each hit.
	 */
	SystemSettingsSearchResult searchSystemSettings(String searchString, SecuritySession session) throws BaseTeamsException;

	/**
	 * Paired with unLockOTMMServer below.
	 */
	void lockOTMMServer(SecuritySession session) throws BaseTeamsException;

	void unLockOTMMServer(SecuritySession session) throws BaseTeamsException;
}

