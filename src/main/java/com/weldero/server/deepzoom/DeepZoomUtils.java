/*
 * Maps deep zoom files on disk to paths stored for them and removes their directories.
 * getFileRelativePathForDMTS turns an absolute file path into one relative to the configured
 * DEEP_ZOOM_FILES_LOCATION setting, falling back to the absolute path when that fails.
 * deleteDeepZoomFiles deletes the directory that holds a given file, resolved against an optional
 * base location. The two methods share no state.
 */
package com.weldero.server.deepzoom;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeepZoomUtils {
	
	private static final Log log = LogFactory.getLog(DeepZoomUtils.class);
	
	public static String getFileRelativePathForDMTS(String absolutePath) throws BaseTeamsException {
		
		log.trace(">>getFileRelativePathForDMTS()");
		
			// This check is outside the try block, so its BaseTeamsException goes to the caller
			// instead of falling back to the absolute path.
			FilenameConflictUtils.verifyFilePathForDataTraversal(absolutePath);
			String dziFilesLocation = null;
				dziFilesLocation = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting("CONTENT", "CONFIG", "DEEP_ZOOM_FILES_LOCATION"));
			String relativePath = absolutePath;
			try
			{
				// When the setting is blank, relativePath stays equal to absolutePath and only has
				// its separators normalised below.
				if(StringUtils.isNotBlank(dziFilesLocation))
				{
					Path dmtsWorkingAreaPath = Paths.get(dziFilesLocation);
					Path fullPath = Paths.get(relativePath);
					// Example: location "/data/dz" and file "/data/dz/a/b.dzi" give "a/b.dzi".
					// Relativize throws IllegalArgumentException when one path is absolute and the
					// other is relative.
					Path relativeFilePath = dmtsWorkingAreaPath.relativize(fullPath);
					relativePath = relativeFilePath.toString();
					FilenameConflictUtils.validateFilenameForPathTraversal(relativePath);
				}
			}
			catch (IllegalArgumentException iae)
			{
				log.warn("Unable to relativize file w.r.t working area:"+iae.getMessage());
				log.warn("Unable to get relative path for the file:"+absolutePath+" w.r.t the location:"+dziFilesLocation+". Absolute path will be used instead..");
				// This fallback returns the path unnormalised, so backslashes are kept, unlike the
				// normal return.
				return absolutePath;

			}
			catch(BaseTeamsException e){
				log.warn("Unable to relativize file w.r.t working area:"+e.getMessage());
				log.warn("Unable to get relative path for the file:"+relativePath+" w.r.t the location:"+dziFilesLocation+". Absolute path will be used instead..");
				return absolutePath;
			}
		log.trace("<<getFileRelativePathForDMTS()");
		// The regex matches one backslash, so a Windows result "a\b.dzi" becomes "a/b.dzi".
		return relativePath.replaceAll("\\\\", "/");
	}
	
	public static Boolean deleteDeepZoomFiles(String deepZoomFilesLocation, String filePath) {
		log.trace(">>deleteDeepZoomFiles()");
		Boolean status = false;
		File fileDirectory = null;
		if(deepZoomFilesLocation!=null){
			// The directory is everything before the last "/", or before the last "\" if there is
			// no "/". filePath must contain one of them, or substring is called with -1 and
			// throws.
			fileDirectory = new File(deepZoomFilesLocation+ File.separator+ ((filePath.lastIndexOf("/")!=-1)? filePath.substring(0, filePath.lastIndexOf("/")):filePath.substring(0, filePath.lastIndexOf("\\")) ));
		}else{
			fileDirectory = new File(((filePath.lastIndexOf("/")!=-1)? filePath.substring(0, filePath.lastIndexOf("/")):filePath.substring(0, filePath.lastIndexOf("\\")) ));
		}
			
			// A missing directory is not an error here, but it still yields false.
			if(fileDirectory.exists()){
				log.debug("Deleting Deep Zoom files directory - "+fileDirectory.getAbsolutePath());
				try {
					FileUtils.deleteDirectory(fileDirectory);
				} catch (IOException e) {
					log.error(e);
					return status;
				}
			status = true;
		}
		log.trace("<<deleteDeepZoomFiles()");
		return status;
	}
}
