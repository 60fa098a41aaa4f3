/*
 * Submits a content-move job for the asset ids held in the context, using the move request also
 * taken from the context. The request is tagged with the "otmmJobId" job parameter when one is
 * present. The returned move job id is stored under "moveContentJobId" so that a status step can
 * read it.
 */
package com.weldero.server.job.step.content;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.MoveAssetsContentTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubmitMoveAssetContentStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory.getLog(SubmitMoveAssetContentStep.class);

	/* (non-Javadoc)
	 * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com.weldero.server.job.step.JobData, com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException  {
		log.trace(">>executeBaseStep(): SubmitMoveAssetContentStep");
		// Defaults to 0 when there are no job parameters or they lack "otmmJobId".
		Long otmmJobId = 0L;
		Map<String, Object> jobParameters = jobData.getJobParameters();
		// With no wrapper in the context, assetIds stays null and is passed to the task as is.
		ListContextWrapper<AssetIdentifier> listContextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext("{assetIds}", jobContext);
		List<AssetIdentifier> assetIds = null;
		if(listContextWrapper!=null){
			assetIds = listContextWrapper.getListData();
		}
		// Must be present in the context, since setJobId is called on it below.
		AssetContentMoveRequest assetContentMoveRequest = (AssetContentMoveRequest) getDataFromContext("{assetContentMoveRequest}", jobContext);
		
		if((jobParameters != null) && (jobParameters.get("otmmJobId") != null)){
			// The parameter value must be a Long; any other type fails this cast with
			// ClassCastException.
			otmmJobId = (Long) jobParameters.get("otmmJobId");
		}
		// This changes the request object held in the context in place, so anything else holding
		// that object sees the new job id.
		assetContentMoveRequest.setJobId(otmmJobId);
		MoveAssetsContentTask task = new MoveAssetsContentTask(assetIds, assetContentMoveRequest);
		TaskResult<String> taskResult = task.execute(getTaskRequest(), securitySession);
		// The returned id is stored as is, null included, and the step reports COMPLETED either
		// way.
		String moveContentJobId = taskResult.getResultObject();
		setDataToContext("moveContentJobId", moveContentJobId, jobContext);
		
		log.trace("<<executeBaseStep(): SubmitMoveAssetContentStep");
		return StepStatus.COMPLETED;
	}

}
