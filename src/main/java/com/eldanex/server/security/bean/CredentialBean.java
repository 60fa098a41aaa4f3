package com.eldanex.server.security.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.credentials.Credentials;
import com.eldanex.credentials.interfaces.CredentialService;
import com.eldanex.credentials.interfaces.CredentialServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveAllCredentialsTask;
import com.eldanex.server.security.task.RetrieveCredentialsByIdTask;
import com.eldanex.server.security.task.UpdateCredentialsTask;

import java.util.List;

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

/**
 * Session bean implementation class CredentialBean
 * Provides operations for interacting with credentials.
 */
@Stateless
@Local(CredentialServiceLocal.class) 
@Remote(CredentialService.class) 
@Resources({
	@Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
})
public class CredentialBean  extends TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(CredentialBean.class);

    public CredentialBean() 
    {
    	
    }

	/**
	 * Retrieve a list of credentials.
	 * 
	 * The list is returned in the taskResult.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<Credentials> retrieveAllCredentials(SecuritySession context)
			throws BaseTeamsException
		{
			log.debug( ">>>retrieveAllCredentials" );
	
			TeamsTask task = new RetrieveAllCredentialsTask();
			
			TaskResult result = executeTask(task, context);
			
			// Logs the same entry marker again on exit rather than a distinct exit marker.
			log.debug( ">>>retrieveAllCredentials" );
	
			// The unchecked cast relies on RetrieveAllCredentialsTask placing a list of
			// credentials in the result.
			return (List<Credentials>)result.getResultObject();
		}

	/**
	 * Retrieve a single credentials record by its id.
	 * @param credentialId
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Credentials retrieveCredentialsById(String credentialId, SecuritySession context)
			throws BaseTeamsException
	{
		log.debug( ">>>retrieveCredentialsById" );

		// The id is passed through unchanged, so any check on it belongs to the task.
		TeamsTask task = new RetrieveCredentialsByIdTask(credentialId);
		
		TaskResult result = executeTask(task, context);
		
		log.debug( ">>>retrieveCredentialsById" );

		return (Credentials)result.getResultObject();
	}

	/**
	 * Update the specified credentials object.
	 * @param credentials
	 * @param username
	 * 			  - New username for the credentials
	 * @param password
	 * 			  - New password for the credentials
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updateCredentials(Credentials credentials, String username,
			String password, SecuritySession context)
			throws BaseTeamsException
	{
		log.debug( ">>>updateCredentials" );

		// The new username and password go to the task together with the existing record. This
		// bean does not change the record itself.
		TeamsTask task = new UpdateCredentialsTask(credentials, username, password);
		
		executeTask(task, context);
		
		log.debug( ">>>updateCredentials" );
	}

}
