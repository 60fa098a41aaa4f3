/*
 * Creates a new import job, has StageContentFromShutterstockTask stage the Shutterstock file
 * described by "{shutterstockFileInfo}" into that job's root content directory, and stores the job
 * under "{importJob}" in the job context. ImportFilesFromShutterstockStep reads that job from the
 * context to build the import request.
 */
package com.weldero.server.job.step.shutterstock;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.weldero.job.JobContext;
import com.weldero.mediamanager.shutterstock.ShutterstockFileInfo;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.shutterstock.tasks.StageContentFromShutterstockTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageFilesFromShutterstockStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(StageFilesFromShutterstockStep.class);

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>execute BaseStep");
		ShutterstockFileInfo fileInfo = (ShutterstockFileInfo) getDataFromContext("{shutterstockFileInfo}", jobContext);
		CreateImportJobTask createImportJobTask = new CreateImportJobTask();
		// The import job has to exist before staging, because the staging task is given its root
		// content directory as the target.
		ImportJob importJob = createImportJobTask.execute(getTaskRequest(), securitySession).getResultObject();
		StageContentFromShutterstockTask stageContentFromShutterstockTask = new StageContentFromShutterstockTask(fileInfo, importJob.getRootContentDirectory());
		stageContentFromShutterstockTask.execute(getTaskRequest(), securitySession);
		// The job is stored only after staging returns, so if staging throws, the context gets no
		// import job.
		setDataToContext("{importJob}", importJob, jobContext);
		log.trace("<<executeBaseStep");
		return StepStatus.COMPLETED;
	}
	
}
