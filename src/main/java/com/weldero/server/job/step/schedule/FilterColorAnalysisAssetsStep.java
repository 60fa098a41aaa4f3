/*
 * Selects bitmap assets from a saved search for color metadata extraction. It runs the saved
 * search named in the context and loads all hits in one batch with color info. It keeps live
 * BITMAP assets that either lack color info or have it while overrideData is set. When a job id
 * parameter is present, the selection is recorded as job assets. The list is always published
 * under "colorAnalysisAssetIds", even when it is empty.
 */
package com.weldero.server.job.step.schedule;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.SaveJobAssetsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Description - Step to get filter the assets from the saved search and finally few assets 
 * will be included in the execution of Job
 */
public class FilterColorAnalysisAssetsStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory.getLog( FilterColorAnalysisAssetsStep.class );

	@Override
	protected StepStatus executeBaseStep( JobData jobData, JobContext jobContext, SecuritySession session ) throws BaseTeamsException {
		log.trace( ">>executeBaseStep FilterMediaAnalysisAssetsStep" );
		
		List<AssetIdentifier> assetIds = null;
		List<AssetIdentifier> assetIdsFiltered = new ArrayList<AssetIdentifier>();
		String savedSearchId = (String) getDataFromContext( "{saved_search_id}", jobContext );
		// The context must hold a non-null Boolean under this key, because the cast unboxes it
		// into a primitive.
		boolean overrideData = (Boolean) getDataFromContext( "{overrideData}", jobContext );
		StepStatus stepStatus = StepStatus.COMPLETED; 
		// With no saved search id, assetIds stays null and the step falls through to publishing an
		// empty list.
		if (savedSearchId != null) {
			Search search = new RetrieveSavedSearchTask(
				new TeamsNumberIdentifier( Long.valueOf( savedSearchId ) ) )
				.execute( getTaskRequest(), session ).getResultObject();
			
			log.trace( "Performing saved search for the search id:"+ savedSearchId );
			// Only the asset id list of the paged result is used here.
			SearchPagedResult searchResult =
				new RunPagedAssetSearchTask( search, Long.valueOf(0), Long.valueOf(0), false )
				.execute( getTaskRequest(), session ).getResultObject();
			assetIds = searchResult.getAssetIdList();
			
		}
		if(assetIds != null && !assetIds.isEmpty()){
			// One batch request covers every hit, and color info is loaded so getAssetColorInfos
			// can be tested below.
			AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
			assetDataLoadRequest.setLoadAssetColorInfo(Boolean.TRUE);
			
			RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask( assetIds.toArray(new AssetIdentifier[0]), assetDataLoadRequest );
			AssetEntity[] assetEntity = task.execute( getTaskRequest(), session ).getResultObject();
			
			if(assetEntity != null && assetEntity.length > 0){
				for(AssetEntity entity: assetEntity){
					Asset asset = entity.getAsset();
					
					// Only assets that are not deleted, select-deleted or checked out qualify, and
					// the content type must be exactly "BITMAP". StringUtils.equals is
					// case-sensitive and null-safe.
					if( (!asset.isDeleted() && !asset.isSelectDeleted() && !asset.isCheckedOut()) && StringUtils.equals(asset.getContentType(), "BITMAP")
					) {

						
						// Skip assets that already have color metadata unless overriding is requested
						boolean isColorMetadataExists = (asset.getAssetColorInfos() != null) ? Boolean.TRUE : Boolean.FALSE;
						// Example: an asset with color info is skipped when overrideData is false
						// and added when it is true. An asset without color info is added either
						// way.
						if (!isColorMetadataExists || (isColorMetadataExists && overrideData) ) {							
							assetIdsFiltered.add(asset.getAssetId());
						}
						else {
						log.trace("Extracted color metadata already exists for the asset, hence ignoring the request for asset Id : "+asset.getAssetId().getId());
						}
					}
				}
			}
		}else {
			// This branch also runs when no saved search id was given, and the message then shows
			// "null".
			log.info("No assets found for color metadtata extraction after executing the saved search with id:"+savedSearchId );
		}

		// Job assets are saved only when something passed the filter and the job parameters hold a
		// Long under "otmmJobId".
		if(assetIdsFiltered.size() > 0){
			Map<String, Object> jobParameters = jobData.getJobParameters();
			if(jobParameters!=null){
				Long otmmJobId = (Long) jobParameters.get("otmmJobId");
				if(otmmJobId != null){
					SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(otmmJobId, assetIdsFiltered);
					saveJobAssetsTask.execute(getTaskRequest(), session);
				}
			}
			log.info("Found Assets in the current schueduler run: " + assetIdsFiltered.size());
		}

		// The filtered list is published even when empty, so later readers of this key find an
		// empty list rather than nothing.
		ListContextWrapper<AssetIdentifier> listContextWrapperFiltered = new ListContextWrapper<AssetIdentifier>();
		listContextWrapperFiltered.setListData( assetIdsFiltered );
		
		setDataToContext( "colorAnalysisAssetIds", listContextWrapperFiltered, jobContext );
		log.trace( "<<executeBaseStep FilterColorAnalysisAssetsStep" );
		return( stepStatus );		 
	}

}
