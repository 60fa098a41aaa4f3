/*
 * Persists a new link type and publishes a workflow event recording its creation. executeTask
 * passes the LinkType to LinkTypeEntityStorageManager.createLinkTypeEntity. That method saves and
 * flushes the entity through the request's Hibernate session, then clears the link type map cache
 * both locally and by broadcast. The event is built and sent only after that call returns, so a
 * storage failure surfaces as BaseTeamsException and no event is posted.
 */
package com.eldanex.server.links.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Saves a new LinkType.
 */
public final class SaveNewLinkTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(SaveNewLinkTypeTask.class);

	/**
	 * Set once by the constructor and read only by executeTask.
	 */
	private LinkType _linkType = null;
		
	/**
	 * Creates a new task for saving the given link type.
	 * 
	 * @param linkType Must not be null. Must not already exist in the system.
	 */
	public SaveNewLinkTypeTask(LinkType linkType)
	{
		_linkType = linkType;
	}
	
	
	/**
	 * Performs no checks on the request or the link type.
	 */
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
    	
    	//SAVE THE NEW LINK TYPE

		if(_linkType.getId() == null)
		{
			//TODO: GENERATE AN ID
			log.debug("Link type id is null, generating a new one...");
		}
	
		// Throws if the save fails, so the code below runs only after the entity was flushed and
		// the cache entry removed.
		LinkTypeEntityStorageManager.getInstance().createLinkTypeEntity(_linkType, 
									request.getStorageContext());
	
		log.debug("Link type created. Posting event...");	
		
		//POST EVENT FOR CREATION
		Event event = new Event(EventConstants.EventContextType.WORKFLOW,
    							4, 
    							WorkflowEvents.CREATE_LINKTYPE_WF	);
		
		event.setObjectData(_linkType.getId().asString(), 
							_linkType.getName(),  
							"LINK");
		
		// The description is attached as a single name/value pair only when it is present;
		// otherwise the event carries only the object data.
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
