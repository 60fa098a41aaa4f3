/*
 * Sets one image file as the thumbnail blob of every video_keyframes row that belongs to a given
 * asset. main reads six positional arguments and opens a JDBC connection with the Oracle or SQL
 * Server driver. It then collects the asset's keyframe ids, reads the file into memory once, and
 * issues one update per id with the same bytes. Checked SQL, I/O and BaseTeamsException errors are
 * printed and main returns.
 */
package com.eldanex.server.upgrade;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.common.entity.util.LobUtil;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleDriver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddKeyframeBlob {

	private static final Log log = LogFactory.getLog(AddKeyframeBlob.class);

	public static void main(String[] args) {

		// Arguments are asset id, image path, database type, JDBC URL, login and password, in that
		// order. Fewer than six throw ArrayIndexOutOfBoundsException here, before any connection
		// is opened.
		String assetId = args[0];
		String imageFilename = args[1];
		String databaseType = args[2];
		String jdbcUrl = args[3];
		String dbLogin = args[4];
		String dbPassword = args[5];

		boolean isOracle = true;
		// Only "oracle", in any letter case, picks the Oracle driver; every other value selects
		// SQL Server.
		if (databaseType.equalsIgnoreCase("oracle")) {

			isOracle = true;
		}
		else {

			isOracle = false;
		}

		try {

			Connection connection = getDatabaseConnection(isOracle, jdbcUrl, dbLogin, dbPassword);

			List<String> idList = getVideoKeyframeIds(assetId, connection);
			if (idList == null || idList.size() == 0) {

				log.error("Query returned no ids for the asset id [" + assetId + "].");
				// An asset with no keyframes ends the process with status -1 before the image file
				// is read.
				System.exit(-1);
			}

			// The file is read once and the same array is written to each id, so an asset with
			// five keyframes gets five identical thumbnails.
			byte[] imageData = readImageData(imageFilename);
			for (String id : idList) {

				storeImageData(id, imageData, connection);
			}
		}
		catch (SQLException e) {

			e.printStackTrace();
		}
		catch (IOException e) {

			e.printStackTrace();
		}
		catch (BaseTeamsException e) {

			e.printStackTrace();
		}

		return;
	}

	private static void storeImageData(String keyframeId, byte[] imageData, Connection connection) throws SQLException, BaseTeamsException {
		String insertSql = "update video_keyframes set thumbnail = ? where id = ?";

		PreparedStatement ps = connection.prepareStatement(insertSql);
		try {
			// Parameter 2 is the where-clause id and parameter 1 is the thumbnail column, matching
			// the placeholder order in the update text.
			ps.setString(2, keyframeId);
			LobUtil.setBlobAtColumn(connection, ps, 1, imageData);

			ps.execute();
		}
		finally {
			ps.close();
		}
	}

	private static byte[] readImageData(String name) throws IOException {
		FileInputStream inStream = null;
		try {
			// The name is checked for path traversal first, and a rejected name is rethrown as
			// IOException so main handles it with the other I/O errors.
			inStream = new FileInputStream(FilenameConflictUtils.validateFilenameForPathTraversal(name));
		} catch (BaseTeamsException e) {
			throw new IOException("Given path is invalid. " + name + " has path traversal characters in it.");
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		IOUtils.copy(inStream, outStream);

		inStream.close();
		outStream.close();

		byte[] imageData = outStream.toByteArray();
		return imageData;
	}

	private static List<String> getVideoKeyframeIds(String assetId, Connection connection) throws SQLException {

		List<String> idList = new ArrayList<String>();

		// Select the ids of all keyframes belonging to this asset.
		String query = "select id from video_keyframes where uoi_id = ?";
		PreparedStatement ps = connection.prepareStatement(query);
		ps.setString(1, assetId);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {

			String id = rs.getString(1);
			idList.add(id);
		}

		rs.close();
		ps.close();

		return idList;
	}

	private static Connection getDatabaseConnection(Boolean isOracle, String jdbcURL,
					  String loginId, String password) throws SQLException {

		log.trace(">>>GetDatabaseConnection");

		Connection connection = null;

		/*
		 * Register the JDBC driver matching the database type
		 */
		if (isOracle) {
			DriverManager.registerDriver(new OracleDriver());
		}
		else {
			DriverManager.registerDriver(new SQLServerDriver());
		}

		/* obtain a database connection from the driver manager */
		connection = DriverManager.getConnection(jdbcURL, loginId, password);

		// With auto-commit on, each thumbnail update commits on its own, so a failure partway
		// leaves the earlier keyframes already updated.
		connection.setAutoCommit(true);

		log.trace("<<<GetDatabaseConnection");
		return (connection);
	}

}
