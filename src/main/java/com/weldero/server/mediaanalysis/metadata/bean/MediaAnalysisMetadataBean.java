/*
 * Exposes media analysis metadata operations as a stateless session bean, reachable through both
 * its local and remote interfaces. Each public method first rejects a null security session. Most
 * then wrap their arguments in a task object and hand it, with the session, to the inherited
 * executeTask, reading the task's result object where there is one. The three retrieval methods
 * turn a null result list into a BaseTeamsException, while an empty list passes through. The JSON
 * conversion alone skips the task path and calls the storage manager singleton directly, and the
 * bean keeps no state of its own beyond a shared logger.
 */
package com.weldero.server.mediaanalysis.metadata.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;
import com.weldero.mediaanalysis.metadata.interfaces.MediaAnalysisMetadataService;
import com.weldero.mediaanalysis.metadata.interfaces.MediaAnalysisMetadataServiceLocal;
import com.weldero.server.mediaanalysis.metadata.entity.MediaAnalysisMetadataStorageManager;
import com.weldero.server.mediaanalysis.metadata.task.RetrieveMediaAnalysisMetadataGroupsByTypeTask;
import com.weldero.server.mediaanalysis.metadata.task.RetrieveMediaAnalysisMetadataGroupsTask;
import com.weldero.server.mediaanalysis.metadata.task.RetrieveMediaAnalysisMetadataMappingsTask;
import com.weldero.server.mediaanalysis.metadata.task.SyncMediaAnalysisMetadataTask;
import com.weldero.server.mediaanalysis.metadata.task.UpdateMediaAnalysisMetadataTask;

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
 * The container binds the database, the JMS connection factory and the event destination under
 * these local names, each looked up from the given global JNDI name.
 */
@Stateless
@Local(MediaAnalysisMetadataServiceLocal.class)
@Remote(MediaAnalysisMetadataService.class)
@Resources({
	@Resource(name="jdbc/teamsdb", type=DataSource.class, lookup="java:jboss/jdbc/teamsdb"),
	@Resource(name="jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, lookup="java:jboss/jms/JmsXA"),
	@Resource(name="jms/eldanex/EventDest", type=Destination.class, lookup="java:global/jms/TEAMS/events")
})
public class MediaAnalysisMetadataBean extends TeamsSessionBean
{
	
	private static final Log log = LogFactory.getLog(MediaAnalysisMetadataBean.class);
	
	/*
	 * (non-Javadoc)
	 * @see com.weldero.mediaanalysis.metadata.interfaces.MediaAnalysisMetadataService#retrieveMediaAnalysisMetadataMappings(com.eldanex.security.SecuritySession)
	 */	
	public List<MediaAnalysisMetadataMapping> retrieveMediaAnalysisMetadataMappings(
		SecuritySession securitySession)
		throws BaseTeamsException 
	{
		log.trace(">>retrieveMediaAnalysisMetadataMappings()");
		
		// validate parameters
		if (securitySession == null) 
		{
			// A missing session fails fast with an unchecked IllegalArgumentException, before any
			// task is built or run; the same check opens every public method here.
			throw new IllegalArgumentException(
				"security session argument cannot be null");
		}
 
		// create the task
		RetrieveMediaAnalysisMetadataMappingsTask task =
			new RetrieveMediaAnalysisMetadataMappingsTask();
		
		// execute the task
		TaskResult<List<MediaAnalysisMetadataMapping>> taskResult = executeTask(task, securitySession);
				
		// get the result
		List<MediaAnalysisMetadataMapping> mediaAnalysisMetadataMappings =
			(List<MediaAnalysisMetadataMapping>) taskResult.getResultDetails().getResultObject();
		
		// verify result
		if (mediaAnalysisMetadataMappings == null) 
		{
			// An empty list is a valid answer; only a null one is treated as a task failure and
			// reported under this message key.
			throw new BaseTeamsException(
				"message.error.retrieving.media.analysis.metadata.mappings", 
				"task returned null list; empty array is ok, but null should never happen");
		}
		
		log.trace("<<retrieveMediaAnalysisMetadataMappings()");
		
		// return result
		return mediaAnalysisMetadataMappings;
	}
	
	// Passes the JSON text and type straight to the update task and reads no result, so nothing
	// the task returns reaches the caller.
	public void updateMediaAnalysisMetadata(
			String json, 
			String type, 
			SecuritySession securitySession)
			throws BaseTeamsException 
	{
		log.debug(">>>updateMediaAnalysisMetadata");
		
		// validate parameters
		if (securitySession == null) 
		{
			throw new IllegalArgumentException(
				"security session argument cannot be null");
		}
		
		UpdateMediaAnalysisMetadataTask task = 
				new UpdateMediaAnalysisMetadataTask(
						json,
						type);
		
		// execute the task
		executeTask(task, securitySession);
		
		log.debug("<<<updateMediaAnalysisMetadata");
	}
	
	// Same flow as the mapping retrieval, with the groups task and a groups list as the expected
	// result.
	public List<MediaAnalysisMetadataGroup> retrieveMediaAnalysisMetadataGroups(
			SecuritySession securitySession)
			throws BaseTeamsException 
	{
		log.trace(">>retrieveMediaAnalysisMetadataGroups()");
		
		// validate parameters
		if (securitySession == null) 
		{
			throw new IllegalArgumentException(
				"security session argument cannot be null");
		}
		
		// create the task
		RetrieveMediaAnalysisMetadataGroupsTask task =
			new RetrieveMediaAnalysisMetadataGroupsTask();
		
		// execute the task
		TaskResult<List<MediaAnalysisMetadataGroup>> taskResult = executeTask(task, securitySession);
		
		// get the result
		List<MediaAnalysisMetadataGroup> mediaAnalysisMetadataGroups =
			(List<MediaAnalysisMetadataGroup>) taskResult.getResultDetails().getResultObject();
		
		// verify result
		if (mediaAnalysisMetadataGroups == null) 
		{
			// Reuses the mappings message key for a null groups list, so callers see the same key
			// from either retrieval.
			throw new BaseTeamsException(
				"message.error.retrieving.media.analysis.metadata.mappings", 
				"task returned null list; empty array is ok, but null should never happen");
		}
		
		log.trace("<<retrieveMediaAnalysisMetadataGroups()");
		
		// return result
		return mediaAnalysisMetadataGroups;
	}
	
	// The type goes to the task as given; it is not checked here, so null or unknown types are
	// left to the task.
	public List<MediaAnalysisMetadataGroup> retrieveMediaAnalysisMetadataGroupsByType(
			String type,
			SecuritySession securitySession)
			throws BaseTeamsException 
	{
		log.trace(">>retrieveMediaAnalysisMetadataGroupsByType()");
		
		// validate parameters
		if (securitySession == null) 
		{
			throw new IllegalArgumentException(
				"security session argument cannot be null");
		}
		
		// create the task
		RetrieveMediaAnalysisMetadataGroupsByTypeTask task =
			new RetrieveMediaAnalysisMetadataGroupsByTypeTask(
					type);
		
		// execute the task
		TaskResult<List<MediaAnalysisMetadataGroup>> taskResult = executeTask(task, securitySession);
		
		// get the result
		List<MediaAnalysisMetadataGroup> mediaAnalysisMetadataGroups =
			(List<MediaAnalysisMetadataGroup>) taskResult.getResultDetails().getResultObject();
		
		// verify result
		if (mediaAnalysisMetadataGroups == null) 
		{
			throw new BaseTeamsException(
				"message.error.retrieving.media.analysis.metadata.mappings", 
				"task returned null list; empty array is ok, but null should never happen");
		}
		
		log.trace("<<retrieveMediaAnalysisMetadataGroupsByType()");
		
		// return result
		return mediaAnalysisMetadataGroups;
	}
	
	// Builds the JSON outside the task mechanism: the session is checked for null but not passed
	// on, and the storage context comes from a freshly built TaskRequest.
	public String convertMediaAnalysisMetadataToJSON(
			String type,
			SecuritySession securitySession)
			throws BaseTeamsException 
	{
		log.trace(">>convertMediaAnalysisMetadataToJSON()");
		
		// validate parameters
		if (securitySession == null) 
		{
			throw new IllegalArgumentException(
				"security session argument cannot be null");
		}
		
		// The storage manager nests the type's groups and the mappings into one JSON object and
		// returns its text.
		String json = MediaAnalysisMetadataStorageManager.getInstance().convertMediaAnalysisMetadataToJSON(
				type, 
				new TaskRequest().getStorageContext());
		
		log.trace("<<convertMediaAnalysisMetadataToJSON()");
		
		return json;
	}
	
	// Like the update, this only builds and runs the sync task for the given type and returns
	// nothing to the caller.
	public void syncMediaAnalysisMetadata(String type, SecuritySession securitySession)
			throws BaseTeamsException {		
		log.debug(">>>syncMediaAnalysisMetadata");
		
		// validate parameters
		if (securitySession == null) 
		{
			throw new IllegalArgumentException(
				"security session argument cannot be null");
		}
 
		// create the task
		SyncMediaAnalysisMetadataTask task =
			new SyncMediaAnalysisMetadataTask(
					type);
		
		// execute the task
		executeTask(task, securitySession);
		
		log.debug("<<<syncMediaAnalysisMetadata");
	}
}
