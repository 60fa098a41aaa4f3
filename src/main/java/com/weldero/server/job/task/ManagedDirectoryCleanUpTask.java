/*
 * Deletes managed directories returned by an expiration-time query, choosing one of three paths
 * for each directory. A directory with neither an expiration nor a job id is not deleted; it gets
 * an expiration some minutes ahead and is saved. One with no job id but an expiration is deleted
 * at once. One tied to a job is held in a map keyed by job id until that job's status is looked
 * up. Directories of completed, completed-with-errors or failed jobs are deleted, as are
 * directories whose job status comes back null; directories of jobs in other states are kept.
 * Finished jobs whose directories were downloadable are then passed to a jobs clean-up task when a
 * setting allows it.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;
import com.eldanex.server.manageddirectory.task.DeleteManagedDirectoryTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedDirectoryCleanUpTask extends TeamsTask<Object>{

	private static final Log log = LogFactory.getLog(ManagedDirectoryCleanUpTask.class);
	
	@Override
	protected TaskResult<Object> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.info("Starting Managed Directories Cleanup.");
		// The cap on records fetched per run comes from system settings and is -1 when the setting
		// is absent; the value goes to the query unchanged.
		int maxLimit = SystemSettingTaskHelper.getIntSystemSetting(
				"JOB",
				"CONFIG",
				"MAX_RECORDS_PER_CLEANUP_RUN", -1);
		
		// The query result may be null or empty, and either case skips all of the work below.
		List<ManagedDirectory> managedDirectoryCleanupList = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByExpirationTime(maxLimit ,true, request.getStorageContext());
		
		Map<Long, ManagedDirectory> workingDirJobMap = null;
		
		if(managedDirectoryCleanupList == null || managedDirectoryCleanupList.size() == 0){
			
			log.debug("No Managed Directories were found with a content cleanup flag set to true.");
			
		}else{
			
			if(log.isDebugEnabled()){
				
				log.debug("Found Managed Directories to consider for clean up :"+managedDirectoryCleanupList.size());
				
			}
			
			workingDirJobMap = new HashMap<Long, ManagedDirectory>();
			
			for(ManagedDirectory managedDirectory: managedDirectoryCleanupList){
				
				boolean hasExpiration = managedDirectory.getExpiration() != null;
				
				// In this case the directory gets an expiration of now plus
				// DEFAULT_EXPIRY_TIME_CLEANUP minutes, which is 120 by default. With the default,
				// a directory seen at 10:00 is stamped 12:00 and left for a later run.
				if(!hasExpiration && managedDirectory.getJobId() == null){
					
					int expiryTime = SystemSettingTaskHelper.getIntSystemSetting(
							"JOB",
							"CONFIG",
							"DEFAULT_EXPIRY_TIME_CLEANUP", 120);
					
					Calendar expiration = Calendar.getInstance();
					expiration.add(Calendar.MINUTE, expiryTime);
					managedDirectory.setExpiration(expiration);
					
					ManagedDirectoryEntityStorageManager.getInstance().updateManagedDirectory(managedDirectory, request.getStorageContext());
					
					if(log.isDebugEnabled()){
						
						log.debug("A Managed Directory that is not associated to a process and does not"
								+ "have an expiration has been found. Setting expire at:"+ expiration.getTime());
						
					}
					
				}else if(managedDirectory.getJobId() != null){

					if(log.isDebugEnabled()){
						
						log.debug("Found expired Managed Directory["+ managedDirectory.getManagedDirectoryId() + "] "
								+ "associated to Process.  Will check the process [" + managedDirectory.getJobId()+ "] state ");
						
					}
					
					// The map is keyed by job id, so when two directories share one job, only the
					// last one put stays here and is handled below.
					workingDirJobMap.put(managedDirectory.getJobId(), managedDirectory);
					
				}else{
					
					if(log.isDebugEnabled()){
						
						StringBuilder message = new StringBuilder();
						message.append("Cleaning up Managed Directory id=");
						message.append(managedDirectory.getManagedDirectoryId().getTeamsId());
						log.debug(message.toString());
						
					}
					
					// A directory with an expiration and no job id is deleted right away.
					cleanUpManagedDirectory(managedDirectory, request, session );
					
				}
				
			}
			
			if(workingDirJobMap != null && workingDirJobMap.size() > 0){

				List<Long> jobsToClean = new ArrayList<Long>();
				
				// Copying the keys first lets the loop remove map entries while it iterates over
				// the list.
				List<Long> jobIdList = new ArrayList<Long>(workingDirJobMap.keySet());
				
				if(jobIdList != null){
					
					for(Long jobId : jobIdList){
						
						RetrieveJobStatusTask task = new RetrieveJobStatusTask(jobId);
						// Each job's status is fetched by its own task. A null status leaves the
						// entry in the map, so that directory is later deleted as belonging to a
						// job that was not found.
						Status jobStatus = task.execute(request, session).getResultObject();
						
						if(jobStatus != null){
							
							Status status = (jobStatus);
							ManagedDirectory workingDir = workingDirJobMap.get(jobId);
							
							// Only these three end states lead to deletion. Any other non-null
							// status keeps the directory until a later run.
							if(Status.COMPLETED == status 
									|| Status.COMPLETED_WITH_ERRORS == status
									|| Status.FAILED == status){
								
								if(log.isDebugEnabled()){
									
									StringBuilder message = new StringBuilder();
									message.append("Job[");
									message.append(jobId);
									message.append("] is ");
									message.append(status);
									message.append(" cleaning up associated Managed Directory id=");
									message.append(workingDir.getManagedDirectoryId().getTeamsId());
									log.debug(message.toString());
									
								}
								
								cleanUpManagedDirectory(workingDir, request, session);
								
								// The downloadable flag is read from the in-memory object after
								// the delete task has run. Only jobs whose directory has this flag
								// are queued for the jobs clean-up.
								if(workingDir.isDownloadable()){
									
									jobsToClean.add(jobId);
									
								}

							}else{
								
								if(log.isDebugEnabled()){
									
									log.debug("Excluded Job " + jobId + " as Status =" + status);
									
								}
								
							}
							
							// Every job with a non-null status is removed, whatever that status
							// is, so only jobs whose status came back null stay in the map.
							workingDirJobMap.remove(jobId);
							
						}
						
					}
					
				}
				
				// These are the directories whose job status was null, and each one is deleted.
				Collection<ManagedDirectory> remainingDirectories = workingDirJobMap.values();
				
				if(remainingDirectories != null){
					
					for(ManagedDirectory managedDirectory : remainingDirectories){
						
						if(log.isDebugEnabled()){
							
							StringBuilder message = new StringBuilder();
							message.append("The process ");
							message.append(managedDirectory.getJobId()); 
							message.append(" was not found. ");
							message.append("Cleaning up Managed Directory id=");
							message.append(managedDirectory.getManagedDirectoryId().getTeamsId());
							log.debug(message.toString());
							
						}
						
						cleanUpManagedDirectory(managedDirectory, request, session);
						
					}
					
				}
				
				// The default is "TRUE". Any value other than a case-insensitive "true" turns the
				// job clean-up off.
				boolean cleanupDownloadableJobs = Boolean.parseBoolean(SystemSettingTaskHelper.getSystemSetting(
						"JOB",
						"CONFIG",
						"CLEANUP_DOWNLOADABLE_JOBS", "TRUE"));
				
				if(cleanupDownloadableJobs && jobsToClean.size() > 0){
					
					log.debug("Cleaning all the jobs mapped to managed directories");
					
					JobsCleanupTask jobsCleanupTask = new JobsCleanupTask();
					jobsCleanupTask.setJobIds(jobsToClean);
					// The jobs clean-up runs through executeTask directly, with the same request
					// and session.
					jobsCleanupTask.executeTask(request, session);
					
					log.debug("Cleaned all the jobs");
					
				}
				
			}

		}
		
		log.info("Completed the Managed Directories Cleanup");
		
		// The result carries no count of the directories deleted or stamped.
		return new TaskResult<Object>();
		
	}
	
	/**
	 * Deletes a ManagedDirectory.
	 * 
	 * @param managedDirectory
	 * @param request
	 * @param session
	 * 
	 * @throws BaseTeamsException
	 */
	private void cleanUpManagedDirectory(ManagedDirectory managedDirectory, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		
		// Deletion is done by a separate task run with the caller's request and session. An
		// exception it throws propagates and ends the whole clean-up run.
		DeleteManagedDirectoryTask deleteManagedDirectoryTask = new DeleteManagedDirectoryTask(managedDirectory);
		
		deleteManagedDirectoryTask.execute(request, session);
		
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
			throws BaseTeamsException {
		
		/* No request validation required */
		
	}
	
}
