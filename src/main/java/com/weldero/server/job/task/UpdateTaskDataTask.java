/*
 * Merges submitted form values into a stored task's serialized data, and marks the task completed
 * when the submission carries a user action. It takes its own connection from the common data
 * source via JNDI, reads the task and rejects missing or completed tasks. It then deserializes the
 * stored XML, merges through mergeTaskData, checks the action against the stored form actions,
 * reserializes and saves. After closing the connection it publishes a completed or updated event,
 * and returns a Task built from the entity and the merged data.
 */
package com.weldero.server.job.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.task.CheckBoxFormField;
import com.weldero.job.task.ComboFormField;
import com.weldero.job.task.DateFormField;
import com.weldero.job.task.FormAction;
import com.weldero.job.task.FormField;
import com.weldero.job.task.ListFormField;
import com.weldero.job.task.NumericTextFormField;
import com.weldero.job.task.RadioButtonFormField;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskStatus;
import com.weldero.job.task.TextFormField;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update the task data
 */
public class UpdateTaskDataTask extends TeamsTask<Task> {

	private final static Log log = LogFactory.getLog(UpdateTaskDataTask.class);

	private Long taskId;
	/**
	 * Holds only the submitted changes, which are merged into the stored data rather than
	 * replacing it.
	 */
	private TaskData taskData;
	
	public UpdateTaskDataTask(Long id, TaskData task) {
		this.taskId = id;
		this.taskData = task;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("taskData", this.taskData);
	}

	@Override
	protected TaskResult<Task> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		log.debug("Updating task. Id: " + this.taskId);
		// Becomes true only when a user action completes the task, and selects which event is
		// sent.
		boolean isActionPerformed = false;
		
		TaskEntity taskEntity = null;
		Task task = null;
		// Stays null when the entity has no stored data, so the returned Task then carries no task
		// data.
		TaskData existingTaskData = null;
		
		//Perform DB operations on a separate connection from the common data source
		InitialContext context = null;
		Connection connection = null;
		try {
			String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/CommonDS";
			
	        context = new InitialContext();
	        DataSource ds = (DataSource) context.lookup(datasource);			
			connection = ds.getConnection();

			taskEntity = TaskStorageManager.getInstance().getTaskEntity(this.taskId, connection);
			
			// Both checks run before any merge, so a completed task cannot be changed or completed
			// again.
			if(taskEntity == null) {
				throw new BaseTeamsException(ErrorCode.JOBS.TASK_UPDATE_FAILED, "Task does not exists");
			}
			
			if(TaskStatus.COMPLETED == taskEntity.getStatus()) {
				throw new BaseTeamsException(ErrorCode.JOBS.TASK_UPDATE_FAILED, "Task is already completed");
			}
			
			JAXBSerializer jaxbSerializer = new JAXBSerializer();
			
			// With no stored data nothing is merged and any user action is ignored, yet the entity
			// is still saved and an updated event is sent.
			if(taskEntity.getTaskData() != null) {
				existingTaskData = jaxbSerializer.deserializeBean(taskEntity.getTaskData(), TaskData.class);
				
				mergeTaskData(existingTaskData, this.taskData);
				
				// Serialized after the merge so the saved XML includes the copied user action.
				String taskDataXml = jaxbSerializer.serializeBean(existingTaskData);
				
				taskEntity.setTaskData(taskDataXml);
				
				// Any non-null user action completes the task once it passes the check below.
				if(this.taskData.getTaskForm() != null && this.taskData.getTaskForm().getUserAction() != null) {
					
					String userAction = this.taskData.getTaskForm().getUserAction();
					
					boolean isValidAction = false;
					
					// The action is checked only when the stored form lists actions; if it lists
					// none, any action is accepted. Matching ignores case and compares against
					// each action's value, so "approve" matches an action valued "APPROVE".
					if(existingTaskData.getTaskForm() != null && existingTaskData.getTaskForm().getformActions() != null) {
						
						List<FormAction> formActions = existingTaskData.getTaskForm().getformActions();
						if(formActions != null) {
							for(FormAction formAction:formActions) { 
								if(userAction.equalsIgnoreCase(formAction.getValue())) {
									isValidAction = true;
								}
							}	
						}
						if(!isValidAction) {
							throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA, "An invalid user action was set in the task data");
						}
					}

					//Mark the task as completed
					taskEntity.setStatus(TaskStatus.COMPLETED);
					taskEntity.setEndTime(Calendar.getInstance().getTime());
					
					isActionPerformed = true; //Fire a task completed event
				}
			}
			// The entity is written even when nothing was merged.
			TaskStorageManager.getInstance().updateTaskEntity(taskEntity, connection);
		} catch (SQLException e) {
			throw new BaseTeamsException(ErrorCode.JOBS.TASK_UPDATE_FAILED, "Updating task data is failed", e);			
		} catch (NamingException e) {
			throw new BaseTeamsException(ErrorCode.JOBS.TASK_UPDATE_FAILED, "Updating task data is failed", e);			
		} finally {
			// The connection is closed before the naming context, and close failures are only
			// logged so they cannot replace the result or an earlier exception.
			if(connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if(context != null) {
				try {
					context.close();
				} catch (NamingException e) {					
					log.error(e);
				}
			}
		}
		
		//Send a TASK_COMPLETED or UPDATED event
		
		Event teamsEvent = null;
		
		// The initial capacity of six covers the five fixed entries plus either completed-by or
		// updated-by; a due date adds a seventh.
		List<NameValue> dataList = new ArrayList<NameValue>(6);
		
		dataList.add(new NameValue("JOB_INSTANCE_ID", taskEntity.getJobInstanceId().toString()));
		dataList.add(new NameValue("Task Id", taskEntity.getId().longValue()));
		dataList.add(new NameValue("Task Name", taskEntity.getName()));
		dataList.add(new NameValue("Task Priority", taskEntity.getPriority().name()));
		dataList.add(new NameValue("Task Initiated By", taskEntity.getInitiatorUserId().asString()));
		
		if(isActionPerformed) {
			 teamsEvent = new Event(EventConstants.EventContextType.INFO, 8, EventConstants.TASK_COMPLETED_EVENT_ID);
			 teamsEvent.setMessage("Task is completed successfully.");
			 // The actor is named by login name here, whereas TaskUtils.sendTaskEvent uses a user
			 // identifier string.
			 dataList.add(new NameValue("Task Completed By", session.getLoginName()));
		} else {
			 teamsEvent = new Event(EventConstants.EventContextType.INFO, 8, EventConstants.TASK_UPDATED_EVENT_ID);
			 teamsEvent.setMessage("Task is updated successfully.");			
			 dataList.add(new NameValue("Task Updated By", session.getLoginName()));
		}

		teamsEvent.setObjectData(taskEntity.getJobInstanceId().toString(), taskEntity.getJobInstanceId().toString(), "TASK");
		
		if(taskEntity.getDueDate() != null){
			String systemFormat = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
			SimpleDateFormat sdf = new SimpleDateFormat(systemFormat);
			String taskDueDate = sdf.format(taskEntity.getDueDate());
			dataList.add(new NameValue("Task Due Date", taskDueDate));
		}
		teamsEvent.setData(dataList);
		
		// Send an event
		EventPublisher.sendTeamsEvent(teamsEvent, true, session);

		task = new Task();
		
		task.setId(taskEntity.getId());
		task.setName(taskEntity.getName());
		task.setJobName(taskEntity.getJobName());
		task.setJobType(taskEntity.getJobType());
		task.setCreateTime(taskEntity.getCreateTime());
		task.setDueDate(taskEntity.getDueDate());
		task.setStartTime(taskEntity.getStartTime());
		task.setEndTime(taskEntity.getEndTime());
		task.setPriority(taskEntity.getPriority());
		task.setStatus(taskEntity.getStatus());
		// The returned data is the merged stored data, not the submitted changes.
		task.setTaskData(existingTaskData);
		task.setInitiatorUserId(taskEntity.getInitiatorUserId());

		TaskResult<Task> taskResult = new TaskResult<Task>();
		taskResult.setResultObject(task);
		log.trace("<<executeTask()");
		return taskResult;
	}
	
	
	
	/**
	 * For each submitted field, finds stored fields whose id matches ignoring case and copies the
	 * submitted value. The value is cast to the type the stored field's setter takes, so it must
	 * already be of that type, for example a Double for a numeric field. Submitted fields with no
	 * match are ignored, and stored fields not submitted keep their values. Nothing happens when
	 * either form is null.
	 */
	private void mergeTaskData(TaskData existingTaskData, TaskData updatedTaskData) {
		log.trace(">>mergeTaskData()");
		
		if(updatedTaskData.getTaskForm() != null && existingTaskData.getTaskForm() != null) {
			List<FormField> updatedFormFields = updatedTaskData.getTaskForm().getFormFields();
			List<FormField> existingFormFields = existingTaskData.getTaskForm().getFormFields();
			
			// If either field list is null, no values are copied, but the user action below still
			// is.
			if(updatedFormFields != null  && existingFormFields != null) {
				for(FormField updatedFormField : updatedFormFields) {
					for(FormField existingFormField : existingFormFields) {
						if(existingFormField.getId().equalsIgnoreCase(updatedFormField.getId())) {
							
							if(existingFormField instanceof TextFormField) {
								((TextFormField)existingFormField).setValue((String)updatedFormField.getValue());
							} else if(existingFormField instanceof CheckBoxFormField) {
								((CheckBoxFormField)existingFormField).setValue((List)updatedFormField.getValue());
							} else if(existingFormField instanceof RadioButtonFormField) {
								((RadioButtonFormField)existingFormField).setValue(updatedFormField.getValue());
							}else if(existingFormField instanceof ComboFormField) {
								((ComboFormField)existingFormField).setValue(updatedFormField.getValue());
							} else if(existingFormField instanceof NumericTextFormField) {
								((NumericTextFormField)existingFormField).setValue((Double)updatedFormField.getValue());
							} else if(existingFormField instanceof ListFormField) {
								((ListFormField)existingFormField).setValue((List)updatedFormField.getValue());
							} else if(existingFormField instanceof DateFormField) {
								((DateFormField)existingFormField).setValue((Date)updatedFormField.getValue());
							}
						}
					}
				}
			}
			// The action is copied even when null, which clears any stored action.
			existingTaskData.getTaskForm().setUserAction(updatedTaskData.getTaskForm().getUserAction());
		}
		log.trace("<<mergeTaskData()");
	}

}
