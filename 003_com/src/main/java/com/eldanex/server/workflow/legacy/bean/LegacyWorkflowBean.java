/*
 * Serves the legacy workflow remote and local interfaces as a stateless, clustered session bean
 * that keeps no data of its own. Each public method wraps its arguments in a matching task object
 * and hands it, with the caller's SecuritySession, to the inherited executeTask. It then casts the
 * task's result object to the declared return type. All real work therefore happens in the tasks
 * and the base class; the bean itself only traces entry and exit.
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
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

import evsara.workflow.ParticipantEntry;
import evsara.workflow.ProjectResultSet;

/**
 * Remote Workflow Session Bean
*/
@Stateless
@Local( { LegacyWorkflowServiceLocal.class } )
@Remote( { LegacyWorkflowService.class } )
@Resources(
  {
    // These entries bind a JDBC data source, a JMS connection factory and an event destination
    // into this component's environment under the short names given. Each is mapped to a
    // server-wide JNDI name, so code running for this bean can look them up by the short name.
    @Resource( name="jdbc/teamsdb",
               type=DataSource.class,
               mappedName="java:/jdbc/teamsdb" ),
    @Resource( name="jms/eldanex/XAConnectionFactory",
                type=ConnectionFactory.class,
                mappedName="java:/JmsXA" ),
    @Resource( name="jms/eldanex/EventDest",
               type=Destination.class,
               mappedName="TEAMS/events" )
  }
)
@Clustered
public class LegacyWorkflowBean extends TeamsSessionBean
{
    // Static so that every pooled instance of this stateless bean shares one logger.
    private static final Log log = LogFactory.getLog( LegacyWorkflowBean.class );

    public byte[] getWorkflowTemplate( String templateName,
                                       SecuritySession session )
                                       throws BaseTeamsException
    {
        log.trace( ">>getWorkflowTemplate()" );
        LegacyGetWorkflowTemplateTask task =
            new LegacyGetWorkflowTemplateTask( templateName );
        // The cast relies on the template task yielding a byte array; any other result type fails
        // here with a ClassCastException.
        byte[] bytes = ( byte[] ) super.executeTask( task, session ).getResultObject();
        log.trace( "<<getWorkflowTemplate()" );
        return bytes;
    }

    public String[] getWorkflowTemplateList( SecuritySession session )
           throws BaseTeamsException
    {
        log.trace( ">>getWorkflowTemplate()" );
        LegacyGetWorkflowTemplateListTask task =
            new LegacyGetWorkflowTemplateListTask();
        String[] ret = ( String[] ) super.executeTask( task, session ).getResultObject();
        log.trace( "<<getWorkflowTemplate()" );
        return ret;
    }

    public ParticipantEntry[] getParticipantEntries( String topicId,
                                                     SecuritySession session )
                                                     throws BaseTeamsException
    {
        log.trace( ">>getParticipantEntries()" );
        LegacyGetParticipantEntriesTask task =
            new LegacyGetParticipantEntriesTask( topicId );
        ParticipantEntry[] entries = ( ParticipantEntry[] ) super.executeTask( task, session ).getResultObject();
        log.trace( "<<getParticipantEntries()" );
        return entries;
    }

    public ProjectResultSet getParentProjects( String projectId,
                                               SecuritySession session )
                                               throws BaseTeamsException
    {
        log.trace( ">>getParentProjects()" );
        LegacyGetParentProjectsTask task =
            new LegacyGetParentProjectsTask( projectId );
        ProjectResultSet rs = ( ProjectResultSet ) super.executeTask( task, session ).getResultObject();
        log.trace( "<<getParentProjects()" );
        return rs;
    }

    public ProjectResultSet getAssetProjects( String assetId,
                                              SecuritySession session )
                                              throws BaseTeamsException
    {
        log.trace( ">>getParentProjects()" );
        LegacyGetAssetProjectsTask task =
          new LegacyGetAssetProjectsTask( assetId );
        // Runs the asset task but returns the same ProjectResultSet type as getParentProjects, so
        // callers can handle both results alike.
        ProjectResultSet rs = ( ProjectResultSet ) super.executeTask( task, session ).getResultObject();
        log.trace( "<<getParentProjects()" );
        return rs;
    }

    public boolean isSubscribed( String participantId,
                                 String assetId,
                                 SecuritySession session )
                                 throws BaseTeamsException
    {
        log.trace( ">>isSubscribed()" );
        LegacyIsSubscribedTask task =
            new LegacyIsSubscribedTask( participantId, assetId );
        // The Boolean is unboxed on return, so a null result from the task raises
        // NullPointerException here instead of returning false.
        Boolean ret = ( Boolean ) super.executeTask( task, session ).getResultObject();
        log.trace( "<<isSubscribed()" );
        return ret;
    }
}
