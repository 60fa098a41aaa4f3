/*
 * Builds a TaskForm from the current job context, and may throw BaseTeamsException.
 */
package com.weldero.server.job.step.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.job.task.TaskForm;

public interface UserFormService {
	
	public TaskForm buildForm(JobContext jobContext) throws BaseTeamsException ;
	
}
