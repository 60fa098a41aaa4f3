/*
 * Deletes one cascading metadata table, working through the request's storage context. It refuses
 * the table if its name is among the table names used by cascading groups. Otherwise, in order, it
 * deletes the table's stored cascading elements, drops the table and removes its cascading
 * inclusion record. Validation only requires the table name to be non-null.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes a cascading metadata database table. A table cannot be deleted if it
 * is associated with a Cascading Group.
 */
public class DeleteCascadingDatabaseTableTask extends TeamsTask
{

	private static final Log log = LogFactory
			.getLog(DeleteCascadingDatabaseTableTask.class);

	private String table;

	public DeleteCascadingDatabaseTableTask(String table)
	{

		this.table = table;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{

		super.assertParameterNotNull("Table name ", table);

	}

	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>DeleteCascadingDatabaseTableTask");
		List<String> tableNames = CascadingGroupEntityStorageManager
				.getInstance().retriveCascadingGroupDomainTableNames(
						request.getStorageContext());
		// List.contains uses String.equals, so the check matches only a name identical in case and
		// spelling to the stored group table name.
		if (tableNames.contains(table))
		{
			throw new BaseTeamsException(
					"message.error.metadata.cannot-delete-cascading-table",
					"Table is associated with a cascading group. Cannot delete this table");
		}

		// The table's elements are loaded and deleted before the table itself is dropped, so they
		// are removed while the table still exists.
		List<CascadingTableElementEntity> elements = CascadingGroupEntityStorageManager
				.getInstance().retriveCascadingElements(table,
						request.getStorageContext());

		CascadingGroupEntityStorageManager.getInstance().deleteCascadingElements(
				elements, request.getStorageContext());

		// Unlike the surrounding calls, this drop is given only the table name and no storage
		// context.
		DatabaseTableUtil.dropDatabaseTable(table);

		MetadataAdminStorageManager.getInstance().removeCascadingInclusionRecord(
				table, request.getStorageContext());

		log.trace("<<<DeleteCascadingDatabaseTableTask");
		return new TaskResult();
	}

}
