package com.eldanex.server.user.preference.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

/**
 * Manages the storage of <code>UserPreference</code>
 * 
 */
public class UserPreferenceStorageManager
{
	/** Logger for this class */
	private static final Log log = LogFactory.getLog(UserPreferenceStorageManager.class);

	/**
	 * Created eagerly once at class load; every caller shares this instance, which keeps no per
	 * call state.
	 */
	private static final UserPreferenceStorageManager __INSTANCE = new UserPreferenceStorageManager();

	/**
	 * Named query keys are prefixed with this class's full name, so the query definitions must use
	 * the same prefixed names.
	 */
	private static final String USER_PREFERENCE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_QUERY";

	private static final String USER_PREFERENCE_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_GROUP_QUERY";

	private static final String USER_PREFERENCE_TEMPLATE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_QUERY";

	private static final String USER_PREFERENCE_VALUE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_VALUE_QUERY";

	private static final String USER_PREFERENCE_TEMPLATE_VALUE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_VALUE_QUERY";

	private static final String USER_PREFERENCE_BY_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_BY_GROUP_QUERY";

	private static final String USER_PREFERENCE_VALUE_BY_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_VALUE_BY_GROUP_QUERY";

	private static final String USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY";

	private static final String USER_PREFERENCE_BY_IDS_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_BY_IDS_QUERY";

	private static final String USER_PREFERENCE_VALUE_BY_IDS_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_VALUE_BY_IDS_QUERY";

	private static final String USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY";

	private static final String USER_PREFERENCE_GROUP_BY_ID_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_GROUP_BY_ID_QUERY";

	private static final String USER_PREFERENCES_TYPE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCES_TYPE_QUERY";

	/**
	 * Hide the constructor for this singleton class
	 */
	private UserPreferenceStorageManager()
	{

	}

	/**
	 * Gets the single instance of the <code>UserPreferenceStorageManager</code>
	 * 
	 * @return Returns the sole instance <code>UserPreferenceStorageManager</code>
	 * 
	 */
	public static final UserPreferenceStorageManager getInstance()
	{
		return __INSTANCE;
	}

	/**
	 * Retrieves all the preferences for the specified <code>UserIdentifier</code>
	 * 
	 * @param userId
	 *            the <code>UserIdentifier</code>
	 * 
	 * @param context
	 *            the <code>StorageContext</code>
	 * 
	 * @return Returns all the preferences for the specified user
	 * 
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the user preferences
	 */
	public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferences(
			UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">> retrieveUserPreferences");

		Session hiberSession = context.getHibernateSession();

		// Three result sets feed the merge below: every defined preference, template values and
		// the user's own values.
		List<UserPreferenceEntity> preferenceEntityList = null;
		List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValues;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValues;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_QUERY);
			}
			// extract the list of available preferences
			preferenceEntityList = hiberSession.getNamedQuery(
					UserPreferenceStorageManager.USER_PREFERENCE_QUERY).list();
			// The flushes between queries write pending session changes before the next query
			// reads the same tables.
			hiberSession.flush();

			if (log.isDebugEnabled())
			{
				log.debug("Preferences list retrieved");
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_QUERY);
			}

			// extract the list of template preference value
			Query queryTemplateVals = hiberSession.getNamedQuery(
					UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_QUERY);
			// The user is bound by its string id; the same value is used for both the template
			// value and user value queries.
			queryTemplateVals.setString("userId", userId.getTeamsId());
			preferenceTemplateValueEntityList = queryTemplateVals.list();
			// Later rows with the same preference id overwrite earlier ones when the list becomes
			// a map.
			preferenceTemplateValues = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			hiberSession.flush();

			if (log.isDebugEnabled())
			{
				log.debug("Preference template values retrieved");
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_VALUE_QUERY);
			}

			// extract the list of preference value
			Query queryPrefVals = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_VALUE_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			List<UserPreferenceValueEntity> preferenceValueEntityList = queryPrefVals.list();
			preferenceValues = loadPreferenceValueEntityMap(preferenceValueEntityList);
			// Evict is given the list object, not the entities in it.
			hiberSession.evict(preferenceValueEntityList);
			if (log.isDebugEnabled())
			{
				log.debug("Preference values retrieved");
			}

		} catch (HibernateException e)
		{
			/* preference values could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences ", e);
		}

		// now we set the values based on the preference, preference_template_value and
		// preference_value tables data.
		Map<TeamsIdentifier, UserPreferenceValue> userPreferencesMap = loadPreferenceValuesForUser(
				preferenceValues, preferenceTemplateValues, preferenceEntityList);

		log.trace("<< retrieveUserPreferences");

		return userPreferencesMap;
	}

	/**
	 * Retrieves all the preferences for a specific <code>UserIdentifier</code> which are part
	 * of the specified <code>TeamsIdentifier</code> preference group.
	 * 
	 * @param userId
	 *            the <code>UserIdentifier</code>
	 * 
	 * @param prefGroupId
	 *            the <code>UserPreferenceGroup</code> identifier
	 * 
	 * @param context
	 *            the <code>StorageContext</code>
	 * 
	 * @return Returns all the preferences part of the <code>TeamsIdentifier</code> preference group
	 *         for the specified user
	 * 
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the user preferences
	 */
	public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesGroup(
			UserIdentifier userId, TeamsIdentifier prefGroupId, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">> retrieveUserPreferencesGroup");
		Session hiberSession = context.getHibernateSession();

		Map<TeamsIdentifier, UserPreferenceValue> userPreferences = null;

		List<UserPreferenceEntity> preferenceEntityList;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValues;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValues;
		try
		{
			// extract the list of available preferences belonging to the specified group
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_BY_GROUP_QUERY);
			}
			// Only preferences in the given group are checked for a value, so a missing value
			// outside the group does not fail this call.
			Query preferences = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_BY_GROUP_QUERY);
			preferences.setString("prefGroupId", prefGroupId.getTeamsId());
			preferenceEntityList = preferences.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preferences by group retrieved");
			}

			hiberSession.flush();

			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY);
			}

			// extract the list of template preference value belonging to the specified group
			Query queryTemplateVals = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY);
			queryTemplateVals.setString("userId", userId.getTeamsId());
			queryTemplateVals.setString("prefGroupId", prefGroupId.getTeamsId());
			List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = queryTemplateVals
					.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference template values by group retrieved");
			}

			preferenceTemplateValues = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			hiberSession.flush();

			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_GROUP_QUERY);
			}
			// extract the list of preference value belonging to the specified group
			Query queryPrefVals = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_GROUP_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			queryPrefVals.setString("prefGroupId", prefGroupId.getTeamsId());
			List<UserPreferenceValueEntity> preferenceValueEntityList = queryPrefVals.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference values by group retrieved");
			}

			preferenceValues = loadPreferenceValueEntityMap(preferenceValueEntityList);
			hiberSession.flush();

		} catch (HibernateException e)
		{
			/* preference values could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences", e);
		}

		// now we set the values based on the preference, preference_template_value and
		// preference_value tables data.
		userPreferences = loadPreferenceValuesForUser(preferenceValues, preferenceTemplateValues,
				preferenceEntityList);

		log.debug("Preferences list retrieved.");
		log.trace("<< retrieveUserPreferencesGroup");

		return userPreferences;
	}

	/**
	 * Retrieves all the preferences for a specific <code>UserIdentifier</code> which are part
	 * of the specified <code>TeamsIdentifier</code> preference identifier list.
	 * 
	 * @param userId
	 *            the <code>UserIdentifier</code>
	 * 
	 * @param preferenceIdList
	 *            the list of <code>TeamsIdentifier</code> for which preferences need to be
	 *            retrieved for the specified user
	 * 
	 * @param context
	 *            the <code>StorageContext</code>
	 * 
	 * @return Returns the <code>TeamsIdentifier</code> preferences for the specified user
	 * 
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the user preferences
	 */
	public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesById(
			UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">> retrieveUserPreferencesById");
		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceEntity> preferenceEntityList;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValues;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValues;

		Map<TeamsIdentifier, UserPreferenceValue> userPreferences = null;

		try
		{
			// extract the list of requested preferences
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_BY_IDS_QUERY);
			}
			// An id with no defined preference is absent from the entity list and so is silently
			// left out of the result, unless a value row exists for it.
			Query preferencesQuery = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_BY_IDS_QUERY);
			// The same id list restricts all three queries, so the merge only sees requested
			// preferences.
			preferencesQuery.setParameterList("prefIdList", preferenceIdList);

			preferenceEntityList = preferencesQuery.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preferences by id retrieved");
			}

			hiberSession.flush();

			log.debug("Preferences list retrieved.");

			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY);
			}
			// extract the list of requested template preferences
			Query templateValsQuery = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY);
			templateValsQuery.setString("userId", userId.getTeamsId());
			templateValsQuery.setParameterList("prefIdList", preferenceIdList);

			List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = templateValsQuery
					.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference template values by id retrieved");
			}

			preferenceTemplateValues = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			hiberSession.flush();

			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_IDS_QUERY);
			}
			// extract the list of requested preference value
			Query prefValsQuery = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_IDS_QUERY);
			prefValsQuery.setString("userId", userId.getTeamsId());
			prefValsQuery.setParameterList("prefIdList", preferenceIdList);

			List<UserPreferenceValueEntity> preferenceValueEntityList = prefValsQuery.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference values by id retrieved");
			}

			preferenceValues = loadPreferenceValueEntityMap(preferenceValueEntityList);
			hiberSession.flush();

		} catch (HibernateException e)
		{
			/* preference values could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences", e);
		}

		// now we load the user preference after combining the template values with the
		// modificated values
		userPreferences = loadPreferenceValuesForUser(preferenceValues, preferenceTemplateValues,
				preferenceEntityList);

		log.trace("<< retrieveUserPreferencesById");

		return userPreferences;
	}

	/**
	 * Sets a specific value for a set of <code>TeamsIdentifier</code> predefined preferences. If a
	 * specific preference has already a defined value for the specified <code>UserIdentifier</code>
	 * the value will be replaced with the value found in the preferences map field. In the case
	 * there won't any value associated for a specific preference, it will be saved in the database.
	 * 
	 * @param userId
	 *            the <code>UserIdentifier</code>
	 * @param preferences
	 *            a <code>Map</code> containing an entry as
	 *            <code>(TeamsIdentifier, UserPreferenceValue)</code> representing the
	 *            value for a specific <code>UserIdentifier</code>
	 * @param context
	 *            the <code>StorageContext</code>
	 * @throws BaseTeamsException
	 *             if an error occured while setting the user preference values
	 * 
	 */
	public void setUserPreferences(UserIdentifier userId,
			Map<TeamsIdentifier, UserPreferenceValue> preferences, StorageContext context)
			throws BaseTeamsException
	{
		// An empty map does nothing: no query, no write and no exception.
		if (!preferences.isEmpty())
		{
			Session hiberSession = context.getHibernateSession();

			// A copy of the map's keys, not a live view; removals from it leave the caller's map
			// as given.
			Set<TeamsIdentifier> preferenceIdList = new HashSet<TeamsIdentifier>(preferences.keySet());
			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("Executing hibernate named query "
							+ UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_IDS_QUERY
							+ " UserId: " + userId.getTeamsId() + " PrefIdList: " + preferenceIdList);
				}

				// extract the list of preferences values already set for the specified user
				Query prefValsQuery = hiberSession
						.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_IDS_QUERY);
				prefValsQuery.setString("userId", userId.getTeamsId());
				prefValsQuery.setParameterList("prefIdList", preferenceIdList);

				List<UserPreferenceValueEntity> preferenceValueEntityList = prefValsQuery.list();

				if (log.isDebugEnabled())
				{
					log.debug("setUserPreferences - Preference values retrieved");
				}

				// now we go thru the list of already saved preferences, change their value and
				// remove the entry from the complete list so later iteration
				// can be made on a much more shorter list.
				for (UserPreferenceValueEntity valueEntity : preferenceValueEntityList)
				{
					// The query was bound to the same key set, so this check only guards against
					// rows returned for ids outside the request.
					if (preferenceIdList.contains(valueEntity.getPrefId()))
					{
						valueEntity.setUserPreferenceValue(preferences.get(valueEntity.getPrefId()));
						// Removing the id here changes only preferenceIdList, the copy of the
						// caller's keys. After this loop only ids with no stored row remain, and
						// those get new rows below.
						preferenceIdList.remove(valueEntity.getPrefId());
					}
				}

				// update the list of preference value for user
				HibernateUtil.batchUpdateEntities(preferenceValueEntityList, hiberSession);

				hiberSession.flush();

				if (log.isDebugEnabled())
				{
					log.debug("setUserPreferences - Preference values updated");
				}

				// for all other preferences without a value, we create our own value entities and
				// simply save them in the corresponding table
				if (preferenceIdList != null && preferenceIdList.size() > 0)
				{
					List<UserPreferenceValueEntity> newPreferenceValueEntities = new ArrayList<UserPreferenceValueEntity>(
							preferenceIdList.size());
					UserPreferenceValueEntity preferenceValueEntity;
					for (TeamsIdentifier preferenceId : preferenceIdList)
					{
						// The value is read from the caller's map, which still holds every id.
						preferenceValueEntity = new UserPreferenceValueEntity(preferenceId,
								userId.getTeamsId(), preferences.get(preferenceId));
						newPreferenceValueEntities.add(preferenceValueEntity);
					}

					HibernateUtil.batchSaveEntities(newPreferenceValueEntities, hiberSession);

					if (log.isDebugEnabled())
					{
						log.debug("setUserPreferences - Preference values saved");
					}
				}

			} catch (HibernateException e)
			{
				/* preference value could not be updated */
				throw new BaseTeamsException("message.error.userpreference.unable-to-set-values",
						"error occured while saving the preferences", e);
			} catch (BaseTeamsException bte)
			{
				// A cause whose message carries the SQL Server truncation text or Oracle ORA-12899
				// means a value was longer than its column; this maps to a separate message key so
				// callers can report the size problem. Any other nested failure keeps the generic
				// key.
				if (bte.getCause() != null
						&& bte.getCause().getMessage() != null
						&& (bte
								.getCause()
								.getMessage()
								.contains(
										"com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")
								|| bte.getCause().getMessage()
										.contains("ORA-12899: value too large for column"))) {
					throw new BaseTeamsException("message.error.userpreference.database-field-exceeded",
						    "Unable to set one or more preferences: " + bte, bte);
				} else {
					throw new BaseTeamsException("message.error.userpreference.unable-to-set-values", "error occured while saving the preferences", bte);
				}
			}
		}
	}

	/**
	 * Gets the list of <code>UserPreferenceEntity</code>, the predefined preferences definition for
	 * the system.
	 * 
	 * @param context
	 *            the <code>StorageContext</code>
	 * @return Returns a <code>List</code> of predefined <code>UserPreferenceEntity</code>
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the predefined <code>UserPreferenceEntity</code>
	 * 
	 */
	public List<UserPreferenceEntity> getUserPreferenceDetails(StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">> getUserPreferenceDetails");
		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceEntity> preferenceEntityList = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_QUERY);
			}
			// extract the list of available preferences
			preferenceEntityList = hiberSession.getNamedQuery(
					UserPreferenceStorageManager.USER_PREFERENCE_QUERY).list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference details retrieved");
			}

		} catch (HibernateException e)
		{
			/* preference values could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences details", e);
		}

		log.trace("<< getUserPreferenceDetails");
		return preferenceEntityList;
	}

	/**
	 * Gets the list of the predefined <code>UserPreferenceEntity</code> corresponding to
	 * the <code>TeamsIdentifier</code> identifier list.
	 * 
	 * @param preferenceIdList
	 *            the <code>TeamsIdentifier</code> list from which the list of <code>UserPreferenceEntity</code>
	 *            needs to be extracted
	 * @param context
	 *            the <code>StorageContext</code>
	 * @return Returns a <code>List</code> of predefined <code>UserPreferenceEntity</code>
	 *         identified by the <code>TeamsIdentifier</code>
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the predefined <code>UserPreferenceEntity</code>
	 *             for the specified <code>TeamsIdentifier</code>
	 */
	public List<UserPreferenceEntity> getUserPreferenceDetailsById(
			List<TeamsIdentifier> preferenceIdList, StorageContext context)
			throws BaseTeamsException
	{

		log.trace("<< getUserPreferenceDetailsById");

		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceEntity> preferenceEntityList;

		try
		{
			// extract the list of requested preferences
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_BY_IDS_QUERY);
			}
			Query preferences = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_BY_IDS_QUERY);
			preferences.setParameterList("prefIdList", preferenceIdList);
			preferenceEntityList = preferences.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference details by id retrieved");
			}
		} catch (HibernateException e)
		{
			/* preference values could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences details", e);
		}

		log.trace(">> getUserPreferenceDetailsById");
		return preferenceEntityList;

	}

	/**
	 * Gets the list of the predefined <code>UserPreferenceGroupEntity</code>
	 * 
	 * @param context
	 *            the <code>StorageContext</code>
	 * @return Returns a <code>List</code> of predefined <code>UserPreferenceGroupEntity</code>
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the predefined <code>UserPreferenceGroupEntity</code>
	 */
	public List<UserPreferenceGroupEntity> getUserPreferenceGroupDetails(StorageContext context)
			throws BaseTeamsException
	{
		log.trace("<< getUserPreferenceGroupDetails");
		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceGroupEntity> preferenceGroupEntityList = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_GROUP_QUERY);
			}
			// extract the list of available preference groups
			preferenceGroupEntityList = hiberSession.getNamedQuery(
					UserPreferenceStorageManager.USER_PREFERENCE_GROUP_QUERY).list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference group details retrieved");
			}

		} catch (HibernateException e)
		{
			/* preference groups could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference groups details", e);
		}

		log.trace(">> getUserPreferenceGroupDetails");
		return preferenceGroupEntityList;
	}

	/**
	 * Gets the list of the predefined <code>UserPreferenceGroupEntity</code> corresponding
	 * to the <code>TeamsIdentifier</code> identifier list.
	 * 
	 * @param preferenceGroupIdList
	 *            the <code>TeamsIdentifier</code> list from which the list of
	 *            <code>UserPreferenceGroupEntity</code> needs to be extracted
	 * @param context
	 *            the <code>StorageContext</code>
	 * @return Returns a <code>List</code> of predefined <code>UserPreferenceGroupEntity</code>
	 *         identified by the <code>TeamsIdentifier</code>
	 * @throws BaseTeamsException
	 *             if an error occured while retrieving the predefined <code>UserPreferenceGroupEntity</code>
	 *             for the specified <code>TeamsIdentifier</code>
	 */
	public List<UserPreferenceGroupEntity> getUserPreferenceGroupDetailsById(
			List<TeamsIdentifier> preferenceGroupIdList, StorageContext context)
			throws BaseTeamsException
	{

		log.trace("<< getUserPreferenceGroupDetailsById");
		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceGroupEntity> preferenceGroupEntityList;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query "
						+ UserPreferenceStorageManager.USER_PREFERENCE_GROUP_BY_ID_QUERY);
			}
			// extract the list of requested preference groups
			Query preferenceGroups = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_GROUP_BY_ID_QUERY);
			preferenceGroups.setParameterList("prefGroupIdList", preferenceGroupIdList);
			preferenceGroupEntityList = preferenceGroups.list();

			if (log.isDebugEnabled())
			{
				log.debug("Preference group details by id retrieved");
			}

		} catch (HibernateException e)
		{
			/* preference groups could not be retrieved */
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference groups details", e);
		}

		log.trace(">> getUserPreferenceGroupDetailsById");
		return preferenceGroupEntityList;

	}

	/**
	 * Removes the values set for the specified <code>UserIdentifier</code> for a set of
	 * <code>TeamsIdentifier</code> predefined preferences.
	 * 
	 * @param userId
	 *            the <code>UserIdentifier</code>
	 * @param preferenceIdList
	 *            the preferences list to be removed
	 * @param context
	 *            the <code>StorageContext</code>
	 * @return Returns the preferences that could not be removed.
	 * @throws BaseTeamsException
	 *             if an error occured while removing the user preference values
	 * 
	 */
	public List<TeamsIdentifier> removeUserPreferenceValuesById(UserIdentifier userId,
			List<TeamsIdentifier> preferenceIdList, StorageContext context)
			throws BaseTeamsException
	{
		log.trace("<< removeUserPreferenceValuesById");

		List<TeamsIdentifier> notRemovedList = new ArrayList<TeamsIdentifier>();
		// An empty id list skips the query and returns an empty list.
		if (!preferenceIdList.isEmpty())
		{
			Session hiberSession = context.getHibernateSession();		

			Query queryPrefVals = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_VALUE_BY_IDS_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			queryPrefVals.setParameterList("prefIdList", preferenceIdList);
			// Ids with no stored value produce no row, so they are neither deleted nor reported as
			// not removed.
			List<UserPreferenceValueEntity> preferenceValueEntityList = queryPrefVals.list();

			Map<TeamsIdentifier, UserPreferenceValue> prefMap = loadPreferenceValueEntityMap(preferenceValueEntityList);

			Transaction trans = null;

			// The map is always created by loadPreferenceValueEntityMap, so this branch always
			// runs.
			if (prefMap != null)
			{
				try
				{
					// All deletes run in one transaction; a Hibernate failure rolls back every
					// delete made here.
					trans = hiberSession.beginTransaction();
					for (UserPreferenceValueEntity prefValueEntity : preferenceValueEntityList)
					{
						TeamsIdentifier prefId = prefValueEntity.getPrefId();

						// prefMap is built from this same list, so every id is a key; the not
						// removed list stays empty for rows returned by the query.
						if (!prefMap.keySet().contains(prefId))
						{
							notRemovedList.add(prefId);
							continue;
						}

						hiberSession.delete(prefValueEntity);
					}

					trans.commit();
				} catch (HibernateException e)
				{
					if (trans != null)
					{
						trans.rollback();
					}
					throw new BaseTeamsException("message.error.userpreference.unable-to-set-preference",
							"Error occured while removing user preference value", e);
				}
			}

		}
		log.trace(">> removeUserPreferenceValuesById");
		return notRemovedList;
	}

	/**
	 * @param userId
	 *            the <code>UserIdentifier</code>
	 * @param preferenceIdList
	 *            the preferences list to be removed
	 * @param context
	 *            the <code>StorageContext</code>
	 * @return Returns the preferences that could not be removed.
	 * @throws BaseTeamsException
	 *             if an error occured while removing the user preference template values
	 */
	public List<TeamsIdentifier> removeUserPreferenceTemplateValuesById(UserIdentifier userId,
			List<TeamsIdentifier> preferenceIdList, StorageContext context)
			throws BaseTeamsException
	{
		log.trace("<< removeUserPreferenceTemplateValuesById");

		List<TeamsIdentifier> notRemovedList = new ArrayList<TeamsIdentifier>();

		// An empty id list skips the query and returns an empty list.
		if (!preferenceIdList.isEmpty())
		{
			Session hiberSession = context.getHibernateSession();			

			Query queryPrefVals = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			queryPrefVals.setParameterList("prefIdList", preferenceIdList);
			List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = queryPrefVals.list();

			Map<TeamsIdentifier, UserPreferenceValue> prefMap = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);

			Transaction trans = null;

			if (prefMap != null)
			{
				try
				{
					// All deletes run in one transaction; a failure rolls every one of them back
					// before the exception is raised.
					trans = hiberSession.beginTransaction();
					for (UserPreferenceTemplateValueEntity prefTemplateValueEntity : preferenceTemplateValueEntityList)
					{
						TeamsIdentifier prefId = prefTemplateValueEntity.getPrefId();

						// prefMap is built from this same list, so every id is a key and each row
						// returned is deleted.
						if (!prefMap.keySet().contains(prefId))
						{
							notRemovedList.add(prefId);
							continue;
						}

						hiberSession.delete(prefTemplateValueEntity);
					}

					trans.commit();
				} catch (HibernateException e)
				{
					if (trans != null)
					{
						trans.rollback();
					}
					throw new BaseTeamsException("message.error.userpreference.unable-to-set-preference",
							"Error occured while removing user preference template value", e);
				}
			}

		}
		
		log.trace(">> removeUserPreferenceTemplateValuesById");
		return notRemovedList;
	}

	/**
	 * Returns every preference type; the flush sends pending session writes after the read.
	 */
	public List<UserPreferenceTypeEntity> getUserPreferenceTypes(StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>getUserPreferenceTypes");
		List<UserPreferenceTypeEntity> userPreferenceTypeEntities;
		try
		{
			Session hiberSession = context.getHibernateSession();

			Query preferenceTypes = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCES_TYPE_QUERY);
			userPreferenceTypeEntities = preferenceTypes.list();
			hiberSession.flush();
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference type", e);
		}
		log.trace("<<getUserPreferenceTypes");
		return userPreferenceTypeEntities;
	}

	/**
	 * Returns the first template whose name matches, or null when none does.
	 */
	@SuppressWarnings("unchecked")
	public UserPreferenceTemplateEntity getUserPreferenceTemplateByName(String name, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>getUserPreferenceTemplateByName");
		List<UserPreferenceTemplateEntity> entities = new ArrayList<UserPreferenceTemplateEntity>();
		try
		{
			Session hiberSession = context.getHibernateSession();
			// The criteria filters on the name inside the template component of the entity.
			Criteria cr = hiberSession.createCriteria(UserPreferenceTemplateEntity.class);
			cr.add(Restrictions.eq("template.name", name));
            entities = (List<UserPreferenceTemplateEntity>) cr.list();
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference template", e);
		}
		log.trace("<<getUserPreferenceTemplateByName");
		// Several templates with the same name return only the first row; no match returns null.
		return entities != null && entities.size() > 0 ? entities.get(0) : null;
	}

	/**
	 * Returns every stored template entity, unfiltered.
	 */
	@SuppressWarnings("unchecked")
	public List<UserPreferenceTemplateEntity> getAllUserPreferenceTemplates(StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>getUserPreferenceTemplateByName");
		List<UserPreferenceTemplateEntity> entities = new ArrayList<UserPreferenceTemplateEntity>();
		try
		{
			Session hiberSession = context.getHibernateSession();
			Criteria cr = hiberSession.createCriteria(UserPreferenceTemplateEntity.class);
            entities = (List<UserPreferenceTemplateEntity>) cr.list();
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference templates", e);
		}
		log.trace("<<getUserPreferenceTemplateByName");
		return entities;
	}

	/**
	 * creates a Map from a list of user preference template value entities This map contains the
	 * entries as key (prefId), value (UserPreferenceValue)
	 * 
	 * @param preferenceTemplateValueEntityList
	 *            the <code>List</code> of <code>UserPreferenceTemplateValueEntity</code> value items
	 * @return Returns a <code>Map</code> of preference/user preference value
	 * @throws BaseTeamsException
	 *             when an error occured while creating the Preference Value Map
	 * 
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> loadPreferenceTemplateValueEntityMap(
			List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList)
			throws BaseTeamsException
	{
		// A new map is returned on every call; an empty list gives an empty map.
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValueMap = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		for (UserPreferenceTemplateValueEntity valueEntity : preferenceTemplateValueEntityList)
		{
			preferenceTemplateValueMap.put(valueEntity.getPrefId(), valueEntity
					.getUserPreferenceValue());
		}
		return preferenceTemplateValueMap;
	}

	/**
	 * creates a Map from a list of user preference value entities. This map contains the entries as
	 * key (prefId), value (UserPreferenceValue)
	 * 
	 * @param preferenceValueEntityList
	 *            the <code>List</code> of <code>UserPreferenceValueEntity</code> user value items
	 * @return Returns a <code>Map</code> of preference/user preference value
	 * @throws BaseTeamsException
	 *             when an error occured while creating the Preference Value Map
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> loadPreferenceValueEntityMap(
			List<UserPreferenceValueEntity> preferenceValueEntityList) throws BaseTeamsException
	{
		// A new map is returned on every call; later duplicates of a preference id replace earlier
		// ones.
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValueMap = new HashMap<TeamsIdentifier, UserPreferenceValue>();

		for (UserPreferenceValueEntity valueEntity : preferenceValueEntityList)
		{
			preferenceValueMap.put(valueEntity.getPrefId(), valueEntity.getUserPreferenceValue());
		}

		return preferenceValueMap;
	}

	/**
	 * Based on the specified preference template values and preference values, load the user
	 * preferences map
	 * 
	 * @param prefValues
	 *            the preference values for user
	 * @param prefTemplateValues
	 *            the preference template values
	 * @param userPreferenceEntity
	 *            the <code>List</code> of <code>UserPreferenceEntity</code> from which the user
	 *            preferences will be loaded
	 * @return Returns the Map containing the preferences
	 * @throws BaseTeamsException
	 *             when one preference is missing a value
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> loadPreferenceValuesForUser(
			Map<TeamsIdentifier, UserPreferenceValue> prefValues,
			Map<TeamsIdentifier, UserPreferenceValue> prefTemplateValues,
			List<UserPreferenceEntity> userPreferenceEntity) throws BaseTeamsException
	{
		TeamsIdentifier prefId;

		// for each preference, we will extract the correct one.
		for (UserPreferenceEntity prefEntity : userPreferenceEntity)
		{
			prefId = prefEntity.getPrefId();
			// A template value is used only when the user has no own value for the preference; a
			// user value always wins. Example: template has A=1, user has A=2, result A=2;
			// template has B=3, user has none, result B=3.
			if (prefTemplateValues.containsKey(prefId) && !prefValues.containsKey(prefId))
			{
				// This writes into the map passed in as prefValues, so the caller's user value map
				// becomes the returned result.
				prefValues.put(prefId, prefTemplateValues.get(prefId));
				continue;
			} else if (!prefValues.containsKey(prefId) && !prefTemplateValues.containsKey(prefId))
			{	
				// Every listed preference needs a user or template value; one preference with
				// neither fails the whole retrieval rather than returning a partial map.
				throw new BaseTeamsException(
						"message.error.userpreference.unable-to-retrieve-preference",
						"The user preferences could not be retrieved because a value is missing for: "
								+ prefId.asString());
			}
		}

		// Preferences present in prefValues but absent from the preference entity list stay in the
		// result untouched.
		return prefValues;
	}

	/**
	 * Returns every template defined by the named template query.
	 */
	public List<UserPreferenceTemplateEntity> retrievePreferenceTemplates(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrievePreferenceTemplates()");
		List<UserPreferenceTemplateEntity> templateEntities = null;
		try
		{
			Session hiberSession = context.getHibernateSession();
			Query preferenceTypes = hiberSession
					.getNamedQuery(UserPreferenceStorageManager.USER_PREFERENCE_TEMPLATE_QUERY);
			templateEntities = preferenceTypes.list();
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference templates", e);
		}
		log.trace("<<retrievePreferenceTemplates()");
		return templateEntities;
	}

	/**
	 * Saves new template value entities in one batch.
	 */
	public void saveUserPreferenceEntities(Collection<UserPreferenceTemplateValueEntity> entities, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>saveUserPreferenceEntities()");
		try
		{
			Session hiberSession = context.getHibernateSession();
			// The save runs in the caller's session; no flush happens here, so database errors may
			// appear at a later flush.
			HibernateUtil.batchSaveEntities(entities, hiberSession);
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while saving preference entities", e);
		}
		log.trace("<<saveUserPreferenceEntities()");
	}
	
	/**
	 * Merges template value entities in one batch.
	 */
	public void updateUserPreferenceTemplateValues(Collection<UserPreferenceTemplateValueEntity> entities, StorageContext context)
	throws BaseTeamsException
	{
	log.trace(">>updateUserPreferenceEntities()");
	try
	{
		Session hiberSession = context.getHibernateSession();
		// Merge copies the state onto session entities, so detached entities can be passed in.
		HibernateUtil.batchMergeEntities(entities, hiberSession);
	} catch (HibernateException e)
	{
		throw new BaseTeamsException("message.error.default",
				"error occured while updating preference entities", e);
	}
	log.trace("<<saveUserPreferenceEntities()");
}

	/**
	 * Wraps the template in a new entity, saves it and returns its generated id.
	 */
	public TeamsNumberIdentifier saveUserPreferenceTemplateEntity(UserPreferenceTemplate template, StorageContext context)
	throws BaseTeamsException
	{
		log.trace(">>saveUserPreferenceTemplate()");
		UserPreferenceTemplateEntity entity = new UserPreferenceTemplateEntity();
		entity.setTemplate(template);
		Session hiberSession = context.getHibernateSession();
		Long id = null;
		try
		{
			// The generated key is cast to Long, so the template entity's id must be a Long.
			id = (Long) hiberSession.save(entity);			
			// The flush sends the insert now, so database failures are caught here and wrapped.
			hiberSession.flush();
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while saving user preference template entities", e);
		}
		log.trace(">>saveUserPreferenceTemplate()");
		
		// If the save fails the method throws, so the id is never null here.
		return new TeamsNumberIdentifier(id);
	}

	/**
	 * Writes changes of an existing template entity.
	 */
	public void updateUserPreferenceTemplate(UserPreferenceTemplateEntity userPreferenceTemplateEntity, StorageContext context)
	throws BaseTeamsException
	{
		log.trace(">>updateUserPreferenceTemplateEntity()");
		Session hiberSession = context.getHibernateSession();		
		try
		{
			// update attaches the given entity to the session; the flush writes it now so failures
			// are wrapped here.
			hiberSession.update(userPreferenceTemplateEntity);
			hiberSession.flush();
		} catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
					"error occured while updating user preference template", e);
		}
		log.trace(">>updateUserPreferenceTemplateEntity()");
	}
}
