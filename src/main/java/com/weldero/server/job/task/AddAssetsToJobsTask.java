/*
 * Resolves a selection context into asset identifiers and adds those assets to every job instance
 * that getJobsByInprogressTasks returns for the given job ids. The calling user must be an
 * initiator or manager of each such instance. validateRequestAndParameters requires both
 * constructor arguments. executeTask then runs SelectionContextTask with the same request and
 * session and loads job entities and existing job-asset rows through JobStorageManager. It checks
 * assignees through the JobPluginService from JobFactory, saves existing plus new rows together,
 * and finally writes each instance's full asset list into its job context under "assetIds".
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobAssignee;
import com.weldero.job.JobConstants;
import com.weldero.job.JobPluginService;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.entity.JobAssetsEntity;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Adds assets to the given jobs.
 * 
 *
 */
public class AddAssetsToJobsTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(AddAssetsToJobsTask.class);

	/**
	 * Job ids as given by the caller; they are turned into job instances through
	 * getJobsByInprogressTasks rather than used directly.
	 */
	private List<Long> jobIds;

	private SelectionContext selectionContext;

	public AddAssetsToJobsTask(List<Long> jobIds, SelectionContext selectionContext) {
		this.jobIds = jobIds;
		this.selectionContext = selectionContext;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		super.assertParameterNotNull("jobIds", jobIds);
		super.assertParameterNotNull("selectionContext", selectionContext);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTaske()");

		SelectionContextTask selectionContextTask = new SelectionContextTask(selectionContext);
		TaskResult<List<TeamsIdentifier>> result = selectionContextTask.execute(request, session);
		List<TeamsIdentifier> assetIdentifiers = null;
		if (result != null) {
			assetIdentifiers = result.getResultObject();
		}

		// Only a null result stops here with an empty TaskResult; an empty selection goes on, adds
		// no rows and still rewrites each job context.
		if (assetIdentifiers == null) {
			log.info("No assets are found from the given selection context");
			return new TaskResult<Void>();
		}

		log.debug("Adding assets to the given jobs.");
		// A null list aborts with ADD_ASSETS_TO_JOBS_FAILED before any assignee check or write.
		List<JobEntity> jobEntities = JobStorageManager.getInstance().getJobsByInprogressTasks(jobIds, request.getStorageContext());
		if (jobEntities == null) {
			throw new BaseTeamsException(ErrorCode.JOBS.ADD_ASSETS_TO_JOBS_FAILED, "No in-progress tasks associated with the given jobs. So, ignoring the request.");
		}

		// Keyed by job instance id, so each instance appears once, while several instances of one
		// job put that job id into values() more than once.
		Map<Long, Long> jobInstanceToJobMap = new HashMap<Long, Long>();
		for (JobEntity jobEntity : jobEntities) {
			Long jobId = jobEntity.getJobId();
			Long jobInstanceId = jobEntity.getJobInstanceId();
			jobInstanceToJobMap.put(jobInstanceId, jobId);
		}

		JobPluginService jobPluginService = JobFactory.getInstance().getJobService();
		Map<Long, List<JobAssignee>> jobAssigneesMap = jobPluginService.retrieveJobInstanceAssigneesByIds(new ArrayList<Long>(jobInstanceToJobMap.keySet()));
		if (jobAssigneesMap != null) {
			// The check covers each instance id the plugin service returns as a key, and one
			// instance where the caller holds neither role aborts the whole task before anything
			// is saved.
			for (Long jobInstanceId : jobAssigneesMap.keySet()) {
				List<JobAssignee> jobAssignees = jobAssigneesMap.get(jobInstanceId);

				boolean validUser = false;

				for (JobAssignee jobAssignee : jobAssignees) {

					// The session user id must equal an assignee's user id ignoring case, and
					// either the INITIATOR or the MANAGER role is enough.
					if (JobConstants.AssigneeRole.INITIATOR == jobAssignee.getAssigneeRole() && jobAssignee.getAssigneeUserId().equalsIgnoreCase(session.getUserId().asString())) {
						validUser = true;
						break;
					}

					if (JobConstants.AssigneeRole.MANAGER == jobAssignee.getAssigneeRole() && jobAssignee.getAssigneeUserId().equalsIgnoreCase(session.getUserId().asString())) {
						validUser = true;
						break;
					}
				}

				if (!validUser) {
					throw new BaseTeamsException(ErrorCode.JOBS.ADD_ASSETS_TO_JOBS_FAILED, "You are not allowed to do this operation because you are not an initiator or manager to the given one or more jobs.");
				}
			}
		}

		// Existing rows are loaded by job id, the map's values, not by instance id.
		List<JobAssetsEntity> jobAssetsEntities = JobStorageManager.getInstance().getJobAssetsByJobIds(new ArrayList<Long>(jobInstanceToJobMap.values()),
				request.getStorageContext());

		// Groups the job's existing asset ids so each selected asset can be tested against them
		// before a row is created.
		Map<Long, List<AssetIdentifier>> jobToAssetsMap = new HashMap<Long, List<AssetIdentifier>>();
		if (jobAssetsEntities != null) {
			for (JobAssetsEntity jobAssetsEntity : jobAssetsEntities) {
				List<AssetIdentifier> assetIds = jobToAssetsMap.get(jobAssetsEntity.getJobId());
				if (assetIds == null) {
					assetIds = new ArrayList<AssetIdentifier>();
					jobToAssetsMap.put(jobAssetsEntity.getJobId(), assetIds);
				}
				assetIds.add(jobAssetsEntity.getAssetId());
			}
		}

		// From here the list holds the existing rows plus the new ones appended below, and all of
		// them go to saveOrUpdateJobAssets.
		if (jobAssetsEntities == null) {
			jobAssetsEntities = new ArrayList<JobAssetsEntity>();
		}

		// Example: job 7 already has assets A and B and the selection is B and C, so only a C row
		// is added and job 7's list becomes A, B, C. Appending to assetIds also stops a repeated
		// job id or a repeated selected asset from adding a second row.
		for (Long jobId : jobInstanceToJobMap.values()) {
			List<AssetIdentifier> assetIds = jobToAssetsMap.get(jobId);
			for (TeamsIdentifier assetId : assetIdentifiers) {

				if (assetIds == null) {
					assetIds = new ArrayList<AssetIdentifier>();
					jobToAssetsMap.put(jobId, assetIds);
				}

				if (assetIds != null && !assetIds.contains(assetId)) {
					JobAssetsEntity jobAssetsEntity = new JobAssetsEntity();
					// A new AssetIdentifier is built from the string form of each selected
					// TeamsIdentifier, both for the row and for the in-memory list.
					jobAssetsEntity.setAssetId(new AssetIdentifier(assetId.asString()));
					jobAssetsEntity.setJobId(jobId);
					jobAssetsEntities.add(jobAssetsEntity);
					assetIds.add(new AssetIdentifier(assetId.asString()));
				}
			}
		}

		log.debug("Saving job assets");
		JobStorageManager.getInstance().saveOrUpdateJobAssets(jobAssetsEntities, request.getStorageContext());

		log.debug("Updating job context.");
		for (Long jobInstanceId : jobInstanceToJobMap.keySet()) {
			ListContextWrapper<AssetIdentifier> assetIdsContextWrapper = new ListContextWrapper<AssetIdentifier>();
			// The context gets the job's whole asset list, existing and new; a job with no prior
			// assets and an empty selection gets a null list.
			assetIdsContextWrapper.setListData(jobToAssetsMap.get(jobInstanceToJobMap.get(jobInstanceId)));
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("assetIds", assetIdsContextWrapper);
			jobPluginService.saveJobContext(jobInstanceId, data);
		}

		log.info("Added assets to jobs successfully.");
		log.trace("<<executeTaske()");
		return new TaskResult<Void>();
	}

}
