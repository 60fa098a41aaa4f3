package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads one task by id and maps its stored entity into a Task. Unless validation is skipped, the
 * task is returned only to a member of its user group or to one of its assigned users.
 */
public class RetrieveTaskByIdTask extends TeamsTask<Task> {

	private static final Log log = LogFactory.getLog(RetrieveTaskByIdTask.class);
	
	/** Id of the task for which calling method is requested to load */
	private Long id;

	/** Flag to indicate whether caller wants to load asset details of the task or not */
	private boolean loadAssetDetails;

	/** Number of asset identifier to load into task input form */
	private Integer assetIdsLimit;
	
	/** This flag allows to skip the validation. */
	private boolean skipValidation = false;
	
	/**
	 * Constructor
	 * 
	 * @param id - task id to load from the back end store
	 */
	public RetrieveTaskByIdTask(Long id)
	{
		this.id = id;
	}
	
	/**
	 * Constructor
	 * 
	 * @param id - Long containing the id of task
	 * @param skipValidation - boolean indicating whether to skip validation or not
	 */
	public RetrieveTaskByIdTask(Long id, boolean skipValidation)
	{
		this.id = id;
		this.skipValidation = skipValidation;
	}

	/**
	 * Constructor
	 * 
	 * @param id - Long containing the id of task
	 * @param loadAssetDetails - boolean to indicate whether asset details should be loaded or not
	 * @param assetIdsLimit - Integer containing number of asset ids that must be returned
	 */
	public RetrieveTaskByIdTask(Long id, Boolean loadAssetDetails, Integer assetIdsLimit) {
		this.id = id;
		this.loadAssetDetails = loadAssetDetails;
		this.assetIdsLimit = assetIdsLimit;
	}


	/**
	 * Method that performs the functionality of the task
	 * 
	 * @param request - TaskRequest object containing request parameters and storage context to work with	 
	 * @param session - SecuritySession object containing the security context (user information) 
	 * 
	 * @return TaskResult object containing response parameters
	 * 
	 * @throws BaseTeamsException If there is any exception while performing operation of this task
	 */
	@Override
	protected TaskResult<Task> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		
		Task task = null;
		
		//Get the task entity from storage layer
		log.debug("Retrieving task for given id: " + id);
		// If no entity exists for the id, the result still comes back, but its result object is
		// null.
		TaskEntity taskEntity = TaskStorageManager.getInstance().getTaskEntity(id, request.getStorageContext());
		if (taskEntity != null) {
			
			if (!skipValidation) {
				//now check if this task belongs to current usergroup of 
				// the user
				List<Long> userGroupIds = new ArrayList<Long>();
				// Group ids are collected only when the task has a group. With no group, the list
				// stays empty, so only the assigned-user check below can grant access.
				if (taskEntity.getUserGroupId() != null) {
					//retrieve current users usergroups
					UserGroup[] usrGroups = UserStorageManager.getInstance().
							retrieveUsersUserGroups(session.getUserId(), request.getStorageContext(), session, null);
					if (usrGroups != null) {
						for (UserGroup userGroup : usrGroups) {
							userGroupIds.add(userGroup.getId().asLong());
						}
					}
				}

				// Access needs either group membership or assignment. For a task with no group,
				// contains(null) is false, so the user must be listed in the assigned user ids.
				if (!userGroupIds.contains(taskEntity.getUserGroupId())
						&& (taskEntity.getAssignedUserIds() == null 
						|| !("," + taskEntity.getAssignedUserIds() + ",").contains("," + session.getUserId().asString() + ","))) {
					//The user does not belong to workflow user 
					//group and is not assigned. So return empty result
					return new TaskResult<Task>();
				}
			}
			
			// Only the summary fields are copied here. The job type is not copied in this path.
			task = new Task();
			task.setId(taskEntity.getId());
			task.setName(taskEntity.getName());
			task.setPriority(taskEntity.getPriority());
			task.setCreateTime(taskEntity.getCreateTime());
			task.setEndTime(taskEntity.getEndTime());
			task.setDueDate(taskEntity.getDueDate());
			task.setStartTime(taskEntity.getStartTime());
			task.setStatus(taskEntity.getStatus());
			task.setJobName(taskEntity.getJobName());
			task.setInitiatorUserId(taskEntity.getInitiatorUserId());

			//Deserialize and set task data object into task
			String taskDataXml = taskEntity.getTaskData();
			if (taskDataXml != null) {
				JAXBSerializer jaxbSerializer = new JAXBSerializer();
				TaskData taskData = jaxbSerializer.deserializeBean(taskDataXml, TaskData.class);
				// Form field input values are filled in from the job instance, so the form
				// reflects the job's current values.
				if (taskData.getTaskForm() != null) {
					TaskUtils.loadFormFieldInputValues(taskData.getTaskForm().getFormFields(), taskEntity.getJobInstanceId(), request, session);
				}

				// The count is taken before any trimming, so it always reports the full number.
				// For example, 12 ids with a limit of 5 gives a count of 12 and a list of 5.
				if (taskData.getAssetIds() != null) {
					taskData.setAssetCount((long)taskData.getAssetIds().size());
				}
				if (loadAssetDetails) {
					// check for asset identifiers limit config setting and filter assetIds if required
					List<AssetIdentifier> assetIds = taskData.getAssetIds();
					if (assetIds != null) {
						// A limit of zero or less falls back to the system setting, which defaults
						// to 5. The field itself is overwritten, so the instance keeps that value
						// afterwards.
						if (assetIdsLimit <= 0) {
							assetIdsLimit = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", 
									"ASSET_IDS_TO_LOAD_INTO_TASK",
									5);
						}
						// now check if we have reached the defined limit
						if (assetIds.size() > assetIdsLimit) {
							// Keeps the first assetIdsLimit identifiers in their stored order.
							List<AssetIdentifier> filteredAssetIds = assetIds.subList(0, assetIdsLimit);
							taskData.setAssetIds(filteredAssetIds);
						}
					}
				} else {
					// The identifiers are dropped, but the asset count set above is kept.
					taskData.setAssetIds(null);
				}
				task.setTaskData(taskData);
			}
		}
		TaskResult<Task> taskResult = new TaskResult<Task>();
		taskResult.setResultObject(task);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}

	/**
	 * Method that validates the request parameters handled by this task and executedTask() method
	 * 
	 * @param request - TaskRequest object containing request parameters and storage context to work with	 
	 * @param session - SecuritySession object containing the security context (user information)
	 *  
	 * @throws BaseTeamsException If Mandatory or invalid parameter is passed
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Only the id is required. The asset flags and limit are not checked here.
		super.assertParameterNotNull("id", id);
	}	
}
