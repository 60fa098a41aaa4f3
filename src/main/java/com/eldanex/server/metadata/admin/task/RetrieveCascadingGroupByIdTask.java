/*
 * Returns one cascading group by id, preferring the work-in-progress file and otherwise asking
 * MetadataServices. Unless forceLoadFromDB is set, RetrieveCascadingGroupByIdWIPTask runs first,
 * and any non-null TaskResult it gives replaces the one built here. The service lookup runs only
 * when that task is skipped or gives null.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingGroupByIdTask extends TeamsTask<CascadingGroup> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByIdTask.class);

	private TeamsIdentifier _groupId = null;	
	private boolean _forceLoadFromDB = false;

	public RetrieveCascadingGroupByIdTask(TeamsIdentifier groupId, boolean forceLoadFromDB) {
		_groupId = groupId;
		_forceLoadFromDB = forceLoadFromDB;
	}

	/**
	 * This constructor leaves _forceLoadFromDB false, so the work-in-progress file is tried first.
	 */
	public RetrieveCascadingGroupByIdTask(TeamsIdentifier groupId) {
		_groupId = groupId;
	}


	@Override
	protected TaskResult<CascadingGroup> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		// Created up front so the database branch can fill it; it is dropped when the
		// work-in-progress task supplies its own result.
		TaskResult<CascadingGroup> result= new TaskResult<CascadingGroup>();
		boolean loadedWip = false;
		CascadingGroup group = null;
		if (!_forceLoadFromDB)
		{
			RetrieveCascadingGroupByIdWIPTask wipTask = new RetrieveCascadingGroupByIdWIPTask(_groupId);
			TaskResult<CascadingGroup> wipTaskResult = wipTask.execute(request, session);
			// A non-null result is used even when it holds no group, for example when the file
			// exists but lacks this id; the database is then not consulted.
			if (wipTaskResult != null)
			{
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		log.debug("RetrieveCascadingGroupByIdTask..." + "_groupId " + _groupId + " _forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);
		
		if (!loadedWip)
		{
			group = MetadataServices.getInstance().retrieveCascadingGroupById(_groupId, true, true, session);
			result.setResultObject(group);				
		}

		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

}
