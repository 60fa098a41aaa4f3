/*
 * Creates a new metadata database table from a DatabaseTable description and records it in the
 * metadata inclusion table. It then regenerates the asset DTD so that the new table appears in it.
 * executeTask does these three steps in a fixed order, using the table passed to the constructor.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create the metadata table and insert a record for the table into the
 * metadata inclusion table.
 * 
 * 
 * 
 */
public class CreateMetadataDatabaseTableTask extends TeamsTask
{
	private static final Log log = LogFactory
			.getLog(CreateMetadataDatabaseTableTask.class);

	/**
	 * Table description given at construction; validateRequestAndParameters does not check it, so
	 * executeTask works with whatever was passed in.
	 */
	private DatabaseTable _table;

	public CreateMetadataDatabaseTableTask(DatabaseTable table)
	{
		_table = table;
	}

	// empty implementation of overridden method
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	}

	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");
		// The physical table is created first, so if this call throws, neither the inclusion
		// record nor the DTD is touched.
		DatabaseTableUtil.createMetadataTable(_table);
		MetadataAdminStorageManager.getInstance().updateMetadataInclusionTable(
				_table, request.getStorageContext());
		generateTassetDTD(request, session);
		log.trace("<<<ExecuteTask");
		return new TaskResult();
	}

	private void generateTassetDTD(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException
	{
		// A fresh task is built on each call because GenerateTassetDtdTask accumulates DTD content
		// in its own instance field. execute runs it with this request's storage context and
		// session, so it reads the table list after the inclusion update.
		GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
		generateDTD.execute(taskRequest, securitySession);
	}

}
