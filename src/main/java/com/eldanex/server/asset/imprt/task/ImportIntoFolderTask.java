/*
 * Runs an import job into one destination container: after parameter checks it narrows the job's
 * container list to the given id, delegates to ProcessImportJobTask and returns that task's
 * AssetImportResult. The _importStarted flag, cleared at the start of each run and set just before
 * delegation, tells taskFailed whether the failure came before the import began. Only in that
 * case, and only if the job already has an id, does it send an import-completed event itself.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to execute import into a folder.
 * 
 */
public class ImportIntoFolderTask extends TeamsTask<AssetImportResult>
{
	private static Log log = LogFactory.getLog(ImportIntoProjectTask.class);

	private ImportJob _importJob;
	private AssetIdentifier _containerId;
	private boolean _importStarted;
	private AssetImportResult _assetImportResult;

	/**
	 * Constructor.
	 * 
	 * @param importJob
	 * @param containerId
	 */
	public ImportIntoFolderTask(ImportJob importJob, AssetIdentifier containerId)
	{
		_importJob = importJob;
		_containerId = containerId;
	}

	@Override
	protected TaskResult<AssetImportResult> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		if (log.isDebugEnabled())
		{
			log.debug(">>executeTask()");
		}

		// Cleared so that a failure in the validation below counts as pre-import in taskFailed.
		_importStarted = false;
		
        validateUserCanImportIntoFolder(request, session);
        
		if (log.isDebugEnabled())
		{
		}

        // Replaces any container ids already on the job with a one-element list, so the import
        // targets only this container.
        List<AssetIdentifier> containerIds = new ArrayList<AssetIdentifier>();
        containerIds.add(_containerId);
        _importJob.setContainerIds(containerIds);
        

		// Set before delegating, so any failure from here on makes taskFailed skip the completion
		// event.
		_importStarted = true;
		ProcessImportJobTask importTask = new ProcessImportJobTask(_importJob);
		TaskResult importTaskResult = importTask.execute(request, session);
		// A failed delegate result is turned into an exception, so this task fails too.
		if (!importTaskResult.isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.import.import-failed",
					"Import failed");
		}
		_assetImportResult = (AssetImportResult) importTaskResult.getResultObject();
		TaskResult<AssetImportResult> result = new TaskResult<AssetImportResult>();

		result.setResultObject(_assetImportResult);
		AssetIdentifier id = null;
		// Requires at least one successfully imported asset; an empty success map fails the task
		// even when the delegate reported success.
		if(!result.getResultObject().getSuccessfulAssetIdMap().values().isEmpty())
		{
			id = result.getResultObject().getSuccessfulAssetIdMap().values().iterator().next();
		}
		else
		{
			throw new BaseTeamsException("Unable to import asset in to Folder.", "Import Job Failed");
		}

		if (log.isDebugEnabled())
		{
			log.debug("<<executeTask()");
		}
		return result;
	}

	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session)
	{
		// Because _assetImportResult is assigned only after the import, it is still null when this
		// event is sent for a pre-import failure.
		if (!_importStarted && _importJob.getImportJobId() != null)
		{
			// send import completed event if failed pre-import
			try
			{
				ImportTaskHelper.sendImportCompletedEvent(_assetImportResult,
						0, 1, _importJob, session);
			}
			catch (BaseTeamsException e)
			{
				log.warn("Unable to send import completed event: "
						+ e);
				LogUtils.logException(e);
			}
		}
		super.taskFailed(request, session);
	}

    private void validateUserCanImportIntoFolder(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("importJob", _importJob);
		super.assertParameterNotNull("containerId", _containerId);
	}

}
