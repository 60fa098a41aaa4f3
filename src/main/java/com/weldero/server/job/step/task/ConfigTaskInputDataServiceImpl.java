/*
 * Builds TaskInputData from fixed string settings given to the constructor, converting each to the
 * type the task expects; each buildTaskInputData call computes a fresh due date relative to the
 * moment of the call.
 */
package com.weldero.server.job.step.task;

import com.weldero.job.task.TaskInputData;
import com.weldero.job.task.TaskPriority;

import java.util.Calendar;

import org.apache.commons.lang.time.DateUtils;

public class ConfigTaskInputDataServiceImpl implements TaskInputDataService {
	
	private String name;
	private String priority;
	private String dueDate;
	private String userIds;
	private String userGroupId;
	
	public ConfigTaskInputDataServiceImpl(String name, String priority, String dueDate, String userIds, String userGroupId) {
		this.name = name;
		this.priority = priority;
		this.dueDate = dueDate;
		this.userIds = userIds;
		this.userGroupId = userGroupId;
	}
	
	public TaskInputData buildTaskInputData() {
		TaskInputData taskInputData = new TaskInputData();
		taskInputData.setTaskName(name);
		
		// The priority text is matched case-insensitively against the enum names; an unmatched or
		// null value leaves priority unset.
		if(TaskPriority.HIGH.toString().equalsIgnoreCase(priority)) {
			taskInputData.setPriority(TaskPriority.HIGH);
		} else if(TaskPriority.MEDIUM.toString().equalsIgnoreCase(priority)) {
			taskInputData.setPriority(TaskPriority.MEDIUM);
		} else if(TaskPriority.LOW.toString().equalsIgnoreCase(priority)) {
			taskInputData.setPriority(TaskPriority.LOW);
		}
		
		if(dueDate != null) {
			// dueDate is a whole number of days from now, e.g. "3" at noon Monday gives noon
			// Thursday; non-numeric text throws NumberFormatException.
			taskInputData.setDueDate(DateUtils.addDays(Calendar.getInstance().getTime(), Integer.parseInt(dueDate)));			
		}
		
		taskInputData.setUserIds(userIds);
		
		if(userGroupId != null) {
			taskInputData.setUserGroupId(Long.parseLong(userGroupId));
		}
		
		return taskInputData;
	}
	
}
