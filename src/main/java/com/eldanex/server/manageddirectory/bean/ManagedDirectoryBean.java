/*
 * Stateless EJB that serves the managed-directory service to both local and remote callers. Each
 * method wraps its arguments in a task object and runs it through the inherited executeTask under
 * the caller's security session. Where a value is returned, it is the task result's object, cast
 * or typed to the expected class. The only method that runs two tasks is deleteManagedDirectory: a
 * retrieve task first, then a delete task. No method keeps state between calls, so any order of
 * calls works as far as this class is concerned.
 */
package com.eldanex.server.manageddirectory.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.ContentStagedTask;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.DeleteManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.RaiseAsyncStageVideoMessageTask;
import com.eldanex.server.manageddirectory.task.RetrieveFilesTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.StageAssetTask;
import com.eldanex.server.manageddirectory.task.StageContentTask;
import com.eldanex.server.manageddirectory.task.StageDocumentTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;

import java.util.List;
import java.util.UUID;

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
import org.jdom.Document;

/**
 * The bean holds no per-caller state, and one class backs both interfaces. The resource block
 * binds three JNDI lookups to names in the bean's environment: the database, an XA JMS connection
 * factory and an event destination.
 */
@Stateless
@Local(ManagedDirectoryServiceLocal.class)
@Remote(ManagedDirectoryService.class)
@Resources(value = {
	@Resource(type = DataSource.class, name = "jdbc/teamsdb", 
			  lookup="java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", 
    		  lookup="java:jboss/jms/JmsXA"),
    @Resource(type = Destination.class, name = "jms/eldanex/EventDest", 
    		  lookup="java:global/jms/TEAMS/events")
})
public class ManagedDirectoryBean extends TeamsSessionBean 
{
	private static final Log log = LogFactory.getLog(ManagedDirectoryBean.class);
	
	public ManagedDirectory retrieveManagedDirectory( TeamsIdentifier managedDirectoryId,
			SecuritySession securitySession) throws BaseTeamsException {
		
		// The task's result object is untyped here, so it is cast to ManagedDirectory on return.
		RetrieveManagedDirectoryTask task = new RetrieveManagedDirectoryTask(managedDirectoryId);
        TaskResult result = super.executeTask(task, securitySession);
        return (ManagedDirectory) result.getResultObject();
	}

	public ManagedDirectory createManagedDirectory(
			ManagedDirectory managedDirectory, SecuritySession securitySession)
			throws BaseTeamsException {
		// Only six fields of the argument are copied into the task: name, id, named location,
		// relative path, job id and expiration. Any other field set on the argument is not passed
		// on.
		CreateManagedDirectoryTask task = new CreateManagedDirectoryTask();
		task.setDirectoryName(managedDirectory.getDirectoryName());
		task.setManagedDirectoryId(managedDirectory.getManagedDirectoryId());
		task.setNamedLocation(managedDirectory.getNamedLocation());
		task.setPathRelativeToNamedLocation(managedDirectory.getPathRelativeToNamedLocation());
		task.setJobId(managedDirectory.getJobId());
		task.setExpiry(managedDirectory.getExpiration());
        TaskResult result = super.executeTask(task, securitySession);
        // The caller gets the directory the task produced, not the argument it passed in.
        ManagedDirectory resultDirectory = (ManagedDirectory) result.getResultObject();
        
        return resultDirectory;
	}

	public void deleteManagedDirectory( TeamsIdentifier managedDirectoryId, 
			SecuritySession securityToken) throws BaseTeamsException {
		// The stored directory is fetched first, so the delete task gets the full record rather
		// than just the id. If that lookup throws, the delete never runs.
		DeleteManagedDirectoryTask task = new DeleteManagedDirectoryTask(retrieveManagedDirectory(managedDirectoryId, securityToken));
		super.executeTask(task, securityToken);
	}
	
	public void updateManagedDirectory( ManagedDirectory managedDirectory, 
			SecuritySession securityToken) throws BaseTeamsException {

		// Unlike create, the whole directory object is handed to the task unchanged.
		UpdateManagedDirectoryTask task = new UpdateManagedDirectoryTask(managedDirectory);
		super.executeTask(task, securityToken);
	}
	
	// Stages the content as stageContentToFileName does, under a name made here, and returns that name.
	public String stageContent( byte[] content, 
			TeamsIdentifier managedDirectoryId, SecuritySession securityToken) throws BaseTeamsException {
		
		// A random UUID string such as 8-4-4-4-12 hex groups gives each call a distinct file name
		// with no extension. The caller can only learn the name from the return value.
		String fileName = UUID.randomUUID().toString();
		stageContentToFileName(content, fileName, managedDirectoryId, securityToken);
		return fileName;
	}
	
	public void stageContentToFileName(byte[] content, 
			String fileName, TeamsIdentifier managedDirectoryId, 
			SecuritySession securityToken) throws BaseTeamsException {
		
		// The content is staged under the caller's exact fileName, with no name generated or
		// altered here.
		StageContentTask task = new StageContentTask(content, fileName, managedDirectoryId);
		super.executeTask(task, securityToken);
	}
	
	public void contentStaged(TeamsIdentifier managedDirectoryId,
			SecuritySession securityToken) throws BaseTeamsException {
		
		// Runs a task that records the end of staging for the directory. It is meant to follow the
		// stage calls on the same directory.
		ContentStagedTask task = new ContentStagedTask(managedDirectoryId);
		super.executeTask(task, securityToken);
	}
	
	public void stageDocument(Document document, 
			String fileName, TeamsIdentifier managedDirectoryId, 
			SecuritySession securitySession) throws BaseTeamsException {

		StageDocumentTask task = new StageDocumentTask(document, fileName, managedDirectoryId);
		super.executeTask(task, securitySession);
		
	}

	public void stageAssets(List<AssetIdentifier> assetIdentifiers,
			TeamsIdentifier managedDirectoryId, SecuritySession securitySession)
			throws BaseTeamsException {
		StageAssetTask task = new StageAssetTask(assetIdentifiers, managedDirectoryId);
		super.executeTask(task, securitySession);
		
	}
	
	public String[] retrieveFiles(TeamsIdentifier managedDirectoryId,
			boolean recusive, SecuritySession securitySession)
			throws BaseTeamsException {
		// The recursive flag is passed through unchanged. The task's typed result is the array of
		// file names returned to the caller.
		RetrieveFilesTask task = new RetrieveFilesTask(managedDirectoryId,
				recusive);
		TaskResult <String []> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}
	
	public ManagedDirectory retrieveManagedDirectoryByJobId( Long jobId,
			SecuritySession securitySession) throws BaseTeamsException {
		// The lookup is by job id rather than by directory id. The result is whatever directory
		// the task finds for that job.
		RetrieveManagedDirectoryByJobIdTask retrieveManagedDirectoryByJobIdTask = 
													new RetrieveManagedDirectoryByJobIdTask(jobId);
		TaskResult<ManagedDirectory> result = 
			super.executeTask(retrieveManagedDirectoryByJobIdTask, securitySession);
        return result.getResultObject();
	}

	public void raiseAsyncStageVideoMessage( AssetIdentifierArray assetIdentifierArray,
			TeamsIdentifier managedDirectoryId, boolean isProxy, SecuritySession securitySession )
			throws BaseTeamsException
	{
		
		log.debug("<<stageVideo");

		// The asset array, target directory and proxy flag are passed to the task unchanged. No
		// result is returned to the caller.
		RaiseAsyncStageVideoMessageTask raiseAsyncStageVideoMessageTask = 
				new RaiseAsyncStageVideoMessageTask( assetIdentifierArray, managedDirectoryId, isProxy );
		super.executeTask( raiseAsyncStageVideoMessageTask, securitySession );
		
		log.debug("<<stageVideo");

	}
	
}
