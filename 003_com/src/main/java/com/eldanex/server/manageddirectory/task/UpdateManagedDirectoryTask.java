package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

/**
 * Task that saves a managed directory and raises the content-staged event on the first transition
 * to staged.
 */
public class UpdateManagedDirectoryTask extends TeamsTask {

    private ManagedDirectory _managedDirectory;

    public UpdateManagedDirectoryTask(ManagedDirectory managedDirectory) {
        _managedDirectory = managedDirectory;
    }

    /**
     * @param request TaskRequest
     * @param session SecuritySession
     * @return task result
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        boolean isContentStagedSetNow = false;
        // The stored copy is read only when the incoming object claims staged, to learn whether
        // that flag is new.
        if (_managedDirectory.isContentStaged()) {
            // Retrieved managed directory from system to check stage flag
            ManagedDirectory managedDirectory = ManagedDirectoryEntityStorageManager.getInstance()
                    .retrieveManagedDirectory(_managedDirectory.getManagedDirectoryId(), request.getStorageContext());
            // Already staged in storage means no new transition, so no event is sent again.
            if (!managedDirectory.isContentStaged()) {
                //if content had not been set as staged, this call sets it to true
                isContentStagedSetNow = true;
            }
        }

        // The update runs before the event so listeners see the stored staged state.
        ManagedDirectoryEntityStorageManager.getInstance().updateManagedDirectory(_managedDirectory, request.getStorageContext());

        // The event fires once per false-to-true change and never when staged is cleared or left
        // unchanged.
        if (isContentStagedSetNow) {
            if (!request.isEventSendingSuppressed()) {
                ManagedDirectoryEventUtil.sendManagedDirectoryContentStagedEvent(_managedDirectory, session);
            }
        }
        return new TaskResult();
    }

    /**
     * @param request TaskRequest
     * @param session SecuritySession
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    }
}
