package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.io.FileUtils;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base task for tasks that work with the metadata work in progress xml file.
 */
public abstract class MetadataWorkInProgressTask<ResultType> extends TeamsTask<ResultType>
{

    private static final Log log = LogFactory.getLog(MetadataWorkInProgressTask.class);
    public static final String WORK_IN_PROGRESS_FILENAME =
            "MetadataConfiguration.xml";

    /**
     * Builds the path of the work in progress file below the teams home directory.
     */
    protected String getWIPFilePath()
    {
        log.trace(">>>getWIPFile");

        String path;

        String seperator = File.separator;

        // With "/" as the separator this yields TEAMS_HOME_DIR +
        // "/data/cs/working_area/MetadataConfiguration.xml". The path is rebuilt on every call, so
        // all subclasses resolve the same file.
        path = TeamsConstants.TEAMS_HOME_DIR + seperator + "data" + seperator + "cs"
                + seperator + "working_area" + seperator + WORK_IN_PROGRESS_FILENAME;

        if (log.isDebugEnabled())
        {
            log.debug("Metadata WIP file location [" + path + "].");
        }

        log.trace("<<<getWIPFile");

        return path;
    }

    /**
     * Checks existence at the same path that getWIPFilePath builds, so the check and the delete
     * always refer to one file.
     */
    protected boolean workInProgressFileExists()
    {
        return FileUtils.verifyPath(getWIPFilePath());
    }

    /**
     * Deletes the work in progress xml file.
     */
    protected boolean deleteWorkInProgressFile()
    {
        // Passes the FileUtils result straight through; the caller sees only true or false, with
        // no exception for a missing file.
        return FileUtils.deleteFile(getWIPFilePath());
    }
}
