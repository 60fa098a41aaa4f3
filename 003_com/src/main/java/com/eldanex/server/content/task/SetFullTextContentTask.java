/*
 * Stores the full text of a content object from a text file, after first preparing that file to
 * suit the database character set. The object id and the source file must be supplied through the
 * two setters or the two-argument constructor before the task runs. validateRequestAndParameters
 * checks both values and the file's existence and size, and executeTask then reads them. For any
 * character set other than UTF16, the file is rewritten into a temp file through
 * FileUtils.readTextFileAndStripControlChars; for UTF16, the file's byte order mark decides
 * whether it is first converted from UTF-8 into a temp file. The chosen file is then streamed to
 * ContentInfoEntityStorageManager, and any temp file is deleted.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.BOMSkipUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DBCharacterSetStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Sets full text content for an object.
 * 
 * <p>
 * Limitation: only supports full text content up to {@link Integer#MAX_VALUE}
 * bytes (~2GB) in size.
 * 
 */
public class SetFullTextContentTask extends
        TeamsTask {
    private static final Log log = LogFactory
        .getLog(SetFullTextContentTask.class);

    /**
     * Id of the object whose full text is set; it must be non-null by the time validation runs.
     */
    private TeamsIdentifier _contentObjectId;

    /**
     * Source text file; the task never deletes it, only the temp copies made from it.
     */
    private File _fullTextContentFile;

    /**
     * Default constructor
     */
    public SetFullTextContentTask() {
    }

    /**
     * Constructs a new task (sets the contentObjectId and fullTextContentFile)
     * 
     * @param contentObjectId id of the object
     * @param fullTextContentFile the file
     */
    public SetFullTextContentTask(TeamsIdentifier contentObjectId,
            File fullTextContentFile) {
        // Goes through the setters so that both construction paths fill the same fields.
        setContentObjectId(contentObjectId);
        setFullTextContentFile(fullTextContentFile);
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("contentObjectId", _contentObjectId);
        super.assertParameterNotNull("fullTextContentFile",
            _fullTextContentFile);

        // Existence is checked before length, since File.length returns 0 for a missing file and
        // would pass the size check.
        if (!_fullTextContentFile.exists()) {
            throw new BaseTeamsException(
                "message.error.common.file-not-found",
                "Unable to find file "
                        + _fullTextContentFile.getAbsolutePath());
        } else if (_fullTextContentFile.length() > Integer.MAX_VALUE) {
            // The limit matches the int cast of the length in executeTask: a 3,000,000,000-byte
            // file exceeds 2,147,483,647 and is rejected here.
            throw new BaseTeamsException(
                "message.error.common.invalid-request",
                "Full text content file is too large. " +
                _fullTextContentFile.getAbsolutePath() +
                " is larger than " + Integer.MAX_VALUE + " bytes");
        }
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        if (log.isDebugEnabled()) {
            log.debug("Setting full text content for object " +
                    _contentObjectId + " to content in file " +
                    _fullTextContentFile.getAbsolutePath());
        }
                               
        FileInputStream fis = null;
        // Only the exact value "UTF16" selects the byte-order-mark branch; any other value, null
        // included, takes the control-character path.
        String dbCharacterSet = DBCharacterSetStorageManager.identifyDBCharacterSetType(request.getStorageContext());
        // Starts as the caller's file and may be replaced by a temp file in either branch; the
        // delete step compares it with the original by reference.
        File tempFile = _fullTextContentFile;
        
        if (!"UTF16".equals(dbCharacterSet)){
            FileWriter tempFileWriter =null;

            try {
                
            	// File.createTempFile needs a prefix of at least three characters, so the source
            	// file name must be that long; the file goes in the default temp directory.
            	tempFile = File.createTempFile(_fullTextContentFile.getName(), ".txt");
            	tempFileWriter = new FileWriter(tempFile);
            	FileUtils.readTextFileAndStripControlChars(_fullTextContentFile, tempFileWriter);
                
            } catch (IOException e) {
                throw new BaseTeamsException(
                        "message.error.common.filesystem-error",
                        "Unable to read and/or create temp file for "
                                + _fullTextContentFile.getAbsolutePath());
            	
            }
            finally{
            	// Closing the writer flushes its buffer, so the temp file is complete before it is
            	// opened for reading below.
            	IOUtils.closeQuietly(tempFileWriter);
            }
            
            
        }else{
        	 
        	BOMSkipUtil bomSkipUtil = new BOMSkipUtil();
        	FileInputStream textFile = null;
        	try {
             textFile =new FileInputStream(tempFile);
             // The stream is opened on the original file, because tempFile has not been replaced
             // yet in this branch.
             bomSkipUtil.init(textFile);
        	} catch (FileNotFoundException e1) {
             throw new BaseTeamsException(
                 "message.error.common.filesystem-error",
                 "Unable to find file file " + tempFile.getName());
        	}
        String fileEncoding = bomSkipUtil.getEncoding();	
        // The probe stream is closed here, before the conversion or the upload opens the file
        // again.
        IOUtils.closeQuietly(textFile);
 
        	// A null encoding is treated like UTF-8 and converted; any other reported encoding
        	// leaves tempFile as the original file, which is then sent unchanged and never
        	// deleted.
        	if (fileEncoding ==null || fileEncoding.equals("UTF-8")) {
        		// The server's database type preference is passed on to the conversion routine.
        		String dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");

	             
	            try {
	            	tempFile = File.createTempFile(_fullTextContentFile.getName(), ".txt");
					FileUtils.convertUTF8toUTF16(_fullTextContentFile,tempFile , dbType);
				} catch (IOException e) {
		             throw new BaseTeamsException(
		                     "message.error.common.filesystem-error",
		                     "Unable to convert UTF-8  file " + tempFile.getName() + " to UTF-16 format");
				}
	              
             }
             
        }
        
        try {
            fis = new FileInputStream(tempFile);
            
            // Repeats the character set test, so the length argument follows the same split as the
            // preparation step above.
            if ("UTF16".equals(dbCharacterSet)){
            	ContentInfoEntityStorageManager.getInstance()
                .setFullTextContent(_contentObjectId, fis, -1,
                    request.getStorageContext());
            }else{
            	ContentInfoEntityStorageManager.getInstance()
                .setFullTextContent(_contentObjectId, fis, (int) tempFile.length(),
                    request.getStorageContext());
            }
        } catch (FileNotFoundException fne) {
            throw new BaseTeamsException(
                    "message.error.common.filesystem-error",
		            "Unable to read file " + tempFile.getName());
        } finally {
            // Closed before the delete below, since some platforms cannot remove a file that is
            // still open.
            IOUtils.closeQuietly(fis);
            
            // remove the temporary file that was passed on to storage
            if (tempFile != _fullTextContentFile && !tempFile.delete()) {
                log.warn("Unable to delete temporary file " +
                    tempFile.getAbsolutePath());
            }
        }
        
        log.trace("<<executeTask()");
        
        // Returns an empty result; the stored text is not echoed back.
        return new TaskResult();
    }

    /**
     * Sets the contentObjectId.
     * 
     * @param contentObjectId
     *            The contentObjectId to set.
     */
    public void setContentObjectId(TeamsIdentifier contentObjectId) {
        _contentObjectId = contentObjectId;
    }

    /**
     * Sets the fullTextContentFile.
     * 
     * @param textContentFile
     *            The fullTextContentFile to set.
     */
    public void setFullTextContentFile(File textContentFile) {
        _fullTextContentFile = textContentFile;
    }
}
