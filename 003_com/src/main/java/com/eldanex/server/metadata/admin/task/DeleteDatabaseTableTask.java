package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to delete an existing metadata table or lookup domain table and remove
 * its inclusion table record. A table cannot be deleted if it is used by a
 * Metadata Field or a Lookup Domain.
 * 
 * 
 */
public class DeleteDatabaseTableTask extends TeamsTask
{
	private static final Log log = LogFactory
			.getLog(DeleteDatabaseTableTask.class);

	private String _table;
	private boolean _isMetadataTable;

	public DeleteDatabaseTableTask(String table, boolean isMetadataTable)
	{
		_table = table;
		_isMetadataTable = isMetadataTable;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{	
		// no parameters to validate
	}

	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");

		// The starting values are placeholders. Both branches below replace the task and the
		// message.
		boolean dropTable = true;
		ValidateTableDeletionTask task = null;
		String message = "Cannot delete this table.";

		// Check if the table is a metadata table or a lookup table
		if (_isMetadataTable)
		{
			// validates the metadata table before deletion
			task = new ValidateTableDeletionTask("METADATA_TABLE", _table);
			message = "This table is used by Metadata Fields. "
					+ "Cannot delete this table.";
		}
		else
		{
			// validates the lookup table before deletion
			task = new ValidateTableDeletionTask("LOOKUP_DOMAIN_TABLE", _table);
			message = "This table is used by Lookup Domains. "
					+ "Cannot delete this table.";
		}
		// The validation task must return a Boolean result. A null result here would throw a
		// NullPointerException.
		dropTable = ((Boolean) task.execute(request, session).getResultObject())
				.booleanValue();
		// The lookup column cache is reinitialized before the drop, so it is reloaded while the
		// table still exists.
		if (dropTable)
		{
			// reinitialize the lookup domain table column attributes cache
			MetadataAdminStorageManager.getInstance()
					.initializeLookupDomainTableColumnAttributesCache(
							request.getStorageContext());
			// delete the metadata or lookup domain table from the database
			DatabaseTableUtil.dropDatabaseTable(_table);
			
			// now remove the table record from the matching inclusion table
			if (_isMetadataTable)
			{
				MetadataAdminStorageManager.getInstance()
						.removeMetadataInclusionRecord(_table,
								request.getStorageContext());
			}
			else
			{
				MetadataAdminStorageManager.getInstance()
						.removeLookupInclusionRecord(_table,
								request.getStorageContext());
			}
			
			generateTassetDTD(request, session);
			log.trace("<<<ExecuteTask");
			return new TaskResult();
		}
		else
		{
			throw new BaseTeamsException(
					"message.error.metadata.admin.table.in.use", message);
		}
	}


	/**
	 * Runs only after a successful execute. It evicts the table from the lookup cache even when
	 * the table was a metadata table.
	 */
	protected void taskSuccessful(TaskResult result, TaskRequest request,
			SecuritySession session)
	{
		MetadataAdminStorageManager.getInstance()
				.deleteExistingLookupDomainTableFromCache(_table);
	}

	private void generateTassetDTD(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException
	{
		GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
		generateDTD.execute(taskRequest, securitySession);
	}
}
