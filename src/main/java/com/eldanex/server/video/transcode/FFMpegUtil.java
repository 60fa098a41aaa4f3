/*
 * Static helpers that decide whether the transcoder runs locally, obtain database connections to
 * match, and load credentials and settings from files under FFMPEG_HOME/conf. Each result is
 * computed on first use and kept in static fields, which the getters and setters expose.
 * isTranscoderRunningLocally drives getDatabaseConnection, and FFMpegAsyncTranscoder also uses it
 * to choose its buffer size and notification route.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.prefs.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FFMpegUtil {

	private static final Log log = LogFactory.getLog(FFMpegUtil.class);
	
	private static Boolean isTranscoderRunningLocally = null;
	
	private static String jdbcUrl = null;
	private static String maxActiveJobsCount = null;
	private static String dbType = null;
	private static String transcodePort = null;
	private static DatabaseLoginCredentials dbLoginData = null;
	private static String shutdownMode = null;
	
	public static boolean isTranscoderRunningLocally() {
		// Determined once and cached afterwards
	
		if (isTranscoderRunningLocally == null) {
				boolean isRunningLocally = true;
				// The result is local only if the TEAMS_HOME environment variable and the
				// TEAMS_HOME system property are both non-blank and the VIDEO/TRANSCODE
				// TRANSCODE_HOST preference equals localhost, ignoring case. For example,
				// LOCALHOST gives true, while a blank or any other host gives false.
				String teamsHome = System.getenv("TEAMS_HOME");
				if (StringUtils.isBlank(teamsHome)) {

					log.trace("TEAMS_HOME is not available. Transcoder will run in remote machine.");
					isRunningLocally = false;
				}
				if (StringUtils.isNotBlank(teamsHome)) {
					
					// The environment variable only gates this branch; the system property of the
					// same name is what gets checked next.
					teamsHome = System.getProperty("TEAMS_HOME");
					if(StringUtils.isNotBlank(teamsHome)){
						
						String transcodeHost = Preferences.getPreference("VIDEO","TRANSCODE", "TRANSCODE_HOST");
						 if(StringUtils.isNotBlank(transcodeHost) && transcodeHost.equalsIgnoreCase("localhost")){
							isRunningLocally = true;
						 }else{
							 log.trace("Transcode host configured to:" +transcodeHost);
							 log.debug("TEAMS_HOME is available and Transcoder is configured to run remotely."); 
							 isRunningLocally = false;
						 }
					}else{
						log.debug("TEAMS_HOME is available and Transcoder is configured to run remotely.");
						isRunningLocally = false;
					}
				}
				// Because the result is cached, later changes to the environment, the property or
				// the preference have no effect in this JVM.
				isTranscoderRunningLocally = new Boolean (isRunningLocally);
			}
		
		return isTranscoderRunningLocally;
	}
	
	public static Connection getDatabaseConnection() throws Exception {
		Connection conn = null;
		
		boolean isRunningLocally = isTranscoderRunningLocally(); 
		if(isRunningLocally){
			// Local mode looks up the JNDI datasource and opens a connection with credentials from
			// the default DatabaseLoginDataReader source. The caller is responsible for closing
			// the connection.
			InitialContext dbContext = new InitialContext();
			log.trace("Lookup teams datasource required for processing the transcode jobs..");
			DataSource ds = (javax.sql.DataSource) dbContext.lookup("java:jboss/jdbc/teamsdb");
			DatabaseLoginCredentials credentials = new DatabaseLoginDataReader().getDatabaseLoginData();
			conn = ds.getConnection(credentials.getUser(), credentials.getPassword() );
		}else{
			log.trace("borrowing a database connection from pool..");
			// Remote mode borrows a connection from the DatabaseConnectionPool singleton.
			conn = DatabaseConnectionPool.getInstance().borrowConnection();
		}
		return conn;
	}
	
	public static DatabaseLoginCredentials retrieveDBCredentials() throws Exception{

		
		log.debug("<<<retrieveDBCredentials");
		String ffmpeg_home;
		// Read once; later calls return the cached credentials without reading the file again.
		if(dbLoginData == null){
			
			ffmpeg_home = System.getenv("FFMPEG_HOME");
			
			dbLoginData = new DatabaseLoginDataReader().getDatabaseLoginData(ffmpeg_home + "/conf/FFmpeg_SEC_Srv.cfg");
			if(StringUtils.isBlank(dbLoginData.getUser()) || 
					StringUtils.isBlank(dbLoginData.getPassword()) 					
	            ){
				// A blank user or password makes this call throw.
				throw new Exception("All the properties should be specified in the transcode.properties file for transcoder to run");
			}
			log.info("Database username set to:" + dbLoginData.getUser());
		}
		log.debug(">>>retrieveDBCredentials");
		return dbLoginData;
	}
	
	public static void loadTranscodeProperties() throws Exception{

		
		log.debug("<<<loadTranscodeProperties");
		String ffmpeg_home;
		// The file is read only while both jdbcUrl and dbType are blank, so calling setJdbcUrl or
		// setDbType with a value first prevents the load entirely.
		if(StringUtils.isBlank(jdbcUrl) && StringUtils.isBlank(dbType) && StringUtils.isBlank(dbType)){
			
			Properties transcoderProperties = new Properties();
			ffmpeg_home = System.getenv("FFMPEG_HOME");
			
			InputStream inStream = new FileInputStream(new File(ffmpeg_home + "/conf/transcoder.properties"));
			transcoderProperties.load(inStream);
			jdbcUrl = transcoderProperties.getProperty("JDBC_URL");
			maxActiveJobsCount = transcoderProperties.getProperty("MAX_ACTIVE_JOBS");
			dbType = transcoderProperties.getProperty("DB_TYPE");
			transcodePort = transcoderProperties.getProperty("TRANSCODE_PORT");
			shutdownMode = transcoderProperties.getProperty("SHUTDOWN_MODE");
			// SHUTDOWN_MODE defaults to IMMEDIATE. MAX_ACTIVE_JOBS may be missing, but JDBC_URL,
			// DB_TYPE and TRANSCODE_PORT are required, and a blank one makes this method throw.
			if(StringUtils.isBlank(shutdownMode)){
				shutdownMode = "IMMEDIATE";
			}
			if(StringUtils.isBlank(jdbcUrl) || 
					StringUtils.isBlank(dbType) || 
	                StringUtils.isBlank(transcodePort)
	            ){
				throw new Exception("All the properties should be specified in the transcode.properties file for transcoder to run");
			}
			log.info("JDBC url set to:" + jdbcUrl);
			log.info("DB_TYPE set to:" + dbType);
			log.info("Max transode jobs set to:" + maxActiveJobsCount);
			log.info("Transcode port set to:" + transcodePort);
		}
		log.debug(">>>loadTranscodeProperties");
	}

	public static String getJdbcUrl() {
		return jdbcUrl;
	}

	public static void setJdbcUrl(String jdbcUrl) {
		FFMpegUtil.jdbcUrl = jdbcUrl;
	}

	public static String getMaxActiveJobsCount() {
		return maxActiveJobsCount;
	}

	public static void setMaxActiveJobsCount(String maxActiveJobsCount) {
		FFMpegUtil.maxActiveJobsCount = maxActiveJobsCount;
	}

	public static String getDbType() {
		return dbType;
	}

	public static void setDbType(String dbType) {
		FFMpegUtil.dbType = dbType;
	}

	public static String getTranscodePort() {
		return transcodePort;
	}

	public static void setTranscodePort(String transcodePort) {
		FFMpegUtil.transcodePort = transcodePort;
	}

	public static String getShutdownMode() {
		return shutdownMode;
	}

	public static void setShutdownMode(String shutdownMode) {
		FFMpegUtil.shutdownMode = shutdownMode;
	}
}
