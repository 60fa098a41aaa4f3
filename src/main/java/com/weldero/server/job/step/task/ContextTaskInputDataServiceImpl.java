/*
 * Builds TaskInputData where each constructor setting is either a literal value or a "{key}"
 * reference into the job context, resolved by getDataFromContext at build time. Because resolution
 * happens on each call, the result reflects whatever the context holds when buildTaskInputData
 * runs. Each resolved value is then converted according to its runtime type, so one setting can
 * arrive as a Date, a day offset, a list, a Long or an enum.
 */
package com.weldero.server.job.step.task;

import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.TaskInputData;
import com.weldero.job.task.TaskPriority;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContextTaskInputDataServiceImpl implements TaskInputDataService {
	
	private static final Log log = LogFactory.getLog(ContextTaskInputDataServiceImpl.class);
	
	private String taskName;
	private String priority;
	private String dueDate;
	private String userIds;
	private String userGroupId;
	private JobContext jobContext;
	
	
	public ContextTaskInputDataServiceImpl(String name, String priority, String dueDate, String userIds, String userGroupId, JobContext jobContext) {
		this.taskName = name;
		this.priority = priority;
		this.dueDate = dueDate;
		this.userIds = userIds;
		this.userGroupId = userGroupId;
		this.jobContext = jobContext;
	}
	
	public TaskInputData buildTaskInputData() {	
		
		if(log.isTraceEnabled())
			log.trace(">>buildTaskInputData()");
		
		TaskInputData taskInputData = new TaskInputData();		
		// The task name is cast to String, so a context entry of another type raises
		// ClassCastException.
		String taskNameValue = (String) getDataFromContext(taskName);
		Object priorityObject = getDataFromContext(priority);
		Object userIdsValue = getDataFromContext(userIds);
		Object userGroupIdObject = getDataFromContext(userGroupId);
		Object dueDateObject = getDataFromContext(dueDate); 
		
		//Set the Task Name
		taskInputData.setTaskName(taskNameValue);
		
		//Set the Task DueDate
		Date dueDateValue = null;
		// A Date is used as is; anything else is read as a day offset from now, and a null value
		// leaves the due date unset.
		if(dueDateObject instanceof Date) {
			dueDateValue = (Date) dueDateObject;
		} else if(dueDateObject != null) {			
			dueDateValue = DateUtils.addDays(Calendar.getInstance().getTime(), Integer.parseInt(dueDateObject.toString()));			
		}
		taskInputData.setDueDate(dueDateValue);
		
		//Set the UserIds
		if(userIdsValue != null) {
			// A wrapped list of user ids is joined with commas, e.g. [5, 7, 9] becomes "5,7,9"
			// once the trailing comma is removed; an empty list leaves user ids unset.
			if(userIdsValue instanceof ListContextWrapper) {
				@SuppressWarnings("unchecked")
				ListContextWrapper<Object> listContextWrapper = (ListContextWrapper) userIdsValue;				
				if(listContextWrapper.getListData() != null) {
					StringBuffer userIdsString = new StringBuffer();
					for(Object userId : listContextWrapper.getListData()) {
						userIdsString.append(userId.toString() + ",");
					}
					if(userIdsString.length() > 0) {
						userIdsString.deleteCharAt(userIdsString.length()-1);
						taskInputData.setUserIds(userIdsString.toString());
					}
				}
			} else {
				taskInputData.setUserIds(userIdsValue.toString());			
			}
		}
				
		//Set the User Group
		if(userGroupIdObject != null) {
			// A Long is used directly and a String is parsed; any other type, such as Integer,
			// leaves the group id unset.
			if(userGroupIdObject instanceof Long) {
				taskInputData.setUserGroupId((Long) userGroupIdObject);
			} else if(userGroupIdObject instanceof String) {
				taskInputData.setUserGroupId(Long.parseLong(userGroupIdObject.toString()));
			}
		}
		
		//Set the Task Priority
		if(priorityObject != null) {
			// A TaskPriority object is taken as is; a String is matched case-insensitively against
			// the enum names, and anything unmatched leaves priority unset.
			if(priorityObject instanceof TaskPriority) {
				taskInputData.setPriority((TaskPriority) priorityObject);
			} else if(priorityObject instanceof String) {
				String priorityValue = priorityObject.toString();
				if(TaskPriority.HIGH.toString().equalsIgnoreCase(priorityValue)) {
					taskInputData.setPriority(TaskPriority.HIGH);
				} else if(TaskPriority.MEDIUM.toString().equalsIgnoreCase(priorityValue)) {
					taskInputData.setPriority(TaskPriority.MEDIUM);
				} else if(TaskPriority.LOW.toString().equalsIgnoreCase(priorityValue)) {
					taskInputData.setPriority(TaskPriority.LOW);
				}
			}
		} 
		
		if(log.isTraceEnabled())
			log.trace("<<buildTaskInputData()");
		
		return taskInputData;
	}

	/**
	 * Only a String wrapped in braces is treated as a key: "{priority}" returns the context entry
	 * for priority (null if absent), while "HIGH" or any non-String is returned unchanged, and
	 * null yields null.
	 */
	public Object getDataFromContext(Object keyOrValue) {
		Object value = keyOrValue;
		if(keyOrValue != null && keyOrValue instanceof String) {
			String keyOrValueString = keyOrValue.toString();
			if(keyOrValueString.startsWith("{") && keyOrValueString.endsWith("}")) {
				String key = keyOrValueString.substring(1,  keyOrValueString.length()-1);
				value = jobContext.getData().get(key);
			}
		}
		return value;
	}
	
	
}
