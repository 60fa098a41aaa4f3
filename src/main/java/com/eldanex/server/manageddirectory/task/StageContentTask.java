/*
 * Writes a byte array as a named file into a managed directory's folder and, unless event sending
 * is suppressed, sends a content-staged event. The directory is found through the storage manager.
 * A null identifier or a missing directory means nothing is written and an empty result is
 * returned. Both the directory path and the file name pass traversal checks before the file is
 * created, and the stream is closed in a finally block whether or not the write succeeds.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Writes data or file to Managed directory.
 * 
 * 
 */
public class StageContentTask extends TeamsTask<Void> {
	private byte[] _data;
	private String _fileName;
	private TeamsIdentifier _managedDirectoryId;

	public StageContentTask(byte[] data, String fileName,
			TeamsIdentifier managedDirectoryId) {
		_data = data;
		_fileName = fileName;
		_managedDirectoryId = managedDirectoryId;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		ManagedDirectory managedDirectory = null;

		if (_managedDirectoryId != null) {
			managedDirectory = ManagedDirectoryEntityStorageManager
					.getInstance().retrieveManagedDirectory(
							_managedDirectoryId, session.getUserId(),
							request.getStorageContext());
		}

		if (managedDirectory != null) {

			File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory
					.getFullyQualifiedPath()),FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));

			FileOutputStream out = null;

			try {
				// FileOutputStream replaces any existing file of the same name.
				out = new FileOutputStream(file);
				IOUtils.write(_data, out);
				out.flush();

				// The event follows a successful write and flush; a failed write throws before
				// reaching it.
				if (!request.isEventSendingSuppressed()) {
					ManagedDirectoryEventUtil
							.sendManagedDirectoryContentDataStagedEvent(
									managedDirectory, session);
				}
			} catch (FileNotFoundException e) {

				// Both a file that cannot be opened and a failed write map to the same message
				// key.
				throw new BaseTeamsException(
						"message.error.stage.content.failed",
						"Unable to stage the content", e);

			} catch (IOException e) {
				throw new BaseTeamsException(
						"message.error.stage.content.failed",
						"Unable to stage the content", e);

			} finally {
				// out is still null here when the stream constructor itself failed.
				if (out != null) {
					IOUtils.closeQuietly(out);
				}
			}

		}

		// The same empty result is returned whether or not a file was written.
		return new TaskResult<Void>();

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

}
