package com.eldanex.server.bpm.task;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;
import com.eldanex.server.manageddirectory.task.DeleteManagedDirectoryTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A timer which cleans up managed directory,
 * checking whether a process is complete before cleanup.
 */
public class ManagedDirectoryCleanUpTask<Context extends ProcessInstanceContext> extends TeamsTask<Object> {
	/* Used for logging */
	private static final Log log = LogFactory.getLog(ManagedDirectoryCleanUpTask.class);

	/**
	 * Executes the task that will retrieve the latest 
	 *  managed directories (up to number supplied via system pref)
     *  that have expired or have no expiry.
     *  It then cleans up the directories associated to completed or 
     *  errored processes or if there is no process. 
     *
     * @param request      The task request initiated on behalf of the session user.
     * @param session      The {@link SecuritySession} to use to complete this task on behalf of.
     * @return an empty task result.
     * @throws BaseTeamsException Thrown if any error occurs during the course of completing the
     *                            task.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<Object> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.info("Starting Managed Directory Cleanup Timer.");		
		// A limit of -1 when the preference is unset is passed straight to the storage lookup.
		final int maxLimit = Preferences.getIntPreference("BPM" ,"SERVER", "MAX_RECORDS_PER_CLEANUP_RUN", -1);
		List<ManagedDirectory> managedDirectoryCleanupList = 
			ManagedDirectoryEntityStorageManager.getInstance()
			.retrieveManagedDirectoryByExpirationTime(maxLimit, true, request.getStorageContext());
		Map<ProcessInstanceId,ManagedDirectory> workingDirProcessMap = null;


		if (null != managedDirectoryCleanupList && managedDirectoryCleanupList.size() != 0) {
			
			if(log.isDebugEnabled()) {
				log.debug("Found Managed Directories to consider for clean up :"  + managedDirectoryCleanupList.size());
			}
			
			workingDirProcessMap = new HashMap<ProcessInstanceId,ManagedDirectory>();
			//Loop through all the managed directories
			for (ManagedDirectory managedDirectory : managedDirectoryCleanupList) {		
				// Directories come in three kinds: no expiry and no process get an expiry and are
				// kept this run; those with a process are checked against it; the rest are deleted
				// now.
				boolean hasExpiration = managedDirectory.getExpiration() != null ? true : false;

				//If the managed directory does not have an expiration and does not have a process attached
				//set the expire
				if (!hasExpiration && managedDirectory.getProcessInstanceId() == null) {
					//Set the expire then update
					int expiryTime = Preferences.getIntPreference("BPM", "SERVER", "DEFAULT_EXPIRY_TIME_CLEANUP", 60);
					// Example: with the default of 60, a directory seen at 10:00 is given an
					// expiry of 11:00 and considered again on a later run.
					Calendar expiration = Calendar.getInstance();
					expiration.add(Calendar.MINUTE,expiryTime);
					managedDirectory.setExpiration(expiration);
					ManagedDirectoryEntityStorageManager.getInstance().updateManagedDirectory(managedDirectory, request.getStorageContext());
					
					if(log.isDebugEnabled()) {
						log.debug("A Managed Directory that is not associated to a process and does not"
								+ "have an expiration has been found. Setting expire at:" + expiration.getTime());
					}
					
					continue;	
				}
				else if(managedDirectory.getProcessInstanceId() != null) {
			
					if(log.isDebugEnabled()) {
						log.debug("Found expired Managed Directory associated to Process."
								+ "  Will check the process [" + managedDirectory.getProcessInstanceId() + "] state");
					}
					
					// Keyed by process id, so two directories sharing one process keep only the
					// last one in the map.
					workingDirProcessMap.put(managedDirectory.getProcessInstanceId(), managedDirectory);	
				}
				else
				{ 
					
					if(log.isDebugEnabled()) {										
						StringBuilder message = new StringBuilder();
						message.append("Cleaning up Managed Directory id=");
						message.append(managedDirectory.getManagedDirectoryId().getTeamsId());
						log.debug(message.toString());
					}
					
					cleanUpManagedDirectory(managedDirectory, request, session);
				}
		
			}

			
			if(workingDirProcessMap != null && workingDirProcessMap.size() > 0) {
				
				//clear the cache on completion.
				//retrieve the session and try to instantiate BPMService.
				String bpmCleanTimerUserId = Preferences.getPreference("BPM" ,"SERVER", "BPM_USER");
				BPMService bpmService = null;
				try {
				//wrap in try finally to clear cache on success/fail
				
					bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(bpmCleanTimerUserId, session);
				
					List<ProcessInstance<Context>> processInstanceList = null;

					List<ProcessInstanceId> processInstanceIdList = new ArrayList<ProcessInstanceId>(workingDirProcessMap.keySet());
					
					if (processInstanceIdList != null) {
						/* This is attempt to batch the retrieval of process instances.
						 * Default batch per retrieval is 100 processes. This is configurable via prefs.
						 */
						List<ProcessInstanceId> subList = null;
						int fromIndex = 0, toIndex =0;
						boolean isDone = true;
						int count = processInstanceIdList.size();
						processInstanceList = new ArrayList<ProcessInstance<Context>>();
						int perBatch = Preferences.getIntPreference("BPM", "SERVER", "MAX_PROCESS_INSTANCES_PER_BATCH", 100);
						// Ids are fetched in slices of perBatch. Example: 250 ids with 100 per
						// batch give slices 0-100, 100-200, then 200-250, which ends the loop.
						while (isDone) { 
							toIndex = (fromIndex + perBatch);
							if (toIndex < count) { //does remaining number of processes exceed up to perBatch (ie. 100) records?
								subList = processInstanceIdList.subList(fromIndex, toIndex);
								fromIndex = toIndex;
							} else { //if less than perBatch (100), retrieve remaining processes.
								subList = processInstanceIdList.subList(fromIndex, count);
								isDone = false;
							}
							try {
								processInstanceList.addAll(bpmService.retrieveProcessInstances(new ArrayList<ProcessInstanceId>(subList)));
							} catch (EldanexBpmException eldanexEx) {
								/*
								 * Catch no results exception and do not throw. 
								 * We might have already retrieved results in prior attempts, if no results.
								 * but if we wish to stop processing, we can throw the exception caught.
								 */
								if ("message.error.bpm.no-results-found".equalsIgnoreCase(eldanexEx.getMessageId())) {
									// A slice with no results is skipped; later slices continue
									// and isDone still decides termination.
									continue;
								} else
									throw eldanexEx; 
							}
						}
					}
					if(null != processInstanceList && processInstanceList.size() > 0) {

						//Check the status of each returned process
						for (ProcessInstance<Context> processInstance : processInstanceList) {

							ProcessInstanceStatus status = processInstance.getStatus();
							ManagedDirectory workingDir  = workingDirProcessMap.get(processInstance.getId());
						
							//Clean up each directory associated to the process
							if(status == ProcessInstanceStatus.ERROR || status == ProcessInstanceStatus.COMPLETED) {
								
								if(log.isDebugEnabled()) {										
									StringBuilder message = new StringBuilder();
									message.append("Process ");
									message.append(processInstance.getId().getId());
									message.append(" is ");
									message.append(status);
									message.append(" cleaning up associated Managed Directory id=");
									message.append(workingDir.getManagedDirectoryId().getTeamsId());
									log.debug(message.toString());
								}
								
								cleanUpManagedDirectory(workingDir, request, session);
							}
							else {
								
								if(log.isDebugEnabled()) {										
									log.debug("Excluded Process " + processInstance.getId().getId() + " as Status =" + status);
								}
								
							}
							// Every returned process is removed whether or not it was cleaned, so
							// what remains afterwards belongs to processes the service did not
							// return.
							workingDirProcessMap.remove(processInstance.getId());
							
						}
					}
					
					Collection<ManagedDirectory> remainingDirectories = workingDirProcessMap.values();
					if(remainingDirectories != null) {
						for (ManagedDirectory managedDirectory : remainingDirectories) {
							
							if(log.isDebugEnabled()) {										
								StringBuilder message = new StringBuilder();
								message.append("The process ");
								message.append(managedDirectory.getProcessInstanceId());
								message.append(" was not found. ");
								message.append("Cleaning up Managed Directory id=");
								message.append(managedDirectory.getManagedDirectoryId().getTeamsId());
								log.debug(message.toString());
							}
							
							// A directory whose process could not be found is treated as orphaned
							// and deleted.
							cleanUpManagedDirectory(managedDirectory, request, session );
						}
					}
				} finally {
					// The session's cached category is cleared whether the run succeeds or throws.
					CacheManager.getInstance().removeCachedCategory(Integer.toString(session.getId()));
				}
			}	
		} else {
			log.debug("No Managed Directories were found with a content cleanup flag set to true.");
		}

		return new TaskResult<Object>();
		}


	/**
	 * There are no parameters to validate.
	 *
	 * @param request The task request initiated on behalf of the session user.
	 * @param session The {@link SecuritySession} to use to complete this task on behalf of.
	 * @throws BaseTeamsException Any error that occurs during validation.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		//Nothing to do
	}
	
	/**
	 * Deletion goes through DeleteManagedDirectoryTask under the caller's request and session, and
	 * its failures propagate.
	 */
	private void cleanUpManagedDirectory(ManagedDirectory managedDirectory, TaskRequest request, SecuritySession session ) throws BaseTeamsException {

		//Delete the managed directory contents
		DeleteManagedDirectoryTask deleteManagedDirectoryTask = new DeleteManagedDirectoryTask(managedDirectory.getManagedDirectoryId());
		deleteManagedDirectoryTask.execute(request, session);

	}

}
