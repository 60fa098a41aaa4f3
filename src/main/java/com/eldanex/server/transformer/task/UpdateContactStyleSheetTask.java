/*
 * Task that saves a contact style sheet through the transformer storage manager, using the storage
 * context of the current task request. Validation requires the style sheet given to the
 * constructor to be non-null before execution runs.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.ContactStyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateContactStyleSheetTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(UpdateContactStyleSheetTask.class);

	private ContactStyleSheet styleSheet = null;

	public UpdateContactStyleSheetTask(ContactStyleSheet styleSheet)
	{
		this.styleSheet = styleSheet;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("styleSheet", this.styleSheet);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask");

		TransformerStorageManager.getInstance().updateContactStyleSheet(this.styleSheet, request.getStorageContext());

		log.trace("<<executeTask");
		// Success is signalled by returning normally; the result carries no object.
		return new TaskResult();
	}

}
