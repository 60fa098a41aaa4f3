/*
 * Deletes old entries from the web service import working area. Each run builds the area's path
 * from the APPLICATION/CONTENT_SHARE/LOCAL_PATH system setting plus a fixed webservices/import/
 * suffix and lists its direct children. It then force-deletes every child whose last-modified time
 * is earlier than the current time minus the age given to the constructor. A failure to list the
 * area, or to delete one entry, is logged as a warning and not thrown, and executeTask returns
 * null on both of its return paths.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This task cleans up the web service import working area, deleting
 * subdirectories whose last modified date is older than the configured age.
 * 
 */



public class AssetImportCleanupTask extends TeamsTask {
    private final static Log log = LogFactory.getLog(AssetImportCleanupTask.class);
    private final static String PREF_APPLICATION = "APPLICATION";
    private final static String PREF_CONTENT_SHARE = "CONTENT_SHARE";
    private final static String PREF_LOCAL_PATH = "LOCAL_PATH";

    /**
     * Maximum age in milliseconds, subtracted from the current time to get the deletion cutoff.
     */
    Long durationAgeMilliSec = null;
    

    public AssetImportCleanupTask(Long durationAgeMilliSec ) {
      this.durationAgeMilliSec = durationAgeMilliSec;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // Nothing to validate.
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>ExecuteTask");
        
        String rootDirectoryStr = getRootDirectory();
        File rootDirectory = new File(rootDirectoryStr);
        // listFiles returns every direct child, plain files as well as directories, and returns
        // null when the path is not a directory or cannot be read.
        File[] subdirectories = rootDirectory.listFiles();
        
        if (subdirectories == null) {
            log.warn("Unable to get subdirectories of root directory ["+rootDirectoryStr+"] in order to do cleanup.");
            return null;
        }
        long now = System.currentTimeMillis();
        // Cutoff time: with durationAgeMilliSec of 86400000 (one day), an entry last modified two
        // days ago falls below tooOld and is deleted, while one modified an hour ago is kept.
        long tooOld =  now - durationAgeMilliSec;
        if(log.isDebugEnabled()){
            log.debug("Now is ["+new Date(now)+"], files older than ["+ new Date(tooOld) +"] will be deleted.");
        }
        
        for(int i =0; i < subdirectories.length; i++) {
            File subdirectory = subdirectories[i];
            long lastModified = subdirectory.lastModified();
            if (log.isDebugEnabled()) {
                log.debug("Working on directory \n\t ["+subdirectory.getAbsolutePath() + "] \n\t with last modified date [" + new Date(lastModified) + "].");
            }
            
            
            // File.lastModified returns 0 when the entry has vanished or its time cannot be read,
            // so the lower bound skips such entries instead of treating them as older than any
            // cutoff.
            if (lastModified > 0L && lastModified < tooOld) {
                try {
                    // forceDelete removes a directory with all of its contents, or a single file;
                    // a failure is logged and the loop goes on with the next entry.
                    FileUtils.forceDelete(subdirectory);
                    if (log.isDebugEnabled()) {
                        log.debug("Last modified date is [" + new Date(lastModified) + "], this is too old and is deleted.");
                    }
                } catch (IOException e) {
                    log.warn("Unable to delete directory ["+subdirectory.getAbsolutePath()+"]. Reason is [" + e.getMessage() + "].");
                }
            }
        }
        
        
        log.debug("<<<ExecuteTask");
        return null;
    }
    
    private String getRootDirectory() {
        log.debug(">>>GetRootDirectory");
        StringBuilder builder = new StringBuilder();
        String localPath = getPreferenceLocalPath();
        builder.append(localPath);
        // A separator is added only when the setting lacks a trailing slash or backslash, so
        // '/share' and '/share/' both yield '/share/webservices/import/'.
        if (! localPath.endsWith("/") && ! localPath.endsWith("\\")) {
            builder.append("/");
        }
        builder.append("webservices/import/");
        String rootDir = builder.toString();
        if(log.isDebugEnabled()){
            log.debug("Web service import working area ["+rootDir+"].");
        }
        log.debug("<<<GetRootDirectory");
        return rootDir;
    }

    private String getPreferenceLocalPath() {
        log.debug(">>>GetPreferenceLocalPath");
        
        // The setting is looked up by application, section and key; a missing or empty value is
        // only logged here and is still returned to the caller.
        String localPath = SystemSettingTaskHelper.getSystemSetting(PREF_APPLICATION, PREF_CONTENT_SHARE, PREF_LOCAL_PATH);
        if (localPath == null || localPath.equals("")) {
            StringBuilder b = new StringBuilder("Missing Tresource setting for [");
            b.append(PREF_APPLICATION).append("/");
            b.append(PREF_CONTENT_SHARE).append("/");
            b.append(PREF_LOCAL_PATH).append("].");
            log.error(b.toString());
        }
        if(log.isDebugEnabled()){
            log.debug("Shared working area ["+localPath+"].");
        }
        log.debug("<<<GetPreferenceLocalPath");
        return localPath;
    }
}
