/*
 * Decides once whether the transcoder runs inside the server or on a separate machine, and opens a
 * database connection to match. isTranscoderRunningLocally stores its answer in a static field, so
 * later calls return the same value without reading the environment or preferences again.
 * getDatabaseConnection uses that answer either to look up the container's JNDI data source or to
 * load a JDBC driver and connect with the URL and credentials passed in.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.prefs.Preferences;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FFMpegUtil {
	private static final Log log = LogFactory.getLog(FFMpegUtil.class);
	/**
	 * Null until the first call and then fixed for the life of the class.
	 */
	private static Boolean isTranscoderRunningLocally = null;
	
	public static boolean isTranscoderRunningLocally() throws Exception{
		if(isTranscoderRunningLocally==null){
			boolean isRunningLocally = true;
			String teamsHome = System.getenv("TEAMS_HOME");
			// A blank TEAMS_HOME environment variable alone makes the answer false.
			if (StringUtils.isBlank(teamsHome)) {
				log.trace("TEAMS_HOME is not available. Transcoder will run in remote machine.");
				isRunningLocally = false;
			}
			if(StringUtils.isNotBlank(teamsHome)){
				// With the environment variable set, the TEAMS_HOME system property must also be
				// non-blank and the TRANSCODE_HOST preference must equal "localhost" ignoring
				// case; any other combination gives false.
				teamsHome = System.getProperty("TEAMS_HOME");
				if(StringUtils.isNotBlank(teamsHome)){
					String transcodeHost = Preferences.getPreference(
								"VIDEO",
								"TRANSCODE",
								"TRANSCODE_HOST");	
					if(StringUtils.isNotBlank(transcodeHost) && transcodeHost.equalsIgnoreCase("localhost"))
						isRunningLocally = true;
					 else{
						log.trace("Transcode host configured to:"+transcodeHost);
						log.debug("TEAMS_HOME is available and Transcoder is configured to run remotely.");
						isRunningLocally = false;
					 }
				}else{
					log.debug("TEAMS_HOME is available and Transcoder is configured to run remotely.");
					isRunningLocally = false;
				}
			}			
			isTranscoderRunningLocally = new Boolean(isRunningLocally);
		}
		return isTranscoderRunningLocally;
	}
	
	
	/**
	 * Get database connection based on where the transcoders are running
	 * @param jdbcUrl
	 * @return
	 * @throws Exception
	 */
	public static Connection getDatabaseConnection(String jdbcUrl,String dbUserName,String dbUserPwd) throws Exception{
		Connection conn = null;
		// The arguments are used only when this is false; locally they are ignored.
		boolean isRunningLocally = FFMpegUtil.isTranscoderRunningLocally();
		if (isRunningLocally) {
			InitialContext dbContext = new InitialContext();
			log.trace("Lookup teams datasource required for processing the transcode jobs..");
			DataSource ds = (DataSource) dbContext.lookup("java:jboss/jdbc/teamsdb");
			// Local connections use credentials from DatabaseLoginDataReader, not the dbUserName
			// and dbUserPwd arguments.
			DatabaseLoginCredentials credentials = new DatabaseLoginDataReader().getDatabaseLoginData();
			conn = ds.getConnection(credentials.getUser(), credentials.getPassword());
		} else {
			log.info("Connecting to the database using jdbcurl as transcoder is running externally...");
			log.debug("Jdbc url set to:"+jdbcUrl);
			log.debug("Databse user set to:"+dbUserName);
			jdbcUrl.contains("oracle");
			String jdbcDriver = null;
			// The driver is chosen by substring; a URL containing neither "oracle" nor
			// "postgresql" falls through to the SQL Server driver.
			if(jdbcUrl.contains("oracle"))
				jdbcDriver = "oracle.jdbc.driver.OracleDriver";				
			else if (jdbcUrl.contains("postgresql"))	
				jdbcDriver = "org.postgresql.Driver";
			else
				jdbcDriver =  "com.microsoft.sqlserver.jdbc.SQLServerDriver";			
			// Loading the class lets DriverManager find the driver for the URL.
			Class.forName(jdbcDriver);
			conn = DriverManager.getConnection(jdbcUrl, dbUserName, dbUserPwd);				
		}
		return conn;
	}

}
