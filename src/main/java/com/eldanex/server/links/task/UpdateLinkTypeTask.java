package com.eldanex.server.links.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.LinkType;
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
 * Updates an existing link type on the system. 
 * 
 */
public final class UpdateLinkTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(UpdateLinkTypeTask.class);

	private LinkType _linkType = null;
		
	/**
	 * Creates a new task for updating the given link type.
	 * 
	 * @param linkType Must not be null. Must already exist in the system.
	 * An existing id must be present on it.
	 */
	public UpdateLinkTypeTask(LinkType linkType)
	{
		_linkType = linkType;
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
    		(LinkTypeEntity)linkTypeIdMap.getAssociatedObjectForTeamsId(_linkType.getId());
    	
    	//MAKE SURE WE FOUND AN ENTITY FOR THE GIVEN ID
    	if(linkTypeEntity == null)
    	{
    		//TODO: NEED TO PUT A REAL MESSAGE ID AND VALUES HERE
    		throw new BaseTeamsException("ComponentMsg327685", "Invalid link type: " + _linkType.getId());
    	}
    	
    	//UPDATE THE ENTITY
    	linkTypeEntity.setLinkType(_linkType);
    	storageManager.updateLinkTypeEntity(linkTypeEntity, request.getStorageContext());
    	
    	//RECORD THE EVENT
    	Event event = new Event(EventConstants.EventContextType.WORKFLOW,
    							8, 
    							WorkflowEvents.EDIT_LINKTYPE_WF);
    	
    	event.setObjectData(_linkType.getId().asString(), 
    						_linkType.getName(),  
    						"LINK");
    	
    	if(_linkType.getDescription() != null)
    	{
    		event.setData(new NameValue[] 
               				{new NameValue("Description", _linkType.getDescription())});
    	}
    	
    	if(log.isDebugEnabled())
    	{
    		log.debug("Posting event " + event);
    	}
    	EventPublisher.sendTeamsEvent(event, true, session);
    	
		log.trace("<<executeTask()");
		
    	return (new TaskResult());
   	}

}
