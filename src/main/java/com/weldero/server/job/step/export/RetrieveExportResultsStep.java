package com.weldero.server.job.step.export;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportJobStatus;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.RetrieveExportJobStatusTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the export results from the job and processes them.
 * It also checks the exported assets and the export list to see if there are
 * video, audio or clip assets that need transcoding.
 */
public class RetrieveExportResultsStep extends AbstractBaseStep {

	/**
	 * The logger is keyed to PerformDevliveryExportJobStep, so this step's messages appear under
	 * that category.
	 */
	private static final Log log = LogFactory
			.getLog(PerformDevliveryExportJobStep.class);

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext context,
			SecuritySession session) throws BaseTeamsException {
		//Get data from the context 
		ExportList exportList = (ExportList) getDataFromContext(
				"{exportList}", context);

		ExportJobData expJobData = (ExportJobData) getDataFromContext(
				"{exportJobData}", context);
		
		// Uses the live job status once the export job has finished, otherwise falls back to the
		// result stored in the job data.
		ExportResult exportResult = null;
		//Calling the retrieve status task 
		RetrieveExportJobStatusTask task = new RetrieveExportJobStatusTask(
				new TeamsNumberIdentifier(Long.valueOf(expJobData.getJobId())));
		// Long.valueOf throws NumberFormatException if the stored job id is not numeric.
		TaskResult<ExportJobStatus> taskResult = task.execute(
				getTaskRequest(), session);
		ExportJobStatus status = taskResult.getResultObject();
		if (status != null && !status.isJobStillRunning()) {
			exportResult = status.getExportResult();
		} else {
			exportResult = expJobData.getExportResult();
		}
		
		//Check for export results and process them
		if (exportResult != null && exportResult.getResultCode() != 2) {
			List<Asset> exportedResultAssets = exportResult
					.getExportedAssets();

			// Unboxing throws NullPointerException if {skipTranscoding} is absent from the
			// context.
			boolean skipTranscoding = (Boolean) getDataFromContext(
					"{skipTranscoding}", context);

			boolean hasTranscodableAssets = false;
			if (log.isDebugEnabled()) {
				log.debug("Loading all clip asset identifiers to verify if transformation is added for it.");
			}
			// Iterate over assets to see if there are any
			// Video, Audio or Clips
			for (Asset exportedAsset : exportedResultAssets) {
				// Once one asset matches, the flag stays true; when skipTranscoding is set it
				// never becomes true, so the export list is not scanned.
				if (!skipTranscoding
						&& !hasTranscodableAssets
						&& ("VIDEO"
								.equalsIgnoreCase(exportedAsset
										.getContentType())
								|| "AUDIO"
										.equalsIgnoreCase(exportedAsset
												.getContentType()) || "CLIP"
									.equalsIgnoreCase(exportedAsset
											.getContentType()))) {
					hasTranscodableAssets = true;
				}
			}

			// A missing job id is only logged; the step still completes.
			if (exportResult.getJobId() != null) {
				setDataToContext("{exportJobId}", exportResult
						.getJobId().asString(), context);
			} else {
				log.error("Unable to retrieve export job id.");
			}
			// If transcodable assets are found resolve the export list and get
			// the transcodable assets
			if (hasTranscodableAssets) {
				// get all AssetExportElements having the video transformer
				// with the provided video trancoder id.
				String videoTranscoderId = (String) getDataFromContext(
				"ELDANEX.TRANSFORMER.STAGING", context);
				// Content type alone is not enough: only elements whose transformer matches the
				// staging transcoder are kept.
				List<AssetExportElement> assetExportElementList = filterExportVideoForTransformation(exportList,videoTranscoderId);
				// Store the matching elements for the transcoding step
				if (assetExportElementList != null
						&& assetExportElementList.size() > 0) {
					setDataToContext("{exportVideoList}",
							new ListContextWrapper(assetExportElementList),
							context);
 				} else {
 					// Matching content types without a matching transformer means there is nothing
 					// to transcode, so the decider must see false.
 					hasTranscodableAssets = false;
 				}
			}
			// Needs to set this information that decides if transcoding is needed or not.
			// If true transcoding step will kick off from the decider.
			setDataToContext("{hasTranscodableAssets}", hasTranscodableAssets, context);
 		} else {
 			return StepStatus.FAILED; 		
 		}
		return StepStatus.COMPLETED;
	}

	/**
	 * Filters out the export elements which need to be transformed
	 */
	private List<AssetExportElement> filterExportVideoForTransformation(
			ExportList exportList, String videoTranscoderId) {
		// get list of ExportElements.
		List<ExportElement> exportElementList = exportList.getElementList();
		List<AssetExportElement> needTranscodingExportList = new ArrayList<AssetExportElement>();
 
		// keep the asset export elements whose transformer id starts with the given id
		for (ExportElement exportElement : exportElementList) {
			// Non-asset elements and elements with no transformer are skipped.
			if (exportElement instanceof AssetExportElement ) {
				AssetExportElement assetExportElement = (AssetExportElement) exportElement;
				if (assetExportElement.getExportTransformer() != null) {
					String transformerInstanceId = assetExportElement
							.getExportTransformer().getTransformerId()
							.getTeamsId();
					/**transformer id is the prefix for the actual transformer instance id, 
					 *it means it startswith the transformer id eg)
					 *if transformer id is  ELDANEX.TRANSFORMER.STAGING, then 
					 *ELDANEX.TRANSFORMER.STAGING1 also valid. but not ELDANEX.OTHER.TRANSFORMER 
					*/ 
					if (transformerInstanceId != null && transformerInstanceId.startsWith(videoTranscoderId)) {
						needTranscodingExportList.add(assetExportElement);
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Found " + needTranscodingExportList.size()
					+ " ExportElements containing tranformer instances starting with the id :" + videoTranscoderId);
		}
		return needTranscodingExportList;
	}
}
