package com.eldanex.server.preference.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.TeamsUserEntity;
import com.eldanex.user.UserIdentifier;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.engine.jdbc.BlobProxy;

/**
 * This class contains help methods to store, retrieve the preference template object
 * 
 * 
 */

public class UserPreferenceStorageManager
{
	// logger
	private static final Log log = LogFactory.getLog(UserPreferenceStorageManager.class);

	/**
	 * Single shared instance; the class keeps no per-call state, so all state passes through the
	 * StorageContext arguments.
	 */
	private static final UserPreferenceStorageManager _instance = new UserPreferenceStorageManager();

	private UserPreferenceStorageManager()
	{
	}

	public static final UserPreferenceStorageManager getInstance()
	{
		return _instance;
	}

	/**
	 * Retrieve the distinct names of the user preference templates in the system
	 * 
	 * @param context
	 *            storage context
	 * @param session
	 *            security session
	 * @return array of template names
	 */
	public String[] retrievePreferenceTemplateNames(StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		/**********************
		 * STEP#1: Declarations
		 **********************/
		String[] names = null;
		String PT_EXISTS_SQL = "select distinct name from preference_templates";
		PreparedStatement ps = null;
		ResultSet rs = null;

		/*********************************************************************************
		 * STEP#2: Create prepared statement and execute.
		 *********************************************************************************/
		try
		{
			ps = context.getJDBCConnection().prepareStatement(PT_EXISTS_SQL);
			rs = ps.executeQuery();

			/**********************************************************
			 * STEP#3: Collect the names returned by the query
			 **********************************************************/
			if (rs != null)
			{
				List nameList = new ArrayList();
				while (rs.next())
				{
					nameList.add(rs.getString(1));
				}
				// Returns null, not an empty array, only if the driver hands back no result set;
				// an empty table gives a zero-length array.
				names = (String[]) nameList.toArray(new String[nameList.size()]);
			}

		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		finally
		{
			/************************************************************
			 * STEP#4: Cleanly close resouces. No throws in this method.
			 ************************************************************/
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}

		return names;

	}

	/**
	 * 
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public UserPreferenceTemplate[] retrievePreferenceTemplates(StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		UserPreferenceTemplate[] prefTemplates = null;

		try
		{
			String sqlString = "select {pt.*} from preference_templates {pt}";
			String tableAlias = "pt";
			Class entityClass = PreferenceTemplateEntity.class;

			SQLQuery sqlQuery = hiberSession.createSQLQuery(sqlString);
			sqlQuery.addEntity(tableAlias, entityClass);
			List prefList = sqlQuery.list();

			// No rows yields null rather than an empty array.
			if (prefList != null && prefList.size() > 0)
			{
				prefTemplates = new UserPreferenceTemplate[prefList.size()];
				for (int i = 0; i < prefList.size(); i++)
				{
					PreferenceTemplateEntity pref = (PreferenceTemplateEntity) prefList.get(i);
					prefTemplates[i] = pref.getUserPreferenceTemplate();
				}
			}
		}
		catch (HibernateException e)
		{
			throwTeamsException("Error retrieving preference templates", e);
		}

		return prefTemplates;
	}

	public void createPreferenceTemplate(UserPreferenceTemplate userTemplate, boolean overwriteExisting,
			StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>CreatePreferenceTemplate");

		Session hiberSession = context.getHibernateSession();

		/********************************************************
		 * STEP#1: Retrieve the user preferences for the user_id
		 ********************************************************/
		UserP13NEntity[] prefEntities = retrieveUserPreferences(userTemplate.getUserId(), hiberSession);

		// Sized before the null check on the next line, so a null result would throw here instead
		// of reaching the "no preferences" error; retrieveUserPreferences returns null only when
		// its query returns a null list.
		PreferenceTemplateEntity[] templates = new PreferenceTemplateEntity[prefEntities.length];
		if (prefEntities != null && prefEntities.length > 0)
		{
			/*****************************************
			 * STEP#2: Logging Preference entity data
			 *****************************************/
			if (log.isDebugEnabled())
			{
				StringBuilder s = new StringBuilder();
				s.append("\nPreference Entities:\n");
				for (int i = 0; i < prefEntities.length; i++)
				{
					try
					{
						s.append(i + ": " + prefEntities[i].getUserId() + "\n");
						// Called inside the try so that a failure loading a preference's data is
						// logged as FAILED rather than aborting the debug dump.
						prefEntities[i].getXmlData();
					}
					catch (Throwable t)
					{
						s.append(i + ": FAILED\n");
					}
				}

				log.debug(s.toString());
			}

			/********************************************************
			 * STEP#3: Copy the preference enttiy to preference template
			 ********************************************************/
			for (int i = 0; i < prefEntities.length; i++)
			{

				PreferenceTemplateEntity template = new PreferenceTemplateEntity();

				/********************************************************
				 * STEP#3.1: Populate some template information if it is not populated.
				 ********************************************************/
				if (userTemplate.getCreateDate() == null)
				{
					userTemplate.setCreateDate(new Date());
				}

				if (userTemplate.getCreateUserId() == null)
					userTemplate.setCreateUserId(session.getUserId());

				template.setUserPreferenceTemplate(userTemplate);

				// xmlData and byteData get the same bytes; the JDBC insert below reads byteData,
				// while xmlData keeps the Hibernate-mapped Blob in step.
				Blob blob = BlobProxy.generateProxy(prefEntities[i].getXmlData());
				template.setXmlData(blob);
				template.setByteData(prefEntities[i].getXmlData());
				template.setXmlSectionId(prefEntities[i].getXmlSectionId());
				templates[i] = template;
			}

			/********************************************************
			 * STEP#4: Either store or overwrite the preference at the same name
			 ********************************************************/
			/********************************************************
			 * STEP#4.1: Determine if the data exists in the db. This determine the mode of the operation: Overwrite or
			 * Store
			 ********************************************************/
			boolean dataExists = doesPreferenceTemplateExist(userTemplate.getName(), context, session);

			if (overwriteExisting && dataExists)
			{
				/** Overwrite the existing. Delete the existing row (based on name) and then do insert **/
				log.debug("Overwrite existing preference template data.");
				// The delete runs through Hibernate but the insert below runs over plain JDBC; the
				// flush pushes the delete to the database first so the old rows are gone before
				// the new ones go in.
				deletePreferenceTemplate(userTemplate.getName(), hiberSession);

				try
				{
					hiberSession.flush();
				}
				catch (HibernateException e)
				{
					throw new BaseTeamsException("message.error.default", "Exception on flush.", e);
				}

				storePreferenceTemplates(templates, context.getJDBCConnection());

			}
			else if (!overwriteExisting && dataExists)
			{
				/** Do not overwrite the existing data **/
				log.debug("Do not overwrite existing preference template data. That is, do nothing.");
			}
			else
			{
				/** Insert a new row **/
				log.debug("Store new preference template data.");
				storePreferenceTemplates(templates, context.getJDBCConnection());
			}
		}
		else
		{
			// A user with zero preference rows cannot seed a template.
			throw new BaseTeamsException("message.error.default",
					"The specified user has no preferences set: nothing to copy");
		}
		log.debug("<<<CreatePreferenceTemplate");
	}

	/**
	 * 
	 * @param name
	 * @param context
	 * @param session
	 * @return
	 */
	public Boolean doesPreferenceTemplateExist(String name, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>doesPreferenceTemplateExist()");

		/**********************
		 * STEP#1: Declarations
		 **********************/
		boolean exists = false;
		String PT_EXISTS_SQL = "select count(1) from preference_templates where name = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		/*********************************************************************************
		 * STEP#2: Create prepared statement and execute.
		 *********************************************************************************/
		try
		{
			ps = context.getJDBCConnection().prepareStatement(PT_EXISTS_SQL);
			ps.setString(1, name);
			rs = ps.executeQuery();

			/**********************************************************
			 * STEP#3: Return true if at least one template has the name
			 **********************************************************/
			if (rs.next())
			{
				int count = rs.getInt(1);
				if (count > 0)
				{
					exists = true;
				}
			}
			else
			{
				throw new BaseTeamsException("message.error.default", "An error occurred executing SQL "
						+ PT_EXISTS_SQL);
			}

			/*****************************************
			 * STEP#4: Cleanly close the ResultSet and PreparedStatement
			 *****************************************/
			rs.close();
			ps.close();
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		log.debug("<<doesPreferenceTemplateExist()");
		return new Boolean(exists);
	}

	/**
	 * 
	 * Returns users with a saved preference(s)
	 * 
	 * @param context
	 * @param session
	 * @return Array of TeamsUser
	 * @throws BaseTeamsException
	 */
	public com.eldanex.user.TeamsUser[] retrieveUsersWithSavedPreferences(StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>retrieveUsersWithSavedPreferences");
		Session hiberSession = context.getHibernateSession();
		com.eldanex.user.TeamsUser[] users = null;

		String sqlString = "select distinct {u.*} from users {u}, user_p13n up where u.user_id = up.suser_id";
		String tableAlias = "u";
		Class entityClass = TeamsUserEntity.class;

		SQLQuery query = hiberSession.createSQLQuery(sqlString);
		query.addEntity(tableAlias, entityClass);

		try
		{
			List usersList = query.list();

			// An empty query result gives a zero-length array; null is returned only if the list
			// itself is null or a Hibernate error occurs.
			if (usersList != null)
			{
				users = new com.eldanex.user.TeamsUser[usersList.size()];

				for (int i = 0; i < usersList.size(); i++)
				{
					TeamsUserEntity user = (TeamsUserEntity) usersList.get(i);
					users[i] = user.getTeamsUser();
				}
			}
		}
		catch (HibernateException e)
		{
			throwTeamsException("Error retrieving users.", e);
		}

		log.debug("<<retrieveUsersWithSavedPreferences");
		return users;
	}

	/**
	 * Retrieve user preference
	 * @param sUserId User ID String
	 * @param sectionId Section ID
	 * @param context Storage context
	 * @param session Security session
	 * @return byte array of data
	 */
	public byte[] retrieveUserPreference(String sUserId, String sectionId, StorageContext context,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>RetrieveUserPreference");
		// get entity
		UserP13NEntity entity = getUserPreferenceEntity(sUserId, sectionId, context);

		// get data
		byte[] returnData = null;
		// Null is returned both when no row exists and when several rows match the user and
		// section.
		if (entity != null)
		{
			returnData = entity.getXmlData();
		}
		log.trace("<<<RetrieveUserPreference");

		return returnData;
	}

	/**
	 * Update user preference
	 * @param sUserId User ID String
	 * @param sectionId Section ID
	 * @param data byte array of data to store
	 * @param context Storage context
	 * @param session Security session
	 */
	public void updateUserPreference(String sUserId, String sectionId, byte[] data, StorageContext context,
			SecuritySession session) throws BaseTeamsException
	{

		log.trace(">>>UpdateUserPreference");
		Session hiberSession = context.getHibernateSession();

		// get entity
		UserP13NEntity entity = getUserPreferenceEntity(sUserId, sectionId, context);

		// update
		try
		{
			// When no single row matches, a new one is saved; if duplicates exist,
			// getUserPreferenceEntity returns null and this adds another row.
			if (entity == null)
			{
				entity = new UserP13NEntity();
				entity.setUserId(sUserId);
				entity.setXmlSectionId(sectionId);
				entity.setXmlData(data);

				hiberSession.save(entity);
			}
			else
			{
				entity.setXmlData(data);
			}

			// Flushing here sends the insert or the change to the modified entity to the database
			// within this call.
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Hibernate Exception", e);
		}
		log.trace("<<<UpdateUserPreference");

	}

	/**
	 * Get user preference Entity
	 * @param sUserId User ID String
	 * @param sectionId Section ID
	 * @param context Storage context
	 * @return UserP13NEntity object
	 */
	private UserP13NEntity getUserPreferenceEntity(String sUserId, String sectionId, StorageContext context)
			throws BaseTeamsException
	{

		log.trace(">>>GetUserPreferenceEntity");
		if (log.isDebugEnabled())
		{
			StringBuffer buff = new StringBuffer("Get Preference for sUserId [");
			buff.append(sUserId).append("] and sectionId [").append(sectionId).append("].");
			log.debug(buff.toString());
		}

		UserP13NEntity entity = null;
		Session hiberSession = context.getHibernateSession();

		StringBuffer buf = new StringBuffer();
		buf.append("from com.eldanex.server.preference.entity.UserP13NEntity as userPref ").append(
				"where userPref.userId = :userId and ").append("userPref.xmlSectionId = :sectionId");

		log.debug("Query string: " + buf.toString());

		try
		{
			List list = hiberSession.createQuery(buf.toString()).setString("userId", sUserId)
					.setString("sectionId", sectionId).list();

			// Exactly one match is required; zero or more than one both leave the result null and
			// are only logged.
			if (list != null && list.size() == 1)
			{
				entity = (UserP13NEntity) list.get(0);
			}
			if (list == null)
			{
				log.debug("Returned list is null.");
			}
			if (list != null && list.size() == 0)
			{
				log.debug("Returned list is empty.");
			}
			if (list != null && list.size() > 1)
			{
				log.debug("Returned list returned too many entities.");
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Hibernate Exception", e);
		}
		log.trace("<<<GetUserPreferenceEntity");

		return entity;
	}

	/**
	 * Store the user Preference template using conventional JDBC.
	 * 
	 * @param templates
	 * @param connection
	 * @throws BaseTeamsException
	 */
	private void storePreferenceTemplates(PreferenceTemplateEntity[] templates, Connection connection)
			throws BaseTeamsException
	{
		PreparedStatement pstmt = null;
		try
		{
			log.debug(">>>StorePreferenceTemplates");
			String sql = "insert into preference_templates"
					+ "(id, name, xml_section_id, xml_data, create_id, create_dt, descr)"
					+ " values (?,?,?,?,?,?,?)";
			log.debug("SQL statement is: " + sql);

			pstmt = connection.prepareStatement(sql);

			int rc = 0;
			for (int i = 0; i < templates.length; i++)
			{
				// Each row takes its own identifier from the shared sys_seq sequence, so one
				// template name maps to several rows, one per section.
				long sequenceId = SequenceUtil.getNextValueInSequence("sys_seq", connection);
				pstmt.setLong(1, sequenceId);
				pstmt.setString(2, templates[i].getName());
				pstmt.setString(3, templates[i].getXmlSectionId());
				LobUtil.setBlobAtColumn(connection, pstmt, 4, templates[i].getByteData());
				pstmt.setString(5, templates[i].getCreateUserId());
				// Stored as java.sql.Date, so the time of day is dropped from the create date; a
				// null create date throws NullPointerException.
				pstmt.setDate(6, new java.sql.Date(templates[i].getCreateDate().getTime()));
				pstmt.setString(7, templates[i].getDescription());

				// exeute update
				rc = pstmt.executeUpdate();

				if (log.isDebugEnabled())
				{
					log.debug("Execute Update affected [" + rc + "] rows.");
				}
			}

			log.debug("<<<StorePreferenceTemplates");
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.default", "SQLException in storePreferenceTemplates.", e);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default", "HibernateException in storePreferenceTemplates.", e);
		}
		finally
		{
			/*****************************************
			 * Cleanly close the resources
			 *****************************************/
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					log.error("SQLException closing PreparedStatement in storePreferenceTemplates.", e);
				}
			}
		}

	}

	/**
	 * Retrieve the user Preferences for the specified userId.
	 * 
	 * @param userId
	 * @param hiberSession
	 * @return
	 */
	private UserP13NEntity[] retrieveUserPreferences(UserIdentifier userId, Session hiberSession)
			throws BaseTeamsException
	{
		UserP13NEntity[] prefEntities = null;

		// The value from the get call below replaces this object and is never read, so a missing
		// user does not stop the preference query.
		TeamsUserEntity userEntity = new TeamsUserEntity(userId.asString());
		try
		{
			log.debug("Loading password for user: " + userId.asString());
			userEntity = hiberSession.get(TeamsUserEntity.class, userId.asString());

		}
		catch (HibernateException e)
		{
			throwTeamsException("Cannot find the user id.", e);
		}

		StringBuffer buf = new StringBuffer();
		buf.append("from com.eldanex.server.preference.entity.UserP13NEntity as userPref ");
		buf.append("where userPref.userId = :userId");
		try
		{
			Query query = hiberSession.createQuery(buf.toString());
			// Queries by the user id string even when no user entity was found, so an unknown user
			// just gets an empty array.
			query.setString("userId", userId.asString());
			List prefs = query.list();

			if (prefs != null)
			{
				prefEntities = new UserP13NEntity[prefs.size()];

				for (int i = 0; i < prefs.size(); i++)
				{
					UserP13NEntity entity = (UserP13NEntity) prefs.get(i);

					prefEntities[i] = entity;

				}

			}
		}
		catch (HibernateException ex)
		{
			throwTeamsException("Error retrieving user preferences", ex);
		}

		return prefEntities;
	}

	/**
	 * Delete the preference template. That is, delete the data corresponding to that name
	 * 
	 * @param name
	 * @param hiberSession
	 * @throws BaseTeamsException
	 */
	private void deletePreferenceTemplate(String name, Session hiberSession) throws BaseTeamsException
	{
		if (log.isDebugEnabled())
		{
			log.debug(">>>DeletePreferenceTemplate. Name to delete is [" + name + "].");
		}

		try
		{
			// Bulk HQL delete removes every row with the name, one per section, without loading
			// the entities into the session.
			String query = "delete from com.eldanex.server.preference.entity.PreferenceTemplateEntity pte "
					+ "where pte.name = :name";

			if (log.isDebugEnabled())
			{
				log.debug("Delete query is [" + query + "].");
			}

			int rc = hiberSession.createQuery(query).setString("name", name).executeUpdate();

			if (log.isDebugEnabled())
			{
				log.debug("Delete from Preference_Template affected [" + rc + "] rows.");
			}
		}
		catch (HibernateException ex)
		{
			throwTeamsException("Error retrieving preference template", ex);
		}

		log.debug("<<<DeletePreferenceTemplate");

	}

	/**
	 * Always throws; callers that assign a result before calling it still return normally only if
	 * no exception occurred.
	 */
	private void throwTeamsException(String message, HibernateException ex) throws BaseTeamsException
	{
		// The message is placed between the fixed prefix and the Hibernate message.
		throw new BaseTeamsException("message.error.default", "UserStorageManager::" + message + "::Exception::"
				+ ex.getMessage(), ex);
	}

}
