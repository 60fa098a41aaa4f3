/*
 * Builds the data for asset event notifications and finds the email addresses to notify.
 * retrieveInfo loads the asset named by an event and fills an AssetNotificationInfo. It adds the
 * participant's display name only when the asset uses the comment metadata model, and uses the
 * name carried by the event when the asset cannot be loaded. queryForEmails collects the addresses
 * of email-enabled participants linked to the asset, plus any participants passed in explicitly.
 * All database work uses the StorageContext's connection; only statements and result sets are
 * closed here.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.workflow.legacy.AssetNotificationInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.util.LegacyDatabaseConfiguration;

class AssetNotificationTaskHelper
{
	private static final Log log = LogFactory.getLog(AssetNotificationTaskHelper.class);

	private AssetNotificationTaskHelper()
	{
		// empty constructor
	}
	
	/**
	 * Never returns null: every path, including the failure path, creates an info holding the
	 * asset id and event id. A BaseTeamsException from the asset lookup or from the name query is
	 * caught and produces the fallback info, so callers see no database errors from this method.
	 */
	public static AssetNotificationInfo retrieveInfo(Event event, String participantId, 
			TaskRequest request, SecuritySession session)
	{
		AssetNotificationInfo info = null;
		String assetId = event.getObjectId(); 
		try
		{
			// The asset may have been deleted, in which case retrieval fails
			// and the event's own data is used instead.
			Asset asset = ((AssetEntity)new RetrieveAssetTask(new AssetIdentifier(assetId), 
					true).execute(request, session).getResultObject()).getAsset(); // assume validation happened
			// Comment-model assets carry the participant, and the same name is stored as both
			// action user and participant name.
			if (MetadataConstants.COMMENT_MODEL_ID.equals(asset.getMetadataModelId()))
			{
				info = new AssetNotificationInfo(assetId);
				info.setParticipantId(participantId);
				info.setEventId(event.getEventId());
				String name = retrieveParticipantName(participantId, request.getStorageContext());
				// A missing participants row, or a null participant id, yields a single space
				// instead of null.
				if (name == null) name = " ";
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
				return info;
			}
		}
		catch (BaseTeamsException bte)
		{
			if (log.isWarnEnabled())
				log.warn("Asset is no longer accessible and was likely purged: "+assetId+". " + 
						bte.getDebugMessage());
			// The asset itself could not be read, so the object name recorded on the event stands
			// in as the asset name.
			info = new AssetNotificationInfo(assetId);
			info.setAssetName(event.getObjectName());
			info.setEventId(event.getEventId());
			return info;
		}
	} // end of retrieveInfo()

	/**
	 * Returns the name as "last, first" from the first matching participants row. Returns null
	 * when userId is null or no row matches. SQL failures are wrapped in BaseTeamsException.
	 */
	private static String retrieveParticipantName(String userId, StorageContext context) throws BaseTeamsException
	{
		if (userId == null) return null;
		String userName = null;
		Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String query = null;
			// SQL Server joins strings with +, while other databases get nested two-argument
			// concat calls that build the same "last, first" text.
			if(LegacyDatabaseConfiguration.DB_TYPE == LegacyDatabaseConfiguration.DatabaseType.SQLServer)
			{
				query = "select last_name + ', ' + first_name from participants WHERE UOI_ID = ?";
			
			}
			else
			{
			   query = "select concat(last_name, concat(', ', first_name)) from participants WHERE UOI_ID = ?";
			}
			
			stmt = conn.prepareStatement(query);
			stmt.setString(1, userId);
			rs = stmt.executeQuery();
			if (rs != null && rs.next()) 
				userName = rs.getString(1);
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			// Release database
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		return userName;
	}

	/**
	 * Returns addresses in result order, skipping null or empty ones. Returns an empty list when
	 * nothing matches.
	 */
	public static List<String> queryForEmails(String assetId, String[] participantIds,
			StorageContext context) throws BaseTeamsException
	{
		List<String> emails = new ArrayList<String>();
		Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			StringBuilder query = new StringBuilder(500);
			//get all users who are linked with the current asset
			query.append("SELECT tl.src_value \"PARTICIPANT_ID\", p.first_name \"FIRST_NAME\", ")
					.append("p.last_name \"LAST_NAME\", ")
					.append("p.email_addr \"EMAIL_ADDR\" ")
					.append("FROM teams_links tl, participants p, at_latest_uoi u2 ")
					.append("WHERE tl.link_type = 'USR-AST' ")
					.append("AND tl.src_value = p.uoi_id AND p.email_enabled = 'Y' ")
					.append("AND tl.dest_value = u2.latest_uoi_id ")
					.append("AND u2.uoi_id = ?");
			//add users to receive the notification
			if (participantIds != null && participantIds.length > 0){
				// The UNION adds the listed participants whatever their link or email_enabled
				// flag, and it drops identical rows, so a participant who is both linked and
				// listed appears once. The number of placeholders follows the array: three ids
				// give "in (?, ?, ?)".
				query.append(" UNION select uoi_id, first_name, last_name, email_addr from participants where uoi_id in (");
        query.append("?");
        for (int i = 1; i < participantIds.length; i++) {
					query.append(", ?");
				}
				query.append(")");
			}
			
			if (log.isDebugEnabled())
				log.debug("Looking for email subscribers using query:"+query.toString()); 
			stmt = conn.prepareStatement(query.toString());
			// Index 1 is the asset id, and participant ids bind from 2 onward, so three ids fill
			// indexes 2, 3 and 4. A null or empty array adds no UNION and binds nothing more.
			stmt.setString(1, assetId);
			if (participantIds != null)
			{
				for (int i = 0; i < participantIds.length; i++)
					stmt.setString(i + 2, participantIds[i]);
			}
			rs = stmt.executeQuery();
			while (rs != null && rs.next())
			{
				// Column 4 is the email address in both halves of the union.
				String email = rs.getString(4);
				if (log.isDebugEnabled())
					log.debug("Retrieved subscribed email: " + email);
				if (email != null && email.length() > 0)
				{
				  emails.add(email);
				}
			}
		}
		catch (SQLException sqlexp)
		{
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"DB error: " + sqlexp, sqlexp);
		}
		finally
		{
			// Release database
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		return emails;
	}
}
