/*
 * Schedules asset importer jobs through a singleton whose queues, counters and executor are all
 * static. Validation jobs start directly, up to a configured limit. Import jobs are cut into row
 * batches and handed to a daemon thread pool, and the number of running imports is bounded by a
 * second setting. Callbacks drive the bookkeeping afterwards: handleNewImportJob records each
 * triggered import id under its parent job, handleImportJobCompletion persists each finished
 * import, and setAllBatchesProcessed with handleLastBatchFailure marks the parent COMPLETED once
 * every triggered import has reported. Each job's security session is cached for these callbacks
 * and logged out when the job completes.
 */
package com.weldero.mediamanager.asset.bulk;

import com.eldanex.asset.bulk.task.CreateOrUpdateAssetImporterJobTask;
import com.eldanex.asset.bulk.task.RetrieveAssetImporterJobTask;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.LocalAuthenticationServices;
import com.eldanex.common.AppServerInfo;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.job.Status;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;
import com.weldero.server.job.task.RetrieveJobTask;
import com.weldero.server.util.RemoteEjbServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetImportManager {

	private static final Log log = LogFactory.getLog(AssetImportManager.class);
	
	private static AssetImportManager manager = null;
	/**
	 * LinkedHashSet keeps insertion order, so queued jobs are served first-in, first-out.
	 */
	private static Set<AssetImporterJob> importJobs = null;
	private static Set<AssetImporterJob> validationJobs = null;
	
	private static Set<String> activeValidationJobs = null;
	/**
	 * Maps a parent job id to the import ids triggered for it. handleImportJobCompletion scans it
	 * to find the parent of a finished import.
	 */
	private static Map<String, Set<String>> activeImportsPerJob = null;
	private static Set<String> activeImports = null;
	private static Map<String,SecuritySession> sessionForJob  = new ConcurrentHashMap<String, SecuritySession>();
	
	/**
	 * Together with the next two maps, this decides completion: a job is done when
	 * allBatchesProcessed is true and its triggered count equals its received count.
	 */
	private static Map<String, Integer> receivedNotificationsCount = new ConcurrentHashMap<String, Integer>();
	private static Map<String, Integer> triggeredImportJobsCount = new ConcurrentHashMap<String, Integer>();
	private static Map<String, Boolean> allBatchesProcessed = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Counts batches handed to the executor that have not yet come back through
	 * handleNewImportJob. They are reserved against import slots, so slots are not overbooked
	 * before their import ids exist.
	 */
	private static int countOfJobsYetToTrigger = 0;
	private static ThreadPoolExecutor importJobsExecutor = null;

	/** Whether the server runs in TomEE (metadata is then read through the remote services). */
	static boolean isTomeeServer() {
		return AppServerInfo.isTomeeServer();
	}
	
	private AssetImportManager(){
		
	}
	
	/**
	 * The first call creates the collections and the executor. Because the executor's
	 * LinkedBlockingQueue is unbounded, ThreadPoolExecutor never grows past its single core
	 * thread, so processor tasks run one at a time. The daemon threads do not keep the JVM alive.
	 */
	public static AssetImportManager getInstance(){
		if(manager == null){
			manager = new AssetImportManager();
			
			importJobs = new LinkedHashSet<AssetImporterJob>();
			validationJobs = new LinkedHashSet<AssetImporterJob>();
			activeValidationJobs = ConcurrentHashMap.newKeySet();
			activeImportsPerJob = new ConcurrentHashMap<String, Set<String>>();
			activeImports = ConcurrentHashMap.newKeySet();
			importJobsExecutor = new ThreadPoolExecutor(1, 3, 30,TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
			importJobsExecutor.allowCoreThreadTimeOut(false);
		}
		return manager;
	}

	/**
	 * Only the first session stored for a job id is kept. Import jobs get an empty set here, and
	 * handleNewImportJob later adds to that set.
	 */
	public synchronized void enqueueJob(AssetImporterJob job, SecuritySession session) throws BaseTeamsException{
		if(AssetImporterJob.Type.VALIDATE.name().equalsIgnoreCase(job.getType())){
			validationJobs.add(job);
		}
		else{
			importJobs.add(job);	
			activeImportsPerJob.put(job.getId(), new LinkedHashSet<String>());
		}
		
		if(sessionForJob.get(job.getId()) == null){
			sessionForJob.put(job.getId(), session);
		}
		
		manageJobs();
	}
	
	/**
	 * Removes the job only from the queues and the active-validation set. Running processors,
	 * counters and the cached session are left as they are.
	 */
	public synchronized void deleteJob(AssetImporterJob job){
		log.debug("Deleting job:"+job.getId());
		validationJobs.remove(job);
		activeValidationJobs.remove(job.getId());
		importJobs.remove(job);
	}
	
	/**
	 * The session is removed from the cache before logout, so it is dropped even if the logout
	 * throws.
	 */
	private void logoutJobSession(String jobId){
		if(sessionForJob.get(jobId) != null){
			try{
				SecuritySession session = sessionForJob.get(jobId);
				sessionForJob.remove(jobId);
				logoutSession(session);
			} catch(Exception e){
				log.warn("Unable to logout user session");
				log.error(ExceptionUtils.getFullStackTrace(e));
			}
		}
	}

	/**
	 * Example: a limit of 3 with 1 active job and 5 queued gives min(2, 5) = 2 jobs started. Each
	 * id is marked active before processing starts so the slot is claimed, then the job is removed
	 * from the queue.
	 */
	public synchronized void manageJobs(){	
		int maxActiveValidationJobs = SystemSettingTaskHelper.getIntSystemSetting("ASSET", "IMPORTER", "MAX_ACTIVE_VALIDATION_JOBS", 3);
		
		if(activeValidationJobs.size() < maxActiveValidationJobs && !validationJobs.isEmpty()){ /* Slots available for a new validation job, iterate through the validation queue and start new job(s) */	
			int countOfJobsToSubmit = Math.min(maxActiveValidationJobs - activeValidationJobs.size(), validationJobs.size());
			
			 //Start as many queued validation jobs as there are free slots
			Iterator<AssetImporterJob> vjIterator = validationJobs.iterator();
			for(int i=0;i < countOfJobsToSubmit; i++){
				AssetImporterJob validationJob = vjIterator.next();
				ProcessAssetImportExcelJob processorJob = new ProcessAssetImportExcelJob(validationJob);
				activeValidationJobs.add(validationJob.getId());

				processorJob.startProcessing();
				vjIterator.remove();
			}
		}
		
		checkRoomAndTriggerImport();
	}
	
	/**
	 * Example: a limit of 5 with 2 active imports and 1 batch yet to trigger gives 2 new batches.
	 * The count can be zero or negative, and then no batches are returned. All batches chosen in
	 * one call go to a single processor task.
	 */
	public void checkRoomAndTriggerImport() {
		int maxActiveImportJobs = SystemSettingTaskHelper.getIntSystemSetting("ASSET", "IMPORTER", "MAX_ACTIVE_IMPORT_JOBS", 5);
		
		log.debug("Current active import jobs count:"+activeImports.size());
		if(activeImports.size() < maxActiveImportJobs && !importJobs.isEmpty()){ /* Slots available for a new import job, iterate through the import queue and start new job(s) */	
			int countOfJobsToSubmit = maxActiveImportJobs - (activeImports.size()+countOfJobsYetToTrigger);
			log.debug("Count of jobs yet to be triggered:"+countOfJobsYetToTrigger);
			log.debug("Maximum import jobs that can be triggered:"+countOfJobsToSubmit);
			
			List<AssetImporterJob> jobs = getJobsForImportProcessing(countOfJobsToSubmit);
			if(!jobs.isEmpty()){	
				countOfJobsYetToTrigger += jobs.size();
				ProcessAssetImportExcelJob processor = new ProcessAssetImportExcelJob(jobs);
				importJobsExecutor.execute(processor);
			}
		} 
	}
	
	/**
	 * 
	 * @param countOfJobsToSubmit - Number of new import job creations possible within the max allowed boundaries.
	 * @return the queued jobs, or batch copies of them, to be processed
	 */
	private List<AssetImporterJob> getJobsForImportProcessing(int countOfJobsToSubmit){
		
		// With the header on row 3, data starts at row 4.
		int headerRowIndex = SystemSettingTaskHelper.getIntSystemSetting("ASSET", "IMPORTER", "HEADER_ROW_NUMBER", 3);
		int dataRowStartIndex = headerRowIndex + 1;
		
		
		List<AssetImporterJob> jobs = new ArrayList<AssetImporterJob>();
		Iterator<AssetImporterJob> impJobIterator = importJobs.iterator();
		AssetImporterJob job = null;
		boolean processNextJob = true;
		
		log.debug("Total import jobs in queue:"+importJobs.size());
		// The loop continues while slots remain and either the current job still has rows to cut
		// (processNextJob is false) or another queued job exists.
		while(countOfJobsToSubmit > 0 && ((processNextJob && impJobIterator.hasNext())|| !processNextJob)){
			job = (processNextJob ? impJobIterator.next():job);
			
			int lastRowIndex = job.getLastRowIndex();
			// A fresh job starts at the first data row. A partly cut job resumes one row after its
			// last processed index.
			int startIndex = (dataRowStartIndex > job.getLastProcessedIndex() ? dataRowStartIndex : job.getLastProcessedIndex()+1);
			job.setLastProcessedIndex(startIndex);
			
			int batchSize = job.getBatchSize();
			log.trace("Current job being processed for batch:"+job.getId());
			
			// Example: data starts at 4, batch size 100, last row 250. Starts 4 and 104 produce
			// clones and advance lastProcessedIndex to 103 and then 203. Start 204 gives 304 >
			// 250, so the job itself becomes the final batch and leaves the queue. If slots run
			// out first, the job stays queued with its advanced index and the next call resumes
			// it.
			if((startIndex + batchSize) > lastRowIndex){
				processNextJob = true;	
				jobs.add(job);
				log.trace("Batch start index for new batch:"+startIndex);
				impJobIterator.remove();
			} else{
				processNextJob = false;
				
				// The clone is taken after lastProcessedIndex was set to startIndex, so it carries
				// the batch start together with the job's full last row.
				AssetImporterJob clonedJob = getClonedJob(job, lastRowIndex);
				jobs.add(clonedJob);
				log.trace("Batch start index for new batch:"+startIndex);
				job.setLastProcessedIndex(startIndex + batchSize - 1);
			}
			countOfJobsToSubmit--;
		}	
		
		return jobs;
	}
	
	/**
	 * Frees an import slot. Returns false if the id was not active.
	 */
	public boolean removeCompletedImportJob(String importJobId){
		return activeImports.remove(importJobId);
	}
	
	public synchronized void  handleImportJobCompletion(String importJobId, String loginName, String userId) {
		log.info("Received job completion event for the import job:"+importJobId);
		SecuritySession session = null;
		
		String jobId = null;
		// A linear scan over all parent jobs is needed because only the import id is known.
		for(String jId : activeImportsPerJob.keySet()){
			if(activeImportsPerJob.get(jId).contains(importJobId)){
				activeImportsPerJob.get(jId).remove(importJobId);
				session = sessionForJob.get(jId);
				jobId = jId;
				break;
			}
		}
		
		if(StringUtils.isNotBlank(jobId)){
			JobCriteria jobCriteria = new JobCriteria();
			TaskRequest request = null; 
			boolean sessionCreated = false;

			// Counted before any remote call, so a notification is counted even if the updates
			// below fail.
			Integer count = receivedNotificationsCount.get(jobId);
			if(count == null || count == 0){
				receivedNotificationsCount.put(jobId, 1);
			}
			else{
				receivedNotificationsCount.put(jobId, count.intValue()+1);
			}
			
			try{
				request = new TaskRequest();
				
				if(session == null){ /* No cached session for the job, fall back to a local session for the login name */
					if(StringUtils.isNotBlank(loginName)){
						session = getLocalSession(request, loginName);
						sessionCreated = true;
					} else{
						log.error("Cached session was not available and login context is missing in event data..");
						return;
					}
				}
				
				Job activity = new RetrieveJobTask(Long.valueOf(importJobId), jobCriteria).execute(request, session).getResultObject();
				int maxRetryCount = 3;
				
				// Polls at most 3 more times, 2 seconds apart, so the wait is about 6 seconds at
				// most. The manager lock is held throughout, so other synchronized methods wait as
				// well.
				while(activity.getStatus().compareTo(Status.INPROGRESS) == 0 && maxRetryCount > 0){
					log.warn("Activity still in progress. Retry status check for the job:"+importJobId);
					Thread.sleep(2000);
					
					activity = new RetrieveJobTask(Long.valueOf(importJobId), jobCriteria).execute(request, session).getResultObject();
					maxRetryCount--;
				}
				
			
				AssetImporterJob job = new RetrieveAssetImporterJobTask(jobId).execute(request, session).getResultObject();
				
				List<AssetImporterImportJob> impJobs = job.getImportJobs();	
				for(AssetImporterImportJob impJob : impJobs){
					if(impJob.getAssetImportJobId().equals(importJobId)){
						impJob.setEndTime(activity.getEndTime());
						impJob.setStartTime(activity.getCreateTime());
						impJob.setStatus(activity.getStatus().getPrompt());
						
						// Integer.equals compares the values. Both counters must already exist,
						// and this branch is reached only after setAllBatchesProcessed.
						if(allBatchesProcessed.get(jobId) != null && allBatchesProcessed.get(jobId).equals(true)){
							if(triggeredImportJobsCount.get(jobId).equals(receivedNotificationsCount.get(jobId))){
								log.info("Completed processing all import jobs for:"+ jobId);
								log.info("Total number of import jobs triggered:"+triggeredImportJobsCount.get(jobId));
								job.setStatus(AssetImporterJob.Status.COMPLETED.name());
								job.setEndTime(new Date(System.currentTimeMillis()));
								
								activeImportsPerJob.remove(jobId);
								allBatchesProcessed.remove(jobId);
								triggeredImportJobsCount.remove(jobId);
								receivedNotificationsCount.remove(jobId);
								logoutJobSession(jobId);
							}
						} 
						
						// The job record is saved on every notification, so each import's times
						// and status are stored even when the parent is not complete yet.
						CreateOrUpdateAssetImporterJobTask updateTask = new CreateOrUpdateAssetImporterJobTask(job);
						updateTask.setUpdate(true);
						updateTask.execute(request, session);	

						// Only a session created here is logged out. The cached job session is
						// released through logoutJobSession when the job completes.
						if(sessionCreated){
							log.debug("Logout internal session created:"+session.getId());
							new LogoutTask(false, true).execute(request, session);
						}
						
						break;
					}
				}
			} catch(Exception e){
				log.error(ExceptionUtils.getFullStackTrace(e));
			} finally{
				if(request != null && request.getStorageContext() != null){
					try {
						request.getStorageContext().close();
					} catch (BaseTeamsException e) {
						log.error("Unable to release the server resources..");
					}
				}
			}
		} else{
			log.info("Ignoring the activity completion event for the activity with id:"+importJobId);
		}
		
		// Each completion event triggers another attempt to fill import slots. The import id
		// itself is freed through removeCompletedImportJob, not here.
		checkRoomAndTriggerImport();
		
	}
	
	/**
	 * Besides failure events, this is also called from setAllBatchesProcessed, with a null login
	 * name, to finish a job whose imports have all reported.
	 */
	public synchronized void handleLastBatchFailure(String jobId, String loginName, String userId){
		log.info("Last batch errored for the job:"+jobId);
		SecuritySession session = sessionForJob.get(jobId);
		if(StringUtils.isNotBlank(jobId)){
			TaskRequest request = null; 
			boolean sessionCreated = false;
			
			try{
				request = new TaskRequest();
				
				if(session == null){ /* No cached session for the job, fall back to a local session for the login name */
					if(StringUtils.isNotBlank(loginName)){
						session = getLocalSession(request, loginName);
						sessionCreated = true;
					} else{
						log.error("Cached session was not available and login context is missing in event data..");
						return;
					}
				}
				
				Integer triggeredJobsCnt = triggeredImportJobsCount.get(jobId);
				Integer receviedNotificationsCnt = receivedNotificationsCount.get(jobId);
				
				AssetImporterJob job = new RetrieveAssetImporterJobTask(jobId).execute(request, session).getResultObject();	
				// The job completes when no imports were ever triggered (both counters null), or
				// when all batches have been dispatched and the two counts are equal, for example
				// 4 triggered and 4 received.
				if(triggeredJobsCnt == null || (allBatchesProcessed.get(jobId) != null && allBatchesProcessed.get(jobId).equals(true))){
					if((triggeredJobsCnt == null && receviedNotificationsCnt== null)||(triggeredJobsCnt != null && receviedNotificationsCnt != null 
						&& triggeredJobsCnt.intValue() == receviedNotificationsCnt.intValue())){
						log.info("Received import completed notifications for all import jobs for the job:"+jobId);
						
						job.setStatus(AssetImporterJob.Status.COMPLETED.name());
						job.setEndTime(new Date(System.currentTimeMillis()));
						activeImportsPerJob.remove(jobId);
						allBatchesProcessed.remove(jobId);
						triggeredImportJobsCount.remove(jobId);
						receivedNotificationsCount.remove(jobId);
						logoutJobSession(jobId);
					}
				} 
				
				CreateOrUpdateAssetImporterJobTask updateTask = new CreateOrUpdateAssetImporterJobTask(job);
				updateTask.setUpdate(true);
				updateTask.execute(request, session);	

				if(sessionCreated){
					log.debug("Logout internal session created:"+session.getId());
					new LogoutTask(false, true).execute(request, session);
				}
			} catch(Exception e){
				log.error(ExceptionUtils.getFullStackTrace(e));
			} finally{
				if(request != null && request.getStorageContext() != null){
					try {
						request.getStorageContext().close();
					} catch (BaseTeamsException e) {
						log.error("Unable to release the server resources..");
					}
				}
			}
		} 
	}
	
	/**
	 * The copy shares the parent's id, so every tracking map keyed by job id treats each batch as
	 * part of the same job.
	 */
	public AssetImporterJob getClonedJob(AssetImporterJob job, int lastRowIndex){
		AssetImporterJob clonedJob = new AssetImporterJob();
		clonedJob.setId(job.getId());
		clonedJob.setBatchSize(job.getBatchSize());
		clonedJob.setLastProcessedIndex(job.getLastProcessedIndex());
		clonedJob.setInputFile(job.getInputFile());
		clonedJob.setLastRowIndex(lastRowIndex);
		clonedJob.setName(job.getName());
		clonedJob.setTabularDelimiter(job.getTabularDelimiter());
		clonedJob.setTrimWhiteSpaces(job.getTrimWhiteSpaces());
		clonedJob.setType(job.getType());
		clonedJob.setValidateRequiredFields(job.getValidateRequiredFields());
		clonedJob.setStartTime(job.getStartTime());
		clonedJob.setCreatedBy(job.getCreatedBy());
		clonedJob.setEndTime(job.getEndTime());
		clonedJob.setType(job.getType());
		
		return clonedJob;
	}
	
	/**
	 * The pending count drops even when the id is blank (the trigger produced no import), which
	 * releases the reserved slot. The job must have been enqueued as an import job so that its set
	 * exists.
	 */
	public synchronized void handleNewImportJob(AssetImporterJob job, String importJobId){
		countOfJobsYetToTrigger--;
		if(StringUtils.isBlank(importJobId)){
			return;
		}
		
		log.debug("Triggered import job with id:"+importJobId+" for the asset importer job:"+job.getId());
		activeImports.add(importJobId);
		activeImportsPerJob.get(job.getId()).add(importJobId);
		
		Integer count = triggeredImportJobsCount.get(job.getId());
		if(count == null || count == 0){
			triggeredImportJobsCount.put(job.getId(), 1);
		}
		else{
			triggeredImportJobsCount.put(job.getId(), count.intValue()+1);
		}
	}
	
	/**
	 * If no session is cached, a local session is created for the job's creator and stored, so
	 * later callbacks and the final logout use it.
	 */
	SecuritySession getSessionForJob(AssetImporterJob job) throws BaseTeamsException{
		SecuritySession session = sessionForJob.get(job.getId());
		
		if(session == null){ /* Create a local session - fall back scenario */
			log.warn("Session doesn't exist in cache for the job:"+job.getId());
			session = LocalAuthenticationServices.getInstance().createSession(job.getCreatedBy());
			sessionForJob.put(job.getId(), session);
		}
		
		return session;
	}
	
	Integer getCountOfTriggeredImportJobs(String jobId){
		return triggeredImportJobsCount.get(jobId);
	}
	
	private SecuritySession getLocalSession(TaskRequest request, String loginName) throws BaseTeamsException {
		log.trace("Creating a local session for the user:"+loginName);
		
		CreateLocalSessionTask task = new CreateLocalSessionTask(loginName);
		return task.execute(request, null).getResultObject();
	}

	/**
	 * With no triggered imports, the counters are dropped without any status update. If every
	 * triggered import has already reported, the job is finished through handleLastBatchFailure,
	 * which the reentrant lock allows. Otherwise the last handleImportJobCompletion finishes it.
	 */
	public synchronized void setAllBatchesProcessed(String jobId){
		log.debug("Marking last batch processed for the job:"+jobId);
		allBatchesProcessed.put(jobId, true);
		
		/* If no import jobs were triggered for this job, execute a cleanup. */
		Integer countOfTriggerImports = getCountOfTriggeredImportJobs(jobId);
		if(countOfTriggerImports == null || countOfTriggerImports.intValue() <= 0){
			activeImportsPerJob.remove(jobId);
			allBatchesProcessed.remove(jobId);
			triggeredImportJobsCount.remove(jobId);
			receivedNotificationsCount.remove(jobId);
		} else if(countOfTriggerImports.equals(receivedNotificationsCount.get(jobId))){
			/* Every triggered batch has already reported, so complete the job now. */
			handleLastBatchFailure(jobId, null, null);
		}
	}
	
	/**
	 * Logs the session out through the remote authentication service. Errors propagate to
	 * logoutJobSession, which logs them.
	 */
	private void logoutSession(SecuritySession session) throws Exception{
		log.debug("Logout job session with id:"+session.getId());
		RemoteEjbServiceProvider.getAuthenticationRemoteService().logoutUser(session, true);
	}
}
