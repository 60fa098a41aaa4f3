package com.eldanex.server.links.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkTypeEntity;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Deletes the given link type from the system.
 */
public final class DeleteLinkTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(DeleteLinkTypeTask.class);

	private TeamsIdentifier _linkTypeId = null;
		
	/**
	 * Creates a new task for deleting the link type with the given id.
	 * 
	 * @param linkTypeId Must correspond to an existing link type object. 
	 */
	public DeleteLinkTypeTask(TeamsIdentifier linkTypeId)
	{
		_linkTypeId = linkTypeId;
	}
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
    											SecuritySession session)
    												throws BaseTeamsException
   {
		
	}
	
      
    protected Object validateUserCanExecuteTask(SecuritySession session)
    {
    	//TODO: STUB
    	return null;
    }
    
      
	@Override
	protected TaskResult executeTask(TaskRequest request,
            						SecuritySession session)
                						throws BaseTeamsException
   	{
    	log.trace(">>executeTask()");
    	
    	//RETRIEVE THE LINK TYPE ENTITY FOR THE GIVEN ID
    	LinkTypeEntityStorageManager storageManager = 
    		LinkTypeEntityStorageManager.getInstance();
    	
    	TeamsIdMap linkTypeIdMap = 
    		storageManager.retrieveLinkTypeIdToLinkTypeEntityMap(request.getStorageContext());
    	
    	LinkTypeEntity linkTypeEntity = 
    		(LinkTypeEntity)linkTypeIdMap.getAssociatedObjectForTeamsId(_linkTypeId);
    	
    	//MAKE SURE WE FOUND AN ENTITY FOR THE GIVEN ID
    	if(linkTypeEntity == null)
    	{
    		//TODO: NEED TO PUT A REAL MESSAGE ID AND VALUES HERE
    		throw new BaseTeamsException("ComponentMsg327685", "Invalid link type: " + _linkTypeId);
    	}
    	
    	//DELETE THE ENTITY
    	storageManager.deleteLinkTypeEntity(linkTypeEntity, request.getStorageContext());
    	
    	//RECORD THE EVENT
    	Event event = new Event(EventConstants.EventContextType.WORKFLOW, 
    							3, 
    							WorkflowEvents.DELETE_LINKTYPE_WF);
    	
    	event.setObjectData(_linkTypeId.asString(),	//ObjId 
    						"",							//ObjName,  
    						"LINK");					//Associated ObjType
    	
    	if(log.isDebugEnabled())
    	{
    		log.debug("Posting event " + event);
    	}
    	EventPublisher.sendTeamsEvent(event, true, session);
    	
    	log.trace("<<executeTask()");
    	return (new TaskResult());
   	}

}
