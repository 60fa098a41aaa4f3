/*
 * Chooses which sync branch a job should take next, using the grouped workspace files and an
 * optional next sync category from the job context. New-version files are checked before new
 * files, so NEW_VERSIONS wins when both lists are non-empty and no category is given. When neither
 * branch applies, the result is COMPLETED. On every path the decider sets isHigtailSyncJob to
 * "true" in the context before returning the status.
 */
package com.weldero.server.job.step.collaboration;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.collaboration.GroupedWorkspaceFiles;
import com.weldero.collaboration.SyncStatus;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether job need to be continued or not based on collaboration files.
 */
public class CollaborationFilesDecider extends BaseJobDecider {

    private static final Log log = LogFactory.getLog(CollaborationFilesDecider.class);

    @Override
    public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) throws BaseTeamsException {

        log.trace(">>executeDecider()");
        DeciderStatus deciderStatus = null;

        GroupedWorkspaceFiles groupedWorkspaceFile
                = (GroupedWorkspaceFiles) getDataFromContext("{groupedWorkspaceFiles}", jobContext);
        // A null category restricts nothing, so either branch may be chosen; otherwise the
        // category is compared ignoring case.
        String nextSyncCategory = (String) getDataFromContext("{nextSyncCategory}", jobContext);

        if (groupedWorkspaceFile != null) {
            // Example: both lists non-empty and category "new_files" skips this branch and yields
            // NEW_FILES.
            if (groupedWorkspaceFile.getNewVersionFileList() != null
                    && groupedWorkspaceFile.getNewVersionFileList().size() > 0
                    && (nextSyncCategory == null || "NEW_VERSIONS".equalsIgnoreCase(nextSyncCategory))) {
                deciderStatus = new DeciderStatus("NEW_VERSIONS");
            } else if (groupedWorkspaceFile.getNewFileList() != null
                    && groupedWorkspaceFile.getNewFileList().size() > 0
                    && (nextSyncCategory == null || "NEW_FILES".equalsIgnoreCase(nextSyncCategory))) {
                deciderStatus = new DeciderStatus("NEW_FILES");
            } else {

                // syncStatus is written only when grouped files exist but neither branch applies;
                // the null branch below returns COMPLETED without it.
                setDataToContext("syncStatus", SyncStatus.COMPLETED.name(), jobContext);
                deciderStatus = new DeciderStatus("COMPLETED");
            }
        } else {
            deciderStatus = new DeciderStatus("COMPLETED");
        }
        log.debug("Sync decider status - " + deciderStatus.getStatus());
        setDataToContext("isHigtailSyncJob", "true", jobContext);
        log.trace("<<executeDecider()");
        return deciderStatus;
    }
}
