/*
 * Polls a database table for queued video transcode jobs, claims them for this host and hands them
 * to a shared thread pool for transcoding. start loads settings and credentials, configures the
 * singleton and the connection pool, and then calls startProcessing to launch run on a dedicated
 * thread. Each pass of run selects a batch of QUEUED rows in the database's own syntax and marks
 * them STARTED in one transaction. It then submits one task per job and sleeps until pool slots
 * free up, sizing the next fetch to match. stop shuts the executor down and sets the static
 * stopProcessing flag, so the loop releases its claim or stops fetching.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.FFMpegTranscodeHelper;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: This is a video transcode job consumer
 */
public class AsyncVideoTranscodeJobProcessor implements Runnable
{

   private static final Log log = LogFactory.getLog(AsyncVideoTranscodeJobProcessor.class);
   private String jdbcUrl;
   private String dbUserName;
   private String dbUserPwd;
   private String dbType;
   private Thread queueProcessor;
   /**
    * When true, the fetch loop keeps running even after the queue has stayed empty; start sets it
    * to true.
    */
   private boolean pollJobQueue = false;
   /**
    * run counts fetch attempts since the last non-empty batch and, once that count exceeds this
    * value, clears jobsAvailable. For example, the sixth consecutive empty fetch makes retryCount
    * 6, which is greater than 5.
    */
   private static int MAX_RETRY_COUNT = 5;
   /**
    * Sets the size of the first fetch batch and the pool size passed to FFMpegThreadPool when the
    * transcoder is not running locally.
    */
   private int maxActiveJobs = 5;
   private int maxBufferSize;
   private int sessionId;
   private String loginName;
   /**
    * Reopened by getDatabaseConnection on every pass and shared by the select, the update and the
    * commit or rollback; it is closed before each wait.
    */
   private Connection conn = null;
   /**
    * Static and public; stop sets it, and run reads it to release claimed rows or to leave the
    * loop.
    */
   public static boolean stopProcessing = false;
   /**
    * Created eagerly, so the constructor has already built an unstarted thread before getInstance
    * is first called.
    */
   private static final AsyncVideoTranscodeJobProcessor instance =
         new AsyncVideoTranscodeJobProcessor();


   private AsyncVideoTranscodeJobProcessor()
   {
      // The thread runs this instance's run method; it is not started here but by startProcessing.
      queueProcessor = new Thread(this);
   }


   public static AsyncVideoTranscodeJobProcessor getInstance()
   {
      return instance;
   }


   public Thread getQueueProcessor()
   {
      return queueProcessor;
   }


   /**
    * startProcessing starts a replacement thread only if it is NEW, or swaps it for a fresh one if
    * it is TERMINATED.
    */
   public void setQueueProcessor(Thread t)
   {
      this.queueProcessor = t;
   }


   @Override
   public void run()
   {
      PreparedStatement retrieveStatement = null;
      PreparedStatement updateStatement = null;
      ResultSet result = null;
      try
      {
         boolean jobsAvailable = true;
         // Starts at maxActiveJobs; after each submitted batch it becomes the number of free pool
         // slots.
         int countOfJobsToRetrieve = maxActiveJobs;
         int retryCount = 0;

         // we loop as long as there are jobs in queue or new jobs are added
         // to the queue.
         // we wait for 10 sec, if there are no jobs in queue
         while (jobsAvailable || pollJobQueue)
         {
            log.debug("Retrieving top:" + countOfJobsToRetrieve + " jobs from queue for processing.");
            String retrieveJobsQuerySqlServer =
                  "select TOP "
                        + countOfJobsToRetrieve
                        + " JOB_ID,JOB_REQUEST,START_TIME,SUBMIT_TIME,STATUS,END_TIME,ERROR_DETAIL from OTMM_VIDEO_TRANSCODE_JOBS where status='QUEUED' order by JOB_PRIORITY,SUBMIT_TIME asc";
            String retrieveJobsQueryOracle =
                  "select * FROM ( SELECT JOB_ID,JOB_REQUEST,START_TIME,SUBMIT_TIME,STATUS,END_TIME,ERROR_DETAIL from OTMM_VIDEO_TRANSCODE_JOBS where status='QUEUED'"
                        + " order by JOB_PRIORITY,SUBMIT_TIME asc ) WHERE ROWNUM <=" + countOfJobsToRetrieve;
            String retrieveJobsQueryPostgresql =
                  "SELECT JOB_ID,JOB_REQUEST,START_TIME,SUBMIT_TIME,STATUS,END_TIME,ERROR_DETAIL from OTMM_VIDEO_TRANSCODE_JOBS where status='QUEUED'"
                        + " order by JOB_PRIORITY,SUBMIT_TIME asc LIMIT "
                        + countOfJobsToRetrieve;
            String retrieveJobsQuery = "";
            // dbType picks the row-limit syntax: ORACLE uses a ROWNUM wrapper, POSTGRESQL uses
            // LIMIT, and any other value uses TOP. A null dbType throws here, and the outer catch
            // then ends the thread.
            if (dbType.equalsIgnoreCase("ORACLE"))
            {
               retrieveJobsQuery = retrieveJobsQueryOracle;
            }
            else if (dbType.equalsIgnoreCase("POSTGRESQL"))
            {
               retrieveJobsQuery = retrieveJobsQueryPostgresql;
            }
            else
            {
               retrieveJobsQuery = retrieveJobsQuerySqlServer;
            }
            // first we try retrieving the jobs from the queue
            List<VideoTranscodeJob> jobs = null;
            try
            {
               log.trace("Executing jobs retrieve query:" + retrieveJobsQuery);
               // getDatabaseConnection closes any previous connection first, so every fetch starts
               // a new transaction on a fresh connection with auto-commit off.
               conn = getDatabaseConnection();
               retrieveStatement = conn.prepareStatement(retrieveJobsQuery);
               retryCount = retryCount + 1;
               result = retrieveStatement.executeQuery();
               if (result != null)
               {
                  jobs = new ArrayList<VideoTranscodeJob>();
                  while (result.next())
                  {
                     VideoTranscodeJob job = new VideoTranscodeJob();
                     job.setJobId(result.getString("JOB_ID"));
                     String jobRequest = null;
                     if (dbType.equalsIgnoreCase("ORACLE"))
                     {
                        // On Oracle, JOB_REQUEST is read as an XMLType through OPAQUE; a null
                        // XMLType leaves jobRequest null before it is unmarshalled.
                        XMLType xmlType = XMLType.createXML((OPAQUE) result.getObject("JOB_REQUEST"));
                        if (xmlType != null)
                        {
                           jobRequest = xmlType.getStringVal();
                        }
                     }
                     else
                     {
                        jobRequest = result.getString("JOB_REQUEST");
                     }
                     job.setJobRequest((TranscodeJobRequest) FFMpegTranscodeHelper.unmarshall(jobRequest,
                           TranscodeJobRequest.class));
                     Timestamp ts = result.getTimestamp("START_TIME");
                     // Timestamps become java.util.Date values; a null column stays null.
                     Date date = (ts != null) ? new Date(ts.getTime()) : null;
                     job.setStartTime(date);
                     ts = result.getTimestamp("SUBMIT_TIME");
                     date = (ts != null) ? new Date(ts.getTime()) : null;
                     job.setSubmitTime(date);
                     job.setStatus(result.getString("STATUS"));
                     ts = result.getTimestamp("END_TIME");
                     date = (ts != null) ? new Date(ts.getTime()) : null;
                     job.setEndTime(date);
                     job.setErrorDetail(result.getString("ERROR_DETAIL"));
                     jobs.add(job);
                  }
               }
            }
            catch (SQLException e)
            {
               // After a SQL error, jobs stays null or partly filled; a null list is handled like
               // an empty fetch, so it counts toward the retry limit and leads to the 10 second
               // wait.
               log.error("Database error occurred while retrieving jobs:" + ExceptionUtils.getFullStackTrace(e));
            }
            finally
            {
               closeStatement(retrieveStatement);
            }
            // if we retrieved the jobs successfully, then update all of the
            // row statuses to started
            if (jobs != null && jobs.size() > 0)
            {
               log.trace("Count of jobs retrieved for processing:" + jobs.size());
               // reset the retry counter
               retryCount = 0;
               // The status='QUEUED' condition skips rows that another processor claimed after
               // this select, so in that case rowsUpdated falls short of jobs.size().
               StringBuilder updateQuery =
                     new StringBuilder(
                           "update OTMM_VIDEO_TRANSCODE_JOBS set status='STARTED', start_time = ?, transcode_server = ? where status='QUEUED' and job_id in ");
               StringBuilder inClause = new StringBuilder("(");
               for (VideoTranscodeJob job : jobs)
               {
                  inClause.append("? ,");
               }
               // With three jobs, the loop builds "(? ,? ,? ,". Removing the trailing comma and
               // appending ")" gives "(? ,? ,? )".
               inClause.deleteCharAt(inClause.length() - 1);
               inClause.append(")");
               updateQuery.append(inClause);
               int rowsUpdated = 0;
               Timestamp startTime = new Timestamp(System.currentTimeMillis());
               try
               {
                  log.trace("Executing jobs update query:" + updateQuery.toString());
                  updateStatement = conn.prepareStatement(updateQuery.toString());
                  updateStatement.setTimestamp(1, startTime);
                  String transcodeServer = HostnameUtils.getHostname();
                  updateStatement.setString(2, transcodeServer);
                  for (int j = 0; j < jobs.size(); j++)
                  {
                     // Parameters 1 and 2 are the start time and host name, so job ids begin at
                     // index 3; j = 0 binds to parameter 3.
                     updateStatement.setString(j + 3, jobs.get(j).getJobId());
                  }
                  log.trace("Updating the transcode jobs status to inprogress..");
                  rowsUpdated = updateStatement.executeUpdate();
               }
               catch (SQLException e)
               {
                  log.error("Database error occurred while updating job status:"
                        + ExceptionUtils.getFullStackTrace(e));
               }
               finally
               {
                  closeStatement(updateStatement);
               }
               try
               {
                  log.trace("Number of rows updated:" + rowsUpdated);
                  // A shortfall, including rowsUpdated left at 0 by a failed update, rolls back
                  // the whole claim. The loop then fetches again straight away with the same batch
                  // size.
                  if (rowsUpdated != jobs.size())
                  {
                     log.warn("Could not update all the intended rows. So retrying update of transcode status."
                           + " Number of rows updated is:" + rowsUpdated + " but expected is:" + jobs.size());
                     conn.rollback();
                     continue;
                  }
                  else if (stopProcessing)
                  {
                     log.debug("Stop requested, releasing the retrieved jobs back to the queue");
                     // Rolling back leaves the rows QUEUED for another processor; break skips the
                     // submissions, and the finally block closes the connection.
                     conn.rollback();
                     break;
                  }
                  else
                  {
                     // The commit makes the STARTED status, start time and host name visible,
                     // which completes the claim before any job is submitted.
                     conn.commit();
                  }
               }
               catch (SQLException e)
               {
                  log.error("Database error occurred while completing the transaction:"
                        + ExceptionUtils.getFullStackTrace(e));
               }
               // process the jobs
               FFMpegThreadPool ffMpegThreadPool = FFMpegThreadPool.getInstance();
               if (!FFMpegUtil.isTranscoderRunningLocally())
               {
                  FFMpegThreadPool.setPoolSize(maxActiveJobs);
               }
               ThreadPoolExecutor executor = ffMpegThreadPool.getThreadPoolExecutor();
               for (VideoTranscodeJob job : jobs)
               {
                  // Each task receives the job together with the credentials, JDBC URL and login
                  // name; it does not receive this class's shared connection.
                  FFMpegAsyncTranscoder ffmpegJob = new FFMpegAsyncTranscoder();
                  log.debug("Submit job for processing for the transcode job:" + job.getJobId());
                  ffmpegJob.setRequest(job);
                  ffmpegJob.setDbUserName(dbUserName);
                  ffmpegJob.setDbUserPwd(dbUserPwd);
                  ffmpegJob.setJdbcUrl(jdbcUrl);
                  ffmpegJob.setLoginName(loginName);
                  executor.submit(ffmpegJob);
               }
               // we wait until any of the thread is freed and available for
               // processing
               boolean wait = true;
               while (wait)
               {
                  // Each pass closes the connection and sleeps 15 seconds before reading the
                  // executor's counts.
                  closeDatabaseConnectionAndWait(conn, 15 * 1000);
                  int numberOfActiveThreads = executor.getActiveCount();
                  int taskQueueSize = executor.getQueue().size();
                  int maxPoolSize = executor.getMaximumPoolSize();
                  if (taskQueueSize < maxPoolSize || numberOfActiveThreads < maxPoolSize)
                  {
                     log.debug("Number of transcode jobs currently active:" + numberOfActiveThreads);
                     // Free slots are maxPoolSize minus the larger of the queue size and the
                     // active count. For example, with a maximum of 5, 3 active and 0 queued, the
                     // next fetch asks for 2. With 5 active, the result is 0 and the wait
                     // continues.
                     countOfJobsToRetrieve = maxPoolSize - Math.max(taskQueueSize, numberOfActiveThreads);
                     wait = (countOfJobsToRetrieve == 0);
                  }
               }
            }
            else
            {
               // no jobs were found in queue, so we wait for 10 seconds and then
               // try again..
               if (retryCount > MAX_RETRY_COUNT)
               {
                  // Once jobsAvailable is cleared, the loop continues only while pollJobQueue is
                  // true. Resetting retryCount starts the count again, and this pass skips the 10
                  // second sleep.
                  jobsAvailable = false;
                  retryCount = 0;
               }
               else
               {
                  // Checked only when no jobs were found; with jobs, the flag is read after the
                  // update and before the commit.
                  if (stopProcessing)
                  {
                     log.debug("Stop fetching entries from DB");
                     break;
                  }
                  closeDatabaseConnectionAndWait(conn, 10 * 1000);
               }
            }
         }
      }
      catch (Exception e)
      {
         // Any other exception ends the loop and the thread; startProcessing can later replace the
         // terminated thread.
         log.error("An error occurred while processing transcode jobs:" + e);
         log.error(ExceptionUtils.getFullStackTrace(e));
      }
      finally
      {
         // A sleep time of 0 closes the last connection without waiting.
         closeDatabaseConnectionAndWait(conn, 0);
      }

   }


   /**
    * Closes the previous connection before asking FFMpegUtil for a new one. Auto-commit is turned
    * off so that the select, update and commit in run form one transaction. If the call returns
    * null, the following prepareStatement throws and run ends through its outer catch.
    */
   private Connection getDatabaseConnection() throws Exception
   {
      if (conn != null)
      {
         closeDatabaseConnectionAndWait(conn, 0);
      }
      conn = FFMpegUtil.getDatabaseConnection();
      if (conn != null)
      {
         conn.setAutoCommit(false);
         conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      }
      return conn;
   }


   /**
    * This method closes the database connection and waits for sometime before
    * return.
    * 
    * @param connection to close
    * @param sleepTime is the waiting time after releasing the connection
    */
   private void closeDatabaseConnectionAndWait(Connection connection, long sleepTime)
   {
      // Close errors are only logged, and the sleep still follows.
      try
      {
         if (connection != null)
         {
            connection.close();
         }
      }
      catch (Exception e)
      {
         log.error("Error while releasing database resources:" + e);
         log.error(ExceptionUtils.getFullStackTrace(e));
      }
      if (sleepTime > 0)
      {
         try
         {
            Thread.sleep(sleepTime);
         }
         catch (InterruptedException e)
         {
            // An interrupt cuts the wait short, is logged, and the method returns.
            log.warn(e);
         }
      }
   }


   /**
    * Accepts null and logs close failures instead of throwing, so a finally block never aborts.
    */
   private void closeStatement(Statement statement)
   {
      try
      {
         if (statement != null)
         {
            statement.close();
         }
      }
      catch (Exception e)
      {
         log.error("Error while closing the prepared statement:" + e);
         log.error(ExceptionUtils.getFullStackTrace(e));
      }
   }


   public void startProcessing()
   {
      // Does nothing while the thread is alive. A NEW thread is started; a TERMINATED one is
      // replaced, because a Java thread cannot be started twice.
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


   public boolean isPollJobQueue()
   {
      return pollJobQueue;
   }


   /**
    * When set to true, a new job can be picked from the queue
    * 
    * @param pollJobQueue
    */
   public void setPollJobQueue(boolean pollJobQueue)
   {
      this.pollJobQueue = pollJobQueue;
   }


   /**
    * Must be set before run begins, because run copies it into the first batch size when it
    * starts.
    */
   public void setMaxActiveJobs(int maxJobCount)
   {
      maxActiveJobs = maxJobCount;
   }


   public void setJdbcUrl(String jdbcUrl)
   {
      this.jdbcUrl = jdbcUrl;
   }


   public void setDbUserName(String dbUserName)
   {
      this.dbUserName = dbUserName;
   }


   public void setDbUserPwd(String dbUserPwd)
   {
      this.dbUserPwd = dbUserPwd;
   }


   /**
    * Compared case-insensitively with ORACLE and POSTGRESQL both here and in createPool of the
    * connection pool.
    */
   public void setDbType(String type)
   {
      dbType = type;
   }


   public void setMaxBufferSize(int maxBufferSize)
   {
      this.maxBufferSize = maxBufferSize;
   }


   public void setSessionId(int sessionId)
   {
      this.sessionId = sessionId;
   }


   public void setloginName(String loginName)
   {
      this.loginName = loginName;
   }


   /**
    * Runs the job consumer on its own, as FFmpegServer starts it (settings from FFMPEG_HOME/conf).
    */
   public static void main(String[] args) throws Exception
   {
      // Delegates to start, which logs start-up failures instead of throwing them.
      start(args);
   }


   /**
    * The order of steps matters: transcode properties are loaded first because the credentials,
    * job count, URL and database type all come from them. The processor is configured, the
    * connection pool is built with the same values, and the thread is started last.
    */
   public static void start(String[] args) throws Exception
   {
      try
      {
         // Load database jdbc properties
         FFMpegUtil.loadTranscodeProperties();
         DatabaseLoginCredentials dbLoginData = FFMpegUtil.retrieveDBCredentials();
         // set the maximum number of jobs
         String maxActiveJobsCount = FFMpegUtil.getMaxActiveJobsCount();
         int maxJobs = 5;
         // if the max job count is not set, then consume up to 5 jobs at a time
         maxActiveJobsCount = StringUtils.isBlank(maxActiveJobsCount) ? "5" : maxActiveJobsCount;
         try
         {
            // A non-numeric value such as "abc" throws NumberFormatException, which is caught
            // here, so maxJobs stays 5.
            maxJobs = Integer.valueOf(maxActiveJobsCount);
         }
         catch (Exception e)
         {
            log.warn("Invalid number specified for max active jobs. Max active jobs will be considered as 5..");
         }
         // start the job consumer to pick queued up jobs for processing
         AsyncVideoTranscodeJobProcessor processor = AsyncVideoTranscodeJobProcessor.getInstance();
         // Set to true so that the consumer keeps polling for new jobs after the queue empties.
         processor.setPollJobQueue(true);
         processor.setDbUserName(dbLoginData.getUser());
         processor.setDbUserPwd(dbLoginData.getPassword());
         processor.setJdbcUrl(FFMpegUtil.getJdbcUrl());
         processor.setDbType(FFMpegUtil.getDbType());
         processor.setMaxActiveJobs(maxJobs);
         // initialize the database connection pool
         DatabaseConnectionPool pool = DatabaseConnectionPool.getInstance();
         // create database connection pool based on the container
         // configuration or jdbc driver configuration
         pool.initializeConnectionPool(dbLoginData.getUser(), dbLoginData.getPassword(), FFMpegUtil.getJdbcUrl(),
               FFMpegUtil.getDbType(), maxJobs);
         // Starts the thread only after the connection pool has been initialized.
         processor.startProcessing();
      }
      catch (Throwable th)
      {
         log.error("Error starting FFMPEG transcoder..");
         log.error(ExceptionUtils.getFullStackTrace(th));
      }
   }

   /**
    * Stops new work, then blocks until every submitted transcode task has finished, checking every
    * 3 seconds; it does not wait for the fetch thread itself.
    */
   public static void stop()
   {
	  
	   log.debug(">>>stop AsyncVideoProcessing");
       FFMpegThreadPool ffMpegThreadPool = FFMpegThreadPool.getInstance();
       // The pool size uses the max job count that start() settled on, including its default.
       FFMpegThreadPool.setPoolSize(instance.maxActiveJobs);
       ThreadPoolExecutor threadPoolExecutor = ffMpegThreadPool.getThreadPoolExecutor();
       // shutdown lets tasks that are already submitted or queued run to completion.
       threadPoolExecutor.shutdown();
       log.debug("initated shutdown for ffmpegthreadpool executor");
       // The fetch loop checks this flag after an empty fetch and before committing a claim.
       stopProcessing = true;
       while(!threadPoolExecutor.isTerminated())
       {
    	   try {
    		Thread.sleep(3000);
	    	} catch (InterruptedException e) {
	    		// If interrupted while waiting, shutdownNow tries to cancel queued and running
	    		// tasks; the loop still runs until the executor reports it has terminated.
	    		threadPoolExecutor.shutdownNow();
	    	}
       }
       log.debug("<<<stop AsyncVideoProcessing");
    }
}
