package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.server.content.util.ContentUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that contains utlitiy methods that are used in tasks that deal with 
 * content.
 *
 */
class ContentTaskHelper {
	private static final Log log = LogFactory.getLog(ContentTaskHelper.class);
	
	/**
	 * Private constructor; only static helpers are offered.
	 */
	private ContentTaskHelper() {
		
	}
	
	/**
	 * Extracts the content from the given sourceData source & format into the desination
	 * format and, if applicable, the destinationFile.
	 * 
	 * @param sourceData
	 * @param destFormat
	 * @param destinationFile
	 * @throws BaseTeamsException
	 */
	public static void extractContentToDestination(ContentData sourceData, ContentDataSource destFormat, File destinationFile) throws BaseTeamsException {
		log.trace(">>extractContentToDestination()");
		
		// Set only when the source is a temporary file; it is deleted after extraction so it does
		// not outlive the data that replaced it.
		File tempFile = null; // file to be deleted
		
		// get the tempFile -- if it was temporary,
		// it will be deleted.
		if (ContentDataSource.FILE.equals(sourceData.getDataSource()) && sourceData.isTempFile())
			tempFile = sourceData.getFile();
		
		// if the source source is the same as the desination source,
		// we shouldn't extract it.
		if (destFormat == sourceData.getDataSource()) {
			// if it is a file source type, then make sure we do not try to extract it to the
			// same file (that would fail).
			if (ContentDataSource.FILE.equals(destFormat)) {
				// Extracting a file onto itself would fail, so the source file is kept and not
				// removed as a temp file.
				if (destinationFile.equals(sourceData.getFile())) {
					log.debug("Returned file is the same as the source file");
					
					// do not delete the file that is being used. 
					if (sourceData.isTempFile())
						tempFile = null;
				} else {
					// this is a different file. extract content to
					// given file.
					sourceData.setFile(ContentUtils.extractContentToFile(sourceData, destinationFile));
				}
			}
			
		} else if (destFormat == ContentDataSource.INPUTSTREAM) {
			// Each branch replaces the data held by sourceData with the new form, which is why the
			// temp source file can be removed afterwards.
			sourceData.setInputStream(ContentUtils.extractInputStream(sourceData));
		} else if (destFormat == ContentDataSource.BYTE_ARRAY) {
			sourceData.setContentBytes(ContentUtils.extractByteArray(sourceData));
		} else if (destFormat == ContentDataSource.FILE) {
			sourceData.setFile(ContentUtils.extractContentToFile(sourceData, destinationFile));
		}
		
		// delete temp file, if applicable.
		if (tempFile != null && tempFile.exists()) {
			if (!tempFile.delete())
				log.warn("Unable to delete temporary file " + tempFile.getAbsolutePath());
		}
		
		log.trace("<<extractContentToDestination()");
	}
	
}
