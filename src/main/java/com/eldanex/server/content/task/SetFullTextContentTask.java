/*
 * Loads the full text of a content object from a file into storage, reshaping the file first
 * according to the database character set. Validation requires an object id and an existing file
 * no larger than Integer.MAX_VALUE bytes. executeTask picks a working file: a copy with control
 * characters stripped when the character set is not "UTF16", a UTF-16 conversion when it is
 * "UTF16" and the detected encoding is null or UTF-8, or otherwise the caller's file unchanged. It
 * then streams that file to ContentInfoEntityStorageManager and deletes the working file if it was
 * a copy. A task built with the no-argument constructor needs both setters called before it runs.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.BOMSkipUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DBCharacterSetStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetFullTextContentTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(SetFullTextContentTask.class);

	private TeamsIdentifier _contentObjectId;
	private File _fullTextContentFile;

	public SetFullTextContentTask() {

	}

	public SetFullTextContentTask(TeamsIdentifier contentObjectId, File fullTextContentFile) {
		this.setContentObjectId(contentObjectId);
		this.setFullTextContentFile(fullTextContentFile);
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("contentObjectId", _contentObjectId);
		super.assertParameterNotNull("fullTextContentFile", _fullTextContentFile);

		if (!this._fullTextContentFile.exists()) {
			throw new BaseTeamsException("message.error.common.file-not-found",
					"Unable to find file " + this._fullTextContentFile.getAbsolutePath());
		}

		// The limit matches the int cast applied to the working file's length when it is handed to
		// storage, where a larger value would wrap to a negative length.
		if (this._fullTextContentFile.length() > Integer.MAX_VALUE) {
			throw new BaseTeamsException("message.error.common.invalid-request",
					"Full text content file is too large. " + this._fullTextContentFile.getAbsolutePath() + " is larger than " + Integer.MAX_VALUE + " bytes");
		}

	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		if (log.isDebugEnabled()) {
			log.debug("Setting full text content for object " + this._contentObjectId + " to content in file " + this._fullTextContentFile.getAbsolutePath());
		}

        // Only the exact value "UTF16" selects the conversion path. Any other value takes the
        // strip path, and so does null, because "UTF16".equals(null) is false.
        String dbCharacterSet = DBCharacterSetStorageManager.identifyDBCharacterSetType(request.getStorageContext());
        String dbType;
        BOMSkipUtil bomSkipUtil;
        FileInputStream fileInputStream;
        String encoding;
        // Starts as the caller's own file, and each branch that builds a copy reassigns it. The
        // finally block compares it by reference with the original to decide whether to delete it.
        File tempFile = this._fullTextContentFile;
        if (!"UTF16".equals(dbCharacterSet)) {
        	// format content by eliminating unwanted characters
            FileWriter writer = null;

            try {
               // The copy goes to the default temporary directory, using the source file's name as
               // the prefix. FileWriter writes it in the platform default charset.
               tempFile = File.createTempFile(_fullTextContentFile.getName(), ".txt");
               writer = new FileWriter(tempFile);
               FileUtils.readTextFileAndStripControlChars(_fullTextContentFile, writer);
            } catch (IOException e) {
                throw new BaseTeamsException("message.error.common.filesystem-error", "Unable to read and/or create temp file for " + _fullTextContentFile.getAbsolutePath());
            } finally {
                IOUtils.closeQuietly(writer);
            }
        } else {

            // Only the detected encoding is used from here on, and the stream opened to detect it
            // is closed right after getEncoding.
            bomSkipUtil = new BOMSkipUtil();
            try {
                fileInputStream = new FileInputStream(tempFile);
                bomSkipUtil.init(fileInputStream);
            } catch (FileNotFoundException e1) {
                throw new BaseTeamsException("message.error.common.filesystem-error", "Unable to find file file " + tempFile.getName());
            }
            encoding = bomSkipUtil.getEncoding();
            IOUtils.closeQuietly(fileInputStream);

            // A file reported as UTF-8, or with no detected encoding, is converted into a new temp
            // file. Any other reported encoding leaves tempFile as the caller's file, which is
            // then sent unconverted and not deleted.
            if(encoding == null || encoding.equals("UTF-8")) {
                // The database type setting is passed to the converter along with the source and
                // target files.
                dbType =  SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "DB_TYPE");
                try {
                    tempFile = File.createTempFile(_fullTextContentFile.getName(), ".txt");
                    FileUtils.convertUTF8toUTF16(_fullTextContentFile, tempFile, dbType);
                } catch (IOException e) {
                    throw new BaseTeamsException("message.error.common.filesystem-error", "Unable to convert UTF-8 " + " file " + tempFile.getName() + " to UTF-16 format");
                }
            }
        }

        FileInputStream fin = null;


		try {
            fin = new FileInputStream(tempFile);
            // On the UTF16 path the length is always given as -1. Otherwise the working file's
            // byte length is cast to int; for example, a stripped copy of 5,000 bytes is passed as
            // 5000.
            if ("UTF16".equals(dbCharacterSet)) { // UTF-16 content is passed with a length of -1
                ContentInfoEntityStorageManager.getInstance().setFullTextContent(_contentObjectId, fin, -1, request.getStorageContext());
            } else {
                ContentInfoEntityStorageManager.getInstance().setFullTextContent(_contentObjectId, fin, (int)tempFile.length(), request.getStorageContext());
            }
		} catch (FileNotFoundException fne) {
			throw new BaseTeamsException("message.error.common.filesystem-error", "Unable to read file " + tempFile.getName());
		} finally {
			// The stream is closed before the delete is attempted, because the working file is
			// still open until then.
			IOUtils.closeQuietly(fin);

			// When neither a strip nor a conversion took place, tempFile is still the caller's
			// file and it is left in place.
			if (tempFile != this._fullTextContentFile && !tempFile.delete()) {
				// this is not a fatal error
				log.warn("Unable to delete temporary file " + tempFile.getAbsolutePath());
			}
		}

		// No result object is set, so the caller learns only whether the task succeeded or threw.
		TaskResult result = new TaskResult();

		log.trace("<<executeTask()");

		return result;
	}


	public void setContentObjectId(TeamsIdentifier contentObjectId) {
		this._contentObjectId = contentObjectId;
	}

	public void setFullTextContentFile(File textContentFile) {
		this._fullTextContentFile = textContentFile;
	}


}
