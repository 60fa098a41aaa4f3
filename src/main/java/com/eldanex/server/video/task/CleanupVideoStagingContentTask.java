package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the contents of the given file path
 */
public class CleanupVideoStagingContentTask extends TeamsTask<Boolean>
	{
	private static final Log log = LogFactory.getLog(CleanupVideoStagingContentTask.class);
	private List<String> _filesList;
	private String jobId;
	
	public CleanupVideoStagingContentTask(List<String> filesList,String transcodeJobId)
		{
		_filesList = filesList;
		jobId = transcodeJobId;
		}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
		{
		 
		
			log.debug(">>CleanupVideoTranscodeContentTask");
			TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
			try{
				if(StringUtils.isNotBlank(jobId)){
					// The job record is deleted unless DELETE_COMPLETED_JOBS is set to something
					// other than "true" in any case; Boolean.valueOf maps every other value to
					// false.
					String deleteCompletedJobs = SystemSettingTaskHelper.getStringSystemSetting("VIDEO", "TRANSCODE", "DELETE_COMPLETED_JOBS", "true");
					//Remove the entry from the database confirming the transcode job status is completed
					boolean isDeleteJob = Boolean.valueOf(deleteCompletedJobs);
					if(isDeleteJob){
						log.debug("Deleting the completed transcode job wiht id:"+jobId);
						VideoTranscodeJobStorageManager.getInstance().deleteTranscodeJob(jobId, request.getStorageContext());
					}
				}
				//Removes all the files from staging area (files creted during tramscode process for a given asset)
				if(_filesList!=null && !_filesList.isEmpty()){
					for(String filePath : _filesList){
					  File file = new File(filePath);
					  deleteDirOrFiles(file);
		            }
				}
				// TRUE is set only when every listed path was handled; a failure part way through
				// leaves the earlier files deleted.
				taskResult.setResultObject(Boolean.TRUE);
				}catch(Exception ex) {
					log.warn("Error cleaning up video transcode content : "+ex);
					 throw new BaseTeamsException("Error cleaning up video transcode content : ",ex.getMessage());
				}
			log.trace("<<CleanupVideoTranscodeContentTask");
		 return taskResult;
		}
	
	/**
	 * Deletes a file or a directory along with retry mechanism
	 * 
	 * @param file
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void deleteDirOrFiles(File file) throws IOException, InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug(">> Deleting staged file ..." + file.getAbsolutePath() + " isDirectory " + file.isDirectory()
					+ " exists " + file.exists());
		}
		// Directories are removed recursively in one call with no retry; a path that does not
		// exist falls to the file branch, where it is treated as already deleted.
		if (file.exists() && file.isDirectory()) {
			FileUtils.deleteDirectory(file);
		} else {
			boolean deleted = file.delete() || !file.exists();
			int count;
			// Up to 5 retries 10 seconds apart after the first attempt, so one undeletable file
			// blocks this call for about 50 seconds before it throws.
			for (count = 1; (!deleted) && count <= 5; count++) {
				log.debug("...Failed to delete [tring " + (count + 1) + " times] staged file : " + file.getAbsolutePath());
				TimeUnit.SECONDS.sleep(10);
				deleted = file.delete();
				if (deleted) {
					break;
				}
			}
			if (!deleted) {
				String message = "Unable to delete file " + file.getAbsolutePath() + "...";
				throw new IOException(message);
			}
			log.trace("Successfully Deleted staged file : " + file.getAbsolutePath());
		}
		// This message is logged after every path that did not throw, not only a missing one.
		if (log.isTraceEnabled()) {
			log.trace("Requested file : " + file.getAbsolutePath() + " is not available...");
		}
	}
	

}
