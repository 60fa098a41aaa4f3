package com.eldanex.server.export.youtube.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.export.youtube.interfaces.YouTubeConfigurationService;
import com.eldanex.export.youtube.interfaces.YouTubeConfigurationServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.youtube.task.DeleteYouTubeMappingInfoTask;
import com.eldanex.server.export.youtube.task.RetrieveUnmappedYouTubeTransformerNameTask;
import com.eldanex.server.export.youtube.task.RetrieveYouTubeMappingInfoTask;
import com.eldanex.server.export.youtube.task.SaveYouTubeAuthCredentialsTask;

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
 * Stateless session bean that turns each YouTube configuration call into a task and runs it
 * through TeamsSessionBean.executeTask with the caller's security session, so every operation goes
 * through the same path and carries its session.
 */
@Stateless
@Local(YouTubeConfigurationServiceLocal.class)
@Remote(YouTubeConfigurationService.class)
@Resources({
		// These declared resources bind the component names jdbc/teamsdb,
		// jms/eldanex/XAConnectionFactory and jms/eldanex/EventDest to the server lookup names, so
		// code running under this bean can find them in its environment.
		@Resource(type=DataSource.class, name="jdbc/teamsdb",lookup="java:jboss/jdbc/teamsdb"),
		@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",lookup="java:jboss/jms/JmsXA"),
		@Resource(type=Destination.class, name="jms/eldanex/EventDest",lookup="java:global/jms/TEAMS/events")
})
public class YouTubeConfigurationBean extends TeamsSessionBean {
	
	private static final Log log = LogFactory
			.getLog(YouTubeConfigurationBean.class);


	/**
	 * Saves the YouTube Authentication Credentials Details
	 * @param youTubeAuthCredentials
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void saveYouTubeAuthCredentials(
					YouTubeAuthCredentials youTubeAuthCredentials,
					SecuritySession session) throws BaseTeamsException {
		log.debug(">>saveYouTubeAuthCredentials");
		// The credentials object is handed to the task unchanged; any fields it needs, such as the
		// transformer instance id, must already be set by the caller.
		SaveYouTubeAuthCredentialsTask task = new SaveYouTubeAuthCredentialsTask(
									youTubeAuthCredentials);
		super.executeTask(task, session);

		log.debug("<<saveYouTubeAuthCredentials");

	}

	
	/**
	 * Retrieves the YouTubeAuthentication Credential details for  all the YouTubeTransformers
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<YouTubeAuthCredentials> retrieveYouTubeMappingInfo(
			SecuritySession session) throws BaseTeamsException {

		log.debug(">>retrieveYouTubeMappingInfo");
		
		// The task takes no arguments and returns every stored mapping, not one chosen by
		// transformer.
		RetrieveYouTubeMappingInfoTask task = new RetrieveYouTubeMappingInfoTask();
		TaskResult<List<YouTubeAuthCredentials>> result = super.executeTask(task,
				session);
		// Whatever list the task produced is returned as is, with no null check or copy made here.
		List<YouTubeAuthCredentials> resultObject = result.getResultObject();
		log.debug("<<retrieveYouTubeMappingInfo");
		return resultObject;
	}
	
	/**
	 * Deletes the YouTube mapping info for a YouTube transformer
	 * @param youTubeTransformerId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public Boolean deleteYouTubeMappingInfo(
			TeamsIdentifier youTubeTransformerId, SecuritySession session) throws BaseTeamsException {
		
		log.debug(">>deleteYouTubeMappingInfo");
		
		// The transformer id is the key of the mapping to remove.
		DeleteYouTubeMappingInfoTask task = new DeleteYouTubeMappingInfoTask(
									youTubeTransformerId);
		TaskResult<Boolean> result = super.executeTask(task, session);
		// The task's Boolean is passed back unchanged; the storage layer returns TRUE whenever no
		// exception is thrown.
		Boolean deleteResult = result.getResultObject();
		log.debug("<<deleteYouTubeMappingInfo");
		return deleteResult;
		
	}
	
	/**
	 * Gets a list of YouTubeDeliveryTransformer Objects that are not mapped
	 * @param session
	 * @return
	 */
	public List<String[]> retrieveUnmappedYouTubeTransformerName(SecuritySession session)
			throws BaseTeamsException{
		
		log.debug(">>retrieveUnmappedYouTubeTransformerName");
		// Each String[] in the result is one row from the unmapped transformer query; its column
		// order comes from that query.
		RetrieveUnmappedYouTubeTransformerNameTask task = new RetrieveUnmappedYouTubeTransformerNameTask();
		TaskResult<List<String[]>> result = super.executeTask(task, session);
		List<String[]> resultObject = result.getResultObject();
		log.debug("<<retrieveUnmappedYouTubeTransformerName");
		return resultObject;
		
	}
}
