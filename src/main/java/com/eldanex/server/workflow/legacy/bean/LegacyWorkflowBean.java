/*
 * Stateless EJB that exposes legacy workflow lookups through both a local and a remote interface.
 * Each public method wraps its arguments in a matching task object and runs it through the
 * inherited executeTask with the caller's SecuritySession. It then returns that task's result
 * object, typed to the method's return type. Trace log lines bracket each call, and the bean keeps
 * no state between calls beyond its static logger.
 */
package com.eldanex.server.workflow.legacy.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.workflow.legacy.task.LegacyGetAssetProjectsTask;
import com.eldanex.server.workflow.legacy.task.LegacyGetParentProjectsTask;
import com.eldanex.server.workflow.legacy.task.LegacyGetParticipantEntriesTask;
import com.eldanex.server.workflow.legacy.task.LegacyGetWorkflowTemplateListTask;
import com.eldanex.server.workflow.legacy.task.LegacyGetWorkflowTemplateTask;
import com.eldanex.server.workflow.legacy.task.LegacyIsSubscribedTask;
import com.eldanex.workflow.legacy.interfaces.LegacyWorkflowService;
import com.eldanex.workflow.legacy.interfaces.LegacyWorkflowServiceLocal;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.workflow.ParticipantEntry;
import evsara.workflow.ProjectResultSet;

/**
 * Being stateless, any pooled instance may serve any call, so everything a method needs must
 * arrive in its arguments.
 */
@Stateless
@Local(LegacyWorkflowServiceLocal.class)
@Remote(LegacyWorkflowService.class)
@Resources({
	// Maps component environment names to server JNDI entries: the teams database, an XA JMS
	// connection factory and the events destination.
	@Resource(type = javax.sql.DataSource.class, name = "jdbc/teamsdb",
		lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory",
		lookup = "java:jboss/jms/JmsXA"),
	@Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest",
		lookup = "java:global/jms/TEAMS/events")
})
public class LegacyWorkflowBean extends TeamsSessionBean
{
	private static final Log log = LogFactory.getLog(LegacyWorkflowBean.class);
	
	// Runs the template task for the given name and returns the template content as raw bytes; a
	// task failure propagates as BaseTeamsException.
	public byte[] getWorkflowTemplate(String templateName, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>getWorkflowTemplate()");
		LegacyGetWorkflowTemplateTask task = new LegacyGetWorkflowTemplateTask(templateName);
		byte[] bytes = super.executeTask(task, session).getResultObject();
		log.trace("<<getWorkflowTemplate()");
		return bytes;
	}
	
	// Takes no arguments besides the session; the task alone decides which template names are
	// listed.
	public String [] getWorkflowTemplateList(SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>getWorkflowTemplate()");
		LegacyGetWorkflowTemplateListTask task = new LegacyGetWorkflowTemplateListTask();
		String [] ret = super.executeTask(task, session).getResultObject();
		log.trace("<<getWorkflowTemplate()");
		return ret;
	}
	
	// Returns the participant entries the task finds for the given topic id.
	public ParticipantEntry[] getParticipantEntries(String topicId, SecuritySession session) 
		throws BaseTeamsException 
	{
		log.trace(">>getParticipantEntries()");
		LegacyGetParticipantEntriesTask task = new LegacyGetParticipantEntriesTask(topicId);
		ParticipantEntry [] entries = super.executeTask(task, session).getResultObject();
		log.trace("<<getParticipantEntries()");
		return entries;
	}
	
	public ProjectResultSet getParentProjects(String projectId, SecuritySession session) throws BaseTeamsException
	{
 		log.trace(">>getParentProjects()");
 		LegacyGetParentProjectsTask task = new LegacyGetParentProjectsTask(projectId);
 		ProjectResultSet rs = super.executeTask(task, session).getResultObject();
 		log.trace("<<getParentProjects()");
 		return rs;
	}
	
	// Same pattern as getParentProjects, but the task is keyed by an asset id.
	public ProjectResultSet getAssetProjects(String assetId, SecuritySession session) throws BaseTeamsException
	{
 		log.trace(">>getParentProjects()");
 		LegacyGetAssetProjectsTask task = new LegacyGetAssetProjectsTask(assetId);
 		ProjectResultSet rs = super.executeTask(task, session).getResultObject();
 		log.trace("<<getParentProjects()");
 		return rs;
	}
	
	// The task yields a Boolean, which is unboxed into the primitive result.
	public boolean isSubscribed(String participantId, String assetId, SecuritySession session) throws BaseTeamsException
	{
 		log.trace(">>isSubscribed()");
 		LegacyIsSubscribedTask task = new LegacyIsSubscribedTask(participantId, assetId);
 		Boolean ret = super.executeTask(task, session).getResultObject();
 		log.trace("<<isSubscribed()");
 		return ret.booleanValue();
	}
}
