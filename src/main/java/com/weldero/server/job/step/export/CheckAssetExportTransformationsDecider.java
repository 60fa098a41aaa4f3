/*
 * Decides whether any export assets are still waiting for transformation. It reads the list
 * wrapped under the exportTransformAssets context key and returns YES when that list has at least
 * one entry, otherwise NO.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportAsset;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.util.JobUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This decider class is responsible for checking the export asset list to see if any assets are left for transformations. 
 *
 */
public class CheckAssetExportTransformationsDecider extends BaseJobDecider {

	private static final Log log = LogFactory.getLog(CheckAssetExportTransformationsDecider.class);
	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) throws BaseTeamsException
	{
		log.trace(">>executeDecider()");

		DeciderStatus deciderstatus = null;
		ListContextWrapper<ExportAsset> exportAssetListWrapper = (ListContextWrapper<ExportAsset>)JobUtils.getDataFromContext("{exportTransformAssets}", jobContext);
		List<ExportAsset> exportAssetList = exportAssetListWrapper.getListData();

		// A null list and an empty list both lead to NO, so the branch taken on NO also covers the
		// case where the wrapper holds no list at all.
		if(exportAssetList != null && !exportAssetList.isEmpty())
		{
			deciderstatus = new DeciderStatus("YES");
		}
		else
		{
			deciderstatus = new DeciderStatus("NO");
		}
		log.trace("<<executeDecider()");

		return deciderstatus;
	}
}
