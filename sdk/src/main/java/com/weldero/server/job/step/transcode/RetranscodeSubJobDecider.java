package com.weldero.server.job.step.transcode;

import com.eldanex.asset.AssetIdentifier;
import com.weldero.job.JobContext;
import com.weldero.job.subjob.SubJobData;
import com.weldero.server.job.common.SubJobDecider;

/**
 * The sub job of each asset of a re-transcode (the job Retranscode of data/jobs/retranscode.xml, started by
 * ReSubmitVideoTranscodeTask on its assetIds): RetranscodeSubJob, whose steps read the asset's id as {assetId}.
 */
public class RetranscodeSubJobDecider implements SubJobDecider
{
	@Override
	public SubJobData getSubJobData(Object currentItem, JobContext jobContext)
	{
		SubJobData subJobData = new SubJobData();
		subJobData.setJobName("RetranscodeSubJob");
		JobContext subJobContext = new JobContext();
		subJobContext.getData().put("assetId", ((AssetIdentifier) currentItem).asString());
		subJobData.setJobContext(subJobContext);
		return subJobData;
	}
}
