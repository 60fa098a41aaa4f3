/*
 * Chooses the sub-job for one asset: every item goes to the fixed "extractMetadata" job, with a
 * new context that carries the asset's transformation element, its id string and the parent's
 * original-to-renamed file data. getSubJobData expects the current item to be an AssetIdentifier
 * and the parent context to hold a list wrapper under {assetTransformationElementList}.
 */
package com.weldero.server.job.common;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.transformer.AssetTransformationElement;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.subjob.SubJobData;
import com.weldero.server.job.util.JobUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportMDSubJobDecider implements SubJobDecider {
	
	private static final Log log= LogFactory.getLog (ImportMDSubJobDecider.class);
	/**
	 * This method determines the import sub job.
	 */
	public SubJobData getSubJobData (Object currentItem, JobContext jobContext){
    	log.trace(">>getJobName()");
		SubJobData subJobData = new SubJobData ();
		String jobName = "extractMetadata";
		// A non-AssetIdentifier item makes this cast throw ClassCastException.
		AssetIdentifier assetId = (AssetIdentifier) currentItem;
	    log.debug("Sub Job Name["+jobName+"] for the asset["+assetId.asString ()+"]");
		subJobData.setJobName (jobName);
		
		//create a job context for the sub-job.
		JobContext newJobContext = new JobContext ();
		List<AssetTransformationElement> elementList = (List<AssetTransformationElement>) ((ListContextWrapper)JobUtils.getDataFromContext("{assetTransformationElementList}", jobContext)).getListData();
		AssetTransformationElement assetFileData = null;
		// Linear scan by id; break keeps the first match if an asset appears twice.
		for (AssetTransformationElement element : elementList) {
			if (element.getAssetId().equalsId(assetId)) {
				assetFileData = element;
				break;				
			}
		}
		// If no element matched, null is stored under this key.
		newJobContext.getData ().put("assetTransElement", assetFileData);
		newJobContext.getData().put("assetId", assetId.asString());
		// The parent's value is passed through unchanged, including when it is null.
		newJobContext.getData().put("originalToRenamedFiles", JobUtils.getDataFromContext ("{originalToRenamedFiles}", jobContext));
		
		subJobData.setJobContext (newJobContext);
		log.trace("<<getJobName()");
		return subJobData;
	}
}
