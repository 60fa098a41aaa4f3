/*
 * Returns the definition of every link type in the system as a LinkType array. executeTask asks
 * LinkTypeEntityStorageManager for its id-to-entity map, which is served from the cache or, on
 * first use, loaded with a named query and cached. It then unwraps each LinkTypeEntity into the
 * LinkType it holds and returns the array as the task result.
 */
package com.eldanex.server.links.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkTypeEntity;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveLinkTypesTask extends TeamsTask<LinkType[]>
{
	private static final Log log = LogFactory.getLog(RetrieveLinkTypesTask.class);

	/**
	 * Creates a new task for retrieving the definitions of all defined link types
	 * in the system.
	 */
	public RetrieveLinkTypesTask()
	{
		
	}
	
	
	/**
	 * Performs no checks, since the task takes no parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
    											SecuritySession session)
   {
		
	}
	
      
	@Override
	protected TaskResult<LinkType[]> executeTask(TaskRequest request,
            						SecuritySession session)
                						throws BaseTeamsException
   	{
    	log.trace(">>executeTask()");
    	
    	//RETRIEVE THE LINK TYPES
    	
    	TeamsIdMap linkTypeIdMap = 
    		LinkTypeEntityStorageManager.getInstance().retrieveLinkTypeIdToLinkTypeEntityMap(request.getStorageContext());
    	
    	// The array follows whatever order this collection yields, and nothing here sorts it.
    	Collection entityCol = linkTypeIdMap.getAssociatedObjects();
    	
    	LinkTypeEntity[] linkTypeEntities = 
    		(LinkTypeEntity[])entityCol.toArray(new LinkTypeEntity[entityCol.size()]);
    	
    	LinkType[] linkTypes = new LinkType[linkTypeEntities.length];
    	
    	// An empty map gives a zero-length array, not null.
    	for(int i = 0; i < linkTypes.length; i++)
    	{
    		linkTypes[i] = linkTypeEntities[i].getLinkType();
    	}
    	
    	//BUILD AND RETURN THE TASK RESULT
    	
    	TaskResult<LinkType[]> ret = new TaskResult<LinkType[]>();
    	
    	ret.setResultObject(linkTypes);
    	
    	log.trace("<<executeTask()");
    	return (ret);
   	}

}
