package com.eldanex.server.upgrade;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.common.entity.util.LobUtil;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

	/**
	 * First argument, asset uoi id
	 * second argument, absolute path to image file
	 * third argument, database type, either [oracle] or [sql_server]
	 * fourth argument, jdbc connection string. example: jdbc:oracle:thin:@localhost:1521/xe
	 * fifth argument, login name
	 * sixth argument, password
	 * @param args
	 */
	public static void main(String[] args) {
		// Expects six arguments in the order listed above; fewer throws
		// ArrayIndexOutOfBoundsException before any work starts.
		String assetId=args[0];
		String imageFilename=args[1];
		String databaseType=args[2];
		String jdbcUrl=args[3];
		String dbLogin=args[4];
		String dbPassword=args[5];
		boolean isOracle = true;

		// Any value other than "oracle", in any case, selects the SQL Server driver.
		if(databaseType.equalsIgnoreCase("oracle")){
			isOracle = true;
		}else{
			isOracle = false;
		}
		
		try {
			Connection connection = getDatabaseConnection(isOracle, jdbcUrl, dbLogin, dbPassword);
			List<String> idList = getVideoKeyframeIds(assetId, connection);
			
			// Exits before reading the image, so a bad file path is not reported when the asset
			// has no keyframes.
			if(idList==null || idList.size()==0){
				log.error("Query returned no ids for the asset id ["+assetId+"].");
				System.exit(-1);
			}
			
			byte[] imageData = readImageData(imageFilename);
			
			// The same image bytes are written to every keyframe row of the asset; auto-commit
			// makes each update permanent on its own.
			for(String id : idList){
				storeImageData(id, imageData, connection);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BaseTeamsException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method will store the image data form the given byte array into the blob
	 * data type column on the video_keyframes table.
	 * @param keyframeId
	 * @param imageData
	 * @param connection
	 * @throws SQLException
	 * @throws BaseTeamsException
	 */
	private static void storeImageData(String keyframeId, byte [] imageData, Connection connection) throws SQLException, BaseTeamsException{
		String insertSql = "update video_keyframes set thumbnail = ? where id = ?";
		
		PreparedStatement ps = connection.prepareStatement(insertSql);
		// Parameter 2 is the id in the where clause; parameter 1, the thumbnail, is set next
		// through LobUtil.
		ps.setString(2, keyframeId);
		
		LobUtil.setBlobAtColumn(connection, ps, 1, imageData);
		ps.execute();
		ps.close();
	}
	
	/**
	 * This method will open a file and write it into a byte [] and returns to the calling method.
	 * 
	 * @param name
	 * @return byte[]
	 * @throws IOException
	 */
	private static byte[] readImageData(String name) throws IOException {
		File filePath = null;
		ByteArrayOutputStream outStream = null;
		try {
			// A path that fails the traversal check is reported as an IOException, so main handles
			// it like any read error.
			filePath = new File(FilenameConflictUtils.validateFilenameForPathTraversal(name));
			outStream = new ByteArrayOutputStream();
			FileUtils.writeFileToStream(outStream, filePath);
		} catch (BaseTeamsException e) {
			throw new IOException("Given path is invalid. " + name + " has path traversal characters in it.");
		} finally{
			IOUtils.closeQuietly(outStream);
		}

		// Closing a ByteArrayOutputStream has no effect on its contents, so the bytes can still be
		// read after the finally block.
		return outStream.toByteArray();
	}
	
	private static List<String> getVideoKeyframeIds(String assetId, Connection connection) throws SQLException {
		List<String> idList = new ArrayList<String>();
		String query = "select id from video_keyframes where uoi_id = ?";
		
		PreparedStatement ps = connection.prepareStatement(query);
		ps.setString(1, assetId);
		
		ResultSet rs = ps.executeQuery();
		
		while(rs.next()){
			String id = rs.getString(1);
			idList.add(id);
		}
		rs.close();
		ps.close();
		
		return idList;
	}

	private static Connection getDatabaseConnection(Boolean isOracle, String jdbcURL,String loginId,  String password) throws SQLException {
		log.trace(">>>GetDatabaseConnection");
		Connection connection = null;

		if(isOracle){
			DriverManager.registerDriver(new OracleDriver());
		}else{
			DriverManager.registerDriver(new SQLServerDriver());		
		}
		connection = DriverManager.getConnection(jdbcURL, loginId, password);
		connection.setAutoCommit(true);

		log.trace("<<<GetDatabaseConnection");

		return connection;
	}
}
