/*
 * Declares the same seven asset importer job operations, each signature matching
 * AssetImporterJobsService one for one, so code can switch between the two views without changing
 * its calls. Each method carries a SecuritySession and can throw BaseTeamsException.
 */
package com.eldanex.asset.bulk.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;
import java.util.List;

/**
 * Local business interface of AssetImporterJobsBean (same methods as the remote one, called inside the server).
 */
public interface AssetImporterJobsServiceLocal
{
	AssetImporterJob createAssetImporterJob(AssetImporterJob job, SecuritySession session) throws BaseTeamsException;

	AssetImporterJob updateAssetImporterJob(AssetImporterJob job, SecuritySession session) throws BaseTeamsException;

	List<AssetImporterJob> retrieveAssetImporterJobs(SecuritySession session) throws BaseTeamsException;

	AssetImporterJob retrieveAssetImporterJobById(String jobId, SecuritySession session) throws BaseTeamsException;

	boolean deleteAssetImporterJob(String jobId, SecuritySession session) throws BaseTeamsException;

	void addOrUpdateImportjob(String jobId, List<AssetImporterImportJob> importJobs, SecuritySession session) throws BaseTeamsException;

	/**
	 * Unlike retrieveAssetImporterJobById and deleteAssetImporterJob, starting takes the full
	 * AssetImporterJob rather than its String id.
	 */
	void startJobProcessing(AssetImporterJob job, SecuritySession session) throws BaseTeamsException;

}
