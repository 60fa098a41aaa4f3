package com.eldanex.server.preference.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.preference.interfaces.UserPreferenceService;
import com.eldanex.preference.interfaces.UserPreferenceServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.preference.task.CreatePreferenceTemplateTask;
import com.eldanex.server.preference.task.DoesPreferenceTemplateExistTask;
import com.eldanex.server.preference.task.RetrievePreferenceTemplateNamesTask;
import com.eldanex.server.preference.task.RetrievePreferenceTemplatesTask;
import com.eldanex.server.preference.task.RetrieveUserPreferenceTask;
import com.eldanex.server.preference.task.RetrieveUsersWithSavedPreferencesTask;
import com.eldanex.server.preference.task.UpdateUserPreferenceTask;
import com.eldanex.user.TeamsUser;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * This class is an implementation of the UserPreferenceService interface. It is a
 * Stateless Session EJB with both the Remote and Local Interface.
 *
 */
@Stateless
@Local(UserPreferenceServiceLocal.class)
@Remote(UserPreferenceService.class)
@Resources(value=
	{
		@Resource(type=DataSource.class,
						name="jdbc/teamsdb",
						mappedName="java:/jdbc/teamsdb"),
		@Resource(type=ConnectionFactory.class,
						name="jms/eldanex/XAConnectionFactory",
						mappedName="java:/JmsXA"),
		@Resource(type=Destination.class,
						name="jms/eldanex/EventDest",
						mappedName="java:global/jms/TEAMS/events")
	}
)
@Clustered
public class UserPreferenceBean extends TeamsSessionBean
{
	private static final Log log = LogFactory.getLog (UserPreferenceBean.class);

	/**
	 * Retrieve all user preference templates
	 *
	 * @param session The SecuritySession object
	 * @throws BaseTeamsException
	 * @return UserPreferenceTemplate[]
	 */
	public UserPreferenceTemplate[] retrievePreferenceTemplates(SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>retrievePreferenceTemplates");

		TeamsTask task = new RetrievePreferenceTemplatesTask();
		TaskResult result = executeTask (task, session);

		log.debug("<<<retrievePreferenceTemplates");
		// The task result is cast to the array type this method declares; a different result type
		// throws ClassCastException.
		return (UserPreferenceTemplate[]) result.getResultObject ();
	}

	/**
	 * Create the preference template.
	 *
	 * @param template UserPreferenceTemplate
	 * @param overwrite Boolean boolean flag to overwrite or not
	 * @param session The SecuritySession object
	 * @throws BaseTeamsException
	 */
	public void createPreferenceTemplate (UserPreferenceTemplate template,
																				Boolean overwrite,
																				SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>createPreferenceTemplate");

		// Whether an existing template of the same name is replaced depends on the overwrite flag
		// passed to the task.
		TeamsTask task = new CreatePreferenceTemplateTask (template, overwrite);
		 // The task result is ignored; failures reach the caller only as BaseTeamsException.
		 executeTask (task, session);

		log.debug("<<<createPreferenceTemplate");
	}

	/**
	 * Check if the Preference Template exists
	 *
	 * @param templateName String
	 * @param session The SecuritySession object
	 * @throws BaseTeamsException
	 * @return Boolean
	 */
	public Boolean doesPreferenceTemplateExist (String templateName, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>doesPreferenceTemplateExist");

		TeamsTask task = new DoesPreferenceTemplateExistTask (templateName);
		TaskResult result = executeTask (task, session);

		log.debug("<<<doesPreferenceTemplateExist");
		// The boxed result is returned unchanged, so callers that unbox it must handle null.
		return (Boolean) result.getResultObject ();
	}

	/**
	 * Retrieves any users who have stored user preferences
	 *
	 * @return TeamsUser[]
	 * @throws BaseTeamsException
	 *
	 */
	public TeamsUser[] retrieveUsersWithSavedPreferences(SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>retrieveUsersWithSavedPreferences");

		TeamsTask task = new RetrieveUsersWithSavedPreferencesTask();
		TaskResult result = executeTask (task, session);

		log.debug("<<<retrieveUsersWithSavedPreferences");
		return (TeamsUser[]) result.getResultObject ();
	}

	/**
	 * Retrieves all names of the user preference templates.
	 *
	 * @return String[]
	 * @throws BaseTeamsException
	 *
	 */
	public String[] retrievePreferenceTemplateNames(SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>retrievePreferenceTemplateNames");

		TeamsTask task = new RetrievePreferenceTemplateNamesTask();
		TaskResult result = executeTask (task, session);

		log.debug("<<<retrievePreferenceTemplateNames");
		return (String[]) result.getResultObject ();
	}

	/**
	 * Retrieves the Stored User Preference for the given User.
	 *
	 * @param sUserId String
	 * @param sectionId String
	 * @return byte[]
	 * @throws BaseTeamsException
	 *
	 */
	public byte[] retrieveUserPreference(String sUserId, String sectionId, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveUserPreference");

		// The preference is read by user id and section id, so each section of a user's
		// preferences is stored separately.
		TeamsTask task = new RetrieveUserPreferenceTask(sUserId, sectionId);
		TaskResult result = executeTask (task, session);

		log.debug("<<<RetrieveUserPreference");
		// The preference is handled as raw bytes; this bean neither reads nor checks their
		// content.
		return (byte[]) result.getResultObject ();
	}

	/**
	 * UpdateOrCreate's the Stored User Preference for the given User.
	 *
	 * @param sUserId String
	 * @param sectionId String
	 * @param preferenceData byte[]
	 * @throws BaseTeamsException
	 */
	public void updateUserPreference(String sUserId, String sectionId, byte[] preferenceData, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>UpdateUserPreference");

		// The same call creates the stored preference when none exists for this user and section,
		// and replaces it otherwise.
		TeamsTask task = new UpdateUserPreferenceTask(sUserId, sectionId, preferenceData);
		executeTask (task, session);

		log.debug("<<<UpdateUserPreference");
	}
}
