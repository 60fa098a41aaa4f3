/*
 * Creates the first user task of a job, named "Initiator", with medium priority and a due date one
 * day ahead, optionally carrying a form and the job's asset ids. The form is built from an XML
 * file or from a class, as chosen by the formType and formFile properties, and its values are
 * filled from the job context. After CreateTaskTask stores the task, the returned task id and an
 * isUserStep flag are written into the context for later steps.
 */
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
import com.weldero.job.task.TaskPriority;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.CreateTaskTask;
import com.weldero.server.job.task.TaskUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiatorUserStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(InitiatorUserStep.class);
	/**
	 * Passed unchanged to CreateTaskTask as its final argument.
	 */
	private boolean notify;
	private String formType;
	private String formFile;

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>executeBaseStep()");

		Task task = new Task();
		task.setName("Initiator");
		task.setPriority(TaskPriority.MEDIUM);
		task.setDueDate((DateUtils.addDays(new Date(), 1)));
		task.setCreateTime(new Date());
		String jobName = (String) jobData.getJobParameters().get("jobName");
		task.setJobName(jobName);
		task.setJobType((String) jobData.getJobParameters().get("jobType"));
		
		TaskForm form = null;
		
		// Both properties must be set for a form to be built; a formType other than XML or CLASS
		// also leaves form null.
		if (getFormType() == null || getFormFile() == null) {
			log.debug("No Form defined for this initiator step");
		} else {
			log.debug("Initiator step form type  - " + getFormType());
			log.debug("Initiator step form file - " + getFormFile());

			if ("XML".equalsIgnoreCase(getFormType())) {

				UserFormService userForm = new XMLUserFormImpl(getFormFile());
				form = userForm.buildForm(jobContext);

			} else if ("CLASS".equalsIgnoreCase(getFormType())) {

				UserFormService userForm;
				try {
					// The named class needs an accessible no-argument constructor and must
					// implement UserFormService; reflection failures become BaseTeamsException
					// with INVALID_FORM, while a class of the wrong type raises
					// ClassCastException.
					userForm = (UserFormService) Class.forName(getFormFile()).newInstance();
					form = userForm.buildForm(jobContext);
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new BaseTeamsException(ErrorCode.JOBS.INVALID_FORM, "Error while instantiating custom form",
							e);
				}

			}
		}
		
		// Context values are loaded into the clone attached to the task, not into the form the
		// service returned; cloning is called even when form is null, but loading only happens for
		// a real form.
		TaskForm taskForm = TaskUtils.cloneTaskFrom(form);
		TaskData data = new TaskData();
		data.setTaskForm(taskForm);
		if (form != null) {
			TaskUtils.loadValuesFromJobContext(taskForm, jobContext);
		}

		List<AssetIdentifier> assetIds = null;
		ListContextWrapper<AssetIdentifier> listContextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext(
				"{assetIds}", jobContext);
		if (listContextWrapper != null) {
			assetIds = listContextWrapper.getListData();
			data.setAssetIds(assetIds);
		}

		task.setTaskData(data);

		CreateTaskTask createTask = new CreateTaskTask(task, jobData.getJobInstanceId(),
				session.getUserId().asString(), this.isNotify());
		// The task is stored against this job instance and the current session user, and the id
		// returned here is what the "taskId" context entry holds.
		Long taskId = createTask.execute(getTaskRequest(), session).getResultObject();

		setDataToContext("taskId", taskId, jobContext);
		setDataToContext("isUserStep", true, jobContext);
		log.trace("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public String getFormFile() {
		return formFile;
	}

	public void setFormFile(String formFile) {
		this.formFile = formFile;
	}

}
