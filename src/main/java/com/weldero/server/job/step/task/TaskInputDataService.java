package com.weldero.server.job.step.task;

import com.weldero.job.task.TaskInputData;

/**
 * This interface will be implemented by developer for setting input data into a ManualIntervention.
 * @see TaskInputData
 */
public interface TaskInputDataService {
	
	/**
	 * Called with no arguments, so all input must come from the implementation itself.
	 */
	public TaskInputData buildTaskInputData();
	
}
