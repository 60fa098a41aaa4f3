/*
 * Merges a list of import jobs into a stored asset importer job and saves it. It loads the parent
 * entity by id and wraps each incoming import job in a new entity. A wrapper the parent's set does
 * not yet contain is added, and otherwise the matching stored entity gets the new payload in
 * place. The parent is saved whether or not anything changed, and the result details carry a
 * BulkProcessingResult built with 0.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.asset.bulk.entity.AssetImporterImportJobEntity;
import com.eldanex.asset.bulk.entity.AssetImporterJobEntity;
import com.eldanex.asset.bulk.entity.AssetImporterJobsStorageManager;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.asset.AssetImporterImportJob;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOrUpdateImportJobsTask extends TeamsTask {

	private final static Log log = LogFactory.getLog(AddOrUpdateImportJobsTask.class);
	
	/**
	 * The constructor with arguments sets this and jobId; after the no-argument constructor both
	 * stay null until assigned in this package.
	 */
	List<AssetImporterImportJob> importJobs;
	String jobId;
	boolean isUpdate = false;
	
	public AddOrUpdateImportJobsTask() {
		
	}

	public AddOrUpdateImportJobsTask(String jobId, List<AssetImporterImportJob> importJobs) {
		this.jobId = jobId;
		this.importJobs = importJobs;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// An empty import job list passes this check; the parent is then saved unchanged.
		super.assertParameter("Job Id", StringUtils.isNotBlank(jobId), "Job Id can't be blank");
		super.assertParameterNotNull("Import Jobs", importJobs);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>AddOrUpdateImportJobsTask");
		AssetImporterJobEntity entity = AssetImporterJobsStorageManager.getInstance().retrieveAssetImporterJob(jobId, request.getStorageContext());
		if(importJobs != null && !importJobs.isEmpty()) {
			Set<AssetImporterImportJobEntity> jEntities = entity.getJobEntities();
			// A fresh set is stored on the entity before the loop, so import jobs added to it are
			// saved with the parent job.
			jEntities = jEntities == null ? new HashSet<AssetImporterImportJobEntity>() : jEntities;
			entity.setJobEntities(jEntities);
			for(AssetImporterImportJob iJob : importJobs) {
				
				// The wrapper is built first so that it can be matched against stored entries;
				// both contains and the loop below decide matches through the entity's equals.
				AssetImporterImportJobEntity blaImpJobEntity = new AssetImporterImportJobEntity();
				blaImpJobEntity.setBulkLoadAssetsImportJob(iJob);
				
				if(!jEntities.contains(blaImpJobEntity)) {
					log.trace("Adding new import job:"+iJob.getJobId());
					jEntities.add(blaImpJobEntity);
				}else {
					/*Update the existing entity*/
					for(AssetImporterImportJobEntity jEntity : jEntities) {
						if(jEntity.equals(blaImpJobEntity)) {
							log.debug("Updating import job:"+iJob.getJobId());
							jEntity.setBulkLoadAssetsImportJob(iJob);
							break;
						}
					}
				}
			}
		}
		// Changes made in place to existing entries are saved together with the parent here.
		AssetImporterJobsStorageManager.getInstance().createOrUpdateAssetImporterJob(entity, request.getStorageContext());
		
		TaskResult result = new TaskResult();
		BulkProcessingResult success = new BulkProcessingResult(0);
		result.setResultDetails(success);
		log.trace("<<AddOrUpdateImportJobsTask");
		return result;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
}
