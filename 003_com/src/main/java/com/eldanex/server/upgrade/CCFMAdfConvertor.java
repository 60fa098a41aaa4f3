package com.eldanex.server.upgrade;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.storage.DatabaseLoginData;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.sql.BLOB;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies the AppleDouble (ADF) files of assets from the repository into the database table 'MAC_RESOURCE_DATA',
 * one row per asset.
 */
public final class CCFMAdfConvertor
{
    private static final org.apache.commons.logging.Log log = LogFactory.getLog(CCFMAdfConvertor.class);

    /**
     * Reads the ADF file of each asset listed in 'OBJECT_STACKS_VIEW' from the repository (disk) and stores it as a
     * BLOB in the table 'MAC_RESOURCE_DATA'. Assets whose row already holds content are skipped.
     *
     * @param teamsHome the teams home directory
     * @param reposHome where the repository is rooted
     * @throws Exception
     */
    public void runConversion(File teamsHome, File reposHome)
    throws Exception
    {
        log.trace(">>>RunConversion()");
        log.info("Starting conversion...");

        // Connect to the database directly for the direct queries we run against the database.
        log.info("Connecting to database...");
        DatabaseLoginCredentials dbData = DatabaseLoginData.getDatabaseLoginData();
        DriverManager.registerDriver(new OracleDriver());

        // Only the Oracle thin driver is used; the URL preference is added after the "@" prefix.
        OracleConnection conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@"
                    + Preferences.getPreference("COMMON", "JDBC", "JDBC_URL"),
                    dbData.getUser(), dbData.getPassword());

        // Auto-commit is off so that the insert and the update of one asset are committed or
        // rolled back together.
        conn.setAutoCommit(false);
        
        log.info("Connected to database. Retrieving list of assets to convert...");

        PreparedStatement countStatement = conn.prepareStatement("select count(1) from mac_resource_data where uoi_id = ?");
        // A non-null resource_content marks an asset as done, which makes a rerun skip it.
        PreparedStatement ignoreStatement = conn.prepareStatement("select count(1) from mac_resource_data where uoi_id = ? and resource_content is not null");
        PreparedStatement insertStatement = conn.prepareStatement("insert into mac_resource_data (uoi_id) values (?)");
        PreparedStatement updateStatement = conn.prepareStatement("update mac_resource_data set resource_content_size = ?, resource_content = ? where uoi_id = ?");

        // Get the list of assets to look up.
        // We identify these by getting all non-master entries in the OBJECT_STACKS_VIEW that are MIME of
        // 'application/applefile'. Each of these is a single ADF file corresponding with an asset.
        Statement adfStatement = conn.createStatement();
        ResultSet rs = adfStatement.executeQuery("select uoi_id, object_name_location from object_stacks_view\n" +
            "where is_master_object = 'N' and mime_type = 'application/applefile'");

        log.info("Got list of assets. Converting...");

        // Process them. The 'OBJECT_NAME_LOCATION' gives the path of the file relative to the repository.
        while (rs.next())
        {
            String assetId = rs.getString(1);
            String relPath = rs.getString(2);
            log.info("Converting asset [" + assetId + "] ...");

            // True when no row exists, and also when the count query returns nothing.
            boolean needsInsert = true;
            countStatement.setString(1, assetId);
            ResultSet countResultSet = countStatement.executeQuery();
            if (countResultSet.next())
            {
                needsInsert = countResultSet.getInt(1) == 0;
            }

            if (needsInsert)
            {
                insertStatement.setString(1, assetId);

                if (insertStatement.executeUpdate() != 1)
                {
                    log.error("Unable to insert row for asset [" + assetId + "].");
                    // The rollback undoes only this asset's uncommitted work; earlier assets are
                    // already committed.
                    conn.rollback();
                    continue;
                }
            }
            else
            {
                ignoreStatement.setString(1, assetId);

                ResultSet ignoreResultSet = ignoreStatement.executeQuery();
                if (ignoreResultSet.next())
                {
                    if (ignoreResultSet.getInt(1) != 0)
                    {
                        log.warn("Ignoring asset [" + assetId + "] as it has already been processed.");
                        // Skipped without a commit or rollback; nothing is written in this branch.
                        continue;
                    }
                }
            }

            updateStatement.setString(3, assetId);
            // A session-duration temporary BLOB holds the file before it is bound to the update.
            BLOB b = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
            b.open(BLOB.MODE_READWRITE);
            // empty the temporary BLOB before writing the file into it
            b.trim(0);
            OutputStream stream = b.getBinaryOutputStream();
            // Both the repository root and the relative path from OBJECT_NAME_LOCATION are checked
            // for traversal before the file is opened.
            File adfFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(reposHome), FilenameConflictUtils.validateFilenameForPathTraversal(relPath));
            log.debug("Working on apple double file [" + adfFile.getAbsolutePath() + "].");
            // A missing file throws out of runConversion, which ends the whole run; earlier
            // commits are kept.
            FileInputStream in = new FileInputStream(adfFile);
            CopyUtils.copy(in,stream);
            stream.flush();
            stream.close();
            in.close();
            b.close();

            // The size stored is the file length on disk, not the number of bytes written to the
            // BLOB.
            updateStatement.setLong(1, adfFile.length());
            updateStatement.setBlob(2, b);

            // The row must exist at this point, either inserted above or found by the count query,
            // so exactly one row should match.
            if (updateStatement.executeUpdate() != 1)
            {
                log.error("Unable to save row for asset [" + assetId + "].");
                conn.rollback();
                continue;
            }

            conn.commit();
            log.info("Asset [" + assetId + "] successfully processed.");
        }

        countStatement.close();
        ignoreStatement.close();
        insertStatement.close();
        updateStatement.close();
        conn.close();

        log.info("Conversion complete");
        log.trace("<<<RunConversion()");
    }

    public static void main(String[] args)
    {
        log.debug(">>>Main");
        String reposHome = TeamsConstants.getTeamsRepositoryHomeString();
        try
        {
            // The repository home is passed as both the teams home and the repository root;
            // runConversion uses only the repository root.
            new CCFMAdfConvertor().runConversion(new File(reposHome), new File(reposHome));
        }
        catch (Exception e)
        {
            log.error("Caught exception trying to convert apple double files.",e);
            // Exit code 1 means failure and 0 means success.
            System.exit(1);
        }
        log.debug("<<<Main");
        System.exit(0);
    }


}
