package com.eldanex.server.user.preference.entity;

import com.eldanex.cache.CacheConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.security.entity.UserGroupEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.TeamsUserEntity;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceDateRange;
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
import org.hibernate.criterion.Restrictions;

/**
 * This class is used to retrieve, update and store user preference entities
 */
public class UserPreferenceStorageManager {

	/** logger */
	private static final Log log = LogFactory
			.getLog(UserPreferenceStorageManager.class);

	/** single instance */
	private static final UserPreferenceStorageManager __INSTANCE = new UserPreferenceStorageManager();

	/** named query */
	private static final String USER_PREFERENCE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_GROUP_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_TEMPLATE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_VALUE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_VALUE_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_TEMPLATE_VALUE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_VALUE_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_BY_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_BY_GROUP_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_VALUE_BY_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_VALUE_BY_GROUP_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_BY_IDS_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_BY_IDS_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_VALUE_BY_IDS_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_VALUE_BY_IDS_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY";

	/** named query */
	private static final String USER_PREFERENCE_GROUP_BY_ID_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCE_GROUP_BY_ID_QUERY";
	
	/** named query */
	private static final String USER_PREFERENCES_TYPE_QUERY = UserPreferenceStorageManager.class
			.getName() + ".USER_PREFERENCES_TYPE_QUERY";
	
	/** named query */
	private static final String USER_PREFERENCE_DATE_RANGE_QUERY = UserPreferenceStorageManager.class
	.getName() + ".USER_PREFERENCE_DATE_RANGE_QUERY";
	
	public static final String PREFERENCE_TEMPLATE_ID = "preferenceTemplateId";
	
	public static final String USER_PREFERENCE_TEMPLATE_ID = "userPreferenceTemplateId";
	
	/**
	 * Users fall back to this template id when their assigned template is removed.
	 */
	public static final TeamsNumberIdentifier DEFAULT_PREFERENCE_TEMPLATE_ID = new TeamsNumberIdentifier(1l);


	/**
	 * constructor - private
	 */
	private UserPreferenceStorageManager() {

	}

	/**
	 * singleton accessor
	 * 
	 * @return single instance of this class
	 */
	public static final UserPreferenceStorageManager getInstance() {
		return __INSTANCE;
	}

	// ///////////////////////////////////////////////////////
	// ////////// Retriever methods
	// ///////////////////////////////////////////////////////
	/**
	 * Use this method to retrieve all user preferences. that are associated
	 * with a user.
	 * 
	 * @param userId
	 * @param context
	 *            storage context for the current request
	 * @return a map of {@link TeamsIdentifier} (preference id) to
	 *         {@link UserPreferenceValue} for a user.
	 */
	public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferences(
			UserIdentifier userId, StorageContext context)
			throws BaseTeamsException {

		log.trace(">> retrieveUserPreferences");

		Session hiberSession = context.getHibernateSession();

		List<UserPreferenceEntity> preferenceEntityList = null;
		List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = null;
		List<UserPreferenceValueEntity> preferenceValueEntityList = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValues = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValues = null;

		try {

			// named query
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_QUERY);
			}
			// execute
			preferenceEntityList = hiberSession.getNamedQuery(
					USER_PREFERENCE_QUERY).list();
			// Each list is flushed before the next query runs, so pending session changes are
			// written before the following reads.
			hiberSession.flush();
			if (log.isDebugEnabled()) {
				log.debug("Preferences list retrieved");
			}

			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_TEMPLATE_VALUE_QUERY);
			}
			Query queryTemplateVals = hiberSession
					.getNamedQuery(USER_PREFERENCE_TEMPLATE_VALUE_QUERY);
			queryTemplateVals.setString("userId", userId.getTeamsId());
			preferenceTemplateValueEntityList = queryTemplateVals.list();
			preferenceTemplateValues = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			hiberSession.flush();

			if (log.isDebugEnabled()) {
				log.debug("Preference template values retrieved");
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_VALUE_QUERY);
			}
			Query queryPrefVals = hiberSession
					.getNamedQuery(USER_PREFERENCE_VALUE_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			preferenceValueEntityList = queryPrefVals.list();
			preferenceValues = loadPreferenceValueEntityMap(preferenceValueEntityList);
			// Evicting the value entities detaches them from the session. Later changes to these
			// objects are then not written back on flush.
			for(UserPreferenceValueEntity userPrefEntity : preferenceValueEntityList) {
				hiberSession.evict(userPrefEntity);
			}
			if (log.isDebugEnabled()) {
				log.debug("Preference values retrieved");
			}

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences ", e);
		}

		Map<TeamsIdentifier, UserPreferenceValue> userPreferencesMap = loadPreferenceValuesForUser(
				preferenceValues, preferenceTemplateValues,
				preferenceEntityList);

		log.trace("<< retrieveUserPreferences");

		return userPreferencesMap;
	}

	/**
	 * User this method to retrieve all user preferences. that are associated
	 * with a user by preference group.
	 * 
	 * @param userId
	 * @param preferenceGroupId
	 * @param context
	 *            - storage context for the current request
	 * @return a map of {@link TeamsIdentifier} (preference id) to
	 *         {@link UserPreferenceValue} for a user by group.
	 */
	public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesGroup(
			UserIdentifier userId, TeamsIdentifier preferenceGroupId,
			StorageContext context) throws BaseTeamsException {

		log.trace(">> retrieveUserPreferencesGroup");

		Session hiberSession = context.getHibernateSession();

		List<UserPreferenceEntity> preferenceEntityList = null;
		List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = null;
		List<UserPreferenceValueEntity> preferenceValueEntityList = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValues = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValues = null;
		try {
			// retrieve preferences for a group
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_BY_GROUP_QUERY);
			}
			Query preferences = hiberSession
					.getNamedQuery(USER_PREFERENCE_BY_GROUP_QUERY);
			preferences.setString("prefGroupId",
					preferenceGroupId.getTeamsId());
			preferenceEntityList = preferences.list();
			if (log.isDebugEnabled()) {
				log.debug("Preferences by group retrieved");
			}
			hiberSession.flush();

			// retrieve preference template values for a group
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY);
			}
			Query queryTemplateVals = hiberSession
					.getNamedQuery(USER_PREFERENCE_TEMPLATE_VALUE_BY_GROUP_QUERY);
			queryTemplateVals.setString("userId", userId.getTeamsId());
			queryTemplateVals.setString("prefGroupId",
					preferenceGroupId.getTeamsId());
			preferenceTemplateValueEntityList = queryTemplateVals.list();
			if (log.isDebugEnabled()) {
				log.debug("Preference template values by group retrieved");
			}

			preferenceTemplateValues = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			hiberSession.flush();

			// retrieve user preference values for a group
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_VALUE_BY_GROUP_QUERY);
			}
			Query queryPrefVals = hiberSession
					.getNamedQuery(USER_PREFERENCE_VALUE_BY_GROUP_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			queryPrefVals.setString("prefGroupId",
					preferenceGroupId.getTeamsId());
			preferenceValueEntityList = queryPrefVals.list();
			if (log.isDebugEnabled()) {
				log.debug("Preference values by group retrieved");
			}
			preferenceValues = loadPreferenceValueEntityMap(preferenceValueEntityList);
			hiberSession.flush();

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences", e);
		}

		Map<TeamsIdentifier, UserPreferenceValue> userPreferences = loadPreferenceValuesForUser(
				preferenceValues, preferenceTemplateValues,
				preferenceEntityList);

		log.debug("Preferences list retrieved.");
		log.trace("<< retrieveUserPreferencesGroup");

		return userPreferences;
	}

	/**
	 * Use this method to retrieve all user preferences. that are associated
	 * with a user by preference id.
	 * 
	 * @param userId
	 * @param preferenceIdList
	 * @param context
	 *            - storage context for the current request
	 * @return a map of {@link TeamsIdentifier} (preference id) to
	 *         {@link UserPreferenceValue} for a user by preference id.
	 */
	public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesById(
			UserIdentifier userId, List<TeamsIdentifier> preferenceIdList,
			StorageContext context) throws BaseTeamsException {

		log.trace(">> retrieveUserPreferencesById");

		Session hiberSession = context.getHibernateSession();

		List<UserPreferenceEntity> preferenceEntityList = null;
		List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = null;
		List<UserPreferenceValueEntity> preferenceValueEntityList = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValues = null;
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValues = null;

		try {
			// retrieve preferences by their ids
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_BY_IDS_QUERY);
			}
			Query preferencesQuery = hiberSession
					.getNamedQuery(USER_PREFERENCE_BY_IDS_QUERY);
			preferencesQuery.setParameterList("prefIdList",
					preferenceIdList);
			preferenceEntityList = preferencesQuery.list();
			if (log.isDebugEnabled()) {
				log
						.debug("Preferences by id retrieved");
			}
			hiberSession.flush();
			log.debug("Preferences list retrieved.");

			// retrieve preference template values for list of preference ids
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY);
			}
			Query templateValsQuery = hiberSession
					.getNamedQuery(USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY);
			templateValsQuery.setString("userId", userId.getTeamsId());
			templateValsQuery.setParameterList("prefIdList",
					preferenceIdList);
			preferenceTemplateValueEntityList = templateValsQuery.list();

			if (log.isDebugEnabled()) {
				log.debug("Preference template values by id retrieved");
			}
			preferenceTemplateValues = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			hiberSession.flush();

			// retrieve user preference values for a list of preference ids
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_VALUE_BY_IDS_QUERY);
			}
			Query prefValsQuery = hiberSession
					.getNamedQuery(USER_PREFERENCE_VALUE_BY_IDS_QUERY);
			prefValsQuery.setString("userId", userId.getTeamsId());
			prefValsQuery.setParameterList("prefIdList", preferenceIdList);
			preferenceValueEntityList = prefValsQuery.list();
			if (log.isDebugEnabled()) {
				log.debug("Preference values by id retrieved");
			}

			preferenceValues = loadPreferenceValueEntityMap(preferenceValueEntityList);
			hiberSession.flush();

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences", e);
		}

		Map<TeamsIdentifier, UserPreferenceValue> userPreferences = loadPreferenceValuesForUser(
				preferenceValues, preferenceTemplateValues,
				preferenceEntityList);
		log.trace("<< retrieveUserPreferencesById");

		return userPreferences;
	}

	// ///////////////////////////////////////////////////////
	// ////////// Saver methods
	// ///////////////////////////////////////////////////////

	/**
	 * Save a users preferences.
	 * 
	 * @param userId
	 * @param preferences
	 *            a map of {@link TeamsIdentifier} (prefrence id) to
	 *            {@link UserPreferenceValue} of user preferences
	 * @param context
	 *            storage context for the current request
	 */
	public void setUserPreferences(UserIdentifier userId,
			Map<TeamsIdentifier, UserPreferenceValue> preferences,
			StorageContext context) throws BaseTeamsException {

		// An empty map does nothing. This also keeps an empty list out of the IN-style prefIdList
		// parameter.
		if (!preferences.isEmpty()) {
			Session hiberSession = context.getHibernateSession();
			Set<TeamsIdentifier> preferenceIdList = new HashSet<TeamsIdentifier>(preferences.keySet());

			try {
				if (log.isDebugEnabled()) {
					log.debug("Executing hibernate named query "
							+ USER_PREFERENCE_VALUE_BY_IDS_QUERY + " "
							+ "UserId: " + userId.getTeamsId() + " "
							+ "PrefIdList: " + preferenceIdList);
				}
				Query prefValsQuery = hiberSession
						.getNamedQuery(USER_PREFERENCE_VALUE_BY_IDS_QUERY);
				prefValsQuery.setString("userId", userId.getTeamsId());
				prefValsQuery.setParameterList("prefIdList",
						preferenceIdList);
				List<UserPreferenceValueEntity> preferenceValueEntityList = prefValsQuery
						.list();

				if (log.isDebugEnabled()) {
					log.debug("setUserPreferences - "
							+ "Preference values retrieved");
				}
				for (UserPreferenceValueEntity valueEntity : preferenceValueEntityList) {
					// Each matched id is removed from the copy of the key set so that what remains
					// afterwards is exactly the ids with no stored row. The caller's preferences
					// map is left as given.
					if (preferenceIdList.contains(valueEntity.getPrefId())) {
						valueEntity.setUserPreferenceValue(preferences
								.get(valueEntity.getPrefId()));
						preferenceIdList.remove(valueEntity.getPrefId());
					}
				}

				HibernateUtil.batchUpdateEntities(preferenceValueEntityList,
						hiberSession);
				hiberSession.flush();

				if (log.isDebugEnabled()) {
					log.debug("setUserPreferences - "
							+ "Preference values updated");
				}
				// Only ids with no existing row reach here, so new entities are inserted rather
				// than updated. For example, ids {A, B, C} where only A has a stored row leave {B,
				// C} to be saved.
				if (preferenceIdList != null && preferenceIdList.size() > 0) {
					List<UserPreferenceValueEntity> newPreferenceValueEntities = new ArrayList<UserPreferenceValueEntity>(
							preferenceIdList.size());
					for (TeamsIdentifier preferenceId : preferenceIdList) {
						UserPreferenceValueEntity preferenceValueEntity = new UserPreferenceValueEntity(
								preferenceId, userId.getTeamsId(), preferences
										.get(preferenceId));
						newPreferenceValueEntities.add(preferenceValueEntity);
					}
					HibernateUtil.batchSaveEntities(
							newPreferenceValueEntities, hiberSession);
					if (log.isDebugEnabled()) {
						log.debug("setUserPreferences - "
								+ "Preference values saved");
					}
				}
			}
			
			catch (HibernateException e) {
				BaseTeamsException bte = new BaseTeamsException(
						"message.error.userpreference.unable-to-set-values",
						"error occured while saving the preferences", e);
				bte.setErrorCode(ErrorCode.PREFERENCES.UNABLE_TO_SET_USER_PREFERENCE_VALUES);
				throw bte;
			} catch (BaseTeamsException bte) {
				// Value-too-long failures from SQL Server or Oracle are recognised by the cause
				// message text and reported as DATABASE_FIELD_LENGTH_EXCEEDED. Any other failure
				// is reported as UNABLE_TO_SET_USER_PREFERENCE_VALUES.
				if(bte.getCause() != null 
						&& bte.getCause().getMessage() != null 
						&& (bte.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated") || (bte.getCause().getMessage().contains("ORA-12899: value too large for column"))))
				{
					BaseTeamsException bt = new BaseTeamsException(
							"message.error.userpreference.database-field-exceeded",  "Unable to set one or more preferences: "+ bte, bte);
					bt.setErrorCode(ErrorCode.PREFERENCES.DATABASE_FIELD_LENGTH_EXCEEDED);
					throw bt;
				}
				else
				{
					BaseTeamsException bt = new BaseTeamsException(
							"message.error.userpreference.unable-to-set-values",
							"error occured while saving the preferences", bte);
					bt.setErrorCode(ErrorCode.PREFERENCES.UNABLE_TO_SET_USER_PREFERENCE_VALUES);
					throw bt;
				}
			}
		}
	}

	/**
	 * Use this method to retrieve preferences details.
	 * 
	 * @param context
	 *            storage context for the current request
	 * @return List of UserPreferenceEntity
	 */
	public List<UserPreferenceEntity> getUserPreferenceDetails(
			StorageContext context) throws BaseTeamsException {

		log.trace(">> getUserPreferenceDetails");

		Session hiberSession = context.getHibernateSession();

		List<UserPreferenceEntity> preferenceEntityList = null;

		try {
			// retrieve preference details
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_QUERY);
			}
			preferenceEntityList = hiberSession.getNamedQuery(
					USER_PREFERENCE_QUERY).list();

			if (log.isDebugEnabled()) {
				log.debug("Preference details retrieved");
			}

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences details", e);
		}

		log.trace("<< getUserPreferenceDetails");

		return preferenceEntityList;
	}

	/**
	 * Use this method to retrieve preferences details by preference id.
	 * 
	 * @param preferenceIdList
	 *            - list of preference ids to retrieve
	 * @param context
	 *            - storage context for the current request
	 * @return list of UserPreferenceEntity
	 */
	public List<UserPreferenceEntity> getUserPreferenceDetailsById(
			List<TeamsIdentifier> preferenceIdList, StorageContext context)
			throws BaseTeamsException {

		log.trace("<< getUserPreferenceDetailsById");

		Session hiberSession = context.getHibernateSession();

		List<UserPreferenceEntity> preferenceEntityList = null;

		try {
			// retrieve preference details by their ids
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_BY_IDS_QUERY);
			}
			Query preferences = hiberSession
					.getNamedQuery(USER_PREFERENCE_BY_IDS_QUERY);
			preferences.setParameterList("prefIdList", preferenceIdList);
			preferenceEntityList = preferences.list();
			if (log.isDebugEnabled()) {
				log.debug("Preference details by id retrieved");
			}

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preferences details", e);
		}

		log.trace(">> getUserPreferenceDetailsById");

		return preferenceEntityList;
	}

	/**
	 * Use this method to retrieve preference groups by details.
	 * 
	 * @param context
	 * @return List of UserPreferenceGroupEntity
	 */
	public List<UserPreferenceGroupEntity> getUserPreferenceGroupDetails(
			StorageContext context) throws BaseTeamsException {

		log.trace("<< getUserPreferenceGroupDetails");

		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceGroupEntity> preferenceGroupEntityList = null;

		try {

			// retrieve preference group details
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_GROUP_QUERY);
			}
			preferenceGroupEntityList = hiberSession.getNamedQuery(
					USER_PREFERENCE_GROUP_QUERY).list();

			if (log.isDebugEnabled()) {
				log.debug("Preference group details retrieved");
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference groups details", e);
		}

		log.trace(">> getUserPreferenceGroupDetails");

		return preferenceGroupEntityList;
	}

	/**
	 * Use this mehthod to retrieve preference group details by group id.
	 * 
	 * @param preferenceGroupIdList
	 *            - list of preference group ids to retrieve
	 * @param context
	 * @return List of UserPreferenceGroupEntity
	 */
	public List<UserPreferenceGroupEntity> getUserPreferenceGroupDetailsById(
			List<TeamsIdentifier> preferenceGroupIdList, StorageContext context)
			throws BaseTeamsException {
		log.trace("<< getUserPreferenceGroupDetailsById");

		Session hiberSession = context.getHibernateSession();
		List<UserPreferenceGroupEntity> preferenceGroupEntityList = null;

		try {

			// retrieve preference group details by group ids
			if (log.isDebugEnabled()) {
				log.debug("Executing hibernate named query "
						+ USER_PREFERENCE_GROUP_BY_ID_QUERY);
			}
			Query preferenceGroups = hiberSession
					.getNamedQuery(USER_PREFERENCE_GROUP_BY_ID_QUERY);
			preferenceGroups.setParameterList("prefGroupIdList",
					preferenceGroupIdList);
			preferenceGroupEntityList = preferenceGroups.list();

			if (log.isDebugEnabled()) {
				log.debug("Preference group details by id retrieved");
			}

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference groups details", e);
		}

		log.trace(">> getUserPreferenceGroupDetailsById");

		return preferenceGroupEntityList;
	}

	/**
	 * Use this method to remove the user preference values for the given
	 * preference ids and user.
	 * 
	 * @param userId
	 *            - the id of the user to remove preferences for
	 * @param preferenceIdList
	 *            - list of preference ids to remove
	 * @param context
	 *            - storage context for the current request
	 * @return a list of preference IDs that were not removed 
	 * @throws BaseTeamsException
	 *             if an error occurs
	 */
	public List<TeamsIdentifier> removeUserPreferenceValuesById(
			UserIdentifier userId, List<TeamsIdentifier> preferenceIdList,
			StorageContext context) throws BaseTeamsException {
		
		log.trace("<< removeUserPreferenceValuesById");
		List<TeamsIdentifier> notRemovedList = new ArrayList<TeamsIdentifier>();
		// An empty id list returns an empty list without querying.
		if (!preferenceIdList.isEmpty()) {

			Session hiberSession = context.getHibernateSession();

			Query queryPrefVals = hiberSession
					.getNamedQuery(USER_PREFERENCE_VALUE_BY_IDS_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			queryPrefVals.setParameterList("prefIdList", preferenceIdList);
			List<UserPreferenceValueEntity> preferenceValueEntityList = queryPrefVals
					.list();

			Map<TeamsIdentifier,UserPreferenceValue> prefMap = loadPreferenceValueEntityMap(preferenceValueEntityList);
			
			if(prefMap != null) {
				try {

					for (UserPreferenceValueEntity prefValueEntity : preferenceValueEntityList) {
						TeamsIdentifier prefId = prefValueEntity.getPrefId();
						// prefMap is built from the same entity list, so every id is found here;
						// notRemovedList stays empty and every matching row is deleted.
						if(!prefMap.keySet().contains(prefId)) {
							notRemovedList.add(prefId);
						}
						else {
							hiberSession.delete(prefValueEntity);
						}
					}
				} catch (HibernateException e) {
					throw new BaseTeamsException(
							"message.error.userpreference.unable-to-set-preference",
							"Error occured while removing user preference value", e);
				}
			}
		}
		
		log.trace(">> removeUserPreferenceValuesById");
		
		return notRemovedList;
	}
	
	
	/**
	 * Use this method to remove the user preference template values for the given
	 * preference ids and user.
	 * 
	 * @param userId
	 *            - the id of the user to remove preference template values for
	 * @param preferenceIdList
	 *            - list of preference ids to remove
	 * @param context
	 *            - storage context for the current request
	 * @return a list of preference IDs that were not removed 
	 * @throws BaseTeamsException
	 *             if an error occurs
	 */
	public List<TeamsIdentifier> removeUserPreferenceTemplateValuesById(
			UserIdentifier userId, List<TeamsIdentifier> preferenceIdList,
			StorageContext context) throws BaseTeamsException {
		
		log.trace("<< removeUserPreferenceTemplateValuesById");
		List<TeamsIdentifier> notRemovedList = new ArrayList<TeamsIdentifier>();
		// An empty id list returns an empty list without querying.
		if (!preferenceIdList.isEmpty()) {

			Session hiberSession = context.getHibernateSession();

			Query queryPrefVals = hiberSession
					.getNamedQuery(USER_PREFERENCE_TEMPLATE_VALUE_BY_IDS_QUERY);
			queryPrefVals.setString("userId", userId.getTeamsId());
			queryPrefVals.setParameterList("prefIdList", preferenceIdList);
			List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList = queryPrefVals
					.list();

			
			Map<TeamsIdentifier,UserPreferenceValue> prefMap = loadPreferenceTemplateValueEntityMap(preferenceTemplateValueEntityList);
			
			if(prefMap != null) {
				try {

					for (UserPreferenceTemplateValueEntity prefTemplateValueEntity : preferenceTemplateValueEntityList) {
						TeamsIdentifier prefId = prefTemplateValueEntity.getPrefId();
						// prefMap is built from the same entity list, so every id is found here
						// and every matching template value row is deleted.
						if(!prefMap.keySet().contains(prefId)) {
							notRemovedList.add(prefId);
						}
						else {
							hiberSession.delete(prefTemplateValueEntity);
						}
					}
				} catch (HibernateException e) {
					throw new BaseTeamsException(
							"message.error.userpreference.unable-to-set-preference",
							"Error occured while removing user preference template value", e);
				}
			}
		}
		
		log.trace(">> removeUserPreferenceTemplateValuesById");
		
		return notRemovedList;
	}
	
	/**
	 * This method will return the list of user preference types.
	 * 
	 * @param context - The storage context for the current request.
	 * @return List of all user preference type entities, of empty List if none exist.
	 * @throws BaseTeamsException -If an error occurs.
	 */
	public List<UserPreferenceTypeEntity> getUserPreferenceTypes(
			StorageContext context) throws BaseTeamsException {
		log.trace(">>getUserPreferenceTypes");

		List<UserPreferenceTypeEntity> userPreferenceTypeEntities;

		try{
			Session hiberSession = context.getHibernateSession();
			Query preferenceTypes = hiberSession.getNamedQuery(USER_PREFERENCES_TYPE_QUERY);
			userPreferenceTypeEntities = preferenceTypes.list();
			hiberSession.flush();
		} catch(HibernateException e){
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference type", e);
		}


		log.trace("<<getUserPreferenceTypes");

		return userPreferenceTypeEntities;

	}

	
	/**
	 * Returns the user preference template object for the given name.
	 * 
	 * @param name - The name of the user preference template to be retrieved.
	 * @param context - The storage context for the current request.
	 * @return UserPrefereceTemplateEntity - The user preference template entity for the given name.
	 * 		   Will return null if no user preference template is found.
	 * @throws BaseTeamsException If an error occurs.
	 */
	public UserPreferenceTemplateEntity getUserPreferenceTemplateByName(String name,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>getUserPreferenceTemplateByName");

		List<UserPreferenceTemplateEntity> entities = new ArrayList<UserPreferenceTemplateEntity>();

		try{
			Session hiberSession = context.getHibernateSession();
			Criteria cr = hiberSession.createCriteria(UserPreferenceTemplateEntity.class);
			cr.add(Restrictions.eq("template.name", name));
			entities = cr.list();
		} catch(HibernateException e){
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference template", e);
		}

		log.trace("<<getUserPreferenceTemplateByName");

		// Only the first match is returned when several templates share a name; no match gives
		// null.
		return entities != null && entities.size() > 0 ? entities.get(0) : null;

	}

	/**
	 * This method will return the list of user preference templates.
	 * 
	 * @param context - The storage context for the current request.
	 * @return List of all user preference template entities, of empty List if none exist.
	 * @throws BaseTeamsException -If an error occurs.
	 */
	public List<UserPreferenceTemplateEntity> getAllUserPreferenceTemplates(
			StorageContext context) throws BaseTeamsException {
		log.trace(">>getAllUserPreferenceTemplates");

		List<UserPreferenceTemplateEntity> entities = new ArrayList<UserPreferenceTemplateEntity>();

		try{
			Session hiberSession = context.getHibernateSession();
			Criteria cr = hiberSession.createCriteria(UserPreferenceTemplateEntity.class);
			entities = cr.list();
		}catch(HibernateException he)
		{
			BaseTeamsException bte = new  BaseTeamsException("message.error.userpreference.template-retrieval-failed",
					"An error occurred while retrieving the preference templates.", he);
			bte.setErrorCode(ErrorCode.PREFERENCES.RETRIEVAL_FAILED);
			throw bte;
		}

		log.trace("<<getAllUserPreferenceTemplates");

		return entities;

	}

	/**
	 * Use this method to remove the preference template.
	 * @param userPreferenceTemplateId - The ID of the preference template to be removed.
	 * @param context - The storage context for the current request
	 * @return true - If the item is successfully removed, false otherwise.
	 * @throws BaseTeamsException
	 */
	public boolean removeUserPreferenceTemplate(Long userPreferenceTemplateId, StorageContext context)
	throws BaseTeamsException {
		log.trace(">>removeUserPreferenceTemplate");

		boolean isUserPreferenceTemplateDeleted = false;

		try {
			Session hibernateSession = context.getHibernateSession();
			UserPreferenceTemplateEntity entity = hibernateSession.get(UserPreferenceTemplateEntity.class,
					userPreferenceTemplateId);

			// An unknown id raises INVALID_USER_PREFERENCE_TEMPLATE rather than returning false.
			// The method therefore returns true or throws.
			if(entity == null) {
				BaseTeamsException bte = new BaseTeamsException(
						"message.error.userpreference.unable-to-retrieve-template",
							"Unable to retrieve preference template to delete. Please contact your System Administrator for help.");
				bte.setErrorCode(ErrorCode.PREFERENCES.INVALID_USER_PREFERENCE_TEMPLATE);
				throw bte;
			}

			// get a list of users with the template id and update that to default value
			Criteria teamsUserCriteria = hibernateSession
			.createCriteria(TeamsUserEntity.class);
			teamsUserCriteria.add(Restrictions.eq("userPreferenceTemplateId", new TeamsNumberIdentifier(userPreferenceTemplateId)));
			List<TeamsUserEntity> teamUsers = teamsUserCriteria.list();
			log.debug("Updating users with default preference template id");
			ArrayList<String> userIdList = new ArrayList<String>();
			if (teamUsers != null && teamUsers.size() > 0) {
				for (TeamsUserEntity userEntity : teamUsers) {
					userEntity.setUserPreferenceTemplateId(DEFAULT_PREFERENCE_TEMPLATE_ID);
					userIdList.add(userEntity.getUserId());
				}
				HibernateUtil.batchUpdateEntities(teamUsers, hibernateSession);
			}		

			CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER,
					"USER_PREFERENCE_DATA", userIdList);

			// get a list of user groups with the template id and update that to null
			Criteria userGroupCriteria = hibernateSession
			.createCriteria(UserGroupEntity.class);
			userGroupCriteria.add(Restrictions.eq("preferenceTemplateId", new TeamsNumberIdentifier(userPreferenceTemplateId)));
			List<UserGroupEntity> userGroups = userGroupCriteria.list();

			log.debug("Updating user groups with null");
			if (userGroups != null && userGroups.size() > 0) {
				for (UserGroupEntity userGroupEntity : userGroups) {
					userGroupEntity.setPreferenceTemplateId(null);
				}
				HibernateUtil.batchUpdateEntities(userGroups, hibernateSession);
			}	
			
			// The template row is deleted only after users and groups no longer refer to it.
			hibernateSession.delete(entity);
			hibernateSession.flush();
			log.debug("Deleted user preference template successfully");
			// The bulk HQL update bypasses the session cache and sets any user rows still on this
			// template id to 1. It catches rows the criteria update above did not reach.
			Query updateQ = hibernateSession.createQuery("update com.eldanex.server.user.entity.TeamsUserEntity set userPreferenceTemplateId = :setValue where userPreferenceTemplateId = :userPreferenceTemplateId");
			updateQ.setParameter("userPreferenceTemplateId", new TeamsNumberIdentifier(userPreferenceTemplateId));
			updateQ.setParameter("setValue", new TeamsNumberIdentifier(new Long(1)));
			updateQ.executeUpdate();
			hibernateSession.flush();
			isUserPreferenceTemplateDeleted = true;
			
		}
		catch(HibernateException he)
		{
			BaseTeamsException bte = new  BaseTeamsException("message.error.userpreference.template-removal-failed",
						"Error occurred attempting to remove user preference template", he);
			bte.setErrorCode(ErrorCode.PREFERENCES.REMOVAL_FAILED);
			throw bte;
		}
	
		log.trace("<<removeUserPreferenceTemplate");

		return isUserPreferenceTemplateDeleted;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// private UTILITY methods
	// /////////////////////////////////////////////////////////////////////////////////////
	/**
	 * takes an list of user preference entities and converts them to a map of
	 * UserPreferenceValue
	 * 
	 * @param preferenceTemplateValueEntityList
	 * @return
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> loadPreferenceTemplateValueEntityMap(
			List<UserPreferenceTemplateValueEntity> preferenceTemplateValueEntityList)
			throws BaseTeamsException {
		Map<TeamsIdentifier, UserPreferenceValue> preferenceTemplateValueMap = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		for (UserPreferenceTemplateValueEntity valueEntity : preferenceTemplateValueEntityList) {
			preferenceTemplateValueMap.put(valueEntity.getPrefId(), valueEntity
					.getUserPreferenceValue());
		}

		return preferenceTemplateValueMap;
	}

	/**
	 * Takes a list of UserPreferenceValueEntity and converts it to a map of
	 * {@link TeamsIdentifier} (preference id) to {@link UserPreferenceValue}
	 * 
	 * @param preferenceValueEntityList
	 * @return
	 * @throws BaseTeamsException
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> loadPreferenceValueEntityMap(
			List<UserPreferenceValueEntity> preferenceValueEntityList)
			throws BaseTeamsException {
		Map<TeamsIdentifier, UserPreferenceValue> preferenceValueMap = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		for (UserPreferenceValueEntity valueEntity : preferenceValueEntityList) {
			preferenceValueMap.put(valueEntity.getPrefId(), valueEntity
					.getUserPreferenceValue());
		}
		return preferenceValueMap;
	}

	/**
	 * This method takes a map of user preference values and a map of
	 * preferences template values and loads missing values into user preference
	 * map from the list of preference entities provided
	 * 
	 * @param prefValues
	 * @param prefTemplateValues
	 * @param userPreferenceEntity
	 * @return a map of user preference values for a user
	 * @throws BaseTeamsException
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> loadPreferenceValuesForUser(
			Map<TeamsIdentifier, UserPreferenceValue> prefValues,
			Map<TeamsIdentifier, UserPreferenceValue> prefTemplateValues,
			List<UserPreferenceEntity> userPreferenceEntity)
			throws BaseTeamsException {

		// The returned map is the prefValues map passed in, filled in place. Preferences present
		// only in prefValues or prefTemplateValues but not in userPreferenceEntity pass through
		// untouched.
		for (UserPreferenceEntity prefEntity : userPreferenceEntity) {
			TeamsIdentifier prefId = prefEntity.getPrefId();
			// A preference with no user value falls back to its template value; a value the user
			// set is never overwritten. A preference with neither aborts the whole retrieval with
			// NO_USER_PREFERENCE_VALUES_FOUND, so one missing row fails every preference in the
			// call.
			if (prefTemplateValues.containsKey(prefId)
					&& !prefValues.containsKey(prefId)) {
				prefValues.put(prefId, prefTemplateValues.get(prefId));
			}
			else if (!prefValues.containsKey(prefId)
					&& !prefTemplateValues.containsKey(prefId)) {
				BaseTeamsException bte = new BaseTeamsException(
						"message.error.userpreference.unable-to-retrieve-preference",
						"The user preferences could not be retrieved because a value is missing for: "
								+ prefId.asString());
				bte.setErrorCode(ErrorCode.PREFERENCES.NO_USER_PREFERENCE_VALUES_FOUND);
				throw bte;
			}

		}

		return prefValues;

	}

	/**
	 * method to retrieve all preference templates
	 * 
	 * @param context
	 * @return list of user preference templates
	 * @throws BaseTeamsException
	 */
	public List<UserPreferenceTemplateEntity> retrievePreferenceTemplates(
			StorageContext context) throws BaseTeamsException {

		log.trace(">>retrievePreferenceTemplates()");

		List<UserPreferenceTemplateEntity> templateEntities = null;
		try {
			Session hiberSession = context.getHibernateSession();
			Query preferenceTypes = hiberSession
					.getNamedQuery(USER_PREFERENCE_TEMPLATE_QUERY);
			templateEntities = preferenceTypes.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while retrieving the preference templates", e);
		}

		log.trace("<<retrievePreferenceTemplates()");

		return templateEntities;
	}

	/**
	 * save user preference entities
	 * 
	 * @param entities
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void saveUserPreferenceEntities(
			Collection<UserPreferenceTemplateValueEntity> entities,
			StorageContext context) throws BaseTeamsException {

		log.trace(">>saveUserPreferenceEntities()");
		try {
			Session hiberSession = context.getHibernateSession();
			HibernateUtil.batchSaveEntities(entities, hiberSession);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while saving preference entities", e);
		}
		log.trace("<<saveUserPreferenceEntities()");
	}

	/**
	 * update user preference entities
	 * 
	 * @param entities
	 * @param context
	 * @throws BaseTeamsException
	 */

	public void updateUserPreferenceTemplateValues(
			Collection<UserPreferenceTemplateValueEntity> entities,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>updateUserPreferenceEntities()");
		try {
			Session hiberSession = context.getHibernateSession();
			HibernateUtil.batchMergeEntities(entities, hiberSession);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while updating preference entities", e);
		}
		log.trace("<<saveUserPreferenceEntities()");
	}

	/**
	 * saves a user preference template
	 * 
	 * @param template
	 * @param context
	 * @return the identifier for the new preference template.
	 * @throws BaseTeamsException
	 */
	public TeamsNumberIdentifier saveUserPreferenceTemplateEntity(
			UserPreferenceTemplate template, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>saveUserPreferenceTemplate()");

		UserPreferenceTemplateEntity entity = new UserPreferenceTemplateEntity();

		entity.setTemplate(template);
		Session hiberSession = context.getHibernateSession();
		Long id = null;
		try {
			// The generated identifier is cast to Long, so the mapping must generate a Long key.
			id = (Long) hiberSession.save(entity);
			hiberSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default",
					"error occured while saving user preference template entities", e);
		}
		log.trace(">>saveUserPreferenceTemplate()");
		return new TeamsNumberIdentifier(id);
	}

	/**
	 * Updates the user preference template entity.
	 * 
	 * @param userPreferenceTemplateEntity
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updateUserPreferenceTemplate(
			UserPreferenceTemplateEntity userPreferenceTemplateEntity,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>updateUserPreferenceTemplateEntity()");

		Session hiberSession = context.getHibernateSession();
		try {
			hiberSession.update(userPreferenceTemplateEntity);
			hiberSession.flush();
		} catch (HibernateException e) {
			BaseTeamsException bte = new BaseTeamsException("message.error.userpreference.template-updating-failed",
					"error occurred while updating user preference template", e);
			bte.setErrorCode(ErrorCode.PREFERENCES.UPDATE_FAILED);
			throw bte;
		}

		log.trace(">>updateUserPreferenceTemplateEntity()");
	}

	public UserPreferenceTemplateEntity getUserPreferenceTemplateById(
			Long userPreferenceTemplateId, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>getUserPreferenceTemplateById");

		UserPreferenceTemplateEntity entity = null;

		try{
			Session hibernateSession = context.getHibernateSession();
			entity = hibernateSession
					.get(UserPreferenceTemplateEntity.class,
							userPreferenceTemplateId);
			// A missing template is an error here, unlike getUserPreferenceTemplateByName, which
			// returns null.
			if(entity == null)
			{
				BaseTeamsException bte = new BaseTeamsException("message.error.no.userpreference.template-found", 
						"No user preference template is found for given template id:" + userPreferenceTemplateId);
				bte.setErrorCode(ErrorCode.PREFERENCES.INVALID_USER_PREFERENCE_TEMPLATE);
				throw bte;
			}
		}catch(HibernateException e)
		{
			BaseTeamsException bte = new BaseTeamsException("message.error.userpreference.template-retrieval-failed", 
					"Unable to retrieve preference template by id.", e);
			bte.setErrorCode(ErrorCode.PREFERENCES.RETRIEVAL_FAILED);
			throw bte;
		}
		log.trace("<<getUserPreferenceTemplateById");

		return entity;
	}
	
	/**
	 * retrieves the list of user preference date ranges.
	 * @param context
	 * @return List of UserPreferenceDateRange
	 * @throws BaseTeamsException
	 */
	public List<UserPreferenceDateRange> retrievePreferenceDateRanges ( StorageContext context ) 
	throws BaseTeamsException
	{
		log.trace(">> retrievePreferenceDateRanges()");
		
		List<UserPreferenceDateRangeEntity> dateRangeEntities = null;
		try 
		{
			Session hiberSession = context.getHibernateSession();
			Query query = hiberSession.getNamedQuery(USER_PREFERENCE_DATE_RANGE_QUERY);
			dateRangeEntities = query.list();
		} 
		catch (HibernateException e) 
		{
			throw new BaseTeamsException("message.error.common.database.error",
					"error occured while retrieving the preference date ranges", e);
		}

		List<UserPreferenceDateRange> dateRangeList = new ArrayList<UserPreferenceDateRange>(); 
		// A null result from the query yields an empty list, never null.
		if( dateRangeEntities != null )
		{
			for ( UserPreferenceDateRangeEntity entity : dateRangeEntities )
			{
				dateRangeList.add(entity.getUserPreferenceDateRange());
			}
		}
		
		log.trace("<< retrievePreferenceDateRanges()");
		
		return dateRangeList;
	}

}
