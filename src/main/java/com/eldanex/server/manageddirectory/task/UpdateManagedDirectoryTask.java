package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

/**
 * Task to update a managed directory record.
 *
 *
 */
public class UpdateManagedDirectoryTask extends TeamsTask<Void>
{
    private ManagedDirectory _managedDirectory;

    /**
     * Constructor for updating all applicable properties of an existing managed directory.
     *
     * @param managedDirectory The managed directory to update.
     */
    public UpdateManagedDirectoryTask(ManagedDirectory managedDirectory)
    {
        _managedDirectory = managedDirectory;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest roRequest, SecuritySession session) throws BaseTeamsException
    {
        // The event is sent only on the transition of isContentStaged from false to true, so a
        // stored copy is read before the update overwrites it.
        boolean isContentStagedSetNow = false;
        // get an updated ManagedDirectory instance for the passed in entity to compare the isContentStaged
        // value. It is possible that the entity passed in was not retrieved
        // from the database.
        if (_managedDirectory.isContentStaged())
        {
            // Read from storage rather than trusting the passed object, since the caller may have
            // built it without loading it, and the stored value is what tells whether the flag is
            // newly set.
            ManagedDirectory managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(
                                _managedDirectory.getManagedDirectoryId(), session.getUserId(),
                                roRequest.getStorageContext());
            if (managedDirectory != null && !managedDirectory.isContentStaged())
            {
                isContentStagedSetNow = true;
            }
            // this case should never happen, but handle it anyway
            else if (managedDirectory == null)
            {
                // No stored record means nothing is updated and no event is sent.
                return new TaskResult<Void>();
            }
        }
        ManagedDirectoryEntityStorageManager.getInstance().updateManagedDirectory(_managedDirectory,
                            roRequest.getStorageContext());
        // The event goes out after the update is written, and callers can suppress it through the
        // request.
        if (isContentStagedSetNow && !roRequest.isEventSendingSuppressed())
        {
            ManagedDirectoryEventUtil.sendManagedDirectoryContentStagedEvent(_managedDirectory, session);
        }
        return new TaskResult<Void>();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest roRequest, SecuritySession session)
                        throws BaseTeamsException
    {
        // no validation performed in this class
    }
}
