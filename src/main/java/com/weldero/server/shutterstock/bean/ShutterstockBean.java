/*
 * Exposes the Shutterstock operations as a stateless EJB with both a local and a remote view. Each
 * method wraps its arguments in one task object, runs it through the inherited executeTask with
 * the caller's security session, and unwraps the task result. The methods hold no state between
 * calls, so all validation, storage and remote calls happen inside the tasks. Failures reach the
 * caller as BaseTeamsException.
 */
package com.weldero.server.shutterstock.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.mediamanager.shutterstock.ObjectInfo;
import com.weldero.mediamanager.shutterstock.RetrieveShutterstockAssetsRequest;
import com.weldero.mediamanager.shutterstock.TokenValidation;
import com.weldero.mediamanager.shutterstock.interfaces.ShutterstockService;
import com.weldero.mediamanager.shutterstock.interfaces.ShutterstockServiceLocal;
import com.weldero.server.shutterstock.tasks.GenerateShutterstockTokensTask;
import com.weldero.server.shutterstock.tasks.InitiateRetrieveShutterstockAssetsJobTask;
import com.weldero.server.shutterstock.tasks.LogoutShutterstockTokensTask;
import com.weldero.server.shutterstock.tasks.RetrieveShutterstockObjectInfoTask;
import com.weldero.server.shutterstock.tasks.ValidateShutterstockTokenTask;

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
 *
 * Stateless session bean that exposes the Shutterstock tasks, so any client can call them
 * without knowing anything about the associated task classes.
 *
 */
@Stateless
@Local(value = ShutterstockServiceLocal.class)
@Remote(value = ShutterstockService.class)
@Resources({
		// Declares three resource references in the bean's environment: a JDBC data source, a JMS
		// XA connection factory and an event destination. Each is mapped by lookup onto a
		// container JNDI name, so code running under this bean can resolve it by its local name.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class ShutterstockBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(ShutterstockBean.class);

	// Exchanges an authorization code for OAuth tokens and stores them for the calling user.
	// Nothing is returned, so success is signalled only by the absence of an exception.
	public void generateShutterstockTokens(String code, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>generateShutterstockTokens");
		GenerateShutterstockTokensTask task = new GenerateShutterstockTokensTask(code);
		super.executeTask(task, securitySession);
		log.trace("<<<generateShutterstockTokens");
	}

	public TokenValidation validateShutterstockTokens(SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>validateShutterstockTokens");
		ValidateShutterstockTokenTask task = new ValidateShutterstockTokenTask();
        TaskResult<TokenValidation> result = super.executeTask(task, securitySession);
		log.trace("<<<validateShutterstockTokens");
		return result.getResultObject();
	}

	public boolean logoutShutterstockTokens(SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>logoutShutterstockTokens");
		LogoutShutterstockTokensTask task = new LogoutShutterstockTokensTask();
		TaskResult<Boolean> result = super.executeTask(task, securitySession);
		log.trace("<<<logoutShutterstockTokens");
		return result.getResultObject();
	}

	// The id, media type and language code go to the task unchanged, so any checks on them are
	// left to the task.
	public ObjectInfo retrieveShutterstockObjectInfo(String shutterstockId, String mediaType, String languageCode, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>retrieveShutterstockObjectInfo");
		RetrieveShutterstockObjectInfoTask task = new RetrieveShutterstockObjectInfoTask(shutterstockId, mediaType, languageCode);
		TaskResult<ObjectInfo> result = super.executeTask(task, securitySession);
		log.trace("<<<retrieveShutterstockObjectInfo");
		return result.getResultObject();
	}

	// Only creates and starts a retrieval job and returns its id. The assets are fetched by that
	// job, so the caller must track it by the returned Long.
	public Long retrieveShutterstockAssets(RetrieveShutterstockAssetsRequest retrieveShutterstockAssetsRequest, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>retrieveShutterstockAssets");
		InitiateRetrieveShutterstockAssetsJobTask downloadContentShutterstockTask = new InitiateRetrieveShutterstockAssetsJobTask(
				retrieveShutterstockAssetsRequest);
		// Calls the same inherited executeTask as the other methods, since this class does not
		// override it.
		TaskResult<Long> taskResult = executeTask(downloadContentShutterstockTask, securitySession);
		log.trace(">>>retrieveShutterstockAssets");
		return taskResult.getResultObject();
	}
}
