/*
 * Lists the files under a managed directory and returns their absolute paths as a string array.
 * The directory is looked up by identifier through ManagedDirectoryEntityStorageManager with the
 * request's storage context. Its fully qualified path is passed through
 * FilenameConflictUtils.verifyFilePathForDataTraversal, and Commons IO FileUtils.listFiles walks
 * the result. It descends into subdirectories only when the recursive flag is set.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class RetrieveFilesTask extends TeamsTask<String[]> {

    TeamsIdentifier _managedDirectoryId = null;
    /**
     * The default of true is always replaced by the constructor argument, since the only
     * constructor assigns it.
     */
    boolean _recursive = true;

    public RetrieveFilesTask(TeamsIdentifier managedDirectoryId, boolean recusive){
        this._managedDirectoryId = managedDirectoryId;
        this._recursive = recusive;
    }


     /**
     * Requires a TeamsIdentifier to ID the manage directory to pull files from..
     *
     * @param request TaskRequest
     * @param session SecuritySession
     * @return TaskResult
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult<String[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       ManagedDirectoryEntityStorageManager storageManager = ManagedDirectoryEntityStorageManager.getInstance();
       ManagedDirectory managedDirectory = storageManager.retrieveManagedDirectory(this._managedDirectoryId, request.getStorageContext());
       String dirPath = managedDirectory.getFullyQualifiedPath();
       // The string returned by verifyFilePathForDataTraversal, not the raw stored path, is what
       // gets listed.
       File dirFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dirPath));
       // A null directory filter tells FileUtils.listFiles not to search subdirectories, so with
       // recursion off only the top level is listed. The true filter makes it descend into every
       // subdirectory.
       IOFileFilter subDirectoryFilter = null;
       if (_recursive){
          subDirectoryFilter = FileFilterUtils.trueFileFilter();
       }
       // Only files are returned, never the directories themselves, so an empty directory yields
       // an empty array. Paths come back in whatever order listFiles produces, with no sorting.
       Collection files = FileUtils.listFiles(dirFile, FileFilterUtils.trueFileFilter(), subDirectoryFilter);
       List<String> filePaths = new ArrayList<String>();
       for (Object object : files) {
            File result = (File) object;
            String filePath = result.getAbsolutePath();
            filePaths.add(filePath);
        }
        TaskResult<String[]> result = new TaskResult<String[]>();
        result.setResultObject(filePaths.toArray(new String[filePaths.size()]));
        return result;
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
