/*
 * Fills in missing checksums for master content one bounded batch at a time. main logs in through
 * AuthenticationServices, opens an Oracle JDBC connection and loops: it counts pending assets,
 * fetches up to batchsize ids, passes them to ContentServices to compute and store checksums, then
 * inserts each id into upgrade_checksum_log. That table is the state the count and batch queries
 * share, since both exclude logged ids, so recording a batch is what moves the next query forward.
 * The loop stops when the count reaches zero, a fetch comes back empty or a pass leaves the count
 * unchanged, and the session is logged out in a finally block.
 */
package com.eldanex.server.upgrade;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.services.ContentServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.OracleDriver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility that when run, iterates through all master contents without a checksum
 * in batches and computes teams checksums for them.
 * Processed asset ids are recorded in 'upgrade_checksum_log' so they are
 * skipped by later batches and runs.
 */
public class ComputeChecksum2
{
    private static final Log log = LogFactory.getLog(ComputeChecksum2.class);

    public static void main(String[] args)
    {
        log.info("ComputeChecksum2 utility running ...");

        // Fewer than six arguments print usage and exit with -1; a non-numeric batch size exits
        // with -3 further down.
        if (args == null || args.length < 6)
        {
            printUsage();
            System.exit(-1);
        }

        String userid = args[0];
        String password = args[1];
        String batchSizeStr = args[2];
        String jdbcUrl = args[3];
        String dbUser = args[4];
        String dbPassword = args[5];

        log.info("ComputeChecksum2 arguments - Eldanex user [" + userid + "], Eldanex password [********]," +
                " batch size [" + batchSizeStr + "], JDBC Url [" + jdbcUrl + "], DB user [" + dbUser + "], DB password [********].");

        int batchSize = -1;
        Date now = null;

        try
        {
            batchSize = Integer.parseInt(batchSizeStr);
            log.info("Batch size is: " + batchSize);
        }
        catch (NumberFormatException e)
        {
            printUsage();
            System.exit(-3);
        }

        SecuritySession session = null;
        int exitCode = 0;

        try
        {
            log.info("Logging into Teams ...");
            // Login comes first because the session is passed to the checksum service. It is
            // logged out in the finally block even if a later step throws.
            session = AuthenticationServices.getInstance().login(userid, password);
            log.info("Login successful.");


            Connection connection = getDatabaseConnection(jdbcUrl, dbUser, dbPassword);
            log.info("Checksum computation is running (this may take a while!) ...");
            log.info("Use com.eldanex.server.content in server log4j to see progress output.");

            now = new Date();
            log.info("Start time is [" + now + "] ...");

			long startCount = 0;
			long endCount = 0;

            // Each pass counts what remains, fetches a batch, computes checksums, records the ids
            // and counts again. With 2500 pending rows, each a distinct asset, and a batch size of
            // 1000, the counts go 2500 to 1500, then 1500 to 500, then 500 to 0, and the loop
            // stops after the third pass.
            while (true)
            {
				startCount = getAssetIdCount(connection);
                log.info("Starting asset id count is [" + startCount + "] for the current batch processing iteration.");
    			// getAssetIdCount returns -1 when the count query yields no row, and this check
    			// treats that like zero.
    			if (startCount < 1)
    			{
    				log.info("No assets left to process. Count is zero. Quitting.");
    				break;
    			}

                AssetIdentifier[] assetIdArray = getAssetIdBatch(batchSize, connection);
    			// A batch size of zero or less makes the rownum condition match nothing, so the
    			// loop ends here.
    			if (assetIdArray == null || assetIdArray.length == 0)
    			{
    				log.info("No assets left to process. No asset Ids. Quitting.");
    				break;
    			}

                log.info("Processing asset Id batch ...");
                // Checksums are computed before the ids are logged. If the service throws, the
                // batch is never written to upgrade_checksum_log and a later run selects those
                // assets again.
                ContentServices.getInstance().computeAssetChecksumAndStore(assetIdArray, session);

                log.info("Storing processed asset Ids for batch ...");
                updateProcessedIdTable(assetIdArray, connection);

                log.info("Asset Id batch processed successfully.");

				endCount = getAssetIdCount(connection);
				log.info("End asset id count is [" + endCount + "] for the current batch processing iteration.");
				if (endCount < 1)
				{
					log.info("No assets left to process. Count is zero. Quitting.");
					break;
				}
				// An unchanged count means the pass did not shrink the pending set. Stopping here
				// keeps the loop from fetching the same rows again without end.
				if (startCount == endCount)
				{
					log.info("Checksum processing didn't affect anything. Quitting.");
					break;
				}
            }

            log.info("Checksum computation is complete.");
            now = new Date();
            log.info("End time is [" + now + "].");
        }
        catch (BaseTeamsException e)
        {
            e.printStackTrace();
            exitCode = 1;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            exitCode = 1;
        }
        finally
        {
            // Logout.
            try
            {
                if (session != null)
                {
                    AuthenticationServices.getInstance().logout(session);
                    log.info("Logged out.");
                }
            }
            catch (BaseTeamsException e)
            {
                e.printStackTrace();
            }
        }
        log.info("ComputeChecksum2 utility exits.");
        // Exits 0 on success; a caught Teams or SQL error or an argument error gives a nonzero
        // code.
        System.exit(exitCode);
    }

    /**
     * Returns up to batchsize ids of assets whose master content has no
     * checksum and which have not been processed yet.
     *
     * @param batchsize batchsize for the query
     * @param connection The database connection
     * @return the asset ids of the batch
     */
    private static AssetIdentifier[] getAssetIdBatch(int batchsize, Connection connection)
            throws SQLException
    {
        log.trace(">>>GetAssetIdBatch.");
        AssetIdentifier[] assetIds = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Uses the same join and filters as getAssetIdCount, so each batch is drawn from the set
        // being counted. rownum is Oracle's row-number pseudo-column and caps the result at
        // batchsize rows.
        StringBuilder b = new StringBuilder()
        .append(" select ")
        .append("   uoi_id ")
        .append(" from ")
        .append("   uoi_objects uo, object_stacks os ")
        .append(" where ")
        .append("   uo.object_id = os.object_id and ")
        .append("   os.content_kind = 'MASTER'  and ")
        .append("   os.content_checksum is null and ")
        .append("   uoi_id not in (select uoi_id from upgrade_checksum_log) and ")
        .append("   rownum <= ? ");

        String query = b.toString();
        if (log.isDebugEnabled()) log.debug("Query [" + query + "], Page Size [" + batchsize + "].");

        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();

        try
        {
            ps = connection.prepareStatement(query);
            ps.setInt(1, batchsize);

            rs = ps.executeQuery();
            while (rs.next())
            {
                String assetIdStr = rs.getString(1);
                AssetIdentifier assetId = new AssetIdentifier(assetIdStr);
                assetIdList.add(assetId);
            }

            // The list is copied into an array, the form that computeAssetChecksumAndStore and
            // updateProcessedIdTable take.
            assetIds = new AssetIdentifier[assetIdList.size()];

            for (int i = 0; i < assetIds.length; i++)
            {
                assetIds[i] = assetIdList.get(i);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            // close the open PreparedStatement
            closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.trace("<<<GetAssetIdBatch.");
        return assetIds;
    }

    /**
     * Returns the count of assets remaining to be processed
     *
     * @param connection The database connection
     * @return count of assets remaining
     */
    private static long getAssetIdCount(Connection connection)
            throws SQLException
    {
        log.trace(">>>GetAssetIdCount.");
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Counts joined rows rather than distinct uoi_id values. Excluding ids already in
        // upgrade_checksum_log is what makes this number fall once a batch is recorded.
        StringBuilder b = new StringBuilder()
        .append(" select ")
        .append("   count(*) ")
        .append(" from ")
        .append("   uoi_objects uo, object_stacks os ")
        .append(" where ")
        .append("   uo.object_id = os.object_id and ")
        .append("   os.content_kind = 'MASTER'  and ")
        .append("   os.content_checksum is null and ")
        .append("   uoi_id not in (select uoi_id from upgrade_checksum_log)");

        String query = b.toString();
        if (log.isDebugEnabled()) log.debug("Query [" + query + "].");

        int count = -1;

        try
        {
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();

            if (rs.next())
            {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            // Close the open PreparedStatement
            closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.trace("<<<GetAssetIdCount.");
        return count;
    }

    private static void updateProcessedIdTable(AssetIdentifier[] assetIdArray, Connection connection)
            throws SQLException
    {
        log.trace(">>>UpdateProcessedIdTable.");

        if (assetIdArray == null || assetIdArray.length == 0)
        {
            log.warn("No assets in id array.");
            log.trace("<<<UpdateProcessedIdTable.");
            return;
        }

        PreparedStatement ps = null;

        StringBuilder b = new StringBuilder();
        // One statement is prepared and re-executed for each id, inserting a row with status DONE.
        // The connection keeps the JDBC default of auto-commit, so each row is committed as soon
        // as it executes.
        b.append("insert into upgrade_checksum_log (uoi_id,status,descr) values (?,'DONE','Processed')");

        String query = b.toString();
        if (log.isDebugEnabled()) log.debug("Query [" + query + "].");

        try
        {
            ps = connection.prepareStatement(query);

            for (int i = 0; i < assetIdArray.length; i++)
            {
                AssetIdentifier assetIdentifier = assetIdArray[i];
                String assetIdStr = assetIdentifier.asString();

                ps.setString(1, assetIdStr);
                ps.execute();
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            // close the open PreparedStatement
            closeStatementAndResultSetWithoutSQLException(ps, null);
        }

        log.trace("<<<UpdateProcessedIdTable.");
    }

    /**
     * Closes the @see PreparedStatement and @see ResultSet and suppresses and issues or the fact that one's already
     * closed.  Ordinarily the closing of an already closed object is harmless.
     *
     * @param ps PreparedStatement to close
     * @param rs ResultSet to close
     */
    private static void closeStatementAndResultSetWithoutSQLException(PreparedStatement ps, ResultSet rs)
    {

        try
        {
            // Close failures are logged as warnings rather than thrown, so a close in a finally
            // block cannot replace an exception that is already propagating.
            if (ps != null) ps.close();
            if (rs != null) rs.close();
        }
        catch (SQLException e)
        {
            log.warn("Unable to close Prepared Statement or Result Set.", e);
        }
    }

    private static Connection getDatabaseConnection(String jdbcURL,
                                                    String loginId, String password) throws SQLException
    {
        log.trace(">>>GetDatabaseConnection");
        Connection connection = null;

        try
        {
            // Only the Oracle driver is registered, which matches the rownum queries above.
            // Auto-commit is left at the JDBC default of true.
            DriverManager.registerDriver(new OracleDriver());

            // obtain a database connection from the driver manager
            connection = DriverManager.getConnection(jdbcURL, loginId, password);
        }
        catch (SQLException e)
        {
            // The failure is logged and rethrown, so main's SQLException handler sets exit code 1
            // and still logs out.
            log.error("Error - SQLException occurred trying to get connection to database.", e);
            throw e;
        }

        log.trace("<<<GetDatabaseConnection");

        return connection;
    }

    private static void printUsage()
    {
        System.out.println("Usage is:");
        System.out.println("java com.eldanex.server.upgrade.ComputeChecksum2 user password batchsize jdbcUrl dbuser dbpass");
        System.out.println("\n Use com.eldanex.server.content and INFO for log4j.");
    }
}
