/*
 * For each export item, builds a sub-job description named "ExportSubJob" with a new context of
 * its own. That context is seeded with the asset export element, its asset id string, the parent
 * export's working directory path and the parent's export job id. The working directory comes from
 * the "{exportJobData}" that InitiateProcessExportStep stores.
 */
package com.weldero.server.job.step.export;

import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportJobData;
import com.weldero.job.JobContext;
import com.weldero.job.subjob.SubJobData;
import com.weldero.server.job.common.SubJobDecider;
import com.weldero.server.job.util.JobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportSubJobDecider implements SubJobDecider {

	private static final Log log = LogFactory.getLog(ExportSubJobDecider.class);

	/* (non-Javadoc)
	 * @see com.weldero.server.job.common.SubJobDecider#getSubJobData(java.lang.Object, com.weldero.job.JobContext)
	 */
	@Override
	public SubJobData getSubJobData(Object currentItem, JobContext jobContext) {

		log.trace(">>getJobName()");
		// The item must be an AssetExportElement with a non-null asset id, since asString is
		// called on that id below.
		AssetExportElement assetExportElement = (AssetExportElement) currentItem;
		String jobName = "ExportSubJob";

		SubJobData subJobData = new SubJobData();
		subJobData.setJobName(jobName);

		String exportWorkingDirPath = null;
		ExportJobData exportJobData = (ExportJobData) JobUtils.getDataFromContext("{exportJobData}",jobContext);
		// Without "{exportJobData}" in the parent context, the sub-job receives a null working
		// directory path.
		if(exportJobData != null) {
			exportWorkingDirPath = exportJobData.getExportResult().getWorkingDir().getAbsolutePath();
		}

		// The sub-job gets a separate context, seeded with the four values below, instead of
		// sharing the parent's.
		JobContext newJobContext = new JobContext();
		JobUtils.setDataToContext("{assetExportElement}", assetExportElement,newJobContext);
		JobUtils.setDataToContext("{assetId}", assetExportElement.getAssetId().asString(),newJobContext);
		JobUtils.setDataToContext("{exportWorkingDirPath}", exportWorkingDirPath,newJobContext);
		// Read straight from the parent context's data map under the plain key, then stored under
		// the braced key that GenerateVideoStagingFileNameStep reads.
		JobUtils.setDataToContext("{exportJobId}",(String) jobContext.getData().get("exportJobId"), newJobContext);
		subJobData.setJobContext(newJobContext);

		log.trace("<<getJobName()");
		return subJobData;
	}
}
