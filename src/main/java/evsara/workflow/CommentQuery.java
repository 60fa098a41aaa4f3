/*
 * Lists every participant on a thread's access list together with the number of comments each has
 * created on that thread. The query outer-joins the thread's comments onto its access-list
 * participants, so a participant who wrote nothing still appears. Each result row becomes a
 * ParticipantEntry, and the entries are returned as an array. A SQLException is wrapped in a
 * BaseTeamsException.
 */
package evsara.workflow;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.util.LegacyDatabaseConfiguration;

public class CommentQuery {
	
	private static final Log log = LogFactory.getLog(CommentQuery.class);
	
	public static ParticipantEntry[] getParticipants(String threadID, StorageContext context) throws BaseTeamsException {

		// The connection belongs to the caller's context; the finally block closes only the
		// statement and result set, never the connection.
		Connection conn = context.getJDBCConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Every participant on the thread's ACL with the number of comments they created
			StringBuilder query = new StringBuilder(300);
			// Both branches build the same outer join: Oracle uses the (+) marker and ||
			// concatenation, the other branch uses RIGHT OUTER JOIN and concat().
			if (LegacyDatabaseConfiguration.DB_TYPE == LegacyDatabaseConfiguration.DatabaseType.Oracle) {
				query.append("select acl.party_id, acl.full_name, ")
				.append("count(ac.comment_id)")
				.append(" from (select * from at_comments where at_comments.uoi_id = ?) ac, ")
				.append(" (select p.uoi_id \"PARTY_ID\", ")
				.append(" p.last_name || ', ' || p.first_name \"FULL_NAME\"")
				.append(" from at_thread_acl acl, participants p")
				.append(" where acl.party_id = p.uoi_id and acl.uoi_id = ?) acl")
				.append(" where acl.party_id = ac.create_party(+)")
				.append(" group by acl.party_id, acl.full_name");
			} else { // MSSQL, PostgreSQL
				query.append("select acl.party_id, acl.full_name, count(ac.comment_id)")
				.append(" from")
				.append(" (select * from at_comments where at_comments.uoi_id = ?) ac")
				.append(" RIGHT OUTER JOIN")
				.append(" (select p.uoi_id PARTY_ID, concat(p.last_name, ', ', p.first_name) FULL_NAME")
				.append(" from at_thread_acl acl, participants p")
				.append(" where acl.party_id = p.uoi_id and acl.uoi_id = ?) acl")
				.append(" ON acl.party_id = ac.create_party")
				.append(" group by")
				.append(" acl.party_id, acl.full_name");
			}
			stmt = conn.prepareStatement(query.toString());
			// Both placeholders take the same thread ID: the first limits the comments, the second
			// limits the access list.
			stmt.setString(1, threadID);
			stmt.setString(2, threadID);
			rs = stmt.executeQuery();
			 
			if (log.isDebugEnabled()) {
				log.debug("Executing participant query with thread ID "
						+ threadID + " : " + query.toString());
			}
			
			ArrayList<ParticipantEntry> pList = new ArrayList<ParticipantEntry>();
			if (rs != null) {
				while (rs.next()) {
					// count(ac.comment_id) skips the nulls the outer join produces, so a
					// participant with no comments gets 0. For example, if A wrote two comments
					// and B none, the rows are (A, name, 2) and (B, name, 0).
					ParticipantEntry entry = new ParticipantEntry(rs.getString(1), rs.getString(2), rs.getInt(3));
		            pList.add(entry);
		        }				
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Found " + pList.size() + " results.");
			}
			// When no rows match, the result is an empty array rather than null.
			return pList.toArray(new ParticipantEntry[pList.size()]);
			} catch (SQLException e) {
				throw new BaseTeamsException(
						"message.error.common.database.error", "Error executing participant query "
								+ e.getMessage(), e);
			} finally {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);

			}

	}

}
