/*
 * Returns the cascading lookup tables that the metadata admin storage manager reports as editable.
 * It passes the request's storage context and the caller's security session, and wraps the list
 * through MetadataAdminUtils.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveEditableCascadingDomainTableTask extends
		TeamsTask<List<CascadingLookupTable>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveEditableCascadingDomainTableTask.class);

	/**
	 * Has no checks, so any request reaches executeTask.
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest taskRequest,
			SecuritySession session ) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<List<CascadingLookupTable>> executeTask(
			TaskRequest taskRequest, SecuritySession session )
			throws BaseTeamsException
	{
		log.trace( ">>>RetrieveEditableCascadingDomainTableTask" );

		// The session is passed along with the storage context, so the storage manager can take
		// the caller into account when it builds the list.
		List<CascadingLookupTable> tableList = MetadataAdminStorageManager
				.getInstance().getEditableCascadingDomainTables(
						taskRequest.getStorageContext(), session );
		log.trace( "<<<RetrieveEditableCascadingDomainTableTask" );
		return MetadataAdminUtils.getInstance().createTaskResult( tableList );
	}

}
