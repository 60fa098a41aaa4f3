/*
 * Extracts a zip into a root directory, keeping only entries whose names start with the folder
 * path of the first entry ending in "branding.html". That prefix is stripped, so the folder's
 * contents land directly in the root. If no such entry exists, it logs an error, closes the
 * archive and extracts nothing. Each target path goes through the FilenameConflictUtils checks,
 * and a BaseTeamsException from them stops extraction as an IOException. The overwrite flag
 * chooses between skipping and replacing files already on disk.
 */
package com.eldanex.server.branding.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrandingUtils {
	private static final Log log = LogFactory.getLog(BrandingUtils.class);

	
	@SuppressWarnings("resource")
	public static void unzipAtBrandingHtml(File rootDirectory, File inputFile,boolean overwrite) throws IOException {
		log.trace(">>unzipAtBrandingHtml");
		ZipFile zipFile = new ZipFile(inputFile);
		// Example: with entry "pkg/theme/branding.html" the prefix is "pkg/theme/", so
		// "pkg/theme/css/a.css" is written as css/a.css under the root. A branding.html at the top
		// of the archive gives an empty prefix, which matches every entry.
		String brandingHtmlPath = findBrandingHtmlPathInZip(zipFile);
		if(brandingHtmlPath == null){
			log.error("Zip file does not contain branding.html. No files were unzipped.");
			zipFile.close();
			return;
		}
		if(log.isDebugEnabled()){
			log.debug("Unzipping files in the same level as branding.html to root directory ["+rootDirectory.getAbsolutePath()+"] from input file ["+inputFile.getAbsolutePath()+"].");
		}
		Enumeration enumeration = zipFile.entries();
		while(enumeration.hasMoreElements()){
			ZipEntry entry = (ZipEntry)enumeration.nextElement();
			// check if it's under the directory that contains branding.html
			if(entry.getName().startsWith(brandingHtmlPath)){
				InputStream sourceZipStream = zipFile.getInputStream(entry);
				String relativeDir = entry.getName().substring(brandingHtmlPath.length());
				File absoluteFile = null;
				try{
					absoluteFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(rootDirectory), FilenameConflictUtils.validateFilenameForPathTraversal(relativeDir));
				} catch (BaseTeamsException e) {
					throw new IOException("Given path is invalid. "+rootDirectory+relativeDir +" has path traversal characters in it." );
				}
				// An existing target is skipped when overwrite is false, or when deleting it
				// fails, as it does for a directory that still holds files.
				if(absoluteFile.exists()){
					if(overwrite == false){
						log.warn("File ["+absoluteFile.getAbsolutePath()+"] already exists. Skipping archive unpack of this file.");
						continue;
					} else {
						boolean deleteWorked = absoluteFile.delete();
						if(deleteWorked == false){
							log.warn("Could not delete file ["+absoluteFile.getAbsolutePath()+"]. Skipping archive unpack of this file.");
							continue;
						}
						
					}
				} else {
					String absoluteFileName = absoluteFile.getAbsolutePath();
					//make path if it doesn't exist
					if(log.isDebugEnabled()){
						log.debug("Check if we need to make sub directories for path ["+absoluteFileName+"].");
					}
					// directory so make with absolute path
					if(entry.isDirectory()){
						// A directory entry that is new is only created as a folder; nothing is
						// copied for it.
						FileUtils.forceMkdir(new File(absoluteFileName));
						sourceZipStream.close();
						continue;
					} else{
						// For a file entry, the parent folders are created first so the stream
						// below has a place to be stored.
						String absolutePath = FilenameUtils.getFullPath(absoluteFileName);
						FileUtils.forceMkdir(new File(absolutePath));
					}
				}
				// Copies the entry's bytes into the target file; the stream is closed right after.
				com.eldanex.common.io.FileUtils.storeFileFromStream(sourceZipStream, absoluteFile,true);
				sourceZipStream.close();
				if(log.isDebugEnabled()){
					log.debug("UnZipped relative file ["+relativeDir+"].");
				}
			}
		}
		zipFile.close();
		log.trace("<<unzipAtBrandingHtml");
	}
	
	private static String findBrandingHtmlPathInZip(ZipFile zipFile){
		@SuppressWarnings("unchecked")
		Enumeration<ZipEntry> zipEntries = zipFile.entries();
		ZipEntry currEntry = null;
		while(zipEntries.hasMoreElements()){
			currEntry = zipEntries.nextElement();
			// endsWith also matches names such as "mybranding.html", and the first match in entry
			// order decides the prefix.
			if(currEntry.getName().endsWith(BRANDING_HTML_NAME)){
				// return the string after chopping off branding.html from the end
				return currEntry.getName().substring(0, currEntry.getName().length() - BRANDING_HTML_NAME.length());
			}
		}
		return null;
	}

	private static final String BRANDING_HTML_NAME = "branding.html";
}
