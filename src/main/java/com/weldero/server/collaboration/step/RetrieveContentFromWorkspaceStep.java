/*
 * Runs a two-phase review step that hands assets to an external collaboration workspace and later
 * merges the review outcome into the job. On the first execution it resolves the service type and
 * workspace, creates a review task, stores the task id and flags in the job context, and returns
 * STOP. When the step runs again with retrieveContentInitialized set, it records the completing
 * user and can fetch the task's approval data. It folds that data into job-wide approved, rejected
 * and no-operation lists, then returns COMPLETED. The fields set in phase one are read back by
 * getTaskData when task data is built.
 */
package com.weldero.server.collaboration.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.collaboration.Workspace;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.AssetApprovalData;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskForm;
import com.weldero.server.collaboration.utils.CollaborationUtils;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.task.ReviewStep;
import com.weldero.server.job.task.RetrieveAssetApprovalDataTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveContentFromWorkspaceStep extends ReviewStep {

	private static final Log log = LogFactory.getLog(RetrieveContentFromWorkspaceStep.class);
	private static final String SERVICE_TYPE = "collaborationServiceType";
	private static final String SPACE_ID = "workspaceId";
	/**
	 * Phase-one state read by getTaskData; all three are assigned in executeBaseStep before
	 * createTask is called.
	 */
	private Long serviceType;
	private String workspaceId;
	private String workspaceUrl;

	@Override
	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		super.initializeProperties(actionProperties);
		// The default value is the property id wrapped in braces, the same brace form passed to
		// getDataFromContext elsewhere in this step.
		ActionProperty serviceType = new ActionProperty(SERVICE_TYPE, "Select collaboration service type being used", "Service Type", Boolean.TRUE,
				DisplayType.COLLAB_SERVICE_TYPE, null, PropertyType.INPUT);
		serviceType.setValue("{" + SERVICE_TYPE + "}");
		serviceType.setContext(true);

		ActionProperty spaceId = new ActionProperty(SPACE_ID, "Workspace identifier from which assets have to be retrieved", "Workspace Id", Boolean.TRUE,
				PropertyDataType.STRING, "{" + SPACE_ID + "}", PropertyType.INPUT);
		actionProperties.add(serviceType);
		actionProperties.add(spaceId);

		//change list box values of reviewType input
		ActionProperty reviewType = actionProperties.stream().filter(prop -> prop.getId().equals("reviewType")).findFirst().orElse(null);
		if (reviewType != null) {
			reviewType.getInputValues().clear();
			reviewType.getInputValues().put("EXTERNAL", "External");
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>executeBaseStep()..");
		Boolean retrieveContentInitialized = (Boolean) getDataFromContext("{retrieveContentInitialized}", jobContext);
		if (retrieveContentInitialized != null && retrieveContentInitialized.booleanValue()) {
			// The flag is cleared before any other work, so a later execution of this step starts
			// a fresh review task instead of reprocessing this one.
			setDataToContext("retrieveContentInitialized", Boolean.FALSE, jobContext);
			String taskCompletedUser = (String) getDataFromContext("{taskCompletedUser}", jobContext);
			String taskCompletedStr = null;
			// The target key for the completing user comes from the bean property
			// taskCompletedUser when present, otherwise the default completedUser.
			if (getBeanProperties() != null) {
				taskCompletedStr = getBeanProperties().get("taskCompletedUser");
			}
			if (taskCompletedStr == null) {
				taskCompletedStr = "completedUser";
			}
			setDataToContext(taskCompletedStr, taskCompletedUser, jobContext);
			loadAssetActions();
			// Approval results are merged only when the loaded toolbar actions include
			// reviewInternal; otherwise the step completes without touching any asset lists.
			if (getAssetToolbarActions() != null && getAssetToolbarActions().contains("reviewInternal")) {
				Long taskId = (Long) getDataFromContext("{taskId}", jobContext);
				if (taskId != null) {
					RetrieveAssetApprovalDataTask retrieveAssetApprovalDataTask = new RetrieveAssetApprovalDataTask(taskId);
					AssetApprovalData assetApprovalData = retrieveAssetApprovalDataTask.execute(getTaskRequest(), securitySession).getResultObject();
					if (assetApprovalData != null) {
						// These job-wide lists accumulate across review rounds and may be null on
						// the first round; the per-task lists built below are separate from them.
						ListContextWrapper<AssetIdentifier> approvedAssetsInJob = (ListContextWrapper<AssetIdentifier>) getDataFromContext(
								"{approvedAssetsInJob}", jobContext);
						ListContextWrapper<AssetIdentifier> rejectedAssetsInJob = (ListContextWrapper<AssetIdentifier>) getDataFromContext(
								"{rejectedAssetsInJob}", jobContext);
						ListContextWrapper<AssetIdentifier> noOperationAssetsInJob = (ListContextWrapper<AssetIdentifier>) getDataFromContext(
								"{noOperationAssetsInJob}", jobContext);
						// Each per-task output key can be renamed through a bean property of the
						// same name, for example approvedAssets or approvedAssetsCount; otherwise
						// the default name is used.
						if (assetApprovalData.getApprovedAssets() != null && assetApprovalData.getApprovedAssets().size() > 0) {
							log.debug("Approved assets count in the task. Task id - " + taskId + " and Approved Count - "
									+ assetApprovalData.getApprovedAssets().size());
							ListContextWrapper<AssetIdentifier> approvedAssets = new ListContextWrapper();
							approvedAssets.setListData(assetApprovalData.getApprovedAssets());
							setDataToContext(getBeanProperties().get("approvedAssets") == null ? "approvedAssets"
									: getBeanProperties().get("approvedAssets"), approvedAssets, jobContext);
							setDataToContext(
									getBeanProperties().get("approvedAssetsCount") == null ? "approvedAssetsCount"
											: getBeanProperties().get("approvedAssetsCount"),
									assetApprovalData.getApprovedAssets().size(), jobContext);
							if (approvedAssetsInJob == null || approvedAssetsInJob.getListData() == null) {
								approvedAssetsInJob = new ListContextWrapper();
								approvedAssetsInJob.setListData(new ArrayList());
							}

							// Each approved asset is added once and removed from the rejected and
							// no-operation job lists, so the approved and rejected lists stay
							// disjoint. For example, an asset rejected in an earlier round and
							// approved now moves from rejectedAssetsInJob to approvedAssetsInJob.
							for (AssetIdentifier assetIdentifier : assetApprovalData.getApprovedAssets()) {
								if ((approvedAssetsInJob.getListData() != null) && (!approvedAssetsInJob.getListData().contains(assetIdentifier))) {
									approvedAssetsInJob.getListData().add(assetIdentifier);
								}
								if ((rejectedAssetsInJob != null) && (rejectedAssetsInJob.getListData() != null)
										&& (rejectedAssetsInJob.getListData().contains(assetIdentifier))) {
									rejectedAssetsInJob.getListData().remove(assetIdentifier);
								}
								if ((noOperationAssetsInJob != null) && (noOperationAssetsInJob.getListData() != null)
										&& (noOperationAssetsInJob.getListData().contains(assetIdentifier))) {
									noOperationAssetsInJob.getListData().remove(assetIdentifier);
								}
							}
						} else {
							// An empty or absent result still publishes an empty list and a count
							// of 0, so the per-task keys are set after every round.
							log.debug("Approved assets count in the task. Task id - " + taskId + " and Approved Count - 0");
							ListContextWrapper<AssetIdentifier> approvedAssets = new ListContextWrapper();
							approvedAssets.setListData(new ArrayList());
							setDataToContext(getBeanProperties().get("approvedAssets") == null ? "approvedAssets"
									: getBeanProperties().get("approvedAssets"), approvedAssets, jobContext);
							setDataToContext(
									getBeanProperties().get("approvedAssetsCount") == null ? "approvedAssetsCount"
											: getBeanProperties().get("approvedAssetsCount"),
									0, jobContext);
						}

						if (assetApprovalData.getRejectedAssets() != null && assetApprovalData.getRejectedAssets().size() > 0) {
							log.debug("Rejected assets count in the task. Task id - " + taskId + " and Rejected Count - "
									+ assetApprovalData.getRejectedAssets().size());
							ListContextWrapper<AssetIdentifier> rejectedAssets = new ListContextWrapper();
							rejectedAssets.setListData(assetApprovalData.getRejectedAssets());
							setDataToContext(getBeanProperties().get("rejectedAssets") == null ? "rejectedAssets"
									: getBeanProperties().get("rejectedAssets"), rejectedAssets, jobContext);
							setDataToContext(getBeanProperties().get("rejectedAssetsCount") == null ? "rejectedAssetsCount"
									: getBeanProperties().get("rejectedAssetsCount"), assetApprovalData.getRejectedAssets().size(),
									jobContext);
							if (rejectedAssetsInJob == null || rejectedAssetsInJob.getListData() == null) {
								rejectedAssetsInJob = new ListContextWrapper();
								rejectedAssetsInJob.setListData(new ArrayList());
							}
							// This mirrors the approved loop: a rejected asset is added once and
							// removed from the approved and no-operation job lists.
							for (AssetIdentifier assetIdentifier : assetApprovalData.getRejectedAssets()) {
								if ((rejectedAssetsInJob.getListData() != null) && (!rejectedAssetsInJob.getListData().contains(assetIdentifier))) {
									rejectedAssetsInJob.getListData().add(assetIdentifier);
								}
								if ((approvedAssetsInJob != null) && (approvedAssetsInJob.getListData() != null)
										&& (approvedAssetsInJob.getListData().contains(assetIdentifier))) {
									approvedAssetsInJob.getListData().remove(assetIdentifier);
								}
								if ((noOperationAssetsInJob != null) && (noOperationAssetsInJob.getListData() != null)
										&& (noOperationAssetsInJob.getListData().contains(assetIdentifier))) {
									noOperationAssetsInJob.getListData().remove(assetIdentifier);
								}
							}
						} else {
							log.debug("Rejected assets count in the task. Task id - " + taskId + " and Rejected Count - 0");
							ListContextWrapper<AssetIdentifier> rejectedAssets = new ListContextWrapper();
							rejectedAssets.setListData(new ArrayList());
							setDataToContext(getBeanProperties().get("rejectedAssets") == null ? "rejectedAssets"
									: getBeanProperties().get("rejectedAssets"), rejectedAssets, jobContext);
							setDataToContext(getBeanProperties().get("rejectedAssetsCount") == null ? "rejectedAssetsCount"
									: getBeanProperties().get("rejectedAssetsCount"), 0, jobContext);
						}

						// Only null is tested here, so an empty list takes this branch and still
						// yields a count of 0.
						if (assetApprovalData.getNoOperationAssets() != null) {
							log.debug("No operation assets count in the task. Task id - " + taskId + " and Count - "
									+ assetApprovalData.getNoOperationAssets().size());
							ListContextWrapper<AssetIdentifier> noOperationAssets = new ListContextWrapper();
							noOperationAssets.setListData(assetApprovalData.getNoOperationAssets());
							setDataToContext(getBeanProperties().get("noOperationAssets") == null ? "noOperationAssets"
									: getBeanProperties().get("noOperationAssets"), noOperationAssets, jobContext);
							setDataToContext(getBeanProperties().get("noOperationAssetsCount") == null ? "noOperationAssetsCount"
									: getBeanProperties().get("noOperationAssetsCount"),
									assetApprovalData.getNoOperationAssets().size(), jobContext);
							if (noOperationAssetsInJob == null || noOperationAssetsInJob.getListData() == null) {
								noOperationAssetsInJob = new ListContextWrapper();
								noOperationAssetsInJob.setListData(new ArrayList());
							}
							// No-operation assets are only added, without duplicates; unlike the
							// two loops above, this one does not remove them from the approved or
							// rejected lists.
							for (AssetIdentifier assetIdentifier : assetApprovalData.getNoOperationAssets()) {
								if ((noOperationAssetsInJob.getListData() != null) && (!noOperationAssetsInJob.getListData().contains(assetIdentifier))) {
									noOperationAssetsInJob.getListData().add(assetIdentifier);
								}
							}
						} else {
							ListContextWrapper<AssetIdentifier> noOperationAssets = new ListContextWrapper();
							noOperationAssets.setListData(new ArrayList());
							setDataToContext(getBeanProperties().get("noOperationAssets") == null ? "noOperationAssets"
									: getBeanProperties().get("noOperationAssets"), noOperationAssets, jobContext);
							setDataToContext(getBeanProperties().get("noOperationAssetsCount") == null ? "noOperationAssetsCount"
									: getBeanProperties().get("noOperationAssetsCount"), 0, jobContext);
						}

						// The job's asset ids may be absent, in which case assetIds stays null and
						// is passed to checkAssets unchanged.
						ListContextWrapper<AssetIdentifier> contextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext(
								"{assetIds}", jobContext);
						List<AssetIdentifier> assetIds = null;
						if (contextWrapper != null && contextWrapper.getListData() != null) {
							assetIds = contextWrapper.getListData();
						}
						
						if ((approvedAssetsInJob != null) && (approvedAssetsInJob.getListData() != null)) {
							checkAssets(assetIds, approvedAssetsInJob);
							log.debug("Approved assets count in the job - " + approvedAssetsInJob.getListData().size());
							setDataToContext("approvedAssetsInJob", approvedAssetsInJob, jobContext);
							setDataToContext("approvedAssetsInJobCount", Integer.valueOf(approvedAssetsInJob.getListData().size()), jobContext);
						} else if (approvedAssetsInJob == null) {
							log.debug("Approved assets count in the job - 0");
							approvedAssetsInJob = new ListContextWrapper();
							approvedAssetsInJob.setListData(new ArrayList());
							setDataToContext("approvedAssetsInJob", approvedAssetsInJob, jobContext);
							setDataToContext("approvedAssetsInJobCount", Integer.valueOf(0), jobContext);
						}

						if ((rejectedAssetsInJob != null) && (rejectedAssetsInJob.getListData() != null)) {
							checkAssets(assetIds, rejectedAssetsInJob);
							log.debug("Rejected assets count in the job - " + rejectedAssetsInJob.getListData().size());
							setDataToContext("rejectedAssetsInJob", rejectedAssetsInJob, jobContext);
							setDataToContext("rejectedAssetsInJobCount", Integer.valueOf(rejectedAssetsInJob.getListData().size()), jobContext);
						} else if (rejectedAssetsInJob == null) {
							log.debug("Rejected assets count in the job - 0");
							rejectedAssetsInJob = new ListContextWrapper();
							rejectedAssetsInJob.setListData(new ArrayList());
							setDataToContext("rejectedAssetsInJob", rejectedAssetsInJob, jobContext);
							setDataToContext("rejectedAssetsInJobCount", Integer.valueOf(0), jobContext);
						}

						if ((noOperationAssetsInJob != null) && (noOperationAssetsInJob.getListData() != null)) {
							checkAssets(assetIds, noOperationAssetsInJob);
							log.debug("No operation assets count in the job - " + noOperationAssetsInJob.getListData().size());
							setDataToContext("noOperationAssetsInJob", noOperationAssetsInJob, jobContext);
							setDataToContext("noOperationAssetsInJobCount", Integer.valueOf(noOperationAssetsInJob.getListData().size()), jobContext);
						} else if (noOperationAssetsInJob == null) {
							log.debug("No operation assets count in the job - 0");
							noOperationAssetsInJob = new ListContextWrapper();
							noOperationAssetsInJob.setListData(new ArrayList());
							setDataToContext("noOperationAssetsInJob", noOperationAssetsInJob, jobContext);
							setDataToContext("noOperationAssetsInJobCount", Integer.valueOf(0), jobContext);
						}
					}
				}

			}
			jobContext.getData().put("isReviewStep", false);
			log.trace(">>executeBaseStep()..");
			// COMPLETED lets the job move past this step once the review results are merged.
			return StepStatus.COMPLETED;
		}

		// Phase one: the review settings are applied to the inherited review state before the task
		// is created.
		loadAssetActions();
		String reviewType = getBeanProperties().get("reviewType");
		setReview(true);
		setReviewType(reviewType);
		Object servType = getDataFromContext(getBeanProperties().get(SERVICE_TYPE), jobContext);
		// The service type may arrive as a String or a Long. For example, "3" becomes 3L and a
		// Long is cast as is. A non-numeric string throws NumberFormatException.
		serviceType = servType instanceof String ? Long.valueOf((String) servType) : (Long) servType;
		workspaceId = (String) getDataFromContext(getBeanProperties().get(SPACE_ID), jobContext);

		// Only the workspace URL is kept from the lookup; getTaskData places it on the task data.
		Workspace workspace = CollaborationUtils.getWorkSpaceById(workspaceId, getTaskRequest());
		workspaceUrl = workspace.getUrl();

		Long taskId = createTask(jobData, jobContext, securitySession);
		log.debug("Created review task. Task id - " + taskId);

		setDataToContext("taskId", taskId, jobContext);
		setDataToContext("isReviewStep", Boolean.TRUE, jobContext);
		setDataToContext("retrieveContentInitialized", Boolean.TRUE, jobContext);
		// The context key of the assets under review defaults to {assetIds}. Outer braces are
		// stripped before storing, so with taskId 42 the bare name assetIds is saved under
		// 42.assets.
		if (assetIdsStr == null) {
			assetIdsStr = "{assetIds}";
		}
		if (assetIdsStr != null && assetIdsStr.startsWith("{") && assetIdsStr.endsWith("}")) {
			assetIdsStr = assetIdsStr.substring(1, assetIdsStr.length() - 1);
		}
		setDataToContext(taskId + ".assets", assetIdsStr, jobContext);
		log.trace(">>executeBaseStep()..");

		// STOP ends this execution with retrieveContentInitialized set to TRUE, so the next
		// execution takes the completion branch above.
		return StepStatus.STOP;
	}

	@Override
	protected TaskData getTaskData(TaskForm form) {
		// Extends the inherited task data with the collaboration service id, workspace id and URL
		// captured in phase one; if phase one has not yet run, these fields are still null.
		TaskData taskData = super.getTaskData(form);
		taskData.setCollabServiceId(serviceType);
		taskData.setWorkspaceId(workspaceId);
		taskData.setWorkspaceUrl(workspaceUrl);
		return taskData;
	}
}
