package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.ServerConfigurationConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.common.utils.DateUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskCollection;
import com.weldero.job.task.TaskCriteria;
import com.weldero.job.task.TaskData;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the current user's tasks that match the criteria, either as a count only or as one page
 * of tasks with a total count.
 */
public class RetrieveTasksByCriteriaTask extends TeamsTask<TaskCollection> {

	private static final Log log = LogFactory.getLog(RetrieveTasksByCriteriaTask.class);

	/** Task criteria object containing search options for retrieving tasks */
	private TaskCriteria taskCriteria;
	
	/**
	 * Constructor
	 * 
	 * @param taskCriteria - task criteria object containing search options for retrieving tasks
	 */
	public RetrieveTasksByCriteriaTask(TaskCriteria taskCriteria)
	{
		this.taskCriteria = taskCriteria;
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
	protected TaskResult<TaskCollection> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException 
	{
		log.trace(">>executeTask");
				
		//retrieve current users usergroups
		UserGroup[] usrGroups = UserStorageManager.getInstance().
				retrieveUsersUserGroups(session.getUserId(), request.getStorageContext(), session, null);
		// The user's groups are read once and passed to both the count and the list queries. A
		// null group array gives an empty list.
		List<Long> userGroupIds = new ArrayList<Long>();
		if (usrGroups != null) {
			for (UserGroup userGroup : usrGroups) {
				userGroupIds.add(userGroup.getId().asLong());
			}
		}
		
		TaskCollection taskCollection =new TaskCollection();

		// In counts-only mode no tasks are loaded and no paging checks are made.
		if (taskCriteria != null && taskCriteria.isLoadCountsOnly()) {
			// In this case, caller has requested only task counts
			log.debug("Retreiving tasks count of a logged in user. Login Id: " + session.getLoginName());

			// get the task count
			Long taskCount = TaskStorageManager.getInstance().
					retrieveTaskEntitiesCount(
							session.getUserId().asString(), userGroupIds, taskCriteria, request.getStorageContext());
			
			//prepare collection summary object
			CollectionSummary collectionSummary = new CollectionSummary();
			collectionSummary.setTotalNumberOfItems(taskCount);
			
			taskCollection.setCollectionSummary(collectionSummary);			
		} else {
			
			// In this case, caller has requested to load tasks
			log.debug("Retrieving all the tasks belongs to currently logged in user: " + session.getLoginName());

			// Set default paging options
			if (taskCriteria == null) {
				// With no criteria supplied, defaults are used. The default page number must still
				// be at least 1, or the check below throws.
				taskCriteria = new TaskCriteria();
			}

			if (taskCriteria.getPageNumber() < 1) {
				throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "Invalid page number passed in the task criteria. Page number should not be less than 1.");
			} 

			int pageSize = taskCriteria.getPageSize();
			// A negative page size is rejected. A size of zero means the system setting is used,
			// which defaults to 20.
			if (pageSize < 0) {
				throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "Invalid page size passed in the task criteria. Page size should not be less than 0.");
			} else if (pageSize == 0) {
				// get page size from system setting
				pageSize = SystemSettingTaskHelper.getIntSystemSetting(
						"JOB", "CONFIG", "TASK_LIST_RECORD_COUNT", 20);
			}

			// The effective page size is written back so the storage queries page with it.
			taskCriteria.setPageSize(pageSize);

			// get the task count
			Long taskCount = TaskStorageManager.getInstance().
					retrieveTaskEntitiesCount(
							session.getUserId().asString(), userGroupIds, taskCriteria, request.getStorageContext());
			
			//prepare collection summary object
			CollectionSummary collectionSummary = new CollectionSummary();
			// The total counts every matching task, not only this page.
			collectionSummary.setTotalNumberOfItems(taskCount);
			
			taskCollection.setCollectionSummary(collectionSummary);
			
			//retrieve tasks of currently logged in user that fits input criteria
			List<TaskEntity> taskEntities = TaskStorageManager.getInstance().
					retrieveTaskEntities(
							session.getUserId().asString(), userGroupIds, taskCriteria, request.getStorageContext());
			
			// With no matching entities, the task list and the actual item count are left unset.
			if (taskEntities != null && taskEntities.size() > 0) {
				collectionSummary.setActualCountOfItems(taskEntities.size());
				
				List<Task> tasks = new ArrayList<Task>();
				
				//get current date
				Date currentDate = Calendar.getInstance().getTime();
				
				//iterate through each task to perform the operations
				for (TaskEntity taskEntity : taskEntities) {
					Task task = new Task();
					task.setId(taskEntity.getId());
					task.setName(taskEntity.getName());
					task.setJobName(taskEntity.getJobName());
					task.setJobType(taskEntity.getJobType());
					task.setPriority(taskEntity.getPriority());
					task.setStatus(taskEntity.getStatus());
					task.setCreateTime(taskEntity.getCreateTime());
					task.setStartTime(taskEntity.getStartTime());
					task.setInitiatorUserId(taskEntity.getInitiatorUserId());
					
					Date endDate = taskEntity.getEndTime();
					task.setEndTime(endDate);
					Date dueDate = taskEntity.getDueDate();
					task.setDueDate(dueDate);
					
					//If task is past due, then set past due date flag
					boolean isDue = (dueDate != null) &&
						(((endDate == null) && (currentDate.after(dueDate)))
							|| (endDate != null) && (endDate.after(dueDate)));
					if (isDue) {
						task.setPastDue(isDue);
					} else {
						//If task is not past due, check if it falls 
						//within next dynamic range - DUE_APPROACHING 
						//If yes, then set next due date flag
						Date[] dates = DateUtils.getStaticDateRangesFromDynamicRange(
								ServerConfigurationConstants.DueDateRange.DUE_APPROACHING);
						
						boolean nextDue = (dueDate != null) &&
								(dueDate.after(dates[0]) && (dates[1].after(dueDate)));
						task.setNextDue(nextDue);
					}
					
					// Task data is deserialized only on request, which keeps plain listings
					// lighter.
					if (taskCriteria.isLoadTaskData()) {
						//Check if caller has requested to load task data and proceed
						String taskDataXml = taskEntity.getTaskData();
						if (taskDataXml != null) {
							//deserialize and set task data 
							JAXBSerializer jaxbSerializer = new JAXBSerializer();
							TaskData taskData = jaxbSerializer.deserializeBean(taskDataXml, TaskData.class);
							if (taskData.getTaskForm() != null) {
								TaskUtils.loadFormFieldInputValues(taskData.getTaskForm().getFormFields(), taskEntity.getJobInstanceId(), request, session);
							}

							if (taskData.getAssetIds() != null) {
								// The count is recorded before trimming, so it reflects all asset
								// ids.
								taskData.setAssetCount((long)taskData.getAssetIds().size());
							}
							if (taskCriteria != null && taskCriteria.isLoadAssetDetails()) {
								// check for asset identifiers limit config setting and filter assetIds if required
								List<AssetIdentifier> assetIds = taskData.getAssetIds();
								if (assetIds != null) {
									int assetIdsLimit = taskCriteria.getAssetIdsLimit();
									// A limit of zero or less falls back to the system setting,
									// which defaults to 5.
									if (assetIdsLimit <= 0) {
										assetIdsLimit = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", 
												"ASSET_IDS_TO_LOAD_INTO_TASK",
												5);
									}
									// now check if we have reached the defined limit
									if (assetIds.size() > assetIdsLimit) {
										// Keeps the first assetIdsLimit identifiers in their
										// stored order.
										List<AssetIdentifier> filteredAssetIds = assetIds.subList(0, assetIdsLimit);
										taskData.setAssetIds(filteredAssetIds);
									}
								}
							} else {
								// Without asset details, the identifiers are removed and only the
								// count remains.
								taskData.setAssetIds(null);
							}
							task.setTaskData(taskData);
						}
					}
					tasks.add(task);
				}
				taskCollection.setTasks(tasks);				
			}
		}
		
		TaskResult<TaskCollection> taskResult = new TaskResult<TaskCollection>();
		taskResult.setResultObject(taskCollection);
		
		log.trace("<<executeTask");
		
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
	}	
}
