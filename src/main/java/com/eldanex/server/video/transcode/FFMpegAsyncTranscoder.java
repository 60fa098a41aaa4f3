/*
 * Runs one FFmpeg transcode job on a worker thread and reports how it went. For each source file
 * in the job request, run builds an ffmpeg command line from the request's space-separated options
 * and fills in the input and output placeholders. It then executes the command and sets the job's
 * status and error detail from the exit code or from the exception thrown. After each file it
 * writes the status, end time and error detail to the OTMM_VIDEO_TRANSCODE_JOBS row, then sends a
 * workflow event: over JMS when the transcoder runs locally, or as an HTTP GET to the notify
 * server otherwise. setRequest must be called before the instance is run, and the job object and
 * the event data list are shared across all files of one run.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.NameValue;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import evsara.common.common.WorkflowEvents;

public class FFMpegAsyncTranscoder implements Runnable{
	
	private static final Log log = LogFactory.getLog(FFMpegAsyncTranscoder.class);
	
	/**
	 * Job being processed; run reads its request and writes status, error detail and end time back
	 * into it before they are persisted.
	 */
	private VideoTranscodeJob transcodeJob;
	
	/**
	 * Bare executable name with no directory prefix, given the .exe suffix when not on Unix.
	 */
	private static String FFMPEG_EXEC = SystemProperty.isUnixEnv()?"ffmpeg":"ffmpeg.exe";
	
	//Retry count while calling the http notify servlet
	private static int MAX_RETRY_COUNT = 5;
	
	private String jdbcUrl = null;
	private String dbUserName = null;
	private String dbUserPwd = null;
	/**
	 * Login name passed to EventUtils.createEventMap when the event goes out over JMS.
	 */
	private String loginName = null;
	
	
	public VideoTranscodeJob getRequest() {
		return transcodeJob;
	}

	public void setRequest(VideoTranscodeJob job) {
		this.transcodeJob = job;
	}

	@Override
	public void run() {
		try {
			log.debug(">>Running Async Transcode for the transcode job:" + this.transcodeJob.getJobId());
			
			String transcodeJobId = this.transcodeJob.getJobId();
			// Assigned in each iteration's try or catch, then used by the finally that follows.
			Event teamsEvent = null;
			TranscodeJobRequest request = this.transcodeJob.getJobRequest();
			String processInstanceId = request.getProcessInstanceId(); //PID to send back with the notification event
			
			// Shared by every source file of the job. A failure adds a TranscodeErrorMessage entry
			// that stays in the list, so later notifications in the same run also carry it.
			List<NameValue> dataList = new ArrayList<NameValue>(3);
			dataList.add(new NameValue("ProcessInstanceId", processInstanceId));
			
			List<String> sourceFiles = request.getSrcFiles();
			
			// A null or empty source list skips everything: no process runs, no database row is
			// updated and no notification is sent.
			if(sourceFiles != null && !sourceFiles.isEmpty()){

			for(String sFile:sourceFiles) {

				File srcFile = new File(sFile);
				
				// Options are split on each single space with no quoting, so every token becomes
				// one argument. The array is rebuilt for each file because the placeholders are
				// replaced in place.
				String[] ffMpegOptions = request.getRequestParameters().split(" ");
				String[] commands = new String[ffMpegOptions.length+1];
				commands[0] = FFMPEG_EXEC;
				System.arraycopy(ffMpegOptions, 0, commands, 1, ffMpegOptions.length);
				
				
				// Re-read from the request on every iteration, so the previous file's absolute
				// path is never reused as the base name.
				String outputFileName = request.getOutputFileName();
				List<String> srcFileNames = request.getSrcFiles();
				if(srcFileNames != null && !srcFileNames.isEmpty()){
					File outputFilePath = new File(request.getTargetPath());
					// Example: source /in/clip.mov, target /out and a blank output name give
					// /out/clip. An option token OTMM__OUTPUT__FILE.mp4 then becomes
					// /out/clip.mp4, so the extension comes from the options.
					outputFileName = StringUtils.isBlank(outputFileName) ? FilenameUtils.getBaseName(sFile) : outputFileName;						
					outputFileName = outputFilePath.getAbsolutePath().concat(File.separator).concat(outputFileName);
					String inputFileName = sFile;
					for(int i=0; i<commands.length; i++){
						if(StringUtils.isNotBlank(commands[i])){
							//Replace the output and input file names, if there are any. We don't know where that
							//is located in the command passed in the request. So just use place holders for
							//input and output filenames and fill that in here.
							commands[i] = commands[i].replace("OTMM__INPUT__FILE",inputFileName);
							commands[i] = commands[i].replace("OTMM__OUTPUT__FILE",outputFileName);
						}
					}
				}
				
				
			
				ProcessResult result = null;
				try{
					// Defaults to 100 KB. When running locally, the COMMON/SERVER MAX_BUFFER_SIZE
					// preference (in kilobytes, default 100) replaces it; for example, 256 gives
					// 262144 bytes.
					int maxBufferSize = 100 * 1024; //Default buffer size
					if(FFMpegUtil.isTranscoderRunningLocally()){
						maxBufferSize = Preferences.getIntPreference("COMMON", "SERVER","MAX_BUFFER_SIZE",100) * 1024;
					}
					
					log.debug(">>running processutils to perform transcode job for:" + sFile);
					// Passes the source file's parent directory along with the command. An exit
					// value of 0 is the only result treated as success.
					result = ProcessUtils.execCommand(commands, srcFile.getParentFile(),true,true,0L, maxBufferSize);	
					log.debug("<<running processutils to perform transcode job for:" + sFile);
					if(result.getExitValue() == 0){
						this.transcodeJob.setStatus("COMPLETED");
						log.debug("Sending transcode completed notfication event for the transcode job:" + transcodeJobId);
						teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.ASSET_TRANSCODE_COMPLETED_WF);	
					}else{
						this.transcodeJob.setStatus("ERROR");
						// Prefers stderr, where ffmpeg writes its diagnostics, and falls back to
						// stdout when stderr is blank.
						String errorDetail = StringUtils.isNotBlank(result.getStandardErrContents())?result.getStandardErrContents():result.getStandardOutContents();
						this.transcodeJob.setErrorDetail(errorDetail);
						log.warn("Running FFMPEG process exited with code:" + result.getExitValue());
						log.error("FFMPEG failed with error:" + errorDetail);
						log.info("Sending transcode error notfication event for the transcode job:" + transcodeJobId);
						teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.ASSET_TRANSCODE_FAILED_WF);
					}
				}catch(Exception e){
					log.error("Transcode errored out for the job:" + transcodeJobId);
					log.error(ExceptionUtils.getFullStackTrace(e));
					log.info("Sending transcode error notfication event for the transcode job:" + transcodeJobId);
					teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.ASSET_TRANSCODE_FAILED_WF);
					dataList.add(new NameValue("TranscodeErrorMessage", e.getMessage()));
					this.transcodeJob.setStatus("ERROR");
					this.transcodeJob.setErrorDetail(e.getMessage());
				}finally{
					// Runs once per source file, so the database row and the notification reflect
					// each file in turn, with the last file's values remaining. If
					// updateTranscodeJob throws, the notification for that file and all remaining
					// files are skipped and the outer catch logs the error.
					teamsEvent.setObjectData(transcodeJobId, transcodeJobId, "WORKFLOW");
					teamsEvent.setData(dataList);
					teamsEvent.setMessage("Transcode job notification for jobid:"+ transcodeJobId);
					log.debug("Updating transcode job with result details:" + transcodeJobId);
					this.transcodeJob.setEndTime(new Date(System.currentTimeMillis()));
					updateTranscodeJob(this.transcodeJob);
					sendNotification(teamsEvent, this.transcodeJob);
				}
			}
			}
			log.debug("<<Running Async Transcode for the transcode job:" + this.transcodeJob.getJobId());
		}catch(Throwable e){
			log.error("An error occurred while processing transcode job");
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}
	
	/**
	 * Persists the job's status, end time and error detail in one committed transaction keyed by
	 * job id; getEndTime must be non-null. Failures while closing resources are logged rather than
	 * rethrown, so they never replace an update exception.
	 */
	private void updateTranscodeJob(VideoTranscodeJob job) throws Exception {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try{
			conn = FFMpegUtil.getDatabaseConnection();
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			
			String updateQuery = "update OTMM_VIDEO_TRANSCODE_JOBS set status= ?, " +
					"end_time = ?, error_detail = ? where job_id = ?"; 
			
			updateStatement = conn.prepareStatement(updateQuery);
			updateStatement.setString(1, job.getStatus());
			updateStatement.setTimestamp(2, new Timestamp(job.getEndTime().getTime()));
			updateStatement.setString(3, job.getErrorDetail());
			updateStatement.setString(4, job.getJobId());
			// The row count is only traced, so an unknown job id updates zero rows without raising
			// an error.
			int count = updateStatement.executeUpdate();
			log.trace("Rows updated for the transcode job:" + count);
			conn.commit();			
			
		}finally{
			try{
				if(updateStatement != null){
					updateStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
				log.error("An error occurred while releasing database resources:" + e);
				log.error(ExceptionUtils.getFullStackTrace(e));
			}
		}
	}
	
	
	/**
	 * Delivers the event either as a single-message JMS publish to the teams event topic (local
	 * mode) or as an HTTP GET to the request's notify server (remote mode). The HTTP path returns
	 * on the first 200 response.
	 */
	private void sendNotification(Event teamsEvent, VideoTranscodeJob job) throws Exception{
		
		CloseableHttpClient client = null;
		HttpGet method = null;
		boolean isTranscoderRunningLocally = FFMpegUtil.isTranscoderRunningLocally();
		
		try{
			if(isTranscoderRunningLocally){
				
				ArrayList<Map<String,Object>> msgList = null;
				
				Map<String,Object> eventMap = EventUtils.createEventMap(teamsEvent, loginName);
				msgList = new ArrayList<Map<String,Object>>(1);
				msgList.add(eventMap);
				
				JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, EventConstants.TEAMS_EVENT_TOPIC, "Teams Event", msgList, true, false);
						
			}else{
				StringBuilder notifyUrl = new StringBuilder(job.getJobRequest().getNotifyServer()); //add the notificationServlet
				// Appends the servlet path with exactly one slash, whether or not the configured
				// server URL ends in '/'.
				if(job.getJobRequest().getNotifyServer().endsWith("/")){
					notifyUrl.append("teams/VideoNotify.do");
				}else{
					notifyUrl.append("/teams/VideoNotify.do");
				}
				log.info("Sending transcode complete notification for the job:" + job.getJobId());
				client = HttpClients.createDefault();
				URIBuilder builder = new URIBuilder(notifyUrl.toString());
			    builder.addParameter("servertype", "FFMPEG");
			    builder.addParameter("jobguid", job.getJobId());
			    // The errormsg and errored parameters are added only when the job has a non-blank
			    // error detail.
			    if(StringUtils.isNotBlank(job.getErrorDetail())){
			    	builder.addParameter("errormsg", job.getErrorDetail());
				    builder.addParameter("errored", "true");
			    }
			    builder.addParameter("pid",job.getJobRequest().getProcessInstanceId());
			    builder.addParameter("user",job.getJobRequest().getOtmmUserLoginName());
			    method = new HttpGet(builder.build());
			    // Trace: attempts run with retryCount 1 through 6, giving six tries. An exception
			    // on tries 1 to 5 waits 10 seconds before the next try, and on try 6 it is
			    // rethrown. Non-200 responses retry at once with no wait, and six of them end the
			    // method without throwing.
			    int retryCount = 1;
	            do{
	            	try{
	            		CloseableHttpResponse response = client.execute(method);
	                    if(response.getStatusLine().getStatusCode() == 200){
	                    	return;
	                    }else{
	                        log.warn("Http notify was not successful. Status returned:" + response.getStatusLine().getStatusCode());
	                        log.warn(response.getStatusLine().getReasonPhrase());
	                        //release the pooled connection before retrying
	                        response.close();
	                    }
	            	}catch(Exception e){
	            		if(retryCount > MAX_RETRY_COUNT){
	            			throw e;
	            		}else{
	            			log.error("Unable to send http notify:" + e);
	            			Thread.sleep(10000); //retry after 10 seconds
	            		}
	            	}
	                
	            }while(retryCount++ <= MAX_RETRY_COUNT);
			}			
			
		}finally{
			// Releases the connection whether the request returned, failed or was rethrown.
			if(method != null) {
				method.releaseConnection();
			}
			if(client != null){
				client.close();
			}
		}			
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}

	public String getDbUserPwd() {
		return dbUserPwd;
	}

	public void setDbUserPwd(String dbUserPwd) {
		this.dbUserPwd = dbUserPwd;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
