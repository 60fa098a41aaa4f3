/*
 * Lists the files under a managed directory's folder on disk and returns their absolute paths. It
 * looks up the directory entity for the session's user and storage context, then passes the stored
 * path through the traversal check. The folder is walked with commons-io, descending into
 * subdirectories only when the recursive flag is set. When no directory is found, the result
 * object is left unset.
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

/**
 * 
 * Retrieves the paths of the files in the given managed directory.
 * 
 * 
 */
public class RetrieveFilesTask extends TeamsTask<String[]> {

	/**
	 * The default values are always overwritten, because the only constructor assigns both fields.
	 */
	TeamsIdentifier _managedDirectoryId = null;
	boolean _recursive = true;

	public RetrieveFilesTask(TeamsIdentifier managedDirectoryId,
			boolean recusive) {
		_managedDirectoryId = managedDirectoryId;
		_recursive = recusive;
	}

	@Override
	protected TaskResult<String[]> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		ManagedDirectoryEntityStorageManager storageManager = ManagedDirectoryEntityStorageManager
				.getInstance();

		ManagedDirectory managedDirectory = storageManager
				.retrieveManagedDirectory(_managedDirectoryId,
						session.getUserId(), request.getStorageContext());

		TaskResult<String[]> result = new TaskResult<String[]>();

		if (managedDirectory != null) {
			String dirPath = managedDirectory.getFullyQualifiedPath();
			File dirFile = new File(
					FilenameConflictUtils.verifyFilePathForDataTraversal(dirPath));

			// With a null directory filter, FileUtils.listFiles stays at the top level;
			// trueFileFilter makes it descend into every subdirectory. In both cases only files
			// are returned, never the directories themselves.
			IOFileFilter subDirectoryFilter = null;
			if (_recursive) {
				subDirectoryFilter = FileFilterUtils.trueFileFilter();
			}
			// The paths come back in whatever order listFiles yields them; nothing sorts them.
			Collection files = FileUtils.listFiles(dirFile,
					FileFilterUtils.trueFileFilter(), subDirectoryFilter);
			List<String> filePaths = new ArrayList<String>();
			for (Object object : files) {
				File resultTemp = (File) object;
				String filePath = resultTemp.getAbsolutePath();
				filePaths.add(filePath);
			}
			// An existing but empty folder gives an empty array, which is distinct from the unset
			// result returned for a missing directory.
			result.setResultObject(filePaths
					.toArray(new String[filePaths.size()]));
		}

		return result;
	}

	/**
	 * Nothing is checked here, so a null identifier goes straight to the storage manager.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

}
