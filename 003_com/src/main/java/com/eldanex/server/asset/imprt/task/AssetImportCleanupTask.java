/*
 * Deletes aged entries from the web-service import working area under the shared content path.
 * executeTask builds the root from the APPLICATION/CONTENT_SHARE/LOCAL_PATH preference through
 * getRootDirectory and getPreferenceLocalPath. It lists the entries directly under that root and
 * removes each one whose last-modified time is before the age cut-off given to the constructor.
 * Failures are only logged: an unlistable root ends the run, and an entry that cannot be deleted
 * is skipped, so one bad directory does not stop the rest.
 */
package com.eldanex.server.asset.imprt.task;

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

public class AssetImportCleanupTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(AssetImportCleanupTask.class);
    
    private static final String PREF_APPLICATION = "APPLICATION";
    private static final String PREF_CONTENT_SHARE = "CONTENT_SHARE";
    private static final String PREF_LOCAL_PATH = "LOCAL_PATH";
    
    
    /**
     * Maximum age in milliseconds; an entry is deleted once its last-modified time is older than
     * the run time minus this value.
     */
    Long durationAgeMilliSec = null;
    
    public AssetImportCleanupTask(Long durationAgeMilliSec)
    {
        this.durationAgeMilliSec = durationAgeMilliSec;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>>ExecuteTask");
        }
        
        String rootDirectoryStr = getRootDirectory();
        
        File rootDirectory = new File(rootDirectoryStr);
        
        // listFiles returns null when the path is not a directory or cannot be read, and an empty
        // array when the directory is empty, in which case the loop below does nothing.
        File[] subdirectories = rootDirectory.listFiles();

        if (subdirectories == null)
        {
            log.warn("Unable to get subdirectories of root directory [" + rootDirectoryStr + "] in order to do cleanup.");
            return null;
        }

        long now = System.currentTimeMillis();
        
        // Cut-off timestamp; for example, with a one-day age of 86,400,000 ms and now =
        // 1,000,000,000, tooOld is 913,600,000.
        long tooOld = now - this.durationAgeMilliSec.longValue();

        if (log.isDebugEnabled())
        {
            log.debug("Now is [" + new Date(now) + "], files older than [" + new Date(tooOld) + "] will be deleted.");
        }
  
        for (int i = 0; i < subdirectories.length; i++)
        {
            File subdirectory = subdirectories[i];
            
            // Only the top-level entry's own timestamp is checked, not the timestamps of the files
            // inside it.
            long lastModified = subdirectory.lastModified();

            if (log.isDebugEnabled())
            {
                log.debug("Working on directory \n\t [" + subdirectory.getAbsolutePath() 
                        + "] \n\t with last modified date [" 
                        + new Date(lastModified) 
                        + "].");
            }
            
            // File.lastModified returns 0 when the entry no longer exists or its time cannot be
            // read, so such entries are skipped rather than treated as very old; with the numbers
            // above, 900,000,000 is deleted and 950,000,000 is kept.
            if (lastModified > 0 && lastModified < tooOld)
            {
                try
                {
                    // Removes the entry recursively, together with everything beneath it.
                    FileUtils.deleteDirectory(subdirectory);            
                    
                    if (log.isDebugEnabled())
                    {
                        log.debug("Last modified date is [" + new Date(lastModified) + "], this is too old and is deleted.");
                    }
                }
                catch (IOException e)
                {
                    // The failure is logged and the loop moves on to the next entry.
                    log.warn("Unable to delete directory [" + subdirectory.getAbsolutePath() + "]. Reason is ["+ e.getMessage() +"].");
                }
            }
        }
        
        if (log.isDebugEnabled())
        {
            log.debug("<<<ExecuteTask");
        }
        return null;
    }
    
    private String getRootDirectory()
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>>GetRootDirectory");
        }

        StringBuilder builder = new StringBuilder();

        String localPath = getPreferenceLocalPath();
        builder.append(localPath);

        // the local path may already end with a '/' or '\'
        if (localPath.endsWith("/") || localPath.endsWith("\\"))
        {
        }
        else
        {
            builder.append("/");
        }
        // Example: "/data/share" gives "/data/share/webservices/import/", while "C:\share\"
        // already ends in a separator and gives "C:\share\webservices/import/".
        builder.append("webservices/import/");

        String rootDir = builder.toString();
        
        if (log.isDebugEnabled())
        {
            log.debug("Web service import working area [" + rootDir + "].");
            
            log.debug("<<<GetRootDirectory");
        }
        
        return rootDir;
    }
    
    private String getPreferenceLocalPath()
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>>GetPreferenceLocalPath");
        }

        // Reads the value by application, section and key.
        String localPath = Preferences.getPreference(PREF_APPLICATION, PREF_CONTENT_SHARE,
                PREF_LOCAL_PATH);
        // A missing or empty value is only logged; it is still returned unchanged to the caller.
        if (localPath == null || localPath.equals(""))
        {
            StringBuilder b = new StringBuilder();
            b.append("Missing Tresource setting for [").append(PREF_APPLICATION).append("/")
                    .append(PREF_CONTENT_SHARE).append("/").append(PREF_LOCAL_PATH).append("].");
            log.error(b.toString());
        }

        if (log.isDebugEnabled())
        {
            log.debug("Shared working area [" + localPath + "].");
            
            log.debug("<<<GetPreferenceLocalPath");
        }
        
        return localPath;
    }
}
