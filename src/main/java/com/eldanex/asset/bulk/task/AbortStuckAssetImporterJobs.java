/*
 * Finds asset importer jobs that started more than a configured number of hours ago and aborts
 * those whose import jobs show no recent activity. The cutoff is now minus the
 * STUCK_JOBS_ABORT_HOURS setting, and it is used both to query candidate jobs and to test each of
 * their import jobs. An aborted job gets ABORTED status and an end time, is saved through
 * CreateOrUpdateAssetImporterJobTask in update mode, and only then is dropped from
 * AssetImportManager's managed set. The task returns true however many jobs it aborts.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.asset.bulk.entity.AssetImporterJobsStorageManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;
import com.weldero.mediamanager.asset.bulk.AssetImportManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbortStuckAssetImporterJobs extends TeamsTask<Boolean> {

	private final static Log log = LogFactory.getLog(AbortStuckAssetImporterJobs.class);

	/**
	 * The task takes no parameters of its own, so there is nothing to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>AbortStuckAssetImporterJobs");
		Date startDateBefore = null;
		// 48 is passed as the default for this setting.
		int stuckJobsAbortHours = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "STUCK_JOBS_ABORT_HOURS", 48);
		Date currentTime = new Date(System.currentTimeMillis());
		Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(currentTime);
		// Worked example: run at 12:00 with the setting at 48 gives a cutoff of 12:00 two days
		// earlier.
		currentCal.add(Calendar.HOUR, -stuckJobsAbortHours);
		 startDateBefore = currentCal.getTime();
		 log.debug("Aborting active jobs which are triggered before:"+startDateBefore);

		// The result may be null as well as empty, and both are handled below.
		List<AssetImporterJob> jobs = AssetImporterJobsStorageManager.getInstance().retrieveAssetImporterJobsToAbort(request.getStorageContext(), startDateBefore);
		
		if(jobs != null && !jobs.isEmpty()) {
			log.info("Aborting active asset importer jobs. Count of jobs identified:"+jobs.size());
			for (AssetImporterJob job : jobs) {
				log.info("Aborting asset importer job with id:" + job.getId());

				/*Check if the job doesn't have any recent activity to be aborted. If the job has recent activity, it wouldn't be true
				  to abort it based asset importer job's start time
				 */
				List<AssetImporterImportJob> importJobs = job.getImportJobs();
				// Starts as true, so a job with a null or empty import job list is aborted on its
				// start time alone.
				boolean isAbort = true;
				if(importJobs != null && !importJobs.isEmpty()){
 					for(AssetImporterImportJob impJob : importJobs){
 						Date sTime = impJob.getStartTime();
						Date eTime = impJob.getEndTime();
						//If the job has start or end time some recent activity, don't abort it.
						if( (sTime != null && sTime.after(startDateBefore)) ||
								(eTime != null && eTime.after(startDateBefore)) ){
							isAbort = false;
							log.trace("Don't abort in the current cleanup cycle as job activity present recently for import job:"+impJob.getJobId());
							break;
						}
					}
				}
				if(isAbort) {
					/*
					 Mark the asset import job to aborted state.
					 */
					log.info("Marking the asset import job to aborted state for the job with id:" + job.getId());
					// The status is stored as the enum constant's name string.
					job.setStatus(AssetImporterJob.Status.ABORTED.name());
					job.setEndTime(new Date(System.currentTimeMillis()));
					// setUpdate(true) makes the task load the stored entity by job id and
					// overwrite it, rather than creating a new job with a new id and working
					// directory.
					CreateOrUpdateAssetImporterJobTask task = new CreateOrUpdateAssetImporterJobTask(job);
					task.setUpdate(true);
					task.executeTask(request, session);
					//Remove the job from currently being managed set.
					AssetImportManager.getInstance().deleteJob(job);
				}
			}
		}

		log.trace("<<AbortStuckAssetImporterJobs");
		// The result is true even when no job was found or aborted.
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		result.setResultObject(true);
		return result;
	}
}
