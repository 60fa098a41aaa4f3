/*
 * Serialises a JDOM Document as pretty-printed XML into a named file in a managed directory, then
 * sends a content data staged event unless the request suppresses events. The target directory
 * comes from a directory id or a process instance id, whichever the constructor set, and the
 * directory id is checked first. The directory path and the file name are each run through a
 * FilenameConflictUtils check before being joined. Any IOException is wrapped in
 * BaseTeamsException with the key message.error.stage.document.failed.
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
import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class StageDocumentTask extends TeamsTask {

    private Document _document = null;
    private String _fileName = null;
    private TeamsIdentifier _managedDirectoryId = null;
    /**
     * Each constructor sets only one of the two key fields, and the other stays null.
     */
    private ProcessInstanceId _processInstanceId = null;

    public StageDocumentTask(Document document, String fileName, TeamsIdentifier managedDirectoryId) {
        this._document = document;
        this._fileName = fileName;
        this._managedDirectoryId = managedDirectoryId;
    }

    public StageDocumentTask(Document document, String fileName, ProcessInstanceId processInstanceId) {
        this._document = document;
        this._fileName = fileName;
        this._processInstanceId = processInstanceId;
    }

    /**
     * @param request TaskRequest
     * @param session SecuritySession
     * @return task result
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        ManagedDirectory managedDirectory = null;

        if (_managedDirectoryId != null) {
            managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(_managedDirectoryId, request.getStorageContext());
        } else {
            // Reached whenever no directory id was given, including when the process id is also
            // null.
            managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByProcessId(_processInstanceId, request.getStorageContext());
        }

        File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()), FilenameConflictUtils.validateFilenameForPathTraversal(_fileName));

        // A new pretty-printing outputter is built on every run rather than shared.
        XMLOutputter outputter = getPrettyXMLOutputter();
        try {
            // FileWriter truncates any existing file of the same name and encodes characters with
            // the platform default charset.
            FileWriter fileWriter = new FileWriter(file);
            outputter.output(_document, fileWriter);
            fileWriter.flush();
            fileWriter.close();
            
            // The event is sent only once the writer has been flushed and closed without error.
            if (managedDirectory != null) {
                if (!request.isEventSendingSuppressed()) {
                    ManagedDirectoryEventUtil.sendManagedDirectoryContentDataStagedEvent(managedDirectory, session);
                }
            }
            
        } catch (IOException e) {
            throw new BaseTeamsException("message.error.stage.document.failed", "IOException writing XML file.", e);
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
        if (_managedDirectoryId == null && _processInstanceId == null) {
            //nothing to actually check...
        }
    }

    /**
     * Get the XML outputter that produces pretty print
     *
     * @return formated output
     */
    protected static XMLOutputter getPrettyXMLOutputter() {
        // Format.getPrettyFormat gives indented output with whitespace trimmed and line breaks
        // between elements. Each call returns a fresh outputter, so callers never share formatting
        // state.
        XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());
        return serializer;
    }
}
