/*
 * Writes a JDOM document as a pretty-printed XML file into a managed directory's folder. It
 * follows the same steps as StageContentTask: look up the directory, check the path and file name
 * for traversal, write the file, then send a content-staged event unless suppressed. A null
 * identifier or a missing directory writes nothing and returns an empty result.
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
import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Writes JDOM document to Managed directory.
 * 
 * 
 */
public class StageDocumentTask extends TeamsTask {

	private Document _document = null;
	private String _fileName = null;

	private TeamsIdentifier _managedDirectoryId = null;

	public StageDocumentTask(Document document, String fileName,
			TeamsIdentifier managedDirectoryId) {
		_document = document;
		_fileName = fileName;
		_managedDirectoryId = managedDirectoryId;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		ManagedDirectory managedDirectory = null;
		
		if(_managedDirectoryId!=null){
			managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().
			retrieveManagedDirectory(_managedDirectoryId, session.getUserId(), request.getStorageContext());
		}
		
		if(managedDirectory!=null){
			
			File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory
					.getFullyQualifiedPath()),FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));
		
			// The pretty format indents nested elements and puts them on separate lines.
			XMLOutputter outputter = getPrettyXMLOutputter();
		
			try {
	
				// FileWriter replaces any existing file and uses the platform's default character
				// encoding.
				FileWriter fileWriter = new FileWriter(file);
				outputter.output(_document, fileWriter);
				fileWriter.flush();
				// The event is sent only after the file has been written and closed without error.
				fileWriter.close();
				
				if(managedDirectory!=null){
					if (!request.isEventSendingSuppressed()) {
						ManagedDirectoryEventUtil
								.sendManagedDirectoryContentDataStagedEvent(
										managedDirectory, session);
					}
				}
			} catch (IOException e) {
				
				// IO failures are wrapped with a document-specific message key, and no event is
				// sent.
				throw new BaseTeamsException(
						"message.error.stage.document.failed",
						"IOException writing XML file.", e);
			}

		}
		return new TaskResult();
			
	}

	

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		if (_managedDirectoryId == null) {
		}
		
	}
	
	/**
	 * A new outputter is built on each call; the method is protected static so subclasses can
	 * reuse the same format.
	 */
	protected static XMLOutputter getPrettyXMLOutputter() {
		return new XMLOutputter(Format.getPrettyFormat());

	}
}
