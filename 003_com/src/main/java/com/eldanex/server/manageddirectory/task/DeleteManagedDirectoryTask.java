/*
 * Removes a managed directory both from storage and from disk. The directory is looked up through
 * RetrieveManagedDirectoryTask by the id given to the constructor, and when that lookup yields
 * null the task does nothing and returns an empty result. Otherwise the stored record is deleted,
 * the folder at its fully qualified path is removed recursively if present, and a delete event is
 * sent unless the request suppresses events.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteManagedDirectoryTask extends TeamsTask {

	/** A logging construct. */
	private static final Log log = LogFactory.getLog(DeleteManagedDirectoryTask.class);

	/** The storage manager used to interact with the database. */
	private ManagedDirectoryEntityStorageManager storageManager = ManagedDirectoryEntityStorageManager.getInstance();

	/* Input parameters. */
	private TeamsIdentifier _managedDirectoryId = null;

	/**
	 * The id may be null here; validateRequestAndParameters rejects a null id.
	 */
	public DeleteManagedDirectoryTask(TeamsIdentifier id) {
		_managedDirectoryId = id;
	}

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug("Start CleanUpManagedDirectory>>>>>>>>>");

        // The lookup runs as its own task with the same request and session this task received.
        RetrieveManagedDirectoryTask retrieveManagedDirectoryTask = new RetrieveManagedDirectoryTask(this._managedDirectoryId);
        ManagedDirectory managedDirectory = (ManagedDirectory)retrieveManagedDirectoryTask.execute(request, session).getResultObject();

        if (managedDirectory != null)
        {
            String rootDirectoryStr = managedDirectory.getFullyQualifiedPath();
            // The stored path goes through the traversal check before a File is built, so the
            // recursive delete below acts on the path that check returns.
            File rootDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(rootDirectoryStr));

            try
            {
                // The record is removed before the folder. If the folder deletion then fails, the
                // record deletion has already been issued and no event is sent.
                storageManager.deleteManagedDirectory(managedDirectory.getManagedDirectoryId(), request.getStorageContext());

                // A missing folder is not an error. Only the record is deleted, and the event
                // still goes out.
                if(rootDirectory.exists() )
                {
                    log.debug("Cleaning Directory: "+rootDirectoryStr);
                    // Deletes recursively. An IOException here skips the event and is rethrown
                    // below as a BaseTeamsException.
                    FileUtils.deleteDirectory(rootDirectory);
                }

                if (!request.isEventSendingSuppressed())
                {
                    ManagedDirectoryEventUtil.sendDeleteManagedDirectoryEvent(managedDirectory, session);
                }
            }
            catch (IOException e)
            {
                throw new BaseTeamsException("UNABLE.TO.DELETE.DIRECTORY", "Unable to deleteDirectory");
            }
        }
        TaskResult result = new TaskResult();
        return result;
    }

    /**
     * <p>
     * The task should have a TeamsIdentifier that is the ManagedDirectory that needs to be deleted.
     * </p>
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Fails validation when no id was passed to the constructor.
        super.assertParameterNotNull("A ManagedDirectory id is required.", _managedDirectoryId);
        return;
    }

}
