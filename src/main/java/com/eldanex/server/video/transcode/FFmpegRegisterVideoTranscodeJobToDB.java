package com.eldanex.server.video.transcode;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.FFMpegTranscodeHelper;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: FFmpegRegisterVideoTranscodeJobToDB
 * </p>
 * 
 * <p>
 * Description:FFmpegRegisterVideoTranscodeJobToDB executes in a threadpool
 * executor. This class accepts the client socket, reads the VideoTranscodeJob
 * object and persists into the otmm_video_transcode_jobs table in the database.
 * Next it sends the videoTranscodeJob info back to the socket.
 * </p>
 */
public class FFmpegRegisterVideoTranscodeJobToDB implements Runnable
{

	/**
	 * Logger variable
	 */
	private static final Log log = LogFactory
			.getLog(FFmpegRegisterVideoTranscodeJobToDB.class);

	/**
	 * Literal for storing videoTranscodeJobs to db.
	 */
	private static final String INSERT_QUERY = "INSERT INTO otmm_video_transcode_jobs(job_id, uoi_id, job_type, job_request, start_time, submit_time,"
			+ "status, transcode_server,end_time, error_detail, job_priority) VALUES (?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?)";

	/**
	 * Client socket the transcode job is read from
	 */
	public Socket socket;

	/**
	 * Flag variable
	 */
	public boolean flag = false;

	/**
	 * Variable to store the database connection URL
	 */
	public String jdbcUrl;

	/**
	 * User name of the database
	 */
	public String dbUserName;

	/**
	 * Password of the database user
	 */
	public String dbUserPwd;

	/**
	 * Vendor name of the database. For eg, postgresql, oracle etc
	 */
	public String dbType;

	/**
	 * Java Object of type connection
	 */
	Connection connection = null;

	/**
	 * Variable which will store the current service status in case there is
	 * service stop request by the User
	 */
	private static AtomicBoolean serviceStopRequested = new AtomicBoolean(false);

	/**
	 * Creates an instance of FFmpegRegisterVideoTranscodeJobToDB
	 */
	private static FFmpegRegisterVideoTranscodeJobToDB _instance = new FFmpegRegisterVideoTranscodeJobToDB();

	/**
	 * Parameterized constructor
	 * 
	 * @param socket
	 */
	public FFmpegRegisterVideoTranscodeJobToDB(Socket socket)
	{
		this.socket = socket;
	}

	/**
	 * Default constructor
	 */
	public FFmpegRegisterVideoTranscodeJobToDB()
	{

	}

	/**
	 * Method which returns the FFmpegRegisterVideoTranscodeJobToDB instance
	 * 
	 */
	public static FFmpegRegisterVideoTranscodeJobToDB getInstance()
	{
		return _instance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{

		PreparedStatement insertStatement = null;
		ResultSet result = null;
		BufferedReader in = null;
		PrintWriter out = null;
		VideoTranscodeJob videoTranscodeJob = null;
		boolean sendResponse = true;

		String transcodeJobId = null;
		try
		{

			// obtaining a prepared statement
			insertStatement = connection.prepareStatement(INSERT_QUERY);

			// read the object from the stream
			in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));

			String line = null;
			StringBuffer videoTranscodeJobXml = new StringBuffer();
			log.debug("Started reading the message from inputStream");
			line = in.readLine();
			while (!line.equals("EOF"))
			{
				videoTranscodeJobXml.append(line);
				line = in.readLine();

			}
			log.debug("line is..." + videoTranscodeJobXml.toString());

			if (videoTranscodeJobXml.toString().contains("stopFFmpegService"))
			{

				setServiceStopRequested(new AtomicBoolean(true));

				sendResponse = false;

			} else
			{

				log.debug("completed reading the message from outputStream");

				log.trace("VideoTranscodeJobXml recieved is.."
						+ videoTranscodeJobXml);

				// unmarshalling the objects and populating the java objects.
				videoTranscodeJob = (VideoTranscodeJob) FFMpegTranscodeHelper
						.unmarshall(videoTranscodeJobXml.toString(), VideoTranscodeJob.class);

				log.debug("FFMpeg server has read the videoTranscodeJob details send by the client");

				// generating job id for the transcode job. If the job request
				// carries a process instance id, the same is used as job Id,
				// otherwise a random job Id is generated
				transcodeJobId = StringUtils
						.isBlank(videoTranscodeJob.getJobRequest()
								.getProcessInstanceId()) ? UUID.randomUUID()
						.toString() : videoTranscodeJob.getJobRequest()
						.getProcessInstanceId();

				String targetPath = videoTranscodeJob.getJobRequest().getTargetPath();

				if (!targetPath.endsWith("generated"))
				{
					// Sets the target path
					targetPath = targetPath + File.separator
							+ transcodeJobId + File.separator + "generated";
					videoTranscodeJob.getJobRequest().setTargetPath(targetPath);

					// Computes the assets location
					File outputFileLocation = new File(videoTranscodeJob.getJobRequest()
							.getTargetPath());

					// Creates the asset locations
					outputFileLocation.mkdirs();

					log.debug("Target path set to:"
							+ outputFileLocation.getAbsolutePath());
				}

				// Sets the job id in video transcode job
				videoTranscodeJob.setJobId(transcodeJobId);

				// storing the jobId into otmm_video_transcode_jobs
				insertStatement.setString(1, videoTranscodeJob.getJobId());

				// inserting uoidId into the otmm_video_transcode_jobs
				insertStatement.setString(2, videoTranscodeJob.getAssetId()
						.toString());

				// populating Job type ....
				insertStatement.setString(3, videoTranscodeJob.getJobType());

				// marshall the videoTranscodeXml ..
				String jobRequestXml = FFMpegTranscodeHelper.marshall(
						videoTranscodeJob.getJobRequest(),TranscodeJobRequest.class);

				// populating jobRequest xml in the table.
				if (dbType.equalsIgnoreCase("postgresql"))
				{
					SQLXML sqlxml = connection.createSQLXML();
					sqlxml.setString(jobRequestXml);

					insertStatement.setSQLXML(4, sqlxml);
				} else
				{

					insertStatement.setString(4, jobRequestXml);
				}

				// populating startTime.
				insertStatement.setDate(5, null);

				// populating submit time
				Date submitTime = (videoTranscodeJob.getSubmitTime() != null ? new Date(videoTranscodeJob
						.getSubmitTime().getTime())
						: null);
				insertStatement.setDate(6, submitTime);

				// populating status
				insertStatement.setString(7, videoTranscodeJob.getStatus());

				// populating transcodeserver
				insertStatement.setString(8,
						videoTranscodeJob.getTranscodeServer());

				// populating end_time
				insertStatement.setDate(9, null);

				// populating error_detail
				insertStatement.setString(10, null);

				// populating Job Priority
				insertStatement.setInt(11, videoTranscodeJob.getJobPriority());

				log
						.debug("Executing the query "
								+ "INSERT INTO otmm_video_transcode_jobs(job_id, uoi_id, job_type, job_request, start_time, submit_time,"
								+ "status, transcode_server,end_time, error_detail, job_priority) VALUES (?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?)");

				insertStatement.executeUpdate();

				connection.commit();

				log
						.trace("inserted video transcode job record into the database");
			}

		} catch (Exception e)
		{
			log.error("An unknown error occured :" + e);
			log.error(ExceptionUtils.getFullStackTrace(e));
			if (videoTranscodeJob == null)
			{

				videoTranscodeJob = new VideoTranscodeJob();
			}
			videoTranscodeJob.setErrorDetail(ExceptionUtils.getFullStackTrace(e));
			
		} finally
		{

			try
			{
				if(sendResponse)
				{
				// preparing the PrintWriter to send the response back to
				// socket
				out = new PrintWriter(
						socket.getOutputStream(), true);
	
				// marshalling videoTranscodeJob object to convert to xml,
				// which will be send back to client
				String xmlString = FFMpegTranscodeHelper.marshall(
						videoTranscodeJob, VideoTranscodeJob.class);
	
				// sending the xml to client
				out.println(xmlString);
				out.println("EOF");
				}

				// close database connections
				if (in != null)
				{
					in.close();
				}
				if (result != null)
				{
					result.close();
				}

				if (insertStatement != null)
				{
					insertStatement.close();
				}

				if (connection != null)
				{
					connection.close();
				}
				if (out != null)
				{

					out.close();
				}

				// close the socket
				if (socket != null)
				{
					socket.close();
				}

			} 
			catch (Exception e)
			{
				log.error("Error while closing connections " + e);
				log.error(ExceptionUtils.getFullStackTrace(e));
			}
		}

	}

	/**
	 * Accessor method to return the jdbcUrl
	 * 
	 * @return the jdbcUrl
	 */
	public String getJdbcUrl()
	{
		return jdbcUrl;
	}

	/**
	 * Mutator method to set the JdbcUrl
	 * 
	 * @param jdbcUrl
	 */
	public void setJdbcUrl(String jdbcUrl)
	{
		this.jdbcUrl = jdbcUrl;
	}

	/**
	 * Accessor method to return the dbUsername
	 * 
	 * @return the dbUserName
	 */
	public String getDbUserName()
	{
		return dbUserName;
	}

	/**
	 * Mutator method to set the DbUserName
	 * 
	 * @param dbUserName
	 */
	public void setDbUserName(String dbUserName)
	{
		this.dbUserName = dbUserName;
	}

	/**
	 * Accessor method to return the dbUserPwd
	 * 
	 * @return the dbUserPwd
	 */
	public String getDbUserPwd()
	{
		return dbUserPwd;
	}

	/**
	 * Mutator method to set the DbUserPwd
	 * 
	 * @param dbUserPwd
	 */
	public void setDbUserPwd(String dbUserPwd)
	{
		this.dbUserPwd = dbUserPwd;
	}

	/**
	 * Accessor method to return the dbType
	 * 
	 * @return the dbType
	 */
	public String getDbType()
	{
		return dbType;
	}

	/**
	 * Mutator method to set the DbType
	 * 
	 * @param dbType
	 */
	public void setDbType(String dbType)
	{
		this.dbType = dbType;
	}

	/**
	 * Accessor method to return the connection
	 * 
	 * @return the connection
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Mutator method to set the Connection
	 * 
	 * @param conn
	 */
	public void setConnection(Connection conn)
	{
		connection = conn;
	}

	/**
	 * Accessor method to return the serviceStopRequested
	 * 
	 * @return the serviceStopRequested
	 */
	public static AtomicBoolean getServiceStopRequested()
	{
		return serviceStopRequested;
	}

	/**
	 * Mutator method to set the serviceStopRequested
	 * 
	 * @param serviceStopRequested
	 */
	public static void setServiceStopRequested(
			AtomicBoolean serviceStopRequested)
	{
		FFmpegRegisterVideoTranscodeJobToDB.serviceStopRequested = serviceStopRequested;
	}

	/**
	 * This method obtains the database system properties
	 */
	public void setProperties() throws Exception
	{

		// retrieving the database credentials
		DatabaseLoginCredentials databaseLoginCredentials = FFMpegUtil
				.retrieveDBCredentials();

		// setting the database credentials
		this.setDbUserName(databaseLoginCredentials.getUser());

		this.setDbUserPwd(databaseLoginCredentials.getPassword());

		// setting JDBC Url and dbType
		this.setJdbcUrl(FFMpegUtil.getJdbcUrl());

		this.setDbType(FFMpegUtil.getDbType());

		Connection conn = FFMpegUtil.getDatabaseConnection();

		conn.setAutoCommit(false);

		// Setting the transaction isolation level
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

		setConnection(conn);

	}

}
