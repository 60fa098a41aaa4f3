/*
 * Uploads content to a collaboration workspace: it gathers asset ids, file contents, the workspace
 * id and a tool id from the job context, hands them to one UploadContentToWorkspaceTask and then
 * completes.
 */
package com.weldero.server.job.step.collaboration;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.collaboration.FileContent;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.collaboration.task.UploadContentToWorkspaceTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadContentToWorkspaceStep extends AbstractBaseStep {
    private static final Log log = LogFactory.getLog(UploadContentToWorkspaceStep.class);

    @Override
    @SuppressWarnings("unchecked")
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep");
        Object assetIdsObject = getDataFromContext("{assetIds}", jobContext);
        // Turning the raw context value into a list is left to the inherited getAssetIds.
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);

        Object fileContentsObject = getDataFromContext("{fileContents}", jobContext);
        List<FileContent> fileContents = null;
        // fileContents stays null when the context has no entry, becomes an empty list when the
        // entry is not a ListContextWrapper, and otherwise takes the wrapper's list.
        if(fileContentsObject != null) {
            fileContents = new ArrayList<FileContent>();
            if (fileContentsObject instanceof ListContextWrapper) {
                ListContextWrapper<FileContent> listContextWrapper = (ListContextWrapper<FileContent>)fileContentsObject;
                fileContents = listContextWrapper.getListData();
            }
        }

        String workspaceId = (String)getDataFromContext("{workspaceId}", jobContext);
        Long toolId = (Long)getDataFromContext("{toolId}", jobContext);
        UploadContentToWorkspaceTask uploadContentToWorkspaceTask = new UploadContentToWorkspaceTask(toolId, workspaceId, fileContents, assetIdList);
        uploadContentToWorkspaceTask.execute(getTaskRequest(), securitySession);

        log.trace("<<executeBaseStep");

        // The step reports COMPLETED whenever the task returns; a BaseTeamsException thrown by the
        // task propagates instead.
        return StepStatus.COMPLETED;
    }
}
