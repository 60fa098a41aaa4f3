/*
 * Reacts to each message on the transcode content transfer topic by moving the proxy files a
 * transcode job produced into the message's export working directory, then telling the workflow
 * engine whether that worked. onMessage runs three stages in separate try blocks: read the
 * parameters, open a local session, resolve the managed directory and move the files; append the
 * asset and output path to a marker file under the export working area; publish a COMPLETED or
 * FAILED workflow event. A failure in the first stage only clears isTransferSuccessful, so the
 * event is still sent. Logout and closing the storage context come last, in nested finally blocks.
 * The transcoder implementation is built by reflection from a system setting and cached in a
 * static field.
 */
package com.eldanex.server.video.bean;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.helper.VideoContent;
import com.eldanex.video.transcode.services.VideoTranscodeServices;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

@MessageDriven(activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/video/transcode-content-transfer"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })	

@Resources(@Resource(type=Destination.class, name="jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events")) 
public class TranscodeContentTransferMessageDrivenBean implements MessageListener 
{
	// Shared by every instance of this bean in the class loader; getTranscodeClass replaces it
	// whenever the configured class name no longer matches its class.
	private static VideoTranscodeServices transcoder = null;

	private static final Log log = LogFactory.getLog(TranscodeContentTransferMessageDrivenBean.class);


	@Override
	public void onMessage(Message message) {
		log.debug(">>TranscodeContentTransferMessageDrivenBean");

		TeamsIdentifier managedDirectoryId = null;
		String transcodeJobId = null;
		String loginId = null;
		String assetId = null;
		Long jobInstanceId = null;
		Long jobId = null;
		// Starts true and is cleared only by the first catch; it decides both whether the marker
		// line is written and which event type is sent.
		boolean isTransferSuccessful = true;
		File workingDir = null;
		SecuritySession securitySession = null;
		File outputFile = null;
		FileWriter fileWriter = null;
		TaskRequest taskRequest = null;
		ManagedDirectory managedDirectory = null;
		try {



			MapMessage mapMessage = (MapMessage)message;

			// get the parameters from the message.
			transcodeJobId = mapMessage.getString("TranscodeJobId");				
			jobInstanceId = mapMessage.getLong("JOB_INSTANCE_ID");
			// JobId is optional: when present the managed directory is looked up by job id,
			// otherwise by the MANAGEDDIRECTORY identifier read next.
			jobId = mapMessage.itemExists("JobId") ? Long.valueOf(mapMessage.getLong("JobId")) : null;
			managedDirectoryId = new TeamsIdentifier(mapMessage.getString("MANAGEDDIRECTORY"));
			loginId = mapMessage.getString("LOGIN_ID");
			assetId = mapMessage.getString("Asset Id");

			workingDir = new File(mapMessage.getString("ExportWorkingDir"));

			// skip the job when the export working directory is not reachable from this server
			if(!workingDir.exists()){
				log.info("Ignoring non-local export job..");
				// Leaving here skips every later stage: no session or task request exists yet, so
				// nothing needs cleanup, and no workflow event is published for this job.
				return;
			}
			taskRequest = new TaskRequest();

			// The task request created just above carries the storage context that the final
			// finally block closes; the session is opened for the message's login id with no prior
			// session.
			securitySession = new CreateLocalSessionTask(loginId).execute(taskRequest,null).getResultObject();
			if(LogUtils.IS_SESSION_LOGGING_ENABLED)
				LogUtils.setSessionLogData(securitySession, "ASYNC-SERVER");


			if(jobId != null){
				// retrieve managed directory
				RetrieveManagedDirectoryByJobIdTask retrieveManagedDirectoryByJobIdTask = new RetrieveManagedDirectoryByJobIdTask(jobId);
				managedDirectory =retrieveManagedDirectoryByJobIdTask.execute(taskRequest, securitySession).getResultObject();
			}
			else{
				RetrieveManagedDirectoryTask mdTask = new RetrieveManagedDirectoryTask(managedDirectoryId);				
				managedDirectory = mdTask.execute(taskRequest, securitySession).getResultObject();
			}


			// Holds the last file moved; it stays null when the transcoder reported no proxy
			// files.
			outputFile = moveTranscodedResults(transcodeJobId,securitySession,assetId,workingDir);
		}
		catch(Throwable t)
		{		
			isTransferSuccessful = false;
			log.error("Unable to process transfer transcode content request for the job:"+transcodeJobId, t);
		}
		// Runs even after a failed first stage, but writes only when the transfer succeeded and an
		// asset id was read.
		try{
			//log the completed downloads in a file so that cleanup job can be performed later...
			if(isTransferSuccessful && assetId != null){
				File markerFile = getExportMarkerFile(managedDirectory, securitySession, taskRequest);
				if(!markerFile.exists()) 
					markerFile.createNewFile();
				// Opened in append mode, so each successful transfer adds one line, e.g. asset A1
				// moved to /work/clip.mp4 gives "A1__otmm.reserved__/work/clip.mp4".
				fileWriter = new FileWriter(markerFile,
						true);
				fileWriter.write(assetId + "__otmm.reserved__" + outputFile.getAbsolutePath()+"\n");
			}

		}
		catch(Throwable e){
			log.error("Unable to update the marker file with file content:" + e);
		}
		finally{
			if(fileWriter != null)
				try{
				fileWriter.close();
			}catch(Throwable t){
				log.warn("Unable to close stream...");
			}
		}
		

		  //Send the transfer result workflow event for this job id ..
		  try{
		   
		   //------------------------------------------
		   //Send workflow event here...
		   //------------------------------------------
		   
		   Event teamsEvent = null;        
		   List<NameValue> dataList = new ArrayList<NameValue>(3);
		   HashMap<String,Object> data = new HashMap<String,Object>();        

		   // COMPLETED needs all three conditions; a failed first stage, or a job with no proxy
		   // files and so a null outputFile, sends FAILED instead.
		   if(outputFile != null && outputFile.exists() && isTransferSuccessful)
		   {
			  log.debug("Sending content transfer completed notification event for the transcode job:"+transcodeJobId);		      
			  teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, 
					  WorkflowEvents.TRANSCODE_CONTENT_TRANSFER_COMPLETED_WF);
			  
			  data.put("moveTranscodeResultStatus", "COMPLETED");
		   }
		   else
		   {
			  log.info("Sending content transfer error notification event for the transcode job:"+transcodeJobId);		      
			  teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4,
					  WorkflowEvents.TRANSCODE_CONTENT_TRANSFER_FAILED_WF);
			  
			  data.put("moveTranscodeResultStatus", "FAILED");
		  }
		   
		  // Both the object id and the object name of the event are the transcode job id.
		  teamsEvent.setObjectData(transcodeJobId, transcodeJobId, "WORKFLOW");
		  
		  // jobInstanceId is still null only if reading the message failed before it was assigned,
		  // for example when the message is not a MapMessage.
		  if(jobInstanceId != null)
			  dataList.add(new NameValue("JOB_INSTANCE_ID", jobInstanceId.longValue()));
		  
		  try {
			  // The status map is serialized and Base64 encoded into a string entry; if
			  // serialization throws, DATA_MAP is left out and the event is still sent without it.
			  dataList.add(new NameValue("DATA_MAP", new String(Base64.encodeBase64(ObjectSerializationUtils.serializeObject(data)))));
		  } catch (IOException e) {
			  
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter( sw );
				e.printStackTrace(pw);
				log.error(sw.toString());
				
			}
		  
		  teamsEvent.setData(dataList);
		  teamsEvent.setMessage("Transcode content transfer notification for jobid:"+transcodeJobId);
		  // create the event to be published
		  Map<String, Object> eventMap = EventUtils.createEventMap(teamsEvent, securitySession != null ? securitySession.getUserId().asString() : null);
		  ArrayList<Map<String, Object>> msgList = new ArrayList<Map<String,Object>>(1);
		  msgList.add(eventMap);

		  // send the event
		  JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, EventConstants.TEAMS_EVENT_TOPIC, 
				  "Teams Event", msgList, true);
			
		   
		   //------------------------------------------     
		  }catch(Throwable e){
			  log.error("Unable to handle transcode content transfer notification for the transcode job:" + transcodeJobId,e);
		  }
		  finally{
			  //Cleanup session...
			  try{     
				  // Logout runs only when a session was opened, and the inner finally still closes
				  // the storage context even if logout throws.
				  if(securitySession != null)
					  new LogoutTask(false, true).execute(taskRequest,securitySession);
			  }catch(BaseTeamsException e){
				  log.warn("Unable to Logout session:" + e);
			  }
			  finally{
				  // taskRequest is null when the first stage failed before it was created, so
				  // there is nothing to close.
				  if(taskRequest != null && taskRequest.getStorageContext() != null)
					  try{taskRequest.getStorageContext().close();}catch(BaseTeamsException e){log.warn("Unable to release resources:"+e);}
				  if(LogUtils.IS_SESSION_LOGGING_ENABLED)
					  LogUtils.clearSessionLogData("ASYNC-SERVER");
			  }

		  }


		  log.debug("<<TransferTranscodeContentBean");
		  return;
	}

	// Builds the marker path as export working area, then the managed directory's name, then
	// Export__Marker_File; e.g. area /export and directory dirA give
	// /export/dirA/Export__Marker_File. The working area comes from the named content areas map
	// under EXPORT_WORKING_AREA.
	private File getExportMarkerFile(ManagedDirectory managedDirectory, SecuritySession securitySession, TaskRequest taskRequest) throws BaseTeamsException {

		
		
		GetNamedContentAreasMapTask namedAreaTask = new GetNamedContentAreasMapTask();
		TaskResult<Map<String,String>> taskResult = namedAreaTask.execute(taskRequest, securitySession);
		Map<String,String> contentAreaMap = taskResult.getResultObject();

		String exportWorkingArea = contentAreaMap.get("EXPORT_WORKING_AREA");
		log.debug("Export working area configured to:"+exportWorkingArea);
		File workingDir = new File(exportWorkingArea);	
		
		return new File(workingDir.getAbsolutePath() + File.separator + managedDirectory.getDirectoryName()+ File.separator+"Export__Marker_File");
	}
	// Asks the transcoder for the job's video content and moves each proxy file into workingDir,
	// returning the last moved file, or null if none. Any Exception, including a failure to create
	// the transcoder and a BaseTeamsException from moveFile, is rewrapped as a BaseTeamsException,
	// which makes onMessage treat the transfer as failed.
	private File moveTranscodedResults(String transcodeJobId,
			SecuritySession securitySession,String assetid, File workingDir) throws BaseTeamsException {

		File file = null;
		try { 
			VideoContent videoTranscodeObject = getTranscodeClass().retrieveVideoData(transcodeJobId,assetid,securitySession);
			if (videoTranscodeObject.getVideoProxyData() != null
					&& videoTranscodeObject.getVideoProxyData().size() > 0) {
				for (VideoData videoData : videoTranscodeObject.getVideoProxyData()) {
					File inputFile = new File(
							videoData.getDigitalEssenceLocation(),
							videoData.getDigitalEssenceName());		           

					File outputFile = getOutputFile(inputFile, workingDir);
					
					file = moveFile(inputFile, outputFile);
				}
			}
			else{
				log.error("No output file is generated from transcode server for transcode job id : "+ transcodeJobId);

			}
			return file;


		} catch (Exception e) {

			throw new BaseTeamsException("Unable to get transcode job data",
					"An error occurred while retrieving transcode job data", e);
		}

	}

	
	// Performs a move as copy then delete. A failed copy throws, but a failed delete is only
	// logged, and the copy in the destination is still returned.
	private File moveFile(File sourceFile, File outputFile) throws BaseTeamsException
	{
		
		if(sourceFile!= null && outputFile!= null)
		{
			// use a unique name when the output file already exists
			try
			{

				// On a name clash, a unique name is generated against the names already in the
				// destination directory, so an existing file is never overwritten.
				if (outputFile.exists()) {
					log.debug("File already exists with same name:"+outputFile.getAbsolutePath());
					String outputFileUniqueName = FilenameConflictUtils.generateUniqueFilename(outputFile.getName(), FilenameConflictUtils.collectFilenames(outputFile.getParentFile())); 
					log.debug("Unique file name generated for the output file:"+outputFileUniqueName);					
					outputFile = new File(outputFile.getParent() + File.separator
							+ outputFileUniqueName); 				
				}
				FileUtils.copyFile(sourceFile, outputFile, true);
			}
			catch(IOException e)
			{
				//the file could not be copied.
				throw new BaseTeamsException("COULD_NOT_COPY", "Could not copy files source: " + sourceFile.getName()+ " destination:" + outputFile.getName(),e);
			}

			if (sourceFile != null && sourceFile.exists()) {
				if (sourceFile.delete()) {
					log.debug("Deleted transformed file ..."
							+ sourceFile.getName() + " after move/copy to "
							+ outputFile.getAbsolutePath());
				} else {
					log.error("Error while cleaning transformed file ..."
							+ sourceFile.getName() + " after move/copy to "
							+ outputFile.getAbsolutePath());
				}
			}

			return outputFile;

		}
		else
			throw new BaseTeamsException("INVALID_PARAMETER","The Source file or destination file should not be null.");

	}
	
	
	// gets the output file for copying the proxy
		private File getOutputFile(File inputFile, File workingDir) {
			
			 String path = null;			
			 path = workingDir.getAbsolutePath();
							
		
			// The proxy keeps its own file name and only changes directory, e.g. /out/clip.mp4
			// with working dir /work becomes /work/clip.mp4.
			return new File(path, inputFile.getName());
		}		
		
		
		// Reads the configured class name on each call and reuses the cached instance while its
		// class name matches. Otherwise it creates a new one through the no-argument constructor,
		// wrapping any failure in an Exception that names the class.
		private VideoTranscodeServices getTranscodeClass() throws Exception {
			String transcodeClassName = getTrascocdeClassName();

			// create an instance of the transcode class if not already created by
			// reflecting the class from the name
			if (transcoder == null
					|| !(transcoder.getClass().getName()
							.equals(transcodeClassName))) {
				try {
					transcoder = (VideoTranscodeServices) Class.forName(
							transcodeClassName).newInstance();
				} catch (Exception e) {
					StringBuffer debug = new StringBuffer();
					debug.append("Unable to instantiate VideoTranscodeServices class ");
					debug.append(transcodeClassName);
					throw new Exception(debug.toString(), e);
				}
			}
			return transcoder;
		}
		
		// gets the video transcode class name
		private String getTrascocdeClassName() {
			// Read on every message, so a changed setting takes effect on the next message without
			// a restart.
			return SystemSettingTaskHelper.getSystemSetting(
					"VIDEO",
					"TRANSCODE",
					"VIDEO_TRANSCODE_CLASS");
		}
		
		
	}
