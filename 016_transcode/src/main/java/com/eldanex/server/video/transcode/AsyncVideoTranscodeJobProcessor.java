/*
 * Polls a database table of queued video transcode jobs on one background thread and hands each
 * claimed job to a shared FFmpeg thread pool. The single instance is configured through its
 * setters, either by main from property files or by other callers, and startProcessing then runs
 * the run method on its own thread. Each round of run selects the oldest QUEUED rows in the SQL
 * dialect for the database type and claims them by switching them to STARTED inside one
 * transaction. It submits the jobs only after that commit. The connection is kept in a shared
 * field so the shutdown hook set up in main can close it.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runnable whose run method is the queue loop; the one instance also owns the thread that executes
 * that loop.
 */
public class AsyncVideoTranscodeJobProcessor implements Runnable {
    private static final Log log = LogFactory.getLog(AsyncVideoTranscodeJobProcessor.class);
    private String jdbcUrl;
    private String dbUserName;
    private String dbUserPwd;
    private String dbType;
    private String notificationHost;
    private Thread queueProcessor;
    /**
     * When false, the loop stops once more than MAX_RETRY_COUNT queries in a row return no jobs;
     * when true, as main sets it, the loop keeps going after that point.
     */
    private boolean pollJobQueue = false;
    private static int MAX_RETRY_COUNT = 5;
    /**
     * Sets the size of the first batch fetched, and becomes the pool size when the transcoder is
     * not running locally.
     */
    private int maxActiveJobs = 5;
    /**
     * Package-visible so the shutdown hook in main can close it; each call to run assigns a new
     * connection here.
     */
    Connection conn = null;
    private static final AsyncVideoTranscodeJobProcessor instance=new AsyncVideoTranscodeJobProcessor();
    
    /**
     * Private so getInstance is the only way to reach the object; the thread is created here but
     * not started until startProcessing.
     */
    private AsyncVideoTranscodeJobProcessor(){
        queueProcessor = new Thread(this);
    }
    
    public static AsyncVideoTranscodeJobProcessor getInstance(){
        return instance;
    }
    
    public Thread getQueueProcessor() {
        return queueProcessor;
    }
    
    /**
     * Replacing the thread changes which thread startProcessing inspects and starts.
     */
    public void setQueueProcessor(Thread t){
        queueProcessor = t;
    }
    
    /**
     * Loops until the loop condition fails or an exception escapes, then closes the connection.
     * Autocommit is off, so the select and the claiming update of each batch share one transaction
     * that is either committed or rolled back.
     */
    @Override
    public void run() {        
       PreparedStatement retrieveStatement = null;
       PreparedStatement updateStatement = null;
       ResultSet result = null;
       try{
           conn = getDatabaseConnection();
           conn.setAutoCommit(false);
           conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
           // countOfJobsToRetrieve starts at maxActiveJobs and is later set to the free capacity
           // the pool reports after each submitted batch.
           boolean jobsAvailable=true;
           int countOfJobsToRetrieve = maxActiveJobs;
           int retryCount = 0;
           while(jobsAvailable || pollJobQueue){
               log.debug("Retrieving top:"+countOfJobsToRetrieve+" jobs from queue for processing.");
               String retrieveJobsQuerySqlServer = "select TOP "+countOfJobsToRetrieve+" JOB_ID,JOB_REQUEST,START_TIME,SUBMIT_TIME,STATUS,END_TIME,ERROR_DETAIL from "+
               "OTMM_VIDEO_TRANSCODE_JOBS where status='QUEUED' order by SUBMIT_TIME asc";
               String retrieveJobsQueryOracle = "select * FROM ( SELECT JOB_ID,JOB_REQUEST,START_TIME,SUBMIT_TIME,STATUS,END_TIME,ERROR_DETAIL from "+
               "OTMM_VIDEO_TRANSCODE_JOBS where status='QUEUED' order by SUBMIT_TIME asc ) WHERE ROWNUM <="+countOfJobsToRetrieve;
               String retrieveJobsQueryPostgresql = "SELECT JOB_ID,JOB_REQUEST,START_TIME,SUBMIT_TIME,STATUS,END_TIME,ERROR_DETAIL from "+
                       "OTMM_VIDEO_TRANSCODE_JOBS where status='QUEUED' order by SUBMIT_TIME asc LIMIT "+countOfJobsToRetrieve;
               // A blank dbType field is filled once from the server preferences and then reused
               // on later rounds.
               String dbType = this.dbType;
               if(StringUtils.isBlank(dbType)){
                   dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
                   this.dbType = dbType; //set for future usage
               }
               
               String retrieveJobsQuery = "";
               // The comparisons ignore case, so the lower-case values main sets also match; any
               // other type, including sqlserver, gets the TOP syntax.
               if(dbType.equalsIgnoreCase("ORACLE")){
                   retrieveJobsQuery = retrieveJobsQueryOracle;
               }
               else if(dbType.equalsIgnoreCase("POSTGRESQL")){
                   retrieveJobsQuery = retrieveJobsQueryPostgresql;
               }
               else{
                   retrieveJobsQuery = retrieveJobsQuerySqlServer; 
               }
               
               List<VideoTranscodeJob> jobs = null;
               try{
                   log.trace("Executing jobs retrieve query:"+retrieveJobsQuery);
                   retrieveStatement = conn.prepareStatement(retrieveJobsQuery);
                   // Counts every query attempt; it is reset to zero only when a query returns
                   // jobs, so it measures empty polls in a row.
                   retryCount++;
                   result = retrieveStatement.executeQuery();
                   if(result != null){
                       jobs = new ArrayList<VideoTranscodeJob>();
                       while(result.next()){
                           VideoTranscodeJob job = new VideoTranscodeJob();
                           job.setJobId(result.getString("JOB_ID"));
                           String jobRequest = null;
                           if(dbType.equalsIgnoreCase("ORACLE")){
                               // On Oracle the column comes back as an XMLType object and is
                               // converted to text; other databases return the XML as a plain
                               // string.
                               XMLType xmlType = XMLType.createXML((OPAQUE)result.getObject("JOB_REQUEST"));
                               if (xmlType != null) {
                                   jobRequest = xmlType.getStringVal();
                               }
                           }
                           else{
                               jobRequest = result.getString("JOB_REQUEST");
                           }
                           // A blank request yields a null TranscodeJobRequest. The notify step
                           // below skips a null request.
                           job.setJobRequest((TranscodeJobRequest)unmarshall(jobRequest, TranscodeJobRequest.class));
                           // Null timestamps stay null; others are copied into java.util.Date
                           // values.
                           Timestamp ts = result.getTimestamp("START_TIME");
                           java.util.Date date = ts!=null? new java.util.Date(ts.getTime()): null;
                           job.setStartTime(date);
                           ts = result.getTimestamp("SUBMIT_TIME");
                           date = ts!=null? new java.util.Date(ts.getTime()): null;
                           job.setSubmitTime(date);
                           job.setStatus(result.getString("STATUS"));
                           ts = result.getTimestamp("END_TIME");
                           date = ts!=null? new java.util.Date(ts.getTime()): null;                               
                           job.setEndTime(date);
                           job.setErrorDetail(result.getString("ERROR_DETAIL"));
                           jobs.add(job);
                       }
                   }
               }
               finally{
                   try{
                   if(retrieveStatement != null){
                       retrieveStatement.close();
                   }
                   if(result != null){
                       result.close();
                   }
                   }
                   catch (Exception e){
                       log.error("Error while closing the prepared statement:"+e);
                       log.error(ExceptionUtils.getFullStackTrace(e));
                   }
               }
               log.trace("Count of jobs retrieved for processing:"+jobs.size());
               if(jobs != null && jobs.size() > 0){
                   retryCount = 0;
                   StringBuilder updateQuery = new StringBuilder();
                   // Because of the status='QUEUED' condition, rows that another server has
                   // already claimed are not updated, so the number of updated rows shows whether
                   // this server got the whole batch.
                   updateQuery.append("update OTMM_VIDEO_TRANSCODE_JOBS set status='STARTED', start_time = ?, transcode_server = ? where status='QUEUED' and job_id in ");
                   StringBuilder inClause = new StringBuilder();
                   inClause.append("(");
                   for(VideoTranscodeJob job : jobs){
                       inClause.append("? ,");
                   }
                   // Removes the trailing comma: for three jobs the clause goes from "(? ,? ,? ,"
                   // to "(? ,? ,? " and then gets its closing bracket.
                   inClause.deleteCharAt(inClause.length()-1);
                   inClause.append(")");
                   updateQuery.append(inClause);
                   int rowsUpdated = 0;
                   Timestamp startTime = new Timestamp(System.currentTimeMillis());
                   try{
                       log.trace("Executing jobs update query:"+updateQuery.toString());
                       updateStatement = conn.prepareStatement(updateQuery.toString());
                       updateStatement.setTimestamp(1, startTime);
                       String transcodeServer = HostnameUtils.getHostname();
                       updateStatement.setString(2, transcodeServer);
                       // Parameters 1 and 2 hold the start time and host name, so job ids fill
                       // positions 3 onward, the first job at 3 and the third at 5.
                       for(int j=0;j<jobs.size();j++){
                           updateStatement.setString(j+3,jobs.get(j).getJobId());
                       }
                       log.trace("Updating the transcode jobs status to inprogress..");
                       rowsUpdated = updateStatement.executeUpdate();
                   }
                   finally{
                       try{
                       if(updateStatement != null){
                          updateStatement.close(); 
                       }
                       }
                       catch (Exception e){
                           log.error("Error while closing the prepared statement:"+e);
                           log.error(ExceptionUtils.getFullStackTrace(e));
                       }
                   }
                   
                   log.trace("Number of rows updated:"+rowsUpdated);
                   // On a partial claim the whole batch is rolled back, so no row stays STARTED
                   // for this host, and the next round queries again with the same count.
                   if(rowsUpdated != jobs.size()){//jobs could have been taken by some other server
                       log.warn("Could not update all the intended rows. So retrying update of transcode status. Number of rows updated is:"+rowsUpdated+" but expected is:"+jobs.size());
                       conn.rollback();
                   }
                   else{
                       // Jobs are submitted only after the commit, so every job handed to the pool
                       // is already marked STARTED for this host.
                       conn.commit();
                       FFMpegThreadPool  ffMpegThreadPool = FFMpegThreadPool.getInstance();
                       if(!FFMpegUtil.isTranscoderRunningLocally()){
                           FFMpegThreadPool.setPoolSize(maxActiveJobs);                            
                       }
                       ThreadPoolExecutor executor = ffMpegThreadPool.getThreadPoolExecutor();
                       for(VideoTranscodeJob job : jobs){
                           FFMpegAsyncTranscoder ffmpegJob=new FFMpegAsyncTranscoder(notificationHost);
                           log.debug("Submit job for processing for the transcode job:"+job.getJobId());
                           // The notification host is copied into the request only when it is set
                           // and the request was parsed; a blank JOB_REQUEST leaves the request
                           // null.
                           if(StringUtils.isNotBlank(notificationHost) && job.getJobRequest() != null){
                               job.getJobRequest().setNotifyServer(notificationHost);    
                           }
                           ffmpegJob.setRequest(job);
                           executor.submit(ffmpegJob);
                       }  
                       //wait here until the thread pool has room for more jobs instead of
                       //filling up the thread pool queue.
                       boolean wait = true;
                       // Polls the pool every 15 seconds and leaves only when there is room for at
                       // least one job. Example with a maximum pool size of 5: 5 active and 2
                       // queued gives 5 minus 5 = 0, so it keeps waiting; 3 active and 0 queued
                       // gives 2, so the next round fetches two jobs.
                       while(wait){
                           Thread.sleep(15000); //wait for 15 secs before checking for active jobs
                           int numberOfActiveThreads = executor.getActiveCount();
                           int taskQueueSize = executor.getQueue().size();
                           int maxPoolSize = executor.getMaximumPoolSize();
                           if(taskQueueSize < maxPoolSize || numberOfActiveThreads < maxPoolSize){
                               log.debug("Number of transcode jobs currently active:"+numberOfActiveThreads);
                               countOfJobsToRetrieve = maxPoolSize-Math.max(taskQueueSize, numberOfActiveThreads);
                               wait = (countOfJobsToRetrieve == 0);
                           }
                       }                         
                   }                       
               }
               else{
                   // The sixth empty query in a row pushes retryCount past MAX_RETRY_COUNT and
                   // clears jobsAvailable; after that the loop continues only while pollJobQueue
                   // is true.
                   if(retryCount > MAX_RETRY_COUNT){
                       jobsAvailable=false;
                   }
                   else{
                      Thread.sleep(10000);//wait for 10 seconds before polling for jobs again 
                   }
               }
           }                     
       }
       catch(Exception e){
           // Any database, parsing or interruption error ends the loop and the thread after this
           // logging; startProcessing can later start a new thread.
           log.error("An error occurred while processing transcode jobs:"+e);
           log.error(ExceptionUtils.getFullStackTrace(e));
       }
       finally{
           try{
               if(conn != null){
                   conn.close();
               }
           }
           catch(Exception e){
               log.error("Error while releasing database resources:"+e);  
               log.error(ExceptionUtils.getFullStackTrace(e));
           }
       }
    }
    
    private Connection getDatabaseConnection() throws Exception {
        return FFMpegUtil.getDatabaseConnection(jdbcUrl, dbUserName, dbUserPwd);
    }

    /**
     * Returns null for a blank source. Otherwise it builds a JAXB context for the given type and
     * unmarshals through a StAX reader, wrapping stream errors in JAXBException so callers deal
     * with one exception type.
     */
    private Object unmarshall(String source, Class type) throws JAXBException{
        Object obj = null;
        if (StringUtils.isBlank(source)) {
            return null;
        }
        JAXBContext context = null;
        Unmarshaller unmarshaller = null;   
        context = JAXBContext.newInstance(type);
        unmarshaller = context.createUnmarshaller();
        Reader reader = new StringReader(source);
        // parse without DTDs or external entities
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try{
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(reader);
            obj = unmarshaller.unmarshal(xmlReader);
        }
        catch(XMLStreamException e){
            throw new JAXBException(e);
        }
        return obj;
    }
    
    public void startProcessing(){    
        // Does nothing while the thread is alive. A thread that is not alive is either NEW and
        // started as it is, or TERMINATED and replaced.
        if(!queueProcessor.isAlive()){
            Thread.State processorState = queueProcessor.getState();
            if(processorState.compareTo(Thread.State.NEW) == 0){
                queueProcessor.start(); 
            }
            else if (processorState.compareTo(Thread.State.TERMINATED) == 0){
                // A terminated Thread cannot be started again, so a new one is created over this
                // same Runnable and stored for later checks.
                queueProcessor = new Thread(this);
                queueProcessor.start();
            }
        }        
    }

    public boolean isPollJobQueue() {
        return pollJobQueue;
    }
    
    public void setPollJobQueue(boolean pollJobQueue) {
        this.pollJobQueue = pollJobQueue;
    }
    
    public void setMaxActiveJobs(int maxJobCount){
        this.maxActiveJobs = maxJobCount;
    }
    
    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
    }

    public void setDbUserPwd(String dbUserPwd) {
        this.dbUserPwd = dbUserPwd;
    }

    public void setNotificationHost(String host){ 
        this.notificationHost=host;
    }
    
    public void setDbType(String type){
        this.dbType=type;
    }   
    
    /**
     * Standalone entry point that reads settings from files under ./conf, configures the singleton
     * and starts polling with pollJobQueue on.
     */
    public static void main(String[] args) throws Exception {   
        try{
            Properties transcoderProperties = new Properties();
            InputStream inStream = new FileInputStream(new File("./conf/transcoder.properties"));
            transcoderProperties.load(inStream);

            DatabaseLoginCredentials dbLoginData = new DatabaseLoginDataReader().getDatabaseLoginData("./conf/TEAMS_SEC_Srv.cfg");
            String dbUsername = dbLoginData.getUser();
            String dbUserPwd = dbLoginData.getPassword();
            String jdbcUrl = transcoderProperties.getProperty("JDBC_URL");
            String maxActiveJobsCount = transcoderProperties.getProperty("MAX_ACTIVE_JOBS");
            String otmmHost = transcoderProperties.getProperty("OTMM_HOST");
            
            // Database user, password, JDBC URL and notification host are required;
            // MAX_ACTIVE_JOBS is optional.
            if(StringUtils.isBlank(dbUsername) || StringUtils.isBlank(dbUserPwd) || StringUtils.isBlank(jdbcUrl) || StringUtils.isBlank(otmmHost)){
                throw new Exception("All the required fields should be specified in the transcoder.properties file for the transcoder to run");
            }

            int maxJobs = 5;
            // A blank value falls back to "5", and a value that does not parse leaves maxJobs at 5
            // after a warning; for example "ten" yields 5.
            maxActiveJobsCount = StringUtils.isBlank(maxActiveJobsCount) ? "5" : maxActiveJobsCount;
            try{
                maxJobs = Integer.valueOf(maxActiveJobsCount);
            }
            catch(Exception e){
                log.warn("Invalid number specified for max active jobs. Max active jobs will be considered as 5..");
            }

            log.info("Database username set to:"+dbUsername);
            log.info("JDBC url set to:"+jdbcUrl);
            log.info("OTMM notification server set to:"+otmmHost);
            log.info("Max transode jobs set to:"+maxJobs);
            
            final AsyncVideoTranscodeJobProcessor processor= getInstance();
            processor.setPollJobQueue(true);
            processor.setDbUserName(dbUsername);
            processor.setDbUserPwd(dbUserPwd);
            processor.setJdbcUrl(jdbcUrl);
            // The database type is taken from the JDBC URL: a URL containing "oracle" selects
            // Oracle, one containing "postgresql" selects PostgreSQL, and any other URL is treated
            // as SQL Server.
            processor.setDbType(jdbcUrl.contains("oracle") ? "oracle" : (jdbcUrl.contains("postgresql") ? "postgresql" : "sqlserver"));
            processor.setMaxActiveJobs(maxJobs);
            processor.setNotificationHost(otmmHost);
            
            // At JVM shutdown the hook closes whatever connection the polling thread currently
            // holds in the shared field.
            Runtime.getRuntime().addShutdownHook(new Thread(){
                @Override
                public void run() {                   
                    System.out.println("Running shutdown hook..");
                    log.info("Running shutdown hook..");
                    try{
                        if(processor.conn != null){
                            processor.conn.close();
                        }
                    }
                    catch(Exception e){
                        log.error("Error while releasing database resources:"+e);  
                        log.error(ExceptionUtils.getFullStackTrace(e));
                    }
                }                
            });
            
            // Returns right after starting the background thread; that non-daemon thread keeps the
            // JVM running while it polls.
            processor.startProcessing();
            
        }
        catch(Throwable th){
            log.error("Error starting FFMPEG transcoder..");
            log.error(ExceptionUtils.getFullStackTrace(th));
        }
    }
}
