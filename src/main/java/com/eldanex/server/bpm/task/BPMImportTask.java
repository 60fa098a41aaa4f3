/*
 * Waits for an asset import job to finish by polling its job record, then packages the outcome as
 * an AssetImportResult. executeTask reuses one RetrieveJobTask, with job context loading switched
 * on, for every pass. It sleeps five seconds while the status is INPROGRESS and gives up with a
 * BaseTeamsException once a deadline taken from a system setting passes. Failed or partly failed
 * jobs yield a result flagged as failed; any other finished status yields the job id and the asset
 * ids read from the job context.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.JobCriteria;
import com.weldero.job.Status;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.task.RetrieveJobTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.imprt.data.ImportResult;

public class BPMImportTask extends TeamsTask<AssetImportResult>
{
	private static final Log	log	= LogFactory.getLog(BPMImportTask.class);

	/**
	 * Supplies the job id that is polled for, and that id is copied into a successful result.
	 */
	private ImportJob _importJob ;

	@Deprecated
	public BPMImportTask(ImportJob job)
	{
		_importJob = job ;
	}

	@Override
	protected TaskResult<AssetImportResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		JobCriteria jobCriteria = new JobCriteria();
		// Context loading is needed because a successful job's asset ids are read from its context
		// further down.
		jobCriteria.setLoadJobContext(true);

		RetrieveJobTask retrieveJobTask = new RetrieveJobTask(_importJob.getImportJobId().asLong(), jobCriteria);

		String timeOutString = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_IMPORT_TIMEOUT", "600000");
		// The setting is in milliseconds and defaults to 600000, so without an override the
		// deadline falls 600 seconds after this point; a non-numeric setting makes parseLong throw
		// NumberFormatException.
		long timeOutDureation = Long.parseLong(timeOutString);

		long timeOut = System.currentTimeMillis() + timeOutDureation;

        AssetImportResult assetImportResult = null;

        while(true)
        {
            TaskResult<Job> jobResult = retrieveJobTask.execute(request, session);
            Job job = jobResult.getResultObject();
            Status status = job.getStatus();

            if (log.isDebugEnabled())
            {
                StringBuilder statusText = new StringBuilder();
                statusText.append("Job Status [");
                statusText.append(job.getJobId());
                statusText.append("] = ");
                statusText.append(status.name());

                log.debug( statusText.toString() );
            }

            // The deadline is checked after each retrieval and before the status is examined, so a
            // job seen as finished after the deadline has passed is still reported as timed out.
            if ( System.currentTimeMillis() > timeOut )
            {
                // time to give up the job processing
                // throw an exception.
                log.warn( "Import job :" + session.getLoginName() + " timed out."
                        + "  Time out set to:" + timeOutString);
                throw new BaseTeamsException("IMPORT.JOB.TIMEOUT", "The import job timed out.  Time out set to :" + timeOutString);
            }

            if (status == Status.INPROGRESS)
            {
                // we sleep 5 seconds
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep is only logged, and the loop carries on polling until
                    // the job leaves INPROGRESS or the deadline passes.
                    log.error(e);
                }
            }
            else
            {
                // we have the status, its ok to continue.
                if (status == Status.FAILED || status == Status.COMPLETED_WITH_ERRORS)
                {
                    // the job completed but had failures
                    assetImportResult = new AssetImportResult();
                    assetImportResult.setJobFailed(true);
                }
                else
                {
                    // the job completed successfully

                    JobContext context = job.getJobContext();

                    assetImportResult = new AssetImportResult();
                    assetImportResult.setJobFailed(false);

                    assetImportResult.setImportJobId(_importJob.getImportJobId());

                    // Relies on the job context holding an assetIds entry wrapped as a
                    // ListContextWrapper of AssetIdentifier; the cast is unchecked.
                    ListContextWrapper<AssetIdentifier> list = (ListContextWrapper<AssetIdentifier>) context
                            .getData().get("assetIds");
                    assetImportResult.setSuccessfulObjects(list.getListData());
                }
                break;
            }
        }

		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultObject(assetImportResult);
		// The result code is 0 whenever the loop ends normally, whether the job failed or
		// succeeded, so callers tell the two apart through the jobFailed flag on the result
		// object.
		taskResult.getResultDetails().setResultCode(0);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
	}

}
