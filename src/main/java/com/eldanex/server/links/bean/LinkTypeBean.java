/*
 * Exposes creating, updating, deleting and listing link types as a stateless, clustered session
 * bean with local and remote views. Each method wraps one task and runs it through the inherited
 * executeTask with the caller's session. An unsuccessful result becomes a BaseTeamsException with
 * the default message key, so callers see either success or an exception, never a failed result.
 */
package com.eldanex.server.links.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.links.interfaces.LinkTypeService;
import com.eldanex.links.interfaces.LinkTypeServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.task.DeleteLinkTypeTask;
import com.eldanex.server.links.task.RetrieveLinkTypesTask;
import com.eldanex.server.links.task.SaveNewLinkTypeTask;
import com.eldanex.server.links.task.UpdateLinkTypeTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local(LinkTypeServiceLocal.class)
@Remote(LinkTypeService.class)
@Resources({
	// Binds the bean's environment names for the database, the XA JMS connection factory and the
	// event destination to the server's JNDI names.
	@Resource(name="jdbc/teamsdb",type=DataSource.class,mappedName="java:/jdbc/teamsdb"),
	@Resource(name="jms/eldanex/XAConnectionFactory",type=ConnectionFactory.class,mappedName="java:/JmsXA"),
	@Resource(name="jms/eldanex/EventDest",type=Destination.class,mappedName="java:global/jms/TEAMS/events"),
})

@Clustered
public class LinkTypeBean extends TeamsSessionBean
{	
	private static final Log log = LogFactory.getLog(LinkTypeBean.class);
	
	
	public void saveNewLinkType(LinkType linkType, SecuritySession session)
	throws BaseTeamsException
	{
		log.trace(">>saveNewLinkType()");
		SaveNewLinkTypeTask task = new SaveNewLinkTypeTask(linkType);
		// The save and update results carry no value here, so only the success flag is checked.
		if(!super.executeTask(task, session).isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.default","Unable to save link type");
		}		
		log.trace("<<saveNewLinkType()");
	}
	
	
	public void updateLinkType(LinkType linkType, SecuritySession session) 
	throws BaseTeamsException
	{
		log.trace(">>updateLinkType()");
		UpdateLinkTypeTask task = new UpdateLinkTypeTask(linkType);
		if(!super.executeTask(task, session).isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.default","Unable to save link type");
		}		
		log.trace("<<updateLinkType()");
	}

	
	
	public void deleteLinkTypeById(TeamsIdentifier linkTypeId,SecuritySession session)
	throws BaseTeamsException
	{
		log.trace(">>deleteLinkTypeById()");
		// Delete needs only the identifier, not a full LinkType.
		DeleteLinkTypeTask task = new DeleteLinkTypeTask(linkTypeId);			
		if(!super.executeTask(task, session).isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.default","Unable to save link type");
		}		
		log.trace("<<deleteLinkTypeById()");
	}
	
	public LinkType[] retrieveLinkTypes(SecuritySession session)
	throws BaseTeamsException
	{
		log.trace(">>retrieveLinkTypes()");
		RetrieveLinkTypesTask task 	= new RetrieveLinkTypesTask();
		// Unlike the write methods, this read passes a read-only task request built by the base
		// class.
		TaskResult result 			= super.executeTask(task, super.buildReadOnlyTaskRequest(), session);
		
		if(!result.isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.default","Unable to retrieve link types");
		}		
		
		log.trace("<<retrieveLinkTypes()");
		// The untyped result object is cast to LinkType[], so a result object of any other type
		// would throw ClassCastException here.
		return (LinkType[])result.getResultObject();
	}


	
}
