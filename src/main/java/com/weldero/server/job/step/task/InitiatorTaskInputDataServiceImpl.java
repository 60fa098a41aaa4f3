/*
 * Builds TaskInputData from the fixed "otmm.task.*" entries of the job context, with no
 * configuration of its own; the context must already hold those entries, typed as expected, when
 * buildTaskInputData is called.
 */
package com.weldero.server.job.step.task;

import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.TaskInputData;
import com.weldero.job.task.TaskPriority;

import java.util.Date;

public class InitiatorTaskInputDataServiceImpl implements TaskInputDataService {

	private JobContext jobContext = null;

	public InitiatorTaskInputDataServiceImpl(JobContext jobContext) {
		this.jobContext = jobContext;
	}
	
	public TaskInputData buildTaskInputData() {
		TaskInputData taskInputData = new TaskInputData();
		
		String taskName = (String)jobContext.getData().get("otmm.task.taskName");
		String priority = (String)jobContext.getData().get("otmm.task.priority");
		Object userIds = jobContext.getData().get("otmm.task.userIds");		
		Object userGroupId = jobContext.getData().get("otmm.task.userGroupId");
		// The due date must already be a Date here; no day offset is accepted as in the other
		// input services, and a different type raises ClassCastException.
		Date dueDate = (Date)jobContext.getData().get("otmm.task.dueDate");  
		
		taskInputData.setDueDate(dueDate);
		taskInputData.setTaskName(taskName);				
		
		if(userGroupId != null) {
			// The group id is parsed from its string form, so either a Long or a numeric String
			// works.
			taskInputData.setUserGroupId(Long.parseLong(userGroupId.toString()));
		}
		
		if(userIds != null) {
			// A wrapped list is joined with commas, e.g. [5, 7] gives "5,7"; any other object is
			// stored through toString.
			if(userIds instanceof ListContextWrapper) {
				@SuppressWarnings("unchecked")
				ListContextWrapper<Object> listContextWrapper = (ListContextWrapper) userIds;				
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
				taskInputData.setUserIds(userIds.toString());			
			}
		}
		
		if(TaskPriority.HIGH.toString().equalsIgnoreCase(priority)) {
			taskInputData.setPriority(TaskPriority.HIGH);
		} else if(TaskPriority.MEDIUM.toString().equalsIgnoreCase(priority)) {
			taskInputData.setPriority(TaskPriority.MEDIUM);
		} else if(TaskPriority.LOW.toString().equalsIgnoreCase(priority)) {
			taskInputData.setPriority(TaskPriority.LOW);
		}		
		
		return taskInputData;
	}
}
