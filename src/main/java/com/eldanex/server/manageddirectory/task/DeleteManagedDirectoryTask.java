/*
 * Removes a managed directory: its stored record is deleted through the storage manager, then its
 * folder on disk is deleted recursively, and a delete event is published unless the request
 * suppresses events. If removing the folder throws an IOException, the path is handed to a cleanup
 * message and the task fails with an exception, with the record already gone and no delete event
 * sent.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;
import com.eldanex.video.VideoTranscodeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteManagedDirectoryTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(DeleteManagedDirectoryTask.class);
	/**
	 * Resolved once, when the task is built, from the singleton storage manager.
	 */
	private ManagedDirectoryEntityStorageManager storageManager = ManagedDirectoryEntityStorageManager.getInstance();
	private ManagedDirectory managedDirectory = null;
	
	public DeleteManagedDirectoryTask(ManagedDirectory managedDirectory) {
		this.managedDirectory = managedDirectory;
	}
	
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug("Start CleanUpManagedDirectory>>>>>>>>> "+managedDirectory.getManagedDirectoryId());
				
			if(managedDirectory != null) {
				String rootDirectoryStr = managedDirectory.getFullyQualifiedPath();
				// The stored path goes through
				// FilenameConflictUtils.verifyFilePathForDataTraversal before a File is built, and
				// this same File is used both for the deletion and for the fallback cleanup
				// message.
				File rootDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(rootDirectoryStr));
				try {
					// The record is deleted before the disk is touched; if the folder does not
					// exist, nothing on disk changes and the delete event is still sent.
					storageManager.deleteManagedDirectory(managedDirectory.getManagedDirectoryId(), request.getStorageContext());
					if(rootDirectory.exists()){
						log.debug("Cleaning Directory: "+rootDirectoryStr);
						FileUtils.deleteDirectory(rootDirectory);
					}
					// send the managed directory deleted event
					if(!request.isEventSendingSuppressed()) {
						ManagedDirectoryEventUtil.sendDeleteManagedDirectoryEvent(managedDirectory, session);
					}
				} catch (IOException ioe) {
					log.error("Unable to delete Directory "+rootDirectoryStr+" due to error : "+ioe.getMessage()+"; hence forwarding it to CleanupVideoStagingMessage...");
					// A failure to send the cleanup message is only logged, so the
					// BaseTeamsException below is always thrown, with the original IOException as
					// its cause.
					try{ 
						List<String> filesList = new ArrayList<String>();
						filesList.add(rootDirectory.getAbsolutePath());
						VideoTranscodeHelper.sendCleanupSourceAndTranscodedDataMessage(filesList, null, session);
					}catch(Exception e){
						log.error("Error while sending CleanupSourceAndTranscodedDataMessage for Directory "+rootDirectoryStr+" as "+e.getMessage());
					}
					throw new BaseTeamsException("UNABLE.TO.DELETE.DIRECTORY",
							"Unable to delete Directory", ioe);
				}
			}
		
		return new TaskResult<Void>();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("A ManagedDirectory is required.", managedDirectory);
	}

}
