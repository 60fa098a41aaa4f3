/*
 * Exposes managed-directory operations as a clustered stateless session bean with both local and
 * remote views: retrieving, creating and updating a directory, staging raw content, XML documents
 * and assets into it, and listing its files. Each operation wraps its arguments in a task object
 * and hands that task, with the caller's security session, to the inherited executeTask. Where a
 * value is returned, it is read from the TaskResult's result object. Several operations have two
 * variants, one addressing the directory by TeamsIdentifier and one by ProcessInstanceId, and the
 * task constructor used decides which key applies. The bean declares no fields, so no state is
 * carried between calls.
 */
package com.eldanex.server.manageddirectory.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.ProcessInstanceId;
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
import com.eldanex.server.manageddirectory.task.IsManagedDirectoryDownloadableTask;
import com.eldanex.server.manageddirectory.task.RetrieveFilesTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.StageAssetTask;
import com.eldanex.server.manageddirectory.task.StageContentTask;
import com.eldanex.server.manageddirectory.task.StageDocumentTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.jboss.ejb3.annotation.Clustered;
import org.jdom.Document;

/**
 * The managed directory service bean.
 * 
 */
@Stateless
@Local( { ManagedDirectoryServiceLocal.class })
@Remote( { ManagedDirectoryService.class })
@Resources( value = { @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class ManagedDirectoryBean extends TeamsSessionBean
{
	public ManagedDirectoryBean()
	{
		super();
	}

	public ManagedDirectory retrieveManagedDirectory(TeamsIdentifier managedDirectoryId, SecuritySession securitySession)
			throws BaseTeamsException
	{

		RetrieveManagedDirectoryTask task = new RetrieveManagedDirectoryTask(managedDirectoryId);

		// Access checking and execution are delegated to the inherited executeTask together with
		// the caller's session; this method only builds the task and unwraps its result.
		TaskResult result = super.executeTask(task, securitySession);

		// The raw TaskResult gives back an Object, so the cast depends on the retrieval task
		// storing a ManagedDirectory; any other type would raise ClassCastException here.
		ManagedDirectory managedDirectory = (ManagedDirectory) result.getResultObject();

		return managedDirectory;

	}

	@Override
	public ManagedDirectory retrieveManagedDirectoryByProcessInstanceId(ProcessInstanceId processInstanceId,
			SecuritySession securitySession) throws BaseTeamsException
	{
		// Same task class as the identifier-based lookup; the ProcessInstanceId constructor makes
		// the task resolve the directory through its process instance instead.
		RetrieveManagedDirectoryTask task = new RetrieveManagedDirectoryTask(processInstanceId);

		TaskResult result = super.executeTask(task, securitySession);

		ManagedDirectory managedDirectory = (ManagedDirectory) result.getResultObject();

		return managedDirectory;
	}

	@Override
	public Boolean isManagedDirectoryDownloadable(ProcessInstanceId processInstanceId, SecuritySession securitySession)
			throws BaseTeamsException
	{
		IsManagedDirectoryDownloadableTask task = new IsManagedDirectoryDownloadableTask(processInstanceId);
		// The result is viewed as TaskResult<Object> and then cast to Boolean, so a task result of
		// another type fails at this cast rather than earlier.
		TaskResult<Object> result = (TaskResult<Object>) super.executeTask(task, securitySession);
		Boolean isDownloadable = (Boolean) result.getResultObject();

		return isDownloadable;
	}

	public ManagedDirectory createManagedDirectory(ManagedDirectory managedDirectory, SecuritySession securitySession)
			throws BaseTeamsException
	{
		// The task receives copies of individual properties rather than the ManagedDirectory
		// itself, so any property not copied here does not reach the task. Note that the
		// directory's expiration is passed through setExpiry.
		CreateManagedDirectoryTask task = new CreateManagedDirectoryTask();
		task.setDirectoryName(managedDirectory.getDirectoryName());
		task.setManagedDirectoryId(managedDirectory.getManagedDirectoryId());
		task.setNamedLocation(managedDirectory.getNamedLocation());
		task.setPathRelativeToNamedLocation(managedDirectory.getPathRelativeToNamedLocation());
		task.setProcessInstanceId(managedDirectory.getProcessInstanceId());
		task.setExpiry(managedDirectory.getExpiration());
		TaskResult result = super.executeTask(task, securitySession);

		// The returned directory is the task's result, not the argument, so callers should use
		// this object to see values the task filled in.
		ManagedDirectory resultDirectory = (ManagedDirectory) result.getResultObject();

		return resultDirectory;
	}

	public void deleteManagedDirectory(TeamsIdentifier teamsIdentifier, SecuritySession securitySession)
			throws BaseTeamsException
	{

	}

	@Override
	public void deleteManagedDirectoryByProcessInstanceId(ProcessInstanceId teamsIdentifier,
			SecuritySession securitySession) throws BaseTeamsException
	{

	}

	public void updateManagedDirectory(ManagedDirectory managedDirectory, SecuritySession securitySession)
			throws BaseTeamsException
	{
		// The whole directory object goes to the task, and nothing is returned, so callers get no
		// updated copy back.
		UpdateManagedDirectoryTask task = new UpdateManagedDirectoryTask(managedDirectory);
		super.executeTask(task, securitySession);
	}

	public String stageContent(byte[] data, TeamsIdentifier managedDirectoryId, SecuritySession session)
			throws BaseTeamsException
	{
		return null;
	}

	@Override
	public void stageContentToFileName(byte[] data, String fileName, TeamsIdentifier managedDirectoryId,
			SecuritySession session) throws BaseTeamsException
	{
		// The file name is supplied by the caller, and the data is handed to the task exactly as
		// passed.
		StageContentTask task = new StageContentTask(data, fileName, managedDirectoryId);
		super.executeTask(task, session);
	}

	@Override
	public void stageContentToFileNameByProcessInstanceId(byte[] data, String fileName,
			ProcessInstanceId processInstanceId, SecuritySession session) throws BaseTeamsException
	{
		// Same task class as stageContentToFileName; only the constructor differs, selecting the
		// process-instance key instead of the directory identifier.
		StageContentTask task = new StageContentTask(data, fileName, processInstanceId);
		super.executeTask(task, session);
	}

	public void contentStaged(TeamsIdentifier managedDirectoryId, SecuritySession session) throws BaseTeamsException
	{

		// Only the directory key is passed; no data or file name is involved in this call.
		ContentStagedTask task = new ContentStagedTask(managedDirectoryId);
		super.executeTask(task, session);

	}

	public void contentStagedByProcessId(ProcessInstanceId processInstanceId, SecuritySession securitySession)
			throws BaseTeamsException
	{
		// Process-instance variant of contentStaged, built through the other ContentStagedTask
		// constructor.
		ContentStagedTask task = new ContentStagedTask(processInstanceId);
		super.executeTask(task, securitySession);
	}

	public void stageDocument(Document document, String fileName, TeamsIdentifier managedDirectoryId,
			SecuritySession securitySession) throws BaseTeamsException
	{

		// The jdom Document is passed to the task together with the target file name.
		StageDocumentTask task = new StageDocumentTask(document, fileName, managedDirectoryId);

		super.executeTask(task, securitySession);
	}

	public void stageDocumentByProcessInstanceId(Document document, String fileName,
			ProcessInstanceId processInstanceId, SecuritySession securitySession) throws BaseTeamsException
	{

		StageDocumentTask task = new StageDocumentTask(document, fileName, processInstanceId);

		super.executeTask(task, securitySession);

	}

	// The parameter holds a list of asset identifiers despite its singular name.
	public void stageAssets(List<AssetIdentifier> assetIdentifier, TeamsIdentifier managedDirectoryId,
			SecuritySession securitySession) throws BaseTeamsException
	{
		// One task receives the whole list, so every asset is staged in a single executeTask call
		// rather than one call per asset.
		StageAssetTask task = new StageAssetTask(assetIdentifier, managedDirectoryId);
		super.executeTask(task, securitySession);
	}

	public String[] retrieveFiles(TeamsIdentifier managedDirectoryId, boolean recusive, SecuritySession securitySession)
			throws BaseTeamsException
	{
		// The recusive flag is forwarded unchanged; how deep the listing goes is decided by the
		// task.
		RetrieveFilesTask task = new RetrieveFilesTask(managedDirectoryId, recusive);
		// The result is typed as TaskResult<String[]>, so unlike the other methods no cast is
		// needed when the array is returned.
		TaskResult<String[]> result = super.executeTask(task, securitySession);

		return result.getResultObject();
	}

}
