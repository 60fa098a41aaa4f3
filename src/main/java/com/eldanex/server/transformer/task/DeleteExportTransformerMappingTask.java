/*
 * Server task that removes export transformer mappings for a list of
 * ContentTypeTransformerDetails. executeTask passes the list and the request's storage context to
 * TransformerMappingStorageManager.deleteExportTransfomerMapping. It returns a TaskResult carrying
 * only result code 0 and sends no cache-clear broadcast.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerMappingStorageManager;
import com.eldanex.transformer.ContentTypeTransformerDetails;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TeamsTask is used raw, so the result type is unchecked; the annotation silences the raw-type
 * warnings.
 */
@SuppressWarnings("rawtypes")
public class DeleteExportTransformerMappingTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(DeleteExportTransformerMappingTask.class);
	private List<ContentTypeTransformerDetails> _contentTypeTransDetailsList = null;
	
	/**
	 * Instantiates a new DeleteExport Transformer mapping task.
	 *
	 * @param contentTypeTransDetailsList the list of content type and export Transformer identifier.
	 */
	public DeleteExportTransformerMappingTask(List<ContentTypeTransformerDetails> contentTypeTransDetailsList) {
		
		_contentTypeTransDetailsList = contentTypeTransDetailsList;
	}

	/**
	 * Left empty, so no parameter check is made; a null or empty list reaches the storage manager
	 * as given.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>DeleteExportTransformerTask");

		TransformerMappingStorageManager.getInstance().deleteExportTransfomerMapping(_contentTypeTransDetailsList,
				request.getStorageContext());

		// Built only after the delete call returns; an exception from that call propagates, and no
		// result is created.
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<DeleteExportTransformerTask");

		return taskResult;
	}
}
