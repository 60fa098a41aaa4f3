/*
 * Runs a transformer instance search: the criteria given to the constructor are checked for null,
 * then passed with the request's storage context and the session to
 * TransformerInstanceStorageManager, whose list becomes the task result unchanged.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTransformerInstanceByCriteriaTask extends TeamsTask<List<TransformerInstance>> {

	private static final Log log =
		LogFactory.getLog(RetrieveTransformerInstanceByCriteriaTask.class);


	public RetrieveTransformerInstanceByCriteriaTask(TransformerInstanceCriteria transformerInstanceCriteria) {

		this.transformerInstanceCriteria=transformerInstanceCriteria;

	}

	/**
	 * Declared after the constructor but still set by it, because field initializers run before
	 * the constructor body, so this null never overwrites the argument.
	 */
	private TransformerInstanceCriteria transformerInstanceCriteria = null;

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	throws BaseTeamsException
	{
		super.assertParameterNotNull("transformerInstanceCriteria", transformerInstanceCriteria);
	}

	protected TaskResult<List<TransformerInstance>> executeTask(TaskRequest request, SecuritySession session)
	throws BaseTeamsException {

		log.debug(">>executeTask()");

		TaskResult<List<TransformerInstance>> taskResult= new TaskResult<List<TransformerInstance>>();

		// This empty list is replaced by the storage manager's return value, so the result is
		// whatever that call gives.
		List<TransformerInstance> result= new ArrayList<TransformerInstance>();


			result= TransformerInstanceStorageManager.getInstance().retrieveTransformerInstanceByCriteria(transformerInstanceCriteria,request.getStorageContext(),session);
			taskResult.setResultObject(result);

		log.debug("<<executeTask()");

		return taskResult;
	}
}
