package com.eldanex.server.upgrade;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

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
 * <p>
 * This is a utility class that will convert all apple double files that are
 * currently in the teams repository to the new database format.
 * 
 */
public final class CCFMAdfConvertor {
	private static final Log log = LogFactory.getLog(CCFMAdfConvertor.class);

	/**
	 * <p>
	 * This is simply a constructor method that will do nothing.
	 * </p>
	 */
	public CCFMAdfConvertor() {
		// Do nothing.
	}

	/**
	 * <p>
	 * This is the method that actually does all the work.
	 * </p>
	 * 
	 * @param teamsHome
	 *            The Teams home directory.
	 * @param reposHome
	 *            The Teams repository directory.
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void runConversion(File teamsHome, File reposHome) throws Exception {
		log.trace(">>>RunConversion()");
		log.info("Starting conversion...");
		log.info("Connecting to database...");

		// Open a connection to the database.
		DatabaseLoginCredentials dbData = DatabaseLoginData.getDatabaseLoginData();

		DriverManager.registerDriver(new OracleDriver());
		// The stored setting is appended to the thin-driver prefix, so it must hold only the host
		// and service part of the URL.
		OracleConnection conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@" + SystemSettingTaskHelper.getSystemSetting("COMMON", "JDBC", "JDBC_URL"), dbData.getUser(), dbData.getPassword());
		// Auto-commit is off so each asset's insert and blob update commit together, or are rolled
		// back together.
		conn.setAutoCommit(false);
		log.info("Connected to database. Retrieving list of assets to convert...");

		// Build the prepare statements.
		PreparedStatement ps1 = conn.prepareStatement("select count(1) from mac_resource_data where uoi_id = ?");
		PreparedStatement ps2 = conn.prepareStatement("select count(1) from mac_resource_data where uoi_id = ? and resource_content is not null");
		PreparedStatement ps3 = conn.prepareStatement("insert into mac_resource_data (uoi_id) values (?)");
		PreparedStatement ps4 = conn.prepareStatement("update mac_resource_data set resource_content_size = ?, resource_content = ? where uoi_id = ?");
		Statement query = conn.createStatement();
		ResultSet rs = query.executeQuery("select uoi_id, object_name_location from object_stacks_view\n"
				+ "where is_master_object = 'N' and mime_type = 'application/applefile'");
		log.info("Got list of assets. Converting...");

		// Load apple double files and save them into the database.
		while (rs.next()) {
			String assetId = rs.getString(1);
			String relPath = rs.getString(2);
			log.info("Converting asset [" + assetId + "] ...");
			// A row count of zero means no row exists yet for this asset, so one is inserted
			// before the blob update.
			boolean needsInsert = true;

			// See if we need to save a new record or update an existing one.
			ps1.setString(1, assetId);
			ResultSet tempResultSet = ps1.executeQuery();

			if (tempResultSet.next()) {
				needsInsert = (tempResultSet.getInt(1) == 0);
			}

			// Save a new record or update an existing one.
			if (needsInsert) {
				ps3.setString(1, assetId);

				if (ps3.executeUpdate() != 1) {
					log.error("Unable to insert row for asset [" + assetId + "].");
					conn.rollback();
					continue;
				}
			} else {
				// See if the apple double file has already been added to this
				// asset. Don't overwrite it if it's already there.
				ps2.setString(1, assetId);
				tempResultSet = ps2.executeQuery();

				if (tempResultSet.next()) {
					// Rows that already hold resource content are skipped, which lets the tool run
					// again without overwriting earlier work.
					if (tempResultSet.getInt(1) != 0) {
						log.warn("Ignoring asset [" + assetId + "] as it has already been processed.");
						continue;
					}
				}
			}

			// Insert apple double file into blob.
			ps4.setString(3, assetId);
			// The temporary blob lasts for the session, is filled from the file, and is then bound
			// to the update.
			BLOB b = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
			b.open(BLOB.MODE_READWRITE);
			// Trimming to zero makes sure the blob starts empty before the file is copied into it.
			b.trim(0);

			OutputStream stream = b.getBinaryOutputStream();

			File adfFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(reposHome), FilenameConflictUtils.validateFilenameForPathTraversal(relPath));
			log.debug("Working on apple double file [" + adfFile.getAbsolutePath() + "].");
			FileInputStream in = new FileInputStream(adfFile);
			CopyUtils.copy(in, stream);

			// Clean up.
			stream.flush();
			stream.close();
			in.close();
			b.close();

			// The stored size is the file length on disk, which matches the number of bytes copied
			// into the blob.
			ps4.setLong(1, adfFile.length());
			ps4.setBlob(2, b);

			if (ps4.executeUpdate() != 1) {
				log.error("Unable to save row for asset [" + assetId + "].");
				// Rolling back here also undoes the row inserted earlier for this asset, leaving
				// it to be picked up on a later run.
				conn.rollback();
				continue;
			}

			// Do not commit transaction until we are sure it is complete.
			conn.commit();
			log.info("Asset [" + assetId + "] successfully processed.");
		}

		// Clean up.
		ps1.close();
		ps2.close();
		ps3.close();
		ps4.close();
		conn.close();

		log.info("Conversion complete");
		log.trace("<<<RunConversion()");
	}

	/**
	 * <p>
	 * This will run the apple double file conversion process.
	 * </p>
	 * 
	 * @param args
	 *            The arguments of the process. This process takes no arguments.
	 */
	public static void main(String[] args) {
		log.debug(">>>Main");
		String reposHome = TeamsConstants.getTeamsRepositoryHomeString();

		try {
			// The repository directory is passed as both arguments; runConversion reads only
			// reposHome.
			new CCFMAdfConvertor().runConversion(new File(reposHome), new File(reposHome));
		} catch (Exception e1) {
			log.error("Caught exception trying to convert apple double files.", e1);
			System.exit(1);
		}

		log.debug("<<<Main");
		System.exit(0);
	}

}
