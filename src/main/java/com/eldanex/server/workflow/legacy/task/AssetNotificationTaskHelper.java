package com.eldanex.server.workflow.legacy.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.event.Event;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.workflow.legacy.AssetNotificationInfo;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.util.LegacyDatabaseConfiguration;

class AssetNotificationTaskHelper
{
	private static final Log log = LogFactory.getLog(AssetNotificationTaskHelper.class);

	private AssetNotificationTaskHelper() {}
	
	/**
	 * Builds the notification details for an asset event. Comment-model assets also carry the
	 * participant's name as both action user and participant name. A failed asset lookup is logged
	 * and still returns info, so this method never returns null for a failed lookup.
	 */
	public static AssetNotificationInfo retrieveInfo(Event event, 
		String participantId, TaskRequest request, SecuritySession session) 
	{
		AssetNotificationInfo info = null;
		String assetId = event.getObjectId();
		// retrieve the asset.
		try
		{
			Asset asset = (new RetrieveAssetTask(
				new AssetIdentifier(assetId), true).execute(request, session).
					getResultObject()).getAsset();
			
			
			// if comment model, retrieve the name of the given participant
			if(MetadataConstants.COMMENT_MODEL_ID.equals(asset.getMetadataModelId())) 
			{
				// create notification using name of the participant.
				info = new AssetNotificationInfo(assetId);
				info.setParticipantId(participantId);
				info.setEventId(event.getEventId());
				
				// retrieve the name of the participant.
				String name = retrieveParticipantName(participantId, request.getStorageContext());
				if(name == null) {
					// A single space stands in for a missing name so that the action user and
					// participant name are never null.
					name = " ";
				}
				
				info.setActionUser(name);
				info.setParticipantName(name);
				info.setAssetName(asset.getName());
				
				return info;
			}
			else 
			{
				info = new AssetNotificationInfo(assetId);
				info.setAssetName(asset.getName());
				info.setEventId(event.getEventId());
			}
		} 
		catch (BaseTeamsException bte) 
		{
			// asset probably purged
			if(log.isWarnEnabled()) { log.warn("Asset is no longer accessible and was likely purged: " + 
				assetId + ". " + bte.getDebugMessage()); }
			// When the asset cannot be read, the name comes from the event instead of the asset.
			info = new AssetNotificationInfo(assetId);
			info.setAssetName(event.getObjectName());
			info.setEventId(event.getEventId());
		}
		
		return info;
	}
	
	/**
	* This retrieves the participant name associated with a given user id.
	* @param userId Associated user id.
	* @param context Storage context.
	* @return String Name of the participant.
	* @throws BaseTeamsException on a database error
	*/
	private static String retrieveParticipantName(String userId, StorageContext context) throws BaseTeamsException
	{
		// A null user id skips the query and gives a null name.
		if(userId == null) { return null; }
		
		String userName = null;
		Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// SQL statement to retrieve the participant's name.
		try
		{
			String query = null;

			// Each database type needs its own string concatenation syntax; all three forms give
			// "last, first".
			if(LegacyDatabaseConfiguration.DB_TYPE == LegacyDatabaseConfiguration.DatabaseType.SQLServer)
				query = "select last_name + ', ' + first_name from participants WHERE UOI_ID = ?";
			else if(LegacyDatabaseConfiguration.DB_TYPE == LegacyDatabaseConfiguration.DatabaseType.Postgresql)
				query = "select concat(last_name, ', ', first_name) from participants WHERE UOI_ID = ?";
			else
				query = "select concat(last_name, concat(', ', first_name)) from participants WHERE UOI_ID = ?";
			
			stmt = conn.prepareStatement(query);
			stmt.setString(1, userId);
			
			rs = stmt.executeQuery();
			// Only the first matching row is used; no row leaves the name null.
			if(rs != null)
			{
				if(rs.next())
				{
					userName = rs.getString(1);
				}
			} // end resultset exists.
		}
		catch (SQLException sqlexp)
		{
			// Any SQL error is rethrown as a database error, and the finally block still closes
			// the statement and result set.
			throw new BaseTeamsException("message.error.common.database.error", 
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		
		return userName;
	}
	
	/**
	* Queries for the email-enabled participants subscribed to the latest
	* version of the given asset id, plus the given participants.
	* @param assetId Asset id.
	* @param participantIds Additional participant ids, may be null.
	* @param context Storage context to use for query.
	* @return Map<UserIdentifier, String> Map of participant user id as key,
	* and participant email as value.
	* @throws BaseTeamsException on a database error.
	*/
	public static Map<UserIdentifier, String> queryForEmails(String assetId, String[] participantIds, StorageContext context) 
		throws BaseTeamsException
	{
		Map<UserIdentifier, String> userIdEmailMap = new HashMap<UserIdentifier, String>();
		Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			StringBuilder query = new StringBuilder(500);
			query.append("SELECT tl.src_value \"PARTICIPANT_ID\", p.first_name \"FIRST_NAME\", ")
				.append("p.last_name \"LAST_NAME\", ")
				.append("p.email_addr \"EMAIL_ADDR\", ")
				.append("p.teams_user_id \"USER_ID\" ")
				.append("FROM teams_links tl, participants p, at_latest_uoi u2, users u ")
				.append("WHERE tl.link_type = 'USR-AST' ")
				.append("AND tl.src_value = p.uoi_id AND p.email_enabled = 'Y' ")
				.append("AND tl.dest_value = u2.latest_uoi_id ")
				.append("AND u2.uoi_id = ? ")
				.append("AND u.user_id = p.teams_user_id AND u.IS_DISABLED='N'");
			
			// The UNION adds the given participants whether or not they subscribe; UNION also
			// drops rows that are exact duplicates of a subscriber row. An empty array adds no
			// clause, which keeps the IN list from being empty.
			if (participantIds != null && participantIds.length > 0){
			    query.append(" UNION select uoi_id, first_name, last_name, email_addr, teams_user_id from participants where uoi_id in (");
			    query.append("?");
			    for (int i = 1; i < participantIds.length; i++){
					query.append(", ?");
				}
			    query.append(")");
			}
			
			if(log.isDebugEnabled()) { log.debug("Looking for email subscribers using query:" + query.toString());}
			
			// The statement is built and logged before any value is bound, so the placeholder
			// count here must match the binds below: index 1 is the asset id and participant ids
			// start at 2, e.g. three ids fill placeholders 2 to 4.
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, assetId);
			if (participantIds != null) {
				for (int i = 0; i < participantIds.length; i++) {
					stmt.setString(i + 2, participantIds[i]);
				}
			}
			
			rs = stmt.executeQuery();
			while(rs != null && rs.next())
			{
				String email = rs.getString(4);
				String userId = rs.getString(5);
				if(log.isDebugEnabled()) { log.debug("Retrieved subscribed email: " + email +
					" for userId: " + userId); }
				
				if(email != null && email.length() > 0)
				{
					// Keyed by user id, so a user reached by several rows keeps only the last
					// email read. Rows with a null or empty email are skipped, so the map may be
					// smaller than the result set.
					userIdEmailMap.put(new UserIdentifier(userId), email);
				} // end subscribed user email exists.
			} //end while loop.
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException("message.error.common.database.error", 
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		
		return userIdEmailMap;
	}

	/**
	 * Notification details of a collection event: the collection's id and name as the event gives them.
	 */
	public static AssetNotificationInfo collectionInfo(Event event)
	{
		AssetNotificationInfo info = new AssetNotificationInfo(event.getObjectId());
		info.setAssetName(event.getObjectName());
		info.setEventId(event.getEventId());
		return info;
	}

	/**
	 * Queries for the email-enabled participants subscribed through a collection (USR-CST links)
	 * to the given collection, or with asset true, to the latest version of the given asset.
	 * @return Map of participant user id as key, and participant email as value.
	 * @throws BaseTeamsException on a database error.
	 */
	public static Map<UserIdentifier, String> queryForCollectionSubscriberEmails(String objectId, boolean asset,
		StorageContext context) throws BaseTeamsException
	{
		String query = "SELECT p.email_addr, p.teams_user_id FROM teams_links tl, participants p, users u " +
			"WHERE tl.link_type = 'USR-CST' AND tl.src_value = p.uoi_id AND p.email_enabled = 'Y' " +
			"AND u.user_id = p.teams_user_id AND u.IS_DISABLED = 'N' AND tl.dest_value = " +
			(asset ? "(SELECT latest_uoi_id FROM at_latest_uoi WHERE uoi_id = ?)" : "?");
		return queryUserEmails(query, new String[] {objectId}, context);
	}

	/**
	 * Queries for the email-enabled participants of the users named by the "User Id" entries of the
	 * event data; none named gives an empty map.
	 * @throws BaseTeamsException on a database error.
	 */
	public static Map<UserIdentifier, String> queryForUserEmails(NameValue[] eventData, StorageContext context)
		throws BaseTeamsException
	{
		List<String> userIds = new ArrayList<String>();
		for (int i = 0; eventData != null && i < eventData.length; i++)
		{
			if ("User Id".equals(eventData[i].getName()) && eventData[i].getValue() != null)
			{
				userIds.add(eventData[i].getValue());
			}
		}
		if (userIds.isEmpty())
		{
			return new HashMap<UserIdentifier, String>();
		}
		StringBuilder query = new StringBuilder("SELECT p.email_addr, p.teams_user_id FROM participants p, users u ")
			.append("WHERE p.email_enabled = 'Y' AND u.user_id = p.teams_user_id AND u.IS_DISABLED = 'N' ")
			.append("AND p.teams_user_id IN (?");
		for (int i = 1; i < userIds.size(); i++)
		{
			query.append(", ?");
		}
		query.append(")");
		return queryUserEmails(query.toString(), userIds.toArray(new String[userIds.size()]), context);
	}

	/*
	 * Runs a query giving email (1) and user id (2) with the given values bound in order; rows
	 * without an email are skipped.
	 */
	private static Map<UserIdentifier, String> queryUserEmails(String query, String[] values, StorageContext context)
		throws BaseTeamsException
	{
		Map<UserIdentifier, String> userIdEmailMap = new HashMap<UserIdentifier, String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			if(log.isDebugEnabled()) { log.debug("Looking for email recipients using query:" + query);}
			stmt = context.getJDBCConnection().prepareStatement(query);
			for (int i = 0; i < values.length; i++)
			{
				stmt.setString(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				String email = rs.getString(1);
				if (email != null && email.length() > 0)
				{
					userIdEmailMap.put(new UserIdentifier(rs.getString(2)), email);
				}
			}
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException("message.error.common.database.error", 
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		return userIdEmailMap;
	}

	/**
	* First get the default locale from config, then
	* For each user id, retrieve the locale and add
	* email addresses to arrays keyed on the locale.
	* @param userIdEmailMap Map of user id as key,
	* email address as value.
	* @param request Used to invoke task
	* @param session Used to invoke task.
	* @return Map<String, List<String>> Map of locale as
	* key, and list of email address as value.
	*/
	public static Map<String, List<String>> findLocalesForUserIds(Map<UserIdentifier, String> userIdEmailMap, TaskRequest request,
		SecuritySession session)
	{
		Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
		String defaultLocaleString = ConfigurationUtil.expandConfigVariables(
			Preferences.getPreference("COMMON", "CLIENT",
				SystemServiceConstants.DEFAULT_LOCALE));
				
		for(Iterator<Entry<UserIdentifier, String>> it = userIdEmailMap.entrySet().iterator(); it.hasNext();)
		{
			Entry<UserIdentifier, String> entry = it.next();
			// Every user starts with the configured default locale, so a failed lookup still lists
			// the email under that default rather than dropping it.
			String localeString = defaultLocaleString;
			try
			{
				RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask(entry.getKey());
				LocaleBundle localeBundle = (retriveLocalTask.execute(request, session).getResultObject());
				localeString = localeBundle.getLocaleString();
			}
			catch(Exception e)
			{
				log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
			}
			
			List<String> emailAddrList = returnMap.get(localeString);
			if(emailAddrList == null)
				emailAddrList = new ArrayList<String>();
			emailAddrList.add(entry.getValue());
			// Emails are grouped by locale string, so users sharing a locale end up in one list.
			returnMap.put(localeString, emailAddrList);
		}
		return returnMap;
	}
}
