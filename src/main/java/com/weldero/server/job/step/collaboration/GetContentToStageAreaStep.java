/*
 * Stages asset content into a per-execution working directory and hands the result to later steps.
 * It reads asset ids from the job context and creates a managed directory named after the job
 * execution id. A staging task then copies the assets' content into that directory's fully
 * qualified path. The resulting FileContent list is wrapped and stored in the context under
 * "fileContents". The step returns COMPLETED unless one of the tasks throws.
 */
package com.weldero.server.job.step.collaboration;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.weldero.collaboration.FileContent;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.collaboration.task.GetContentToStageAreaTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContentToStageAreaStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(GetContentToStageAreaStep.class);

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep");

        Object assetIdsObject = getDataFromContext("{assetIds}", jobContext);
        // The raw context value goes through the inherited getAssetIds helper to become a typed
        // list.
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
        // The directory name is the job execution id turned into a string by concatenation; the
        // null second argument is passed through as is.
        CreateManagedDirectoryTask createManagedDirectoryTask = new CreateManagedDirectoryTask("JOB_WORKING_AREA", null, jobData.getJobExecutionId()+"");
        ManagedDirectory managedDirectory
                = createManagedDirectoryTask.execute(getTaskRequest(), securitySession).getResultObject();

        // The directory must be created first, because its fully qualified path is where the
        // staged content is written.
        GetContentToStageAreaTask getContentToStageAreaTask
                = new GetContentToStageAreaTask(managedDirectory.getFullyQualifiedPath(), assetIdList);

        List<FileContent> fileContents = getContentToStageAreaTask
                .execute(getTaskRequest(), securitySession).getResultObject();

        // The list is wrapped in ListContextWrapper before being stored, the same way the other
        // steps in this package store lists in the context.
        ListContextWrapper<FileContent> listContextWrapper = new ListContextWrapper<FileContent>();
        listContextWrapper.setListData(fileContents);

        setDataToContext("fileContents", listContextWrapper, jobContext);

        log.trace("<<executeBaseStep");
        return StepStatus.COMPLETED;
    }
}
