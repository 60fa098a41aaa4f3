/*
 * Checks whether a participant is subscribed to an asset by counting USR-AST links in teams_links
 * whose source is the participant and whose destination is the asset's latest UOI ID, found
 * through at_latest_uoi. executeTask passes the storage context's JDBC connection to
 * querySubscribed, which closes only its own statement and result set. A count above zero means
 * subscribed, and every other outcome of the query means not subscribed.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves information about whether a user is subscribed to an asset.
 */
public class LegacyIsSubscribedTask extends TeamsTask<Boolean>
{
    private static final Log log = LogFactory.getLog(LegacyIsSubscribedTask.class);
    /**
     * Value matched against tl.src_value, the source side of the link.
     */
    private String _participantId;
    /**
     * Value matched against u2.uoi_id, which the join maps to the latest UOI ID stored in
     * tl.dest_value.
     */
    private String _assetId;

    public LegacyIsSubscribedTask(String participantId, String assetId)
    {
        _participantId = participantId;
        _assetId = assetId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("participantId", _participantId);
        super.assertParameterNotNull("assetId", _assetId);
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if (log.isDebugEnabled())
        {
            log.debug("Check subscription status of asset " + _assetId + " for participant " + _participantId);
        }
        Boolean isSubscribed = querySubscribed(_participantId, _assetId, request.getStorageContext()
                .getJDBCConnection());
        if (log.isDebugEnabled())
        {
            log.debug("Is subscribed? " + isSubscribed);
        }

        TaskResult<Boolean> result = new TaskResult<Boolean>();
        result.setResultObject(isSubscribed);

        log.trace("<<executeTask()");
        return result;
    }

    private Boolean querySubscribed(String partyID, String assetID, Connection conn) throws BaseTeamsException
    {
        // Starting at FALSE means a null result set, a missing row or a zero count all give "not
        // subscribed".
        Boolean result = Boolean.FALSE;
        String sql;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try
        {
            // The first placeholder is the asset ID and the second the participant ID, and the two
            // setString calls below must keep that order.
            sql = "SELECT COUNT(*) FROM teams_links tl, at_latest_uoi u2\n"
                    + "WHERE tl.link_type = 'USR-AST' AND tl.dest_value = u2.latest_uoi_id AND u2.uoi_id = ? AND tl.src_value = ?";

            stmt = conn.prepareStatement(sql);

            if (log.isDebugEnabled())
            {
                log.debug("SQL: " + sql + " for assetId " + assetID + "and partyID " + partyID + ".");
            }
            stmt.setString(1, assetID);
            stmt.setString(2, partyID);
            rs = stmt.executeQuery();

            // COUNT(*) yields a single row: a count of 3 gives TRUE and a count of 0 leaves FALSE.
            if ((rs != null) && rs.next())
            {
                int count = rs.getInt(1);
                if (count > 0)
                {
                    result = Boolean.TRUE;
                }
            }

        }
        catch (SQLException e)
        {
            // A database failure is reported as an exception rather than as "not subscribed".
            throw new BaseTeamsException("message.error.common.database.error",
                    "Unable to determine subscription status: " + e, e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
        }
        return result;
    }
}
