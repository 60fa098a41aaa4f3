/*
 * Stores and reads announcements and the three-level system settings hierarchy (configuration
 * groups, the components under them, and the setting rows under each component) through Hibernate
 * named queries and session calls. Every public method gets the Hibernate session from the
 * StorageContext passed in, runs a named query or a save, update, merge or delete, and turns any
 * HibernateException into a BaseTeamsException with the common database error key. Setting rows
 * read for lookup are converted to PrefData values keyed by PrefDataId through constructPrefData.
 * Changing a group's or component's enabled flag is pushed down to the levels below it. Deletes
 * are refused when a read-only item is involved.
 */
package com.eldanex.server.system.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.system.Announcement;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemSettingComponent;
import com.eldanex.system.SystemSettingConfigurationGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Provides for accessing SystemStorage
 * 
 * 
 */
public class SystemStorageManager
{
	/**
	 * Shared logger. Most methods log entry and exit at debug level; the delete methods use trace
	 * for entry and exit.
	 */
	private static Log log = LogFactory.getLog(SystemStorageManager.class);
	
	// Queries
	private static final String RETRIEVE_ANNOUNCEMENTS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_ANNOUNCEMENTS";
	/**
	 * These constants are names of Hibernate named queries, and the query text is defined with the
	 * mapping under the same name. The string value must match that definition exactly, or
	 * getNamedQuery fails at run time.
	 */
	private static final String DELETE_ANNOUNCEMENT = "com.eldanex.server.system.entity.SystemStorageManager.DELETE_ANNOUNCEMENT";
	private static final String RETRIEVE_SYSTEM_SETTING = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_SYSTEM_SETTING";
	private static final String RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT";
	private static final String RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT_BY_ID = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT_BY_ID";
	private static final String RETRIEVE_PUBLIC_SYSTEM_SETTINGS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_PUBLIC_SYSTEM_SETTINGS";
	private static final String RETRIEVE_CACHEABLE_SYSTEM_SETTINGS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_CACHEABLE_SYSTEM_SETTINGS";
	private static final String RETRIEVE_ALL_SYSTEM_SETTING_GROUPS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_ALL_SYSTEM_SETTING_GROUPS";
	private static final String RETRIEVE_SYSTEM_SETTING_GROUP_DETAILS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_SYSTEM_SETTING_GROUP_DETAILS";
	private static final String RETRIEVE_ALL_COMPONENTS_UNDER_GROUP = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_ALL_COMPONENTS_UNDER_GROUP";
	private static final String UPDATE_SYSTEM_COMPONENTS_ISENABLED_FLAG = "com.eldanex.server.system.entity.SystemStorageManager.UPDATE_SYSTEM_COMPONENTS_ISENABLED_FLAG";
	private static final String UPDATE_SYSTEM_SETTINGS_ISENABLED_FLAG = "com.eldanex.server.system.entity.SystemStorageManager.UPDATE_SYSTEM_SETTINGS_ISENABLED_FLAG";
	private static final String RETRIEVE_SYSTEM_SETTING_COMPONENT_DETAILS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_SYSTEM_SETTING_COMPONENT_DETAILS";
	/**
	 * There is one search query per database dialect; searchSystemSettings picks one of them from
	 * DatabaseConfiguration.DB_TYPE.
	 */
	private static final String SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_ORACLE = "com.eldanex.server.system.entity.SystemStorageManager.SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_ORACLE";
	private static final String SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_POSTGRES = "com.eldanex.server.system.entity.SystemStorageManager.SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_POSTGRES";
	private static final String SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_HANA = "com.eldanex.server.system.entity.SystemStorageManager.SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_HANA";
	private static final String SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_SQLSERVER = "com.eldanex.server.system.entity.SystemStorageManager.SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_SQLSERVER";
	
	/**
	 * Name of the database sequence that supplies ids for new announcements. It is read over the
	 * context's JDBC connection, not through Hibernate.
	 */
	private static final String SYS_SEQUENCE = "sys_seq";
	
	/**
	 * Constructor
	 */
	protected SystemStorageManager()
	{
		// do nothing
	}

	/**
	 * The static loader for the SystemStorageManager
	 */
	protected static class LazyHolder
	{
		/**
		 * Holder idiom: the JVM initializes LazyHolder on the first getInstance call, so the
		 * instance is created once and thread-safely without locking. The class has no instance
		 * fields, so all per-call state lives in the StorageContext argument.
		 */
		private static final SystemStorageManager INSTANCE = new SystemStorageManager();
	}

	/**
	 * Returns the SystemStorageManager singleton
	 * 
	 * @return
	 */
	public static SystemStorageManager getInstance()
	{
		// The first call triggers LazyHolder's class initialization; later calls return the same
		// object.
		return LazyHolder.INSTANCE;
	}

	/**
	 * Returns a <code>List</code> containing all <code>Announcement</code>s in the system
	 * 
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<Announcement> getAnnouncements(StorageContext storageContext) throws BaseTeamsException
	{
		// The list is created up front, so a null query result still yields an empty list rather
		// than null.
		List<Announcement> announcementList = new ArrayList<Announcement>();
		List<AnnouncementEntity> announcementEntityList;
		try
		{
			Session session = storageContext.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_ANNOUNCEMENTS);
			// query.list() returns a raw List, which is assigned unchecked to the entity type the
			// named query is expected to select.
			announcementEntityList = query.list();
		}
		catch (HibernateException e)
		{
			// The cause is kept, and the message key lets callers show a localized database error.
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		
		if (announcementEntityList != null)
		{
			// Convert from entity class
			for (AnnouncementEntity entity : announcementEntityList)
			{
				// Each entity is unwrapped to its domain Announcement, so callers never receive
				// persistence objects.
				announcementList.add(entity.getAnnouncement());
			}
	
			// The guard avoids building the message string when debug logging is off.
			if (log.isDebugEnabled())
			{
				log.debug("Retrieved " + announcementList.size() + " announcements");
			}
		}
		else
		{
			log.debug("No announcements found.");
		}
		
		return announcementList;
	}

	/**
	 * Creates a new <code>Announcement</code>
	 * 
	 * @param storageContext
	 * @param announcement
	 * @throws BaseTeamsException
	 */
	public void createAnnouncement(StorageContext storageContext, Announcement announcement) throws BaseTeamsException
	{
		// Creation requires start time, end time and a message with at least one non-blank
		// character. For example, a message of "   " trims to length 0 and is rejected before any
		// sequence value is used.
		if (announcement == null || announcement.getStartTime() == null || announcement.getEndTime() == null || announcement.getMessage() == null || announcement.getMessage().trim().length() == 0)
		{
			throw new BaseTeamsException("message.error.system.announcement.invalid", "Announcement creation failed because the announcement was invalid");
		}

		try
		{
			// Assign an id from the sequence
			TeamsNumberIdentifier announcementId = new TeamsNumberIdentifier(Long.valueOf(SequenceUtil.getNextValueInSequence(SYS_SEQUENCE, storageContext.getJDBCConnection())));
			announcement.setId(announcementId);
	
			AnnouncementEntity entity = new AnnouncementEntity(announcement);
			entity.setAnnouncement(announcement);
	
			Session session = storageContext.getHibernateSession();
			// save then flush sends the insert now, so database errors surface as a
			// HibernateException inside this try and are converted below.
			session.save(entity);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	/**
	 * Updates an <code>Announcement</code>
	 * 
	 * @param storageContext
	 * @param announcement
	 * @throws BaseTeamsException
	 */
	public void updateAnnouncement(StorageContext storageContext, Announcement announcement) throws BaseTeamsException
	{
		// Same checks as creation, plus a required id, because the row to overwrite is chosen by
		// that id.
		if (announcement == null || announcement.getId() == null || announcement.getStartTime() == null || announcement.getEndTime() == null || announcement.getMessage() == null
				|| announcement.getMessage().trim().length() == 0)
		{
			throw new BaseTeamsException("message.error.system.announcement.invalid", "Announcement update failed because the announcement was invalid");
		}

		try
		{
			// A new entity is built from the announcement rather than loaded. session.update
			// attaches it by id, so every mapped column is overwritten with the given values. If
			// the session already holds a different instance with the same id, Hibernate raises a
			// HibernateException, which is converted below.
			AnnouncementEntity entity = new AnnouncementEntity(announcement);
			entity.setAnnouncement(announcement);
			Session session = storageContext.getHibernateSession();
			session.update(entity);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	/**
	 * Deletes an <code>Announcement</code> with the specified id
	 * 
	 * @param storageContext
	 * @param announcementId
	 * @throws BaseTeamsException
	 */
	public void deleteAnnouncement(StorageContext storageContext, TeamsNumberIdentifier announcementId) throws BaseTeamsException
	{
		// A null id is rejected before the session is touched.
		if (announcementId == null)
		{
			throw new BaseTeamsException("message.error.system.announcement.invalid", "Announcement deletion failed because the announcement id was invalid");
		}

		try
		{
			Session session = storageContext.getHibernateSession();
			Query query = session.getNamedQuery(DELETE_ANNOUNCEMENT);
			query.setLong("id", announcementId.asLong().longValue());
			// The bulk delete runs directly in the database and bypasses the session cache. The
			// affected-row count is ignored, so an id with no row finishes without error.
			query.executeUpdate();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	/**
	 * Builds a map of the rows selected by the public-settings query, keyed by component, key and
	 * setting name. It returns null, not an empty map, when no row is found, so callers must check
	 * for null.
	 */
	public Map<PrefDataId, PrefData> retrievePublicSystemConfiguration(StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>retrievePublicSystemConfiguration");
		Map<PrefDataId, PrefData> map = null;
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_PUBLIC_SYSTEM_SETTINGS);
			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = query.list();

			if (systemConfigurationDataEntityList == null || systemConfigurationDataEntityList.isEmpty())
			{
				return null;
			}
			// The map is sized to the row count, because each row adds at most one entry.
			map = new HashMap<PrefDataId, PrefData>(systemConfigurationDataEntityList.size());
			for (SystemConfigurationDataEntity systemConfigurationDataEntity : systemConfigurationDataEntityList)
			{
				SystemConfigurationData systemConfigurationData = systemConfigurationDataEntity.getSystemConfigurationData();
				// Component and key come from the row's owning component entity, and the name
				// comes from the row's data. Together these three values form the map key.
				String component = systemConfigurationDataEntity.getSystemSettingComponentEntity().getSystemSettingComponent().getComponent();
				String key = systemConfigurationDataEntity.getSystemSettingComponentEntity().getSystemSettingComponent().getKey();

				// Rows without configuration data are skipped. Component and key are still read
				// for them above.
				if (systemConfigurationData != null)
				{
					// PrefData and PrefDataId are built from the same triple, so each value's own
					// id equals its key. When two rows share a triple, for example ("mail",
					// "smtp", "host") twice, the later row replaces the earlier one and the map
					// holds one entry.
					PrefData prefData = new PrefData(component, key, systemConfigurationData.getName());
					PrefDataId prefDataId = new PrefDataId(component, key, systemConfigurationData.getName());
					// constructPrefData fills in the value, the flags and the data type.
					constructPrefData(systemConfigurationDataEntity, prefData);

					map.put(prefDataId, prefData);
				}
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrievePublicSystemConfiguration");
		return map;
	}

	/**
	 * Same conversion as retrievePublicSystemConfiguration, but over the cacheable-settings query.
	 * It also returns null when there are no rows.
	 */
	public Map<PrefDataId, PrefData> retrieveCacheableSystemSettings(StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>retrieveCacheableSystemSettings");
		Map<PrefDataId, PrefData> map = null;
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_CACHEABLE_SYSTEM_SETTINGS);
			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = query.list();

			if (systemConfigurationDataEntityList == null || systemConfigurationDataEntityList.isEmpty())
			{
				return null;
			}
			map = new HashMap<PrefDataId, PrefData>(systemConfigurationDataEntityList.size());
			for (SystemConfigurationDataEntity systemConfigurationDataEntity : systemConfigurationDataEntityList)
			{
				SystemConfigurationData systemConfigurationData = systemConfigurationDataEntity.getSystemConfigurationData();
				String component = systemConfigurationDataEntity.getSystemSettingComponentEntity().getSystemSettingComponent().getComponent();
				String key = systemConfigurationDataEntity.getSystemSettingComponentEntity().getSystemSettingComponent().getKey();

				if (systemConfigurationData != null)
				{
					PrefData prefData = new PrefData(component, key, systemConfigurationData.getName());
					PrefDataId prefDataId = new PrefDataId(component, key, systemConfigurationData.getName());
					constructPrefData(systemConfigurationDataEntity, prefData);

					map.put(prefDataId, prefData);
				}
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrieveCacheableSystemSettings");
		return map;
	}

	/**
	 * Looks up one setting by its component, key and name triple, and never returns null. When no
	 * row matches, the result is a PrefData built from the id alone with cacheable set to true and
	 * no other fields filled here.
	 */
	public PrefData retrieveSystemSettingsByPrefDataIdTask(PrefDataId prefId, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>> retrieveSystemSettingsByPrefDataIdTask");
		// Created before the query, so that constructPrefData can fill it in when a row is found.
		PrefData prefData = new PrefData(prefId.getComponent(), prefId.getKey(), prefId.getName());
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_SYSTEM_SETTING);
			// All three parts of the id are bound, so only rows matching component, key and name
			// are returned.
			query.setString("name", prefId.getName());
			query.setString("component", prefId.getComponent());
			query.setString("key", prefId.getKey());
			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = query.list();
			if (systemConfigurationDataEntityList == null || systemConfigurationDataEntityList.isEmpty())
			{
				prefData = new PrefData(prefId);
				prefData.setCacheable(true);
			}
			else
			{
				// If several rows match, only the first in query order is used.
				constructPrefData(systemConfigurationDataEntityList.get(0), prefData);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<< retrieveSystemSettingsByPrefDataIdTask");
		return prefData;
	}

	/**
	 * The stored setting row for the given id, or null when there is none; read, not kept in the
	 * session: callers store the changed data again under its id (addOrUpdateSystemSetting).
	 */
	public SystemConfigurationData retrieveSystemConfigurationDataByPrefDataIdTask(PrefDataId prefId, StorageContext context) throws BaseTeamsException
	{
		try
		{
			Query query = context.getHibernateSession().getNamedQuery(RETRIEVE_SYSTEM_SETTING);
			query.setString("name", prefId.getName());
			query.setString("component", prefId.getComponent());
			query.setString("key", prefId.getKey());
			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = query.list();
			for (SystemConfigurationDataEntity entity : systemConfigurationDataEntityList)
			{
				// Each returned row is detached, not only the first, so no row from this query
				// stays attached to the session when the method returns.
				context.getHibernateSession().evict(entity);
			}
			// With more than one matching row, the first in query order wins. An empty result
			// gives null.
			return systemConfigurationDataEntityList == null || systemConfigurationDataEntityList.isEmpty() ? null : systemConfigurationDataEntityList.get(0).getSystemConfigurationData();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	/**
	 * The stored setting row for the given id, or null when there is none
	 * (RetrieveSystemSettingDataByPrefDataIdTask).
	 */
	public SystemConfigurationData retrieveSystemSettingDataByPrefDataId(PrefDataId prefId, StorageContext context) throws BaseTeamsException
	{
		// Delegates unchanged, so it has the same null result and the same detaching of rows.
		return retrieveSystemConfigurationDataByPrefDataIdTask(prefId, context);
	}

	/**
	 * Reads the settings of one component and key pair into a map keyed by PrefDataId. Unlike the
	 * public and cacheable reads, an empty result returns an empty map, not null.
	 */
	public Map<PrefDataId, PrefData> retrieveSystemSettingsUnderComponentTask(String component, String key, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>retrieveSystemSettingsUnderComponentTask");
		Map<PrefDataId, PrefData> map = null;

		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT);
			query.setString("component", component);
			query.setString("key", key);
			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = query.list();
			if (systemConfigurationDataEntityList == null || systemConfigurationDataEntityList.isEmpty())
			{
				return new HashMap<PrefDataId, PrefData>();
			}
			map = new HashMap<PrefDataId, PrefData>(systemConfigurationDataEntityList.size());
			for (SystemConfigurationDataEntity systemConfigurationDataEntity : systemConfigurationDataEntityList)
			{
				SystemConfigurationData systemConfigurationData = systemConfigurationDataEntity.getSystemConfigurationData();
				if (systemConfigurationData != null)
				{
					// Component and key come from the arguments rather than the row's component
					// entity, because the query is already filtered by them.
					PrefData prefData = new PrefData(component, key, systemConfigurationData.getName());
					PrefDataId prefDataId = new PrefDataId(component, key, systemConfigurationData.getName());
					constructPrefData(systemConfigurationDataEntity, prefData);

					map.put(prefDataId, prefData);
				}
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrieveSystemSettingsUnderComponentTask");
		return map;
	}

	/**
	 * Wraps the component in a new entity, saves it and flushes it, and returns the identifier
	 * Hibernate assigned during save.
	 */
	public TeamsNumberIdentifier addSystemSettingComponent(SystemSettingComponent systemSettingComponent, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>addSystemSettingComponent");
		SystemSettingComponentEntity systemSettingComponentEntity = new SystemSettingComponentEntity();
		systemSettingComponentEntity.setSystemSettingComponent(systemSettingComponent);
		Session session = context.getHibernateSession();

		if (log.isDebugEnabled())
		{
			// reflectionToString walks every field by reflection, so it runs only when debug
			// logging is enabled.
			log.debug("Adding new system setting component." + ToStringBuilder.reflectionToString(systemSettingComponentEntity));
		}
		try
		{
			session.save(systemSettingComponentEntity);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<addSystemSettingComponent");
		return systemSettingComponentEntity.getEntityId();
	}

	/**
	 * Returns every configuration group as a domain object. The list is empty, never null, when
	 * there are none.
	 */
	public List<SystemSettingConfigurationGroup> retrieveAllSystemSettingConfigurationGroups(StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>retrieveAllSystemSettingConfigurationGroups");
		List<SystemSettingConfigurationGroup> groupsList = new ArrayList<SystemSettingConfigurationGroup>();
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_ALL_SYSTEM_SETTING_GROUPS);
			List<SystemSettingConfigurationGroupEntity> systemSettingComponentGroupEntityList = query.list();
			if (log.isDebugEnabled())
			{
				log.debug("Retreiving list of all configuration groups in the system. ");
			}
			if (systemSettingComponentGroupEntityList != null && !systemSettingComponentGroupEntityList.isEmpty())
			{
				for (SystemSettingConfigurationGroupEntity systemSettingConfigurationGroupEntity : systemSettingComponentGroupEntityList)
				{
					groupsList.add(systemSettingConfigurationGroupEntity.getSystemSettingConfigurationGroup());
				}
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrieveAllSystemSettingConfigurationGroups");
		return groupsList;
	}

	/**
	 * Returns the components of a group, each with its setting rows attached. It runs one query
	 * for the components and then one query per component for its rows, so a group with N
	 * components costs N+1 queries.
	 */
	public List<SystemSettingComponent> retrieveAllComponentsByGroupId(TeamsNumberIdentifier groupId, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>retrieveAllComponentsByGroupId");
		List<SystemSettingComponentEntity> systemSettingComponentEntityList = new ArrayList<SystemSettingComponentEntity>();
		List<SystemSettingComponent> systemSettingComponentList = new ArrayList<SystemSettingComponent>();
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_ALL_COMPONENTS_UNDER_GROUP);
			query.setLong("groupId", groupId.asLong().longValue());
			if (log.isDebugEnabled())
			{
				log.debug("Retreiving list of all components under group with groupId :  " + groupId);
			}
			systemSettingComponentEntityList = query.list();
			if (systemSettingComponentEntityList != null && !systemSettingComponentEntityList.isEmpty())
			{
				for (SystemSettingComponentEntity systemSettingComponentEntity : systemSettingComponentEntityList)
				{
					// A new list is made for each component, so components never share a setting
					// list. A component with no rows gets an empty list.
					List<SystemConfigurationData> systemConfigurationDataList = new ArrayList<SystemConfigurationData>();
					Query queryComponents = session.getNamedQuery(RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT_BY_ID);
					// The component's database id selects its rows. It comes from the entity, not
					// the domain object.
					queryComponents.setLong("componentId", systemSettingComponentEntity.getId().longValue());
					if (log.isDebugEnabled())
					{
						log.debug("Retreiving list of all system settings under components. " + "Component : "
								+ systemSettingComponentEntity.getSystemSettingComponent().getComponent() + ", Key"
								+ systemSettingComponentEntity.getSystemSettingComponent().getKey());
					}
					List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = queryComponents.list();

					if (systemConfigurationDataEntityList != null && !systemConfigurationDataEntityList.isEmpty())
					{
						for (SystemConfigurationDataEntity systemConfigurationDataEntity : systemConfigurationDataEntityList)
						{
							SystemConfigurationData systemConfigurationData = systemConfigurationDataEntity.getSystemConfigurationData();
							systemConfigurationDataList.add(systemConfigurationData);
						}
					}
					// The rows are attached to the component's domain object before it is added to
					// the result.
					systemSettingComponentEntity.getSystemSettingComponent().setSystemConfigurationDataList(systemConfigurationDataList);
					systemSettingComponentList.add(systemSettingComponentEntity.getSystemSettingComponent());
				}
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrieveAllComponentsByGroupId");
		return systemSettingComponentList;
	}

	/**
	 * Inserts or updates one setting row. The row is wrapped in a new entity and merged, and merge
	 * copies its state onto a persistent instance while leaving the passed entity detached. The
	 * flush writes the change before the method returns.
	 */
	public void addOrUpdateSystemSetting(SystemConfigurationData systemConfigurationData, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>addOrUpdateSystemSetting");
		SystemConfigurationDataEntity systemConfigurationDataEntity = new SystemConfigurationDataEntity();
		systemConfigurationDataEntity.setSystemConfigurationData(systemConfigurationData);

		// With a null id, merge inserts. With an id, it updates that row, also when the session already holds it.
		if (systemConfigurationData.getId() != null)
		{
			// The TeamsNumberIdentifier is turned into the Long the entity uses as its key.
			systemConfigurationDataEntity.setId(systemConfigurationData.getId().asLong());
		}
		Session session = context.getHibernateSession();
		if (log.isDebugEnabled())
		{
			log.debug("adding/updating systemSetting in system" + ToStringBuilder.reflectionToString(systemConfigurationDataEntity));
		}
		try
		{
			session.merge(systemConfigurationDataEntity);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<< addOrUpdateSystemSetting");
	}

	/**
	 * Adds a group when it has no id, otherwise updates it. On update, if the stored enabled flag
	 * differs from the incoming one, two bulk updates push the new flag down: first to every
	 * component of the group, then to every setting row of those components. Returns the group's
	 * entity id.
	 */
	public TeamsNumberIdentifier addorUpdateSystemSettingConfigurationGroup(SystemSettingConfigurationGroup systemSettingConfigurationGroup, StorageContext context)
			throws BaseTeamsException
	{
		log.debug(">>>addorUpdateSystemSettingConfigurationGroup");
		Session session = null;
		Query query;
		boolean update;
		boolean groupLevelUpdate = false;
		boolean isEnabled = false;
		SystemSettingConfigurationGroupEntity systemSettingConfigurationGroupEntity = new SystemSettingConfigurationGroupEntity();
		try
		{
			session = context.getHibernateSession();
			// An id present means the group already exists and is updated; a null id means a new
			// group is saved.
			if (systemSettingConfigurationGroup.getId() != null)
			{
				update = true;
			}
			else
			{
				update = false;
			}
			
			if (update)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Updating Configuration Group in the system." + ToStringBuilder.reflectionToString(systemSettingConfigurationGroupEntity));
				}
				// The id is converted to Long through its string form. load returns a proxy or a
				// cached instance, and the enabled comparison below triggers the select. If no row
				// has this id, Hibernate raises a HibernateException there, and it is converted
				// below.
				systemSettingConfigurationGroupEntity = session.load(SystemSettingConfigurationGroupEntity.class, new Long(systemSettingConfigurationGroup.getId()
						.toString()));

				// For example, stored enabled=true and incoming false sets groupLevelUpdate=true
				// and isEnabled=false, so both bulk updates below write "N".
				if (systemSettingConfigurationGroupEntity.getSystemSettingConfigurationGroup().isEnabled() != systemSettingConfigurationGroup.isEnabled())
				{
					groupLevelUpdate = true;
					isEnabled = systemSettingConfigurationGroup.isEnabled();
				}
				systemSettingConfigurationGroupEntity.setId(systemSettingConfigurationGroup.getId().asLong());
				// The loaded entity takes the incoming group data, so the update writes the new
				// values onto the row it represents.
				systemSettingConfigurationGroupEntity.setSystemSettingConfigurationGroup(systemSettingConfigurationGroup);
				session.update(systemSettingConfigurationGroupEntity);

				if (groupLevelUpdate)
				{
					List<SystemSettingComponent> listSysSetComp = new ArrayList<SystemSettingComponent>();
					// Component ids are read before the bulk updates.
					// retrieveAllComponentsByGroupId also loads every component's rows, but only
					// the ids are used here.
					listSysSetComp.addAll(retrieveAllComponentsByGroupId(systemSettingConfigurationGroup.getId(), context));

					query = session.getNamedQuery(UPDATE_SYSTEM_COMPONENTS_ISENABLED_FLAG);
					// The enabled flag is stored as the string "Y" or "N".
					query.setString("isEnabled", isEnabled ? "Y" : "N");
					query.setLong("groupId", systemSettingConfigurationGroup.getId().asLong().longValue());
					query.executeUpdate();

					query = session.getNamedQuery(UPDATE_SYSTEM_SETTINGS_ISENABLED_FLAG);

					// When the group has no components, the settings update is skipped, so the IN
					// list is never bound empty.
					if (listSysSetComp != null && listSysSetComp.size() > 0)
					{
						String componentIds = "";
						for (SystemSettingComponent sysSetComp : listSysSetComp)
						{
							// The ids are joined with commas and then split back into a String
							// array for the IN list. For example, ids 11 and 12 give "11,12,",
							// then "11,12" after the trailing comma is cut, then ["11","12"]. The
							// size check above guarantees at least one id, so the substring is
							// always in range.
							componentIds += sysSetComp.getId().getId() + ",";
						}
						componentIds = componentIds.substring(0, componentIds.length() - 1);
						query.setString("isEnabled", isEnabled ? "Y" : "N");
						query.setParameterList("componentIds", componentIds.split(","));
						query.executeUpdate();
					}
				}
			}
			else
			{
				// For a new group, save assigns the id that is returned at the end.
				systemSettingConfigurationGroupEntity.setSystemSettingConfigurationGroup(systemSettingConfigurationGroup);
				if (log.isDebugEnabled())
				{
					log.debug("Adding new system setting component." + ToStringBuilder.reflectionToString(systemSettingConfigurationGroupEntity));
				}
				 session.save(systemSettingConfigurationGroupEntity);
			}
			// A single flush writes either branch's changes, and any database error is raised
			// inside this try.
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<addorUpdateSystemSettingConfigurationGroup");
		return systemSettingConfigurationGroupEntity.getEntityId();
	}

	/**
	 * Returns the group with the given id. A new empty group comes back when no row matches. If
	 * several rows matched, the loop would leave the last one.
	 */
	public SystemSettingConfigurationGroup retrieveSystemSettingConfigurationGroupById(TeamsNumberIdentifier groupId, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>retrieveSystemSettingConfigurationGroupById");
		SystemSettingConfigurationGroup group = new SystemSettingConfigurationGroup();
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_SYSTEM_SETTING_GROUP_DETAILS);
			query.setLong("groupId", groupId.asLong().longValue());
			if (log.isDebugEnabled())
			{
				log.debug("Retreiving Configuration group details of group with id :  " + groupId);
			}
			List<SystemSettingConfigurationGroupEntity> systemSettingComponentGroupEntityList = query.list();
			if (systemSettingComponentGroupEntityList != null && !systemSettingComponentGroupEntityList.isEmpty())
			{
				for (SystemSettingConfigurationGroupEntity systemSettingConfigurationGroupEntity : systemSettingComponentGroupEntityList)
				{
					group = systemSettingConfigurationGroupEntity.getSystemSettingConfigurationGroup();
				}
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrieveSystemSettingConfigurationGroupById");
		return group;
	}

	/**
	 * Deletes the listed settings of one component. It first reads the component's rows and fails
	 * with VALUE_DOES_NOT_EXISTS when there are none. Listed items with a null id, or with an id
	 * that is not among this component's rows, are skipped silently. A read-only match throws at
	 * once: deletes queued for earlier items stay scheduled in the session but are not flushed by
	 * this method.
	 */
	public void deleteSystemSetting(TeamsNumberIdentifier componentId, List<SystemConfigurationData> list, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>deleteSystemSetting");
		try
		{
			List<SystemConfigurationData> systemConfigurationDataList = list;
			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = null;
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT_BY_ID);
			query.setLong("componentId", componentId.asLong().longValue());
			systemConfigurationDataEntityList = query.list();
			if (systemConfigurationDataEntityList.size() == 0)
			{
				// This BaseTeamsException is not a HibernateException, so it passes the catch
				// below unchanged.
				throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.VALUE_DOES_NOT_EXISTS, "message.error.delete.value.does.not.exits");
			}

			for (SystemConfigurationData systemConfigurationData : systemConfigurationDataList)
			{
				if (systemConfigurationData.getId() != null)
				{
					for (SystemConfigurationDataEntity sysConfigurationDataEntity : systemConfigurationDataEntityList)
					{
						// Long.equals compares by value, so ids match by number and not by object
						// identity.
						if (systemConfigurationData.getId().asLong().equals(sysConfigurationDataEntity.getId()))
						{
							if (sysConfigurationDataEntity.getSystemConfigurationData().isReadOnly())
							{
								throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.DELETE_SYSTEM_SETTINGS_FAILED, "message.error.delete.reserved.system.setting.failed");
							}
							else
							{
								log.debug("Deleting System Settings associated with id :" + sysConfigurationDataEntity.getId());
								session.delete(sysConfigurationDataEntity);
							}
							// Only the first matching row is handled for each item.
							break;
						}
					}
				}
			}
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.trace("<<<deleteSystemSetting");
	}

	/**
	 * Saves the component, then saves or updates each setting in its list. When the component's
	 * enabled flag changes, every submitted setting takes the new flag. Read-only settings may
	 * change value, but their name and data type must stay the same. Returns the component's
	 * entity id.
	 */
	public TeamsNumberIdentifier addorUpdateSystemSettingComponent(SystemSettingComponent systemSettingComponent, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>addorUpdateSystemSettingComponent");
		boolean componentLevelUpdate = false;
		boolean valueIsEnabled = false;
		SystemSettingComponentEntity systemSettingComponentEntity = new SystemSettingComponentEntity();
		List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = null;
		try
		{
			Session session = context.getHibernateSession();
			if (systemSettingComponent.getId() != null)
			{
				log.debug("Retreiving System Setting component id :  " + systemSettingComponent.getId().asLong());

				// load is used only when the component has an id. Its stored enabled flag is
				// compared with the incoming one to decide whether the flag must be pushed down.
				systemSettingComponentEntity = session.load(SystemSettingComponentEntity.class, systemSettingComponent.getId().asLong());
				if (systemSettingComponentEntity != null)
				{
					if (systemSettingComponentEntity.getSystemSettingComponent().isEnabled() != systemSettingComponent.isEnabled())
					{
						componentLevelUpdate = true;
						valueIsEnabled = systemSettingComponent.isEnabled();
					}
				}
			}

			// saveOrUpdate inserts a component that has no id and updates an existing one. The
			// flush before the settings step puts the component in the database with an id, so the
			// query below can find its rows.
			systemSettingComponentEntity.setSystemSettingComponent(systemSettingComponent);
			session.saveOrUpdate(systemSettingComponentEntity);
			session.flush();

			List<SystemConfigurationData> systemConfigurationDataList = systemSettingComponent.getSystemConfigurationDataList();
			if (systemConfigurationDataList != null)
			{
				log.debug("Retreiving System Settings associated with compoenent id :  " + systemSettingComponentEntity.getId());
				// The component's existing rows are read so that submitted settings can be matched
				// to them by id.
				Query query = session.getNamedQuery(RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT_BY_ID);
				query.setLong("componentId", systemSettingComponentEntity.getId().longValue());
				systemConfigurationDataEntityList = query.list();
				for (SystemConfigurationData systemConfigurationData : systemConfigurationDataList)
				{
					// Settings whose id is null, or does not match one of the component's rows,
					// get this fresh entity instead of a loaded one.
					SystemConfigurationDataEntity systemConfigurationDataEntity = new SystemConfigurationDataEntity();
					if (systemConfigurationDataEntityList != null && systemConfigurationData.getId() != null)
					{
						for (SystemConfigurationDataEntity sysConfigurationDataEntity : systemConfigurationDataEntityList)
						{
							if (systemConfigurationData.getId().asLong().equals(sysConfigurationDataEntity.getId()))
							{
								systemConfigurationDataEntity = sysConfigurationDataEntity;
								// For a read-only row, only the name and the data type are
								// checked. Any other field, such as the value, may change.
								if (sysConfigurationDataEntity.getSystemConfigurationData().isReadOnly())
								{
									if (!sysConfigurationDataEntity.getSystemConfigurationData().getName().equals(systemConfigurationData.getName()))
										throw new BaseTeamsException("message.error.update.system.setting.name.failed", "You cannot change name in readonly system setting");
									if (sysConfigurationDataEntity.getSystemConfigurationData().getDataType() != systemConfigurationData.getDataType())
										throw new BaseTeamsException("message.error.update.system.setting.datatype.failed", "You cannot change datatype in readonly system setting");
								}
								break;
							}
						}
					}
					systemConfigurationDataEntity.setSystemConfigurationData(systemConfigurationData);

					if (componentLevelUpdate)
					{
						// For example, if the component goes from enabled to disabled, every
						// submitted setting is saved disabled whatever flag it carried. Rows not
						// in the submitted list are left as they are.
						systemConfigurationData.setEnabled(valueIsEnabled);
					}
					// Each setting is linked to this component's id, which also works for a
					// component that was just inserted.
					systemConfigurationData.setComponentId(systemSettingComponentEntity.getEntityId());
					session.saveOrUpdate(systemConfigurationDataEntity);
				}
			}
			// The second flush writes the setting rows after the component itself was already
			// flushed.
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<addorUpdateSystemSettingComponent");
		return systemSettingComponentEntity.getEntityId();

	}

	/**
	 * Returns a component with its setting rows. When the component has rows, the component is
	 * taken from the first row's owning entity. When it has none, a second query reads the
	 * component's details, and it is returned with an empty list.
	 */
	public SystemSettingComponent retrieveSystemSettingComponentbyId(TeamsNumberIdentifier componentId, StorageContext context) throws BaseTeamsException
	{

		log.debug(">>>retrieveSystemSettingComponentbyId");
		SystemSettingComponent comp = new SystemSettingComponent();
		try
		{
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_SYSTEM_SETTINGS_UNDER_COMPONENT_BY_ID);
			query.setLong("componentId", componentId.asLong().longValue());

			List<SystemConfigurationDataEntity> systemConfigurationDataEntityList = query.list();

			if (log.isDebugEnabled())
			{
				log.debug("Retreiving system setting component details of component with id :  " + componentId);
			}

			List<SystemConfigurationData> systemConfigurationDataList = new ArrayList<SystemConfigurationData>();

			if (systemConfigurationDataEntityList == null || systemConfigurationDataEntityList.isEmpty())
			{
				Query queryComp = session.getNamedQuery(RETRIEVE_SYSTEM_SETTING_COMPONENT_DETAILS);
				queryComp.setLong("componentId", componentId.asLong().longValue());
				List<SystemSettingComponentEntity> systemSettingCompDataEntityList = queryComp.list();
				// The first row of the details query supplies the component.
				comp = systemSettingCompDataEntityList.get(0).getSystemSettingComponent();
				comp.setSystemConfigurationDataList(new ArrayList<SystemConfigurationData>());
				return comp;
			}

			for (SystemConfigurationDataEntity systemConfigurationDataEntity : systemConfigurationDataEntityList)
			{
				// The placeholder component starts with null component and key, so the first row's
				// owning component replaces it and later rows only add their data.
				if (comp.getComponent() == null || comp.getKey() == null)
				{
					comp = systemConfigurationDataEntity.getSystemSettingComponentEntity().getSystemSettingComponent();
				}
				systemConfigurationDataList.add(systemConfigurationDataEntity.getSystemConfigurationData());
			}
			comp.setSystemConfigurationDataList(systemConfigurationDataList);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<retrieveSystemSettingComponentbyId");
		return comp;
	}

	/**
	 * Deletes a component after checks: it fails with VALUE_DOES_NOT_EXISTS when there is no such
	 * component, and with DELETE_SYSTEM_SETTINGS_COMPONENT_FAILED when the component or any of its
	 * settings is read-only. All checks finish before delete is called, so a refusal deletes
	 * nothing.
	 */
	public void deleteSystemSettingsComponentById(TeamsNumberIdentifier componentId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>deleteSystemSettingsComponentById");
		try
		{
			Session hibernateSession = context.getHibernateSession();
			// get, unlike load, returns null for a missing id, which the next check relies on.
			SystemSettingComponentEntity systemSettingCompDataEntity = hibernateSession.get(SystemSettingComponentEntity.class, componentId.asLong());
			if (systemSettingCompDataEntity == null)
			{
				throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.VALUE_DOES_NOT_EXISTS, "message.error.delete.value.does.not.exits");
			}
			else if (systemSettingCompDataEntity.getSystemSettingComponent().isReadOnly())
			{
				throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.DELETE_SYSTEM_SETTINGS_COMPONENT_FAILED, "message.error.delete.component.contains.reserved.system.settings");
			}
			else
			{
				Set<SystemConfigurationDataEntity> systemConfigurationDataEntity = systemSettingCompDataEntity.getSystemConfigurationDataEntity();
				for (SystemConfigurationDataEntity sysConfigurationDataEntity : systemConfigurationDataEntity)
				{
					if (sysConfigurationDataEntity.getSystemConfigurationData().isReadOnly())
					{
						throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.DELETE_SYSTEM_SETTINGS_COMPONENT_FAILED, "message.error.delete.component.contains.reserved.system.settings");
					}
				}
				log.debug("Deleting System Settings component associated with id :" + componentId.asLong() + " and its associated sysyem settings");
				hibernateSession.delete(systemSettingCompDataEntity);
				hibernateSession.flush();
			}
		}
		catch (HibernateException e)
		{
			// The message includes the component id, so logs show which delete failed.
			throw new BaseTeamsException("message.error.common.database.error", "Error deleting the system settings component: " + componentId.asLong(), e);
		}
		log.trace("<<<deleteSystemSettingsComponentById");
	}

	/**
	 * Deletes a group only when the group, each of its components and each setting row under those
	 * components are all not read-only. The first read-only item found throws
	 * DELETE_SYSTEM_SETTINGS_COMPONENT_GROUP_FAILED before delete is called, so nothing is
	 * removed.
	 */
	public void deleteSystemSettingsComponentGroupById(TeamsNumberIdentifier groupId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>deleteSystemSettingsComponentGroupById");
		try
		{
			Session hibernateSession = context.getHibernateSession();
			SystemSettingConfigurationGroupEntity systemSettingComponentGroupEntity = hibernateSession.get(SystemSettingConfigurationGroupEntity.class, groupId.asLong());
			if (systemSettingComponentGroupEntity == null)
			{
				throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.VALUE_DOES_NOT_EXISTS, "message.error.delete.value.does.not.exits");
			}
			else if (systemSettingComponentGroupEntity.getSystemSettingConfigurationGroup().isReadOnly())
			{
				throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.DELETE_SYSTEM_SETTINGS_COMPONENT_GROUP_FAILED, "message.error.delete.component.group.contains.reserved.system.settings");
			}
			else
			{
				Set<SystemSettingComponentEntity> systemSettingComponentEntity = systemSettingComponentGroupEntity.getSystemSettingComponentEntity();
				for (SystemSettingComponentEntity sysSettingComponentEntity : systemSettingComponentEntity)
				{
					if (sysSettingComponentEntity.getSystemSettingComponent().isReadOnly())
					{
						throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.DELETE_SYSTEM_SETTINGS_COMPONENT_GROUP_FAILED, "message.error.delete.component.group.contains.reserved.system.settings");
					}
					else
					{
						Set<SystemConfigurationDataEntity> systemConfigurationDataEntity = sysSettingComponentEntity.getSystemConfigurationDataEntity();
						for (SystemConfigurationDataEntity sysConfigurationDataEntity : systemConfigurationDataEntity)
						{
							if (sysConfigurationDataEntity.getSystemConfigurationData().isReadOnly())
							{
								throw new BaseTeamsException(ErrorCode.SYSTEMSETTINGS.DELETE_SYSTEM_SETTINGS_COMPONENT_GROUP_FAILED, "message.error.delete.component.group.contains.reserved.system.settings");
							}
						}
					}
				}
				log.debug("Deleting System Settings component associated with id " + groupId.asLong() + " and its associated sysyem settings");
				hibernateSession.delete(systemSettingComponentGroupEntity);
				hibernateSession.flush();
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Error deleting the system settings component group: " + groupId.asLong(), e);
		}
		log.trace("<<<deleteSystemSettingsComponentGroupById");
	}

	/**
	 * Runs the dialect-specific search and returns its raw rows as Object arrays. Oracle receives
	 * the search string as given. Every other database gets it wrapped in % wildcards, so "mail"
	 * becomes "%mail%" and matches any value containing "mail". A null string becomes "%null%" on
	 * those databases through string concatenation.
	 */
	public List searchSystemSettings(String searchString, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>searchSystemSettings");

		List<Object[]> systemSettingsList = new ArrayList<Object[]>();
		Query q = null;
		try
		{
			Session session = context.getHibernateSession();
			if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
			{
				q = session.getNamedQuery(SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_ORACLE);
				q.setParameter("searchString", searchString);
			}
			else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
			{
				q = session.getNamedQuery(SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_POSTGRES);
				q.setParameter("searchString", "%" + searchString + "%");
			}
			else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
			{
				q = session.getNamedQuery(SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_HANA);
				q.setParameter("searchString", "%" + searchString + "%");
			}
			else
			{
				// This branch covers SQL Server and any database type not matched above.
				q = session.getNamedQuery(SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_SQLSERVER);
				q.setParameter("searchString", "%" + searchString + "%");
			}

			systemSettingsList = q.list();

			if (log.isDebugEnabled())
			{
				log.debug("Retreiving system settings matching the string : " + searchString);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		log.debug("<<<searchSystemSettings");
		return systemSettingsList;
	}

	/**
	 * Copies a row's data onto a PrefData: value, public flag, enabled flag, description and
	 * cacheable flag. A data type whose enum name equals "String" in any case maps to STRING, and
	 * a null value then becomes "". Every other data type maps to INTEGER, and its value is copied
	 * as is. When the row has no data, prefData is left unchanged.
	 */
	private void constructPrefData(SystemConfigurationDataEntity systemConfigurationDataEntity, PrefData prefData)
	{
		log.debug(">>>constructPrefData");
		SystemConfigurationData systemConfigurationData = systemConfigurationDataEntity.getSystemConfigurationData();
		if (systemConfigurationData != null)
		{
			prefData.setValue(systemConfigurationData.getValue());
			prefData.setPublicSystemConfiguration(systemConfigurationData.isPublicSystemConfiguration());
			prefData.setEnabled(systemConfigurationData.isEnabled());
			prefData.setDescription(systemConfigurationData.getDescription());
			prefData.setCacheable(systemConfigurationData.isCacheable());
			// The comparison is by enum constant name and ignores case, so only a constant spelled
			// "String" in some case selects STRING.
			if ("String".equalsIgnoreCase(systemConfigurationData.getDataType().name()))
			{
				prefData.setDataType(PrefData.PrefDataType.STRING);
				if(systemConfigurationData.getValue() == null)
				{
					// STRING settings never carry a null value; for example, a stored null reaches
					// callers as "".
					prefData.setValue("");
				}
			}
			else
			{
				prefData.setDataType(PrefData.PrefDataType.INTEGER);
			}
		}
		log.debug("<<<constructPrefData");
	}
}
