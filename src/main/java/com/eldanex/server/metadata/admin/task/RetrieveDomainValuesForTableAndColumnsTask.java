/*
 * Returns domain values built from one named table, using one column as the join value and another
 * as the display text. The three names are fixed in the constructor. Validation checks each of
 * them before executeTask hands them, with the request's storage context, to the domain value
 * validation storage manager.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveDomainValuesForTableAndColumnsTask extends
		TeamsTask<List<DomainValue>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveDomainValuesForTableAndColumnsTask.class);

	/**
	 * Each of these fields is set only by the constructor, so one task instance always queries the
	 * same table and columns.
	 */
	private String tableName = null;
	private String joinColumnName = null;
	private String displayColumnName = null;

	public RetrieveDomainValuesForTableAndColumnsTask( String tableName,
			String joinColumnName, String displayColumnName )
	{
		this.tableName = tableName;
		this.joinColumnName = joinColumnName;
		this.displayColumnName = displayColumnName;
	}

	@Override
	protected void validateRequestAndParameters( TaskRequest taskRequest,
			SecuritySession session ) throws BaseTeamsException
	{
		// The label given with each check names which argument failed.
		super.assertParameterNotNull( "Table name", this.tableName );
		super.assertParameterNotNull( "Join Column Name", this.joinColumnName );
		super.assertParameterNotNull( "Display Column Name",
				this.displayColumnName );
	}

	@Override
	protected TaskResult<List<DomainValue>> executeTask(
			TaskRequest taskRequest, SecuritySession session )
			throws BaseTeamsException
	{
		log.trace( ">>>RetrieveCascadingDomainTablesTask" );

		// The storage manager does all the work of reading the table and pairing join values with
		// display values.
		List<DomainValue> valuesList = DomainValueValidationStorageManager
				.getInstance().buildDomainValuesForTableAndColumns(
						tableName, joinColumnName, displayColumnName,
						taskRequest.getStorageContext() );
		log.trace( "<<<RetrieveCascadingDomainTablesTask" );
		return MetadataAdminUtils.getInstance().createTaskResult( valuesList );
	}

}
