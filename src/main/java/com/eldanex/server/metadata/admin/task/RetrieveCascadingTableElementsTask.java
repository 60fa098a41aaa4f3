/*
 * Builds a map from the name of each cascading domain table to the cascading elements stored for
 * that table. It first runs RetrieveCascadingDomainTablesTask's executeTask with the same request
 * and session to get the table list. For each table it then asks the cascading group storage
 * manager for that table's element entities in the request's storage context, and keeps only each
 * entity's element. The finished map is wrapped through MetadataAdminUtils.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingTableElementsTask extends
		TeamsTask<Map<String, List<CascadingElement>>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveCascadingTableElementsTask.class);

	/**
	 * Has no checks, so every request goes straight to executeTask.
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest taskRequest,
			SecuritySession session ) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<Map<String, List<CascadingElement>>> executeTask(
			TaskRequest taskRequest, SecuritySession session )
			throws BaseTeamsException
	{
		log.trace( ">>>RetrieveCascadingTableElementsTask" );

		// The helper task is created fresh here and holds no state, so its result depends only on
		// the request and session passed in.
		RetrieveCascadingDomainTablesTask cascadingTableTask = new RetrieveCascadingDomainTablesTask();
		List<DatabaseTable> tableList = cascadingTableTask.executeTask(
				taskRequest, session ).getResultObject();

		// The initial capacity equals the table count, which is the most entries the map can hold.
		Map<String, List<CascadingElement>> map = new HashMap<String, List<CascadingElement>>(
				tableList.size() );
		for ( DatabaseTable table : tableList )
		{
			List<CascadingTableElementEntity> elementEntities = CascadingGroupEntityStorageManager
					.getInstance().retriveCascadingElements(
							table.getTableName(),
							taskRequest.getStorageContext() );
			// A table with no stored elements still gets an entry, and that entry holds an empty
			// list.
			List<CascadingElement> elements = new LinkedList<CascadingElement>();
			for ( CascadingTableElementEntity entity : elementEntities )
			{
				elements.add( entity.getElement() );
			}
			// Tables are keyed by name, so a later table with the same name replaces the earlier
			// one's list.
			map.put( table.getTableName(), elements );
		}
		log.trace( "<<<RetrieveCascadingTableElementsTask" );
		return MetadataAdminUtils.getInstance().createTaskResult( map );
	}

}
