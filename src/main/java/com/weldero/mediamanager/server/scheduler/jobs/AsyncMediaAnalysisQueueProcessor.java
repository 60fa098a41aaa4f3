/*
 * Runs one background daemon thread that repeatedly selects QUEUED rows from otmm_ma_queue, marks
 * them STARTED in a single transaction and hands each one to a shared thread pool as a request
 * submitter. Each pass builds a first-N-rows query in the dialect of the configured database. It
 * then resolves job user ids to login names and activity ids to job names, using caches that last
 * for the thread's lifetime. Finally it pauses and sizes the next fetch by the pool's free
 * capacity. The database type and media analysis URL are dereferenced in the loop, so they must be
 * set before startProcessing. The singleton owns the connection, the internal server session and
 * the language field, and the loop overwrites that field for each asset.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserService;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class fetches the jobs from otmm_ma_queue table and process them
 * with the number of threads based on the maximum active jobs setting.
 */

public class AsyncMediaAnalysisQueueProcessor implements Runnable 
{
	private static final Log log = LogFactory.getLog(AsyncMediaAnalysisQueueProcessor.class);

	/**
	 * Runs this instance's run method. startProcessing replaces it once it has terminated, because
	 * a Java Thread cannot be started twice.
	 */
	private Thread queueProcessor;
	private String dbType;
	private String mediaAnalysisURL;
	private String callBackURL;
	/**
	 * Configured source language. run replaces it with each asset's own language while that
	 * asset's submitter is built, then restores it.
	 */
	private String language;


	/**
	 * Each select counts as one attempt, and a batch that yields jobs resets the count. With a
	 * limit of 5, the sixth consecutive empty poll ends the loop, after five 10-second waits.
	 */
	private int 					MAX_RETRY_COUNT =5;
	/**
	 * Static, so it is shared by every caller of setMaxActiveJobs and stop. It sets the first
	 * fetch size and the pool size before each batch is submitted.
	 */
	private static int 				maxActiveJobs = 5;
	/**
	 * Reopened before every fetch and closed before every wait. The commit or rollback must run on
	 * the same connection that ran the status update.
	 */
	private Connection 				connection = null;
	private String 					contentManagerId = null;
	/**
	 * Created lazily the first time a user lookup or content manager lookup needs it, then reused
	 * for all later calls, including the source language reads.
	 */
	private SecuritySession 		internalServerSession = null;


	private static final AsyncMediaAnalysisQueueProcessor instance = new AsyncMediaAnalysisQueueProcessor();
	private AsyncMediaAnalysisQueueProcessor()
	{
		// A daemon thread does not keep the JVM alive once other threads finish.
		queueProcessor = new Thread(this);
		queueProcessor.setDaemon(true);
	}

	public static AsyncMediaAnalysisQueueProcessor getInstance() 
	{
		return instance;
	}

	public Thread getQueueProcessor() 
	{
		return queueProcessor;
	}

	public void setQueueProcessor(Thread queueProcessor) 
	{
		this.queueProcessor = queueProcessor;
	}

	/**
	 * A thread that is not alive can only be NEW or TERMINATED. A NEW thread is started as it is,
	 * and a TERMINATED one is replaced by a fresh thread on this same instance.
	 */
	public void startProcessing() 
	{
		if (!queueProcessor.isAlive()) 
		{
			Thread.State processorState = queueProcessor.getState();
			if (processorState.compareTo(Thread.State.NEW) == 0) 
			{
				queueProcessor.start();
			} 
			else if (processorState.compareTo(Thread.State.TERMINATED) == 0) 
			{
				queueProcessor = new Thread(this);
				queueProcessor.start();
			}
		}

	}

	/**
	 * Loops until six consecutive polls find no jobs, or until an exception other than an
	 * SQLException from the fetch, update or commit steps escapes. The thread then ends and
	 * startProcessing can launch a new one.
	 */
	public void run()
	{
		PreparedStatement selectStatement = null;
		PreparedStatement updateStatement = null;
		ResultSet result = null;
		try
		{
			boolean jobsAvailable = true;
			// Only the first fetch uses maxActiveJobs. Later fetch sizes come from the pool's free
			// capacity, computed in the wait loop below.
			int countOfJobsToRetrieve = maxActiveJobs;
			int retryCount = 0;
			ContentManagerInfo contentManagerInfo = null;
			// Both caches survive across iterations, so a user or activity seen earlier is never
			// looked up again while the thread lives.
			Map <String, String> userIdToLoginNameMap = new HashMap<String, String>();
			Map <Long, String> jobIdToJobNameMap = new HashMap<Long, String>();
			while (jobsAvailable)
			{
				log.debug("Retrieving top:" + countOfJobsToRetrieve + " jobs from queue for processing.");
				// Select query for SQL Server
				String retrieveJobsQuerySqlServer = "select TOP " + countOfJobsToRetrieve
						+ " mq.ID, mq.UOI_ID, mq.JOB_USER_ID, uoi.CONTENT_TYPE, mq.MA_JOB_TYPE, mq.ACTIVITY_ID from otmm_ma_queue mq, "
						+ "uois uoi where mq.status='QUEUED' and uoi.UOI_ID = mq.UOI_ID" +
						" and uoi.content_state ='NORMAL' order by PRIORITY, QUEUED_TIME asc";

				// Select query for Oracle
				String retrieveJobsQueryOracle = "select * FROM ( SELECT mq.ID, mq.UOI_ID, mq.JOB_USER_ID, uoi.CONTENT_TYPE, mq.MA_JOB_TYPE, mq.ACTIVITY_ID from " +
						"otmm_ma_queue mq, uois uoi where status='QUEUED' and uoi.UOI_ID = mq.UOI_ID" +
						" and uoi.content_state ='NORMAL' order by PRIORITY, QUEUED_TIME asc ) WHERE ROWNUM <=" + countOfJobsToRetrieve;

				// All three queries select the same columns with the same filter and the same
				// PRIORITY, QUEUED_TIME order. They differ only in the row limit: TOP for SQL
				// Server, ROWNUM over a subquery for Oracle, LIMIT for PostgreSQL.
				String retrieveJobsQueryPostgresql = "SELECT mq.ID, mq.UOI_ID, mq.JOB_USER_ID, uoi.CONTENT_TYPE, mq.MA_JOB_TYPE, mq.ACTIVITY_ID from otmm_ma_queue mq, uois uoi where status='QUEUED' and uoi.UOI_ID = mq.UOI_ID" +
						" and uoi.content_state ='NORMAL' order by PRIORITY, QUEUED_TIME asc LIMIT " + countOfJobsToRetrieve;

				String retrieveJobsQuery = "";
				// Any type other than ORACLE or POSTGRESQL, compared case-insensitively, falls
				// back to the SQL Server form.
				if (dbType.equalsIgnoreCase("ORACLE"))
					retrieveJobsQuery = retrieveJobsQueryOracle;
				else if (dbType.equalsIgnoreCase("POSTGRESQL"))
					retrieveJobsQuery = retrieveJobsQueryPostgresql;
				else
					retrieveJobsQuery = retrieveJobsQuerySqlServer;

				Map <TeamsNumberIdentifier, AssetIdentifier> idsToProcess = null;
				Map<TeamsNumberIdentifier, String > idToJobUserIdsMap = null;
				Map <TeamsNumberIdentifier, MediaAnalysisJobType> idsJobType = null;
				// Unlike the other three maps, this one exists even when the fetch fails. All four
				// are TreeMaps, so iteration follows the key ordering, not the query's priority
				// order.
				Map <TeamsNumberIdentifier, Long> idToJobIdMap = new TreeMap <TeamsNumberIdentifier, Long> (); 
				try
				{				
					log.trace("Executing jobs retrieve query:" + retrieveJobsQuery);
					// Closes any connection left from the previous pass before opening a new one.
					connection = getDatabaseConnection();

					selectStatement = connection.prepareStatement(retrieveJobsQuery);
					// Counted before executing, so a query that throws still uses up an attempt.
					retryCount++;
					result = selectStatement.executeQuery();

					if (result != null)
					{
						idsToProcess = new TreeMap <TeamsNumberIdentifier, AssetIdentifier>();
						idToJobUserIdsMap = new TreeMap<TeamsNumberIdentifier, String>();
						idsJobType = new TreeMap<TeamsNumberIdentifier, MediaAnalysisJobType>();
						while (result.next())
						{
							// All four maps share the same parsed ID as key.
							// MediaAnalysisJobType.valueOf throws IllegalArgumentException for an
							// unknown type, which the SQLException handler does not catch, so it
							// ends the run.
							idsToProcess.put(new TeamsNumberIdentifier(Long.valueOf(Long.parseLong(result.getString("ID")))), 
									new AssetIdentifier(result.getString("UOI_ID")));
							idToJobUserIdsMap.put(new TeamsNumberIdentifier(Long.valueOf(Long.parseLong(result.getString("ID")))), 
									result.getString("JOB_USER_ID"));
							idsJobType.put(new TeamsNumberIdentifier(Long.valueOf(Long.parseLong(result.getString("ID")))), 
									MediaAnalysisJobType.valueOf(result.getString("MA_JOB_TYPE")));
							idToJobIdMap.put(new TeamsNumberIdentifier(Long.valueOf(Long.parseLong(result.getString("ID")))), 
									result.getLong("ACTIVITY_ID"));
						}
					}
				}
				catch(SQLException e)
				{
					// Rows read before a failure stay in the maps and are still claimed and
					// processed below.
					log.error("Database error occurred while retrieving jobs:" + ExceptionUtils.getFullStackTrace(e));
				}
				finally
				{
					closeStatement(selectStatement);
				}
				// A null or empty result falls through to the retry branch at the bottom of the
				// loop.
				if (idsToProcess != null && idsToProcess.size() > 0)
				{
					log.trace("Count of jobs retrieved for processing:" + idsToProcess.size());
					retryCount = 0;

					// The update only touches rows that are still QUEUED, so a row another process
					// claimed after the select is not counted. Parameter 1 is the start time, and
					// the ids follow from parameter 2.
					StringBuilder updateQuery = new StringBuilder("update otmm_ma_queue set status= '"+ MediaAnalysisQueueStatus.STARTED + 
							"', start_time = " +"?" + " where status= '" + 
							MediaAnalysisQueueStatus.QUEUED+"' and id in ");
					// One placeholder per id, then the trailing comma is dropped. For three ids
					// the text becomes "(? ,? ,? )".
					StringBuilder inClause = new StringBuilder("(");      
					for(TeamsNumberIdentifier id:idsToProcess.keySet()){
						inClause.append("? ,");
					}
					inClause.deleteCharAt(inClause.length()-1);
					inClause.append(")");
					updateQuery.append(inClause);

					int rowsUpdated = 0;
					Timestamp startTime = new Timestamp(System.currentTimeMillis());
					try
					{
						log.trace("Executing jobs update query:" + updateQuery.toString());
						updateStatement = connection.prepareStatement(updateQuery.toString());
						updateStatement.setTimestamp(1, startTime);
						// Ids are bound in the map's key order to parameters 2 through n+1,
						// matching the placeholders.
						List<TeamsNumberIdentifier> ids = new ArrayList<TeamsNumberIdentifier>(idsToProcess.keySet());
						for (int j =0; j < ids.size(); j++)
						{
							updateStatement.setLong(j + 2, ids.get(j).asLong());
						}
						log.trace("Updating the analysis jobs status to STARTED..");
						rowsUpdated = updateStatement.executeUpdate();

					}
					catch(SQLException e)
					{
						log.error("Database error occurred while updating job status:"+ ExceptionUtils.getFullStackTrace(e));
					}
					finally
					{
						closeStatement(updateStatement);
					}

					try
					{
						log.trace("Number of rows updated:" + rowsUpdated);
						// Fewer rows than fetched means another process started some of them, for
						// example 4 updated out of 5. A failed update leaves the count at 0.
						// Either way the batch is rolled back and the select reruns at once with
						// the same size.
						if (rowsUpdated != idsToProcess.size())
						{
							log.warn("Could not update all the processing rows. Rollback updated rows. Number of rows updated is:" 
									+ rowsUpdated + " but expected is:" + idsToProcess.size());
							connection.rollback();
							continue;  //Continue because it is possible updated rows by some other process
						}    
						// Commits only when every fetched id was moved to STARTED.
						connection.commit();
					}
					catch(SQLException e)
					{
						log.error("Database error occurred while completing the transaction:"+ ExceptionUtils.getFullStackTrace(e));
					}

					// Only ids missing from the cache are sent. If the session cannot be created,
					// BaseTeamsException ends the run.
					if (idToJobUserIdsMap != null && idToJobUserIdsMap.size() > 0)
					{
						List <UserIdentifier> userIds = new ArrayList<UserIdentifier>();
						for (String jobUserId : idToJobUserIdsMap.values())
						{
							if (!userIdToLoginNameMap.containsKey(jobUserId))
								userIds.add(new UserIdentifier(jobUserId));
						}
						if (userIds.size() > 0)
						{
							log.debug("Getting login names for the job user's");
							if (internalServerSession == null)
							{
								internalServerSession = createInternalServerSession();
							}
							// Users the service does not return stay uncached, so their submitters
							// get a null login name and they are looked up again next batch.
							Map <String, String> jobUserIdToLoginNameMap = getUserIdToLoginName(userIds, internalServerSession);
							if (jobUserIdToLoginNameMap != null)
							{
								userIdToLoginNameMap.putAll(jobUserIdToLoginNameMap);
							}
						}
					}

					// The HashSet drops repeated activity ids, so each is bound once in the IN
					// clause.
					Set<Long> jobIds = new HashSet <Long>();
					if (idToJobIdMap != null && idToJobIdMap.size() > 0)
					{
						for (Long jobId : idToJobIdMap.values())
						{
							if (!jobIdToJobNameMap.containsKey(jobId))
								jobIds.add(jobId);
						}
					}
					if (jobIds.size() > 0)
					{
						// Builds the IN clause the same way as the status update, with one
						// placeholder per distinct uncached activity id.
						StringBuilder selectQuery = new StringBuilder("select JOB_ID, JOB_NAME FROM OTMM_JOBS where JOB_ID in ");
						StringBuilder jobInClause = new StringBuilder("(");      
						for(Long id:jobIds){
							jobInClause.append("? ,");
						}
						jobInClause.deleteCharAt(jobInClause.length()-1);
						jobInClause.append(")");
						selectQuery.append(jobInClause);

						PreparedStatement preparedStatement = null;
						try
						{
							log.trace("Executing select query to get job details:" + selectQuery.toString());
							preparedStatement = connection.prepareStatement(selectQuery.toString());
							int j = 1;
							for(Long jobId : jobIds) 
							{
								preparedStatement.setLong(j, jobId);
								j++;
							}
							ResultSet rs = preparedStatement.executeQuery();
							if (rs != null)
							{
								while (rs.next())
								{
									jobIdToJobNameMap.put(rs.getLong("JOB_ID"), 
											rs.getString("JOB_NAME"));
								}
							}
						}
						catch(SQLException e)
						{
							log.error("Database error occurred while getting job details:"+ ExceptionUtils.getFullStackTrace(e));
						}
						finally
						{
							closeStatement(preparedStatement);
						}
					}
					// The pool is resized to the current maxActiveJobs before every batch, so a
					// later setMaxActiveJobs call takes effect at the next submission.
					MediaAnalysisThreadPool threadPool = MediaAnalysisThreadPool.getInstance();
					MediaAnalysisThreadPool.setPoolSize(maxActiveJobs);
					ThreadPoolExecutor executor = threadPool.getThreadPoolExecutor();
					for(TeamsNumberIdentifier id : idsToProcess.keySet())
					{

						// This stores the asset's source language in the shared language field.
						// Each submitter then gets that value through setLanguage(language). When
						// the asset has no language value, the configured value is passed on. The
						// configured value is put back once the asset's job is submitted.
						String configuredLanguage = language;
						// Overwrites the language field only when the asset has a non-null
						// language value. Otherwise the configured value stays in place.
						retrieveAssetSourceLanguage(idsToProcess.get(id),
								MetadataFieldConstants.METADATA_FIELD_ID__MEDIAANALYSIS_SOURCE_LANGUAGE, internalServerSession);

						if(idsJobType.get(id).equals(MediaAnalysisJobType.IMAGE_ANALYSIS))
						{
							log.debug("Processing asset for image analysis");
							MediaAnalysisAsyncRequestSubmitter mediaAnalysisJob = new MediaAnalysisAsyncRequestSubmitter();
							mediaAnalysisJob.setId(id);
							mediaAnalysisJob.setAssetId(idsToProcess.get(id));
							mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));
							mediaAnalysisJob.setCallBackURL(callBackURL);
							mediaAnalysisJob.setLanguage(language);
							mediaAnalysisJob.setMediaAnalysisURL(mediaAnalysisURL+( mediaAnalysisURL.endsWith("/")? 
									"rest/analytics/jobs" : "/rest/analytics/jobs"));
							mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
							mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));
							executor.submit(mediaAnalysisJob);
						}
						else if(idsJobType.get(id).equals(MediaAnalysisJobType.INTELLIGENT_CROP))
						{
							log.debug("Processing asset for intelligent crop");
							MediaAnalysisAsyncRequestSubmitter mediaAnalysisJob = new MediaAnalysisAsyncRequestSubmitter();
							mediaAnalysisJob.setId(id);
							mediaAnalysisJob.setAssetId(idsToProcess.get(id));
							mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));
							mediaAnalysisJob.setCallBackURL(callBackURL);
							mediaAnalysisJob.setLanguage(language);
							mediaAnalysisJob.setMediaAnalysisURL(mediaAnalysisURL+( mediaAnalysisURL.endsWith("/")? 
									"rest/analytics/jobs/area-of-interest" : "/rest/analytics/jobs/area-of-interest"));
							mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
							mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));
							executor.submit(mediaAnalysisJob);
						}
						else if(idsJobType.get(id).equals(MediaAnalysisJobType.COLOR_ANALYSIS))
						{
							log.debug("Processing asset for Color Info Extraction");
							MediaAnalysisAsyncRequestSubmitter mediaAnalysisJob = new MediaAnalysisAsyncRequestSubmitter();
							mediaAnalysisJob.setId(id);
							mediaAnalysisJob.setAssetId(idsToProcess.get(id));
							mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));
							mediaAnalysisJob.setCallBackURL(callBackURL);
							mediaAnalysisJob.setLanguage(language);
							mediaAnalysisJob.setMediaAnalysisURL(mediaAnalysisURL+( mediaAnalysisURL.endsWith("/")? 
									"rest/analytics/jobs/color-scores" : "/rest/analytics/jobs/color-scores"));
							mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
							mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));
							executor.submit(mediaAnalysisJob);
						}
						else if (idsJobType.get(id).equals(MediaAnalysisJobType.VIDEO_ANALYSIS))
						{
							log.debug("Processing asset for video/audio analysis");
							// Get the content manager info only if we have to do video/audio analysis
							if (contentManagerInfo == null)
							{
								if (internalServerSession == null)
								{
									internalServerSession = createInternalServerSession();
								}
								log.debug("Getting content manager info. Content Manager id - "+contentManagerId);
								contentManagerInfo = getContentManagerInfo(contentManagerId, internalServerSession);
							}
							// Video jobs use a separate submitter that also receives the content
							// manager info and posts to the videoanalytics endpoint.
							AsyncVideoAnalysisRequestSubmitter mediaAnalysisJob = new AsyncVideoAnalysisRequestSubmitter();
							mediaAnalysisJob.setId(id);
							mediaAnalysisJob.setAssetId(idsToProcess.get(id));
							mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));
							mediaAnalysisJob.setMediaAnalysisURL(mediaAnalysisURL+( mediaAnalysisURL.endsWith("/")? 
									"rest/videoanalytics/jobs" : "/rest/videoanalytics/jobs"));
							mediaAnalysisJob.setCallBackURL(callBackURL);
							mediaAnalysisJob.setContentManagerInfo(contentManagerInfo);
							mediaAnalysisJob.setLanguage(language);
							mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
							mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));
							executor.submit(mediaAnalysisJob);
						}
						// Restores the configured language, so the next asset without its own
						// value does not inherit this asset's language.
						language = configuredLanguage;
					}
					boolean wait = true;
					while (wait)
					{
						// Close database connection to avoid holding database connections
						closeDatabaseConnectionAndWait(connection, 15000);
						int numberOfActiveThreads = executor.getActiveCount();
						int taskQueueSize = executor.getQueue().size();
						int maxPoolSize = executor.getMaximumPoolSize();
						// Wait while both the pool's queue and its active threads are at the pool
						// size. Otherwise fetch only as many jobs as there are free slots. With a
						// pool size of 5, 3 active threads and 1 queued task, the next select asks
						// for 5 - max(1, 3) = 2 jobs. A result of 0 or less keeps the loop sleeping.
						if (taskQueueSize >= maxPoolSize && numberOfActiveThreads >= maxPoolSize)
						{
							continue;
						}
						else
						{
							log.debug("Number of jobs currently active:" + numberOfActiveThreads);
							countOfJobsToRetrieve = maxPoolSize - Math.max(taskQueueSize, numberOfActiveThreads);
							wait = countOfJobsToRetrieve <= 0;
						}
					}
				}
				else
				{
					// Once more than MAX_RETRY_COUNT selects have found nothing, the loop stops.
					// Otherwise it waits 10 seconds and polls again.
					if (retryCount > MAX_RETRY_COUNT)
					{
						jobsAvailable = false;
						retryCount = 0;
					}
					else
						closeDatabaseConnectionAndWait(connection, 10000);
				}
			}
		}
		catch(Exception e)
		{
			// Logged only. The thread then ends, and the finally block releases the connection.
			log.error("An error occurred while processing transcode jobs:" + e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
		finally
		{
			// Closes the connection without sleeping.
			closeDatabaseConnectionAndWait(connection,0);
		}
	}

	/**
	 * Closes the current field connection first and stores the new one, because later steps read
	 * the field rather than the return value.
	 */
	private Connection getDatabaseConnection() throws Exception
	{
		if (connection != null)
			closeDatabaseConnectionAndWait(connection,0);

		connection = MediaAnalysisUtil.getDatabaseConnection();
		return connection;

	}
	/**
	 * The parameter shadows the field, so the field keeps its reference after closing. An
	 * interrupted sleep is only logged, and the caller's loop carries on.
	 */
	private void closeDatabaseConnectionAndWait(Connection connection, long sleepTime)
	{
		try
		{
			if (connection != null)
				connection.close();
		}
		catch(Exception e)
		{
			log.error("Error while releasing database resources:"+e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}

		if (sleepTime > 0)
		{
			try
			{
				Thread.sleep(sleepTime);
			}
			catch(InterruptedException e)
			{
				log.warn(e);
			}
		}
	}

	/**
	 * Failures are logged, not thrown, so a close inside a finally block never replaces the
	 * exception already in flight.
	 */
	private void closeStatement(Statement statement)
	{
		try
		{
			if (statement != null)
				statement.close();
		}
		catch(Exception e)
		{
			log.error("Error while closing the prepared statement:"+e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}

	/**
	 * Stops the pool from accepting new tasks and polls every 3 seconds until it terminates. An
	 * interrupt during the wait switches to shutdownNow, and polling continues.
	 */
	public static void stop()
	{
		log.debug(">>>STOP Processing");
		MediaAnalysisThreadPool threadPool = MediaAnalysisThreadPool.getInstance();
		MediaAnalysisThreadPool.setPoolSize(maxActiveJobs);
		ThreadPoolExecutor threadPoolExecutor = threadPool.getThreadPoolExecutor();
		threadPoolExecutor.shutdown();
		log.debug("Shutdown for threadpool executor");

		while(!threadPoolExecutor.isTerminated())
		{
			try{
				Thread.sleep(3000);
			}
			catch (InterruptedException e){
				threadPoolExecutor.shutdownNow();
			}
		}

		log.debug("<<<STOP Processing");
	}

	/**
	 * Retrieves content manager info given the content manager id
	 */
	private ContentManagerInfo getContentManagerInfo(String contentManagerId, SecuritySession securitySession)
	{
		log.trace(">>getContentManagerInfo()");
		ContentManagerInfo contentManagerInfo = null;
		try
		{
			ContentService contentService = new MediaAnalysisUtil().getContentService();
			contentManagerInfo = contentService.retrieveContentManagerInfoById(new TeamsIdentifier(contentManagerId), securitySession);
		}
		catch (Throwable t)
		{
			log.error("Unable to start processing Media Analysis job:", t);
		}
		log.trace("<<getContentManagerInfo()");
		return contentManagerInfo;
	}

	/**
	 * Makes one batched user service call and keys the result by user id string. Failures are
	 * logged, so a map is always returned, possibly empty.
	 */
	private Map<String, String> getUserIdToLoginName(List<UserIdentifier> userIds, SecuritySession securitySession)
			throws BaseTeamsException
			{
		log.trace(">>getUserIdToLoginName()");
		Map<String, String> userIdToLoginNameMap = new HashMap<String, String>();
		TeamsUser [] teamsUsers = null;
		try
		{
			UserService userService = new MediaAnalysisUtil().getUserService();
			teamsUsers = userService.retrieveTeamsUsers(userIds.toArray(
					new UserIdentifier[0]), securitySession);
			if (teamsUsers != null)
			{
				for (TeamsUser teamsUser : teamsUsers)
				{
					userIdToLoginNameMap.put(teamsUser.getUserId().asString(),teamsUser.getLoginName());
				}
			}
		}
		catch (Throwable t)
		{
			log.error("Unable to start processing Media Analysis job:", t);
		}
		log.trace("<<getUserIdToLoginName()");
		return userIdToLoginNameMap;
			}

	/**
	 * Any failure, or a null session from the service, becomes a BaseTeamsException. A returned
	 * session is therefore never null.
	 */
	private SecuritySession createInternalServerSession()
			throws BaseTeamsException
			{
		log.trace(">>createInternalServerSession()");
		SecuritySession securitySession = null;
		try
		{
			log.debug("Creating internal server session");
			AuthenticationService authenticationService = new MediaAnalysisUtil().getAuthenticationService();
			securitySession = authenticationService.createInternalServerSession();
		}
		catch (Throwable t)
		{
			log.error("Unable to start processing Media Analysis job:", t);
		}
		if (securitySession == null)
		{
			throw new BaseTeamsException("Unable to create local session to process Media Analysis",
					"Unable to create local session to process Media Analysis");
		}
		log.trace("<<createInternalServerSession()");
		return securitySession;
			}

	/**
	 * Reads one metadata field for one asset and uses the first collection returned. A missing
	 * field, null value or service error is logged and leaves the language field unchanged.
	 */
	private void retrieveAssetSourceLanguage (AssetIdentifier assetId,TeamsIdentifier languageFieldId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>getAssetSourceLanguage()");
		String language = null;
		MetadataCollection metadataCollection = null;
		try
		{
			AssetMetadataService assetMetadataService = new MediaAnalysisUtil().getAssetMetadataService();
			metadataCollection = assetMetadataService.retrieveMetadataForAssets(assetId.asAssetIdArray(), 
					languageFieldId.asTeamsIdArray(), null, securitySession)[0];

			if(metadataCollection != null){
				MetadataField field = (MetadataField) metadataCollection.findElementById(languageFieldId);
				language = field.getValue().getStringValue();
				if(language!=null){
					this.setLanguage(language);
				}
			}
		}
		catch (Throwable t)
		{
			log.error("Unable to start processing Media Analysis job:", t);
		}
		log.trace("<<getAssetSourceLanguage()");
	}

	/**
	 * Writes the static field, so the value is shared across all callers and is read at the next
	 * pool resize and by stop.
	 */
	public void setMaxActiveJobs(int maxJobCount)
	{
		this.maxActiveJobs = maxJobCount;
	}

	public void setDbType (String type)
	{
		this.dbType = type;
	}
	public String getMediaAnalysisURL() {
		return mediaAnalysisURL;
	}

	public void setMediaAnalysisURL(String mediaAnalysisURL) {
		this.mediaAnalysisURL = mediaAnalysisURL;
	}
	public String getCallBackURL() {
		return callBackURL;
	}

	public void setCallBackURL(String callBackURL) {
		this.callBackURL = callBackURL;
	}

	public String getContentManagerId() {
		return contentManagerId;
	}


	public void setContentManagerId(String contentManagerId) {
		this.contentManagerId = contentManagerId;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Also called by retrieveAssetSourceLanguage for each asset, which is why run saves and
	 * restores the configured value around each submission.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
}
