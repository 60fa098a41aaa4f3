package com.weldero.server.job.step.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskForm;
import com.weldero.job.task.TaskInputData;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.CreateTaskTask;
import com.weldero.server.job.task.TaskUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job step that builds a task from input data chosen by the configured type, attaches an optional
 * form and the job's asset ids, creates the task, and leaves its id in the job context.
 */
public class UserStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(UserStep.class);

	/** Type of task input data. Can be initiator, config, context and custom */
	private String type;
	/** Name of the task to be created in the user step  */
	private String taskName;
	/** Priority of the task */
	private String priority;
	/** Comma separated list of user ids to whom task to be assigned */
	private String userIds;
	/** Due date of the task */
	private String dueDate;
	/** User group id to whom task to be assigned */
	private String userGroupId;
	/** Custom class name */
	private String className;
	/** Type of task form. Can be XML and class */
	private String formType;
	/** Form file in XML or class name */
	private String formFile;
	
	private boolean notify;

	/** Interface to implement to create task user form */
	private UserFormService userForm;

	/** Service providing the task input data for the configured type */
	private TaskInputDataService service = null;

	/** Context key of the task's asset ids that the review steps keep under "<taskId>.assets" ("{assetIds}" when not set) */
	protected String assetIdsStr;

	/** Whether the task is a review task, and the kind of review */
	private boolean review;
	private String reviewType;

	/** Asset actions the task offers on its action bar and inline on each asset */
	private List<String> assetToolbarActions;
	private List<String> assetActions;
	
	@SuppressWarnings("unchecked")
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>executeBaseStep()");

		Long taskId = createTask(jobData, jobContext, securitySession);

		/*
		 * Set the task id to context
		 */
		setDataToContext("taskId", taskId, jobContext);

		/*
		 * Set flag "isUserStep" into job context
		 */
		setDataToContext("isUserStep", true, jobContext);

		log.trace(">>executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	/**
	 * Builds the task from the task input data, the form and the job's asset ids, and creates it.
	 *
	 * @return the id of the new task
	 */
	@SuppressWarnings("unchecked")
	protected Long createTask(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {

		log.debug("Task input data type - " + getType());
		// Type matching ignores case. Any value other than the four listed, including null, ends
		// the step with INVALID_DATA before any task is built.
		if ("INITIATOR".equalsIgnoreCase(getType())) {
			service = new InitiatorTaskInputDataServiceImpl(jobContext);
		} else if ("CUSTOM".equalsIgnoreCase(getType())) {
			log.debug("Custom implementatation class for getting task input date. Name - " + getClassName());
			try {
				// The custom class must have an accessible no-argument constructor and implement
				// TaskInputDataService. A wrong type surfaces as ClassCastException, which this
				// catch does not wrap.
				service = (TaskInputDataService) Class.forName(getClassName()).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "Error while instantiating custom implementation", e);
			}
		} else if ("CONFIG".equalsIgnoreCase(getType())) {
			// CONFIG reads the fields through getters and CONTEXT reads them directly. Both see
			// the same values because the getters only return the fields.
			service = new ConfigTaskInputDataServiceImpl(getTaskName(), getPriority(), getDueDate(), getUserIds(), getUserGroupId());
		} else if ("CONTEXT".equalsIgnoreCase(getType())) {
			service = new ContextTaskInputDataServiceImpl(taskName, priority, dueDate, userIds, userGroupId, jobContext);
		} else {
			throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "Invalid input type value given in user step. Type:" + getType());
		}

		// The chosen service supplies the name, priority and due date here, and the user ids and
		// group id later at task creation, so the raw fields only reach the task through it.
		TaskInputData taskInputData = service.buildTaskInputData();
		Task task = new Task();
		task.setName(taskInputData.getTaskName());
		task.setPriority(taskInputData.getPriority());
		task.setDueDate(taskInputData.getDueDate());
		task.setCreateTime(new Date());


		TaskForm form = null;

		// A form is built only when both form type and form file are set. A type other than XML or
		// CLASS also leaves the form null without any error.
		if ((getFormType() != null) && (getFormFile() != null)) {

			log.debug("User step form type  - " + getFormType());
			log.debug("User step form file - " + getFormFile());

			if ("XML".equalsIgnoreCase(getFormType())) {
				userForm = new XMLUserFormImpl(getFormFile());
				form = userForm.buildForm(jobContext);
			} else if ("CLASS".equalsIgnoreCase(getFormType())) {
				try {
					// Each CLASS form creates a fresh instance, so caching is up to that class.
					// XML forms are cached by XMLUserFormImpl.
					userForm = (UserFormService) Class.forName(getFormFile()).newInstance();
					form = userForm.buildForm(jobContext);
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new BaseTeamsException(ErrorCode.JOBS.INVALID_FORM, "Error while instantiating custom form", e);
				}
			}
		} else {
			log.debug("No Form defined for this user step");
		}

		TaskData taskData = getTaskData(form);
		TaskForm taskForm = taskData.getTaskForm();

		if (form != null) {
			// Values are loaded into the clone, never into the form that may be cached and shared
			// across jobs. This call is skipped when no form exists.
			TaskUtils.loadValuesFromJobContext(taskForm, jobContext);
		}

		/*
		 * Set the Asset ids from job context into task.
		 */
		List<AssetIdentifier> assetIds = null;
		// Asset ids are optional. When the context holds no entry under the configured key
		// ("{assetIds}" when not set), the task is created without asset ids.
		ListContextWrapper<AssetIdentifier> listContextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext(assetIdsStr != null ? assetIdsStr : "{assetIds}", jobContext);

		if (listContextWrapper != null) {
			assetIds = listContextWrapper.getListData();
			taskData.setAssetIds(assetIds);
		}

		task.setTaskData(taskData);

		final String jobName = (String) jobData.getJobParameters().get("jobName");
		task.setJobName(jobName);
		task.setJobType((String) jobData.getJobParameters().get("jobType"));

		// Users and group come from the task input data, not from the raw userIds and userGroupId
		// fields, because a CONTEXT or custom source may resolve them differently.
		CreateTaskTask createTask = new CreateTaskTask(task, jobData.getJobInstanceId(), taskInputData.getUserIds(), taskInputData.getUserGroupId(),getNotify());

		return createTask.execute(getTaskRequest(), securitySession).getResultObject();
	}

	/**
	 * @return the task data of a new task: a clone of the form, the review settings and the asset actions
	 */
	protected TaskData getTaskData(TaskForm form) {
		/*
		 * Clone the task form and set it to TaskData. If not cloned, the values
		 * will be updated into cached objects
		 */
		TaskForm taskForm = TaskUtils.cloneTaskFrom(form);
		TaskData taskData = new TaskData();
		taskData.setTaskForm(taskForm);
		taskData.setReview(review);
		taskData.setReviewType(reviewType);
		taskData.setAssetToolbarActions(assetToolbarActions);
		taskData.setAssetActions(assetActions);
		return taskData;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @param taskName
	 *            the taskName to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @return the priority
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * @return the userIds
	 */
	public String getUserIds() {
		return userIds;
	}

	/**
	 * @param userIds
	 *            the userIds to set
	 */
	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	/**
	 * @return the dueDate
	 */
	public String getDueDate() {
		return dueDate;
	}

	/**
	 * @param dueDate
	 *            the dueDate to set
	 */
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * @return the userGroupId
	 */
	public String getUserGroupId() {
		return userGroupId;
	}

	/**
	 * @param userGroupId
	 *            the userGroupId to set
	 */
	public void setUserGroupId(String userGroupId) {
		this.userGroupId = userGroupId;
	}

	/**
	 * @return the formFile
	 */
	public String getFormFile() {
		return formFile;
	}

	/**
	 * @param formFile
	 *            the formFile to set
	 */
	public void setFormFile(String formFile) {
		this.formFile = formFile;
	}

	/**
	 * @return the formType
	 */
	public String getFormType() {
		return formType;
	}

	/**
	 * @param formType
	 *            the formType to set
	 */
	public void setFormType(String formType) {
		this.formType = formType;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public boolean getNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isReview() {
		return review;
	}

	public void setReview(boolean review) {
		this.review = review;
	}

	public String getReviewType() {
		return reviewType;
	}

	public void setReviewType(String reviewType) {
		this.reviewType = reviewType;
	}

	public List<String> getAssetToolbarActions() {
		return assetToolbarActions;
	}

	public void setAssetToolbarActions(List<String> assetToolbarActions) {
		this.assetToolbarActions = assetToolbarActions;
	}

	public List<String> getAssetActions() {
		return assetActions;
	}

	public void setAssetActions(List<String> assetActions) {
		this.assetActions = assetActions;
	}
}
