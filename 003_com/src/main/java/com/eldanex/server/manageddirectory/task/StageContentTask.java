/*
 * Writes a byte array as a named file inside a managed directory and, unless the request
 * suppresses events, announces that content data was staged. The directory is resolved by its
 * identifier or by a process instance, matching the constructor used. The directory path and the
 * file name each pass through a FilenameConflictUtils check before being joined. I/O failures are
 * rethrown as BaseTeamsException with the key message.error.stage.content.failed.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class StageContentTask extends TeamsTask {

    private byte[] _data;

    private String _fileName;

    private TeamsIdentifier _managedDirectoryId;

    private ProcessInstanceId _processInstanceId;

    public StageContentTask(byte[] data, String fileName, TeamsIdentifier managedDirectoryId) {
        this._data = data;
        this._fileName = fileName;
        this._managedDirectoryId = managedDirectoryId;
    }

    public StageContentTask(byte[] data, String fileName, ProcessInstanceId processInstanceId) {
        this._data = data;
        this._fileName = fileName;
        this._processInstanceId = processInstanceId;
    }

    /**
     * @param request TaskRequest
     * @param session SecuritySession
     * @return result
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        ManagedDirectory managedDirectory = null;

        // The directory id takes priority; when it is null the process id lookup runs, even if the
        // process id is null too.
        if(_managedDirectoryId != null){
            managedDirectory =
                    ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(this._managedDirectoryId, request.getStorageContext());
        } else {
            managedDirectory =
                        ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByProcessId(this._processInstanceId, request.getStorageContext());
        }

        // The path goes through verifyFilePathForDataTraversal and the name through
        // validateFilenameForPathTraversal, and File joins the two results as parent and child.
        File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()), FilenameConflictUtils.validateFilenameForPathTraversal(this._fileName));

        FileOutputStream out = null;
        try {
            // FileOutputStream replaces any existing file of the same name, so staging twice under
            // one name keeps only the latest bytes.
            out = new FileOutputStream(file);
            IOUtils.write(this._data, out);

            out.flush();

            
            // The event is sent only after the write and flush both succeed; if either throws, no
            // event goes out and the exception is wrapped below.
            if (!request.isEventSendingSuppressed()) {
                ManagedDirectoryEventUtil.sendManagedDirectoryContentDataStagedEvent(managedDirectory, session);
            }
            

        } catch (FileNotFoundException e) {
            // FileNotFoundException, raised when the file cannot be opened or created, and every
            // other IOException map to the same message key and text.
            throw new BaseTeamsException("message.error.stage.content.failed", "Unable to stage the content", e);
        } catch (IOException e) {
            throw new BaseTeamsException("message.error.stage.content.failed", "Unable to stage the content", e);
        } finally {
            if (out != null) {
                // closeQuietly swallows any error from closing, so the task's outcome depends only
                // on the write, the flush and the event.
                IOUtils.closeQuietly(out);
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
