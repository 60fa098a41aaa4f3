package com.eldanex.server.export.task;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to cleanup old export directories.
 * 
 */

public class AssetExportCleanupTask extends TeamsTask
{
	/*
	 *  static variables
	 */
	   
	private static final Log log = LogFactory.getLog(AssetExportCleanupTask.class);

    /**
     * These three keys name the preference that holds the export area root.
     */
    private static final String PREF_APPLICATION = "CONTENT";
    private static final String PREF_CONTENT_SHARE= "CONFIG"; 
    private static final String PREF_LOCAL_PATH = "DEFAULT_EXPORT_AREA";
    
    /**
     * Age limit in milliseconds; it must be non-null, or unboxing in executeTask throws.
     */
    Long durationAgeMilliSec = null;
    
    public AssetExportCleanupTask(Long durationAgeMilliSec)
    {
        this.durationAgeMilliSec = durationAgeMilliSec;
            
    }
    
    /**
     * Requests are accepted without any validation.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
       // Don't do this for now
    }

    /**
     * Do the task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    { 
        log.info(">>>ExecuteTask in AssetExportCleanupTask");
        // Get the list of subdirectories of the root to check for deletion.
        String rootDirectoryStr = getRootDirectory();
        if(rootDirectoryStr == null)
        {
            log.warn("No export area root directory is configured, so no cleanup is done.");
            return null;
        }
        // Expand variables so we get the real directory names.
        rootDirectoryStr = ConfigurationUtil.expandConfigVariables(rootDirectoryStr);
        // Fix separators to slash in case they are backward (from Windows).
        rootDirectoryStr = rootDirectoryStr.replace("\\", "/");

        // OK, to get directory names we will use the File class.
        File rootDirectory = new File(rootDirectoryStr);
        // listFiles returns null when the path is missing, is not a directory or cannot be read.
        File [] subdirectories = rootDirectory.listFiles();
        if(subdirectories == null)
        {
            log.warn("Unable to get subdirectories of root directory [" + rootDirectoryStr + "] in order to do cleanup.");
            // The task returns null whether or not it cleaned anything.
            return null; 
        }
        
        // Start the deletion of old directories.
        
        // Get now only once.
        long now = System.currentTimeMillis();
        // Anything modified before this time is too old.
        long tooOld = now - durationAgeMilliSec;
        if(log.isDebugEnabled())
        {
            log.debug("Now is [" + new Date(now) + "], files older than [" + new Date(tooOld) + "] will be deleted.");
        }
        // Plain files at the top level are removed too, since deleteDirectory is applied to every
        // entry.
        for(int i=0; i<subdirectories.length; i++) 
        {
            File subdirectory = subdirectories[i];
            long lastModified = subdirectory.lastModified();
            if(log.isDebugEnabled())
            {
                log.debug("Working on directory \n\t [" + subdirectory.getAbsolutePath() + "] \n\t with last modified date [" + new Date(lastModified) + "].");
            }

            // If the last modified date is valid and too old.
            if(lastModified > 0 && lastModified < tooOld)
            {
                try 
                {
                    FileUtils.deleteDirectory(subdirectory);
                    if(log.isDebugEnabled())
                    {
                        log.debug("Last modified date is [" + new Date(lastModified) + "], this is too old and is deleted."); 
                    }
                }
                catch(IOException e)
                {
                    // A failed delete is logged and the loop goes on, so one locked directory does
                    // not stop the cleanup.
                    log.warn("Unable to delete directory [" + subdirectory.getAbsolutePath() + "]. Reason is [" + e.getMessage() + "].");
                }
            }
        }
        log.debug("<<<ExecuteTask");
        return null; 
    }
    
    /**
     * Get the root directory, excluding the subdirectories, for the export.
     * 
     * @return Root directory.
     */    
    private String getRootDirectory()
    {
        log.trace(">>>GetRootDirectory");
        StringBuilder builder = new StringBuilder();

        //The root part of the directory.
        String localPath = getPreferenceLocalPath();
        if(localPath.length() == 0)
        {
            return null;
        }
        builder.append(localPath);
        // Do we need to add a slash?
        if( !(localPath.endsWith("/") || localPath.endsWith("\\")) )
        {
            builder.append("/");
        }
    
        // Put it all together.
        String rootDir = builder.toString();

        if(log.isDebugEnabled())
        {
            log.debug("Export Asset work area [" + rootDir + "].");
        }
    
        log.trace("<<<GetRootDirectory");
        
        return rootDir;
    }
    
    /**
     * Returns the "lowest level" shared storage area.
     * @return Storage area.
     */
    private String getPreferenceLocalPath()
    {
        log.trace(">>>GetPreferenceLocalPath");
        
        // What is the default local path?
        String localPath = Preferences.getPreference(PREF_APPLICATION, PREF_CONTENT_SHARE, PREF_LOCAL_PATH);
        // A missing setting is only logged; null is still returned and the caller fails on it.
        if(localPath == null || localPath.equals(""))
        {
            StringBuilder b = new StringBuilder("Missing Tresource setting for [");
            b.append(PREF_APPLICATION);
            b.append("/");
            b.append(PREF_CONTENT_SHARE);
            b.append("/");
            b.append(PREF_LOCAL_PATH);
            b.append("].");
            
            log.error(b.toString());
        }

        if(log.isDebugEnabled())
        {
            log.debug("Shared working area [" + localPath + "].");
        }

        log.trace("<<<GetPreferenceLocalPath");
        return localPath;
    }
}
