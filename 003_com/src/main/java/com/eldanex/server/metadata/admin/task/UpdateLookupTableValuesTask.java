/*
 * Task that applies the values carried by a supplied lookup table to the stored table of the same
 * name. executeTask picks the custom-format or standard path, loads the stored table through
 * MetadataAdminStorageManager, and fails if it is absent. Otherwise it hands both tables to
 * DatabaseTableUtil on the request's JDBC connection.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLookupTableValuesTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(UpdateLookupTableValuesTask.class);

	/**
	 * Table holding the requested values; only its name and format flag are read here, and the
	 * whole object goes to DatabaseTableUtil.
	 */
	private LookupTable _table = null;

	public UpdateLookupTableValuesTask(LookupTable table) {
		_table = table;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask");

		LookupTable existingTable = null;
		// Custom-format tables need their lookup domain first, because both the lookup by name and
		// the value update take it as an argument.
		if (_table.isCustomFormat()) {
			LookupDomain domain =
			        MetadataAdminStorageManager.getInstance().retrieveLookupDomainForTable(_table.getTableName(), request.getStorageContext().getJDBCConnection());
            existingTable =
            MetadataAdminStorageManager.getInstance().getCustomLookupTableByName(_table.getTableName(),
                    request.getStorageContext(), domain);
			// A missing stored table stops the task before any update is attempted.
			if (existingTable == null) {
				throw new BaseTeamsException("message.error.metadata.admin.table.not.found", "Table " + _table.getTableName() + " does not exist.");
			}
			DatabaseTableUtil.updateCustomLookupTableValues(_table, existingTable, request.getStorageContext().getJDBCConnection(), domain, request, session);
		} else {
			existingTable = MetadataAdminStorageManager.getInstance().getLookupTableByName(_table.getTableName(), request.getStorageContext());
			if (existingTable == null) {
				throw new BaseTeamsException("message.error.metadata.admin.table.not.found", "Table " + _table.getTableName() + " does not exist.");
			}
			DatabaseTableUtil.updateLookupTableValues(_table, existingTable, request.getStorageContext().getJDBCConnection(), request, session);
		}
		
		log.trace("<<<ExecuteTask");
		// The result carries no object; success shows only as a return without an exception.
		return new TaskResult();
	}

}
