/*
 * Creates or updates the stored record of an asset importer job, choosing the path by the isUpdate
 * flag, which must be set before execution. On create, it stamps the start time, persists a new
 * entity, copies the generated id back onto the job, and then creates a public managed working
 * directory keyed by that id with an expiry a configured number of days ahead. On update, it loads
 * the stored entity by the job's id, replaces its job payload and saves it, leaving the start time
 * and directory alone. Either way the result holds the same job object it was given.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.asset.bulk.entity.AssetImporterJobEntity;
import com.eldanex.asset.bulk.entity.AssetImporterJobsStorageManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateOrUpdateAssetImporterJobTask extends TeamsTask<AssetImporterJob>{

	private final static Log log = LogFactory.getLog(CreateOrUpdateAssetImporterJobTask.class);

	/**
	 * This job is changed in place on create (start time and id) and returned as the result.
	 */
	private AssetImporterJob job;

	/**
	 * Left false, execution creates a new job; AbortStuckAssetImporterJobs sets it to true to save
	 * a status change.
	 */
	boolean isUpdate = false;

	public CreateOrUpdateAssetImporterJobTask(){
	}

	public CreateOrUpdateAssetImporterJobTask(AssetImporterJob blaJob) {
		this.job = blaJob;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// These checks run for both paths; the job id is not checked, though the update path needs
		// it to find the stored entity.
		super.assertParameterNotNull("Job object can't be null", job);
		super.assertParameter("Job name", StringUtils.isNotBlank(job.getName()), "Job name can't be blank");
		super.assertParameter("Input File", StringUtils.isNotBlank(job.getInputFile()), "File Name can't be blank");
		super.assertParameterNotNull("Job Type", job.getType());
	}

	@Override
	protected TaskResult<AssetImporterJob> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>CreateOrUpdateAssetImporterJobTask");
		AssetImporterJobEntity entity = null;
		if(!isUpdate) {
			Calendar currentCal = Calendar.getInstance();
			currentCal.setLenient(false);
			Date currentTime = currentCal.getTime();
			job.setStartTime(currentTime);
			entity = new AssetImporterJobEntity();
			entity.setAssetImporterJob(job);
			// The id is generated during this save, so persisting must come before the directory
			// is created, because the directory is named and identified by that id.
			String jobId = AssetImporterJobsStorageManager.getInstance().createOrUpdateAssetImporterJob(entity, request.getStorageContext());
			job.setId(jobId);
			log.debug("Created a Asset Load Job with id:"+jobId);
			
			/* Create a working folder for the job's files*/
			CreateManagedDirectoryTask createManagedDirectoryTask = new CreateManagedDirectoryTask("ASSET_IMPORTER_JOBS_WORKING_AREA", null, jobId.toString(), jobId);
			createManagedDirectoryTask.setPublic(true);
			// Resetting to the stamped start time makes the expiry count from the same instant
			// stored on the job.
			currentCal.setTime(currentTime);
			//Time To Clean up the managed directories.
			int daysToExpire = SystemSettingTaskHelper.getIntSystemSetting("ASSET", "IMPORTER", "CLEAN_JOBS_INTERVAL");
			// Worked example: started at 09:00 on the 10th with CLEAN_JOBS_INTERVAL at 7 gives an
			// expiry of 09:00 on the 17th.
			currentCal.add(Calendar.DATE, daysToExpire);
			createManagedDirectoryTask.setExpiry(currentCal);
			createManagedDirectoryTask.setManagedDirectoryId(new TeamsIdentifier(jobId));
			ManagedDirectory dir = createManagedDirectoryTask.execute(request, session).getResultObject();
			log.debug("Created managed directory with id:"+dir.getManagedDirectoryId());
		}else{
			// The update path needs job.getId() to name an existing record, and it creates no
			// directory.
			entity = AssetImporterJobsStorageManager.getInstance().retrieveAssetImporterJob(job.getId(), request.getStorageContext());
			entity.setAssetImporterJob(job);
			AssetImporterJobsStorageManager.getInstance().createOrUpdateAssetImporterJob(entity, request.getStorageContext());
			log.debug("Updated the Asset Load Job with id:"+job.getId());
		}

		TaskResult<AssetImporterJob> result = new TaskResult<>();
		result.setResultObject(job);
		log.trace("<<CreateOrUpdateAssetImporterJobTask");
		return result;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
}
