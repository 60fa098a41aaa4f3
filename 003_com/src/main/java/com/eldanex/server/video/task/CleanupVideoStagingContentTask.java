/*
 * Deletes each staged path in the given list: directories are removed recursively, and plain files
 * get repeated delete attempts. The task reports true only after every path is gone. The first
 * failure stops the loop, so any later paths are left in place, and the error is raised as a
 * BaseTeamsException.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CleanupVideoStagingContentTask extends TeamsTask<Boolean>
{

	/** Static initialization to acquire a <code>Log</code> reference. */
	private static final Log log = LogFactory.getLog(CleanupVideoStagingContentTask.class);

	/**
	 * Holds the path strings to delete, in list order; an empty list makes the task return true
	 * without touching the disk.
	 */
	private List<String> _filesList;

	
	/**
	 * 
	 * @param filesList - staged files and directories to clean
	 */
	public CleanupVideoStagingContentTask(List<String> filesList)
	{
		_filesList = filesList;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession ss) throws BaseTeamsException
	{
		log.debug(">>CleanupVideoTranscodeContentTask");
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();

		try
		{
			// Cleanup staging content
			for (String filePath : _filesList)
			{
				File file = new File(filePath);

				deleteDirOrFiles(file);
			}

			taskResult.setResultObject(true);
		}
		catch (Exception ex)
		{
			log.warn("Error cleaning up transcode area : " + ex);
			// Every failure is wrapped here, including an IOException from the retries, an
			// InterruptedException during a sleep, or a NullPointerException from a null list.
			throw new BaseTeamsException("Error cleaning up transcode area : ", ex.getMessage());
		}
		log.trace("<<CleanupVideoTranscodeContentTask");
		return taskResult;
	}

	private void deleteDirOrFiles(File file) throws IOException, InterruptedException
	{
		log.debug(">> Deleting staged file ..." + file.getAbsolutePath());

		// A path that does not exist is not a directory; it counts as already deleted.
		if (!file.isDirectory())
		{
			// This check also counts the delete as done when it failed only because the file was
			// already gone. Worst case is six delete calls and fifty seconds of sleeping before
			// the IOException is thrown.
			boolean deleted = file.delete() || !file.exists();

			// retry up to five times, waiting ten seconds before each attempt
			for (int count = 1; !deleted && (count <= 5); count++)
			{
				log.debug("...Failed to delete [tring " + (count + 1) + " times] staged file : " + file.getAbsolutePath());
				TimeUnit.SECONDS.sleep(10);
				deleted = file.delete();
				if (deleted)
				{
					break;
				}
			}

			if (deleted)
			{
				log.trace("Successfully Deleted staged file : " + file.getAbsolutePath());

			}
			else
			{
				String message = "Unable to delete file " + file.getAbsolutePath() + "...";
				throw new IOException(message);
			}
		}
		else
		{
			// Removes the directory's contents and then the directory itself, with no retry.
			FileUtils.deleteDirectory(file);
		}
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession ss) throws BaseTeamsException
	{
	}

}
