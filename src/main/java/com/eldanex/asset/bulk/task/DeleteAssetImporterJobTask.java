/*
 * Deletes one asset importer job by id from three places: its stored record, the managed working
 * directory looked up by the same id, and AssetImportManager's set of managed jobs. The result is
 * the flag returned by the storage delete. The directory and manager cleanup run even when that
 * flag is false.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.asset.bulk.entity.AssetImporterJobsStorageManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;
import com.eldanex.server.manageddirectory.task.DeleteManagedDirectoryTask;
import com.weldero.mediamanager.asset.AssetImporterJob;
import com.weldero.mediamanager.asset.bulk.AssetImportManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteAssetImporterJobTask extends TeamsTask<Boolean> {

	private final static Log log = LogFactory.getLog(DeleteAssetImporterJobTask.class);

	private String id;

	public DeleteAssetImporterJobTask(){

	}

	public DeleteAssetImporterJobTask(String jobId){
		this.id = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameter("Job Id", StringUtils.isNotBlank(id), "Job Id can't be blank");
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>DeleteAssetImporterJobTask");

		// A false result does not stop the cleanup steps below.
		boolean deleted = AssetImporterJobsStorageManager.getInstance().deleteAssetImporterJob(id, request.getStorageContext());

		/*Delete the managed directory that was created for maintaining the asset importer job artifacts.*/
		ManagedDirectory mDirectory =  ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(new TeamsIdentifier(id),
				request.getStorageContext());
		// A job with no working directory skips this step.
		if(mDirectory != null){
			new DeleteManagedDirectoryTask(mDirectory).execute(request,session);
		}

		// deleteJob takes a job object, so a stub carrying only the id is built here.
		AssetImporterJob job = new AssetImporterJob();
		job.setId(id);
		/**
		Remove the job from currently being managed set.
		*/
		AssetImportManager.getInstance().deleteJob(job);
		
		log.trace("<<DeleteAssetImporterJobTask");
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		// The result reflects only the storage delete, not the directory or manager steps.
		result.setResultObject(deleted);
		return result;
	}

}
