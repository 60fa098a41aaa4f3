package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTaskAssigneeData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes assignees from several tasks and returns one result for each input entry, in input
 * order.
 */
public class RemoveAssigneesFromTasksTask extends ReviewJobBaseTask<List<ReviewJobResult>> {
	private static final Log log = LogFactory.getLog(RemoveAssigneesFromTasksTask.class);
	List<ReviewJobTaskAssigneeData> _taskAssigneeDataList;
	
	/**
	 * Constructor 
	 * @param assigneeDataList Input List, with data about each Task & a list of corresponding Assignee IDs
	 */
	public RemoveAssigneesFromTasksTask(List<ReviewJobTaskAssigneeData> assigneeDataList) {
		_taskAssigneeDataList = assigneeDataList;
	}
	

	/**
	 * @param request
	 * @param session
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// An empty or null list is rejected before execution.
		super.assertListNotEmpty("taskAssigneeDataList", _taskAssigneeDataList);
	}

	
	
	/**
	 * Look through each ReviewJobTaskAssigneeData objects in the input list, and call RemoveTaskAssigneeListFromTaskTask 
	 * to reflect in each Task, the state of the assignee list
	 * 
	 * @param request
	 * @param session
	 * @return The List of ReviewJobResults, one per ReviewJobTaskAssigneeData entry
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<List<ReviewJobResult>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>>executeTask");
		TaskResult<List<ReviewJobResult>> result = new TaskResult<List<ReviewJobResult>>();
		
		List<ReviewJobResult> resultList = new ArrayList<ReviewJobResult>();
		
		for (ReviewJobTaskAssigneeData taskAssignees: _taskAssigneeDataList) {

			TaskResult<ReviewJobResult> eachResult = new TaskResult<ReviewJobResult>();
			RemoveTaskAssigneeListFromTaskTask removeAssigneeTask = new RemoveTaskAssigneeListFromTaskTask(taskAssignees.getRvJobTaskId(), taskAssignees.getAssigneeIdsList());
			
			// A failure on one task stops the loop; removals already done on earlier tasks are not
			// rolled back.
			eachResult = removeAssigneeTask.execute(request, session);
			ReviewJobResult tempRJResult = eachResult.getResultObject();
			// The task id is stamped on the result so callers can match each result to its input
			// entry.
			tempRJResult.setReviewJobTaskId(taskAssignees.getRvJobTaskId());
			resultList.add(eachResult.getResultObject());
		}

		result.setResultObject(resultList);
		log.trace("<<<executeTask");
		return result;
	}
	
}
