/*
 * Selects image assets for smart compose (recommended crop) processing. Asset ids come from the
 * saved search in the context when one is given, otherwise from a single {assetId}. Each asset is
 * loaded on its own with only the recommended crop field. It is kept when it is a bitmap whose
 * model includes the intelligent crop field group, and either overrideData is set or its crop
 * value is blank. The kept ids are saved as job assets when a job id parameter exists, and are
 * always published under "assetIds".
 */
package com.weldero.server.job.step.schedule;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.search.Search;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.asset.crop.util.ImageCropUtil;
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
public class FilterSmartComposeAssetsStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory.getLog( FilterSmartComposeAssetsStep.class );

	@Override
	protected StepStatus executeBaseStep( JobData jobData, JobContext jobContext, SecuritySession session ) throws BaseTeamsException {
		log.trace( ">>executeBaseStep FilterSmartComposeAssetsStep" );
		
		List<AssetIdentifier> assetIds = null;
		List<AssetIdentifier> assetIdsFiltered = new ArrayList<AssetIdentifier>();
		String savedSearchId = (String) getDataFromContext( "{saved_search_id}", jobContext );
		String assetIdentifierStr = (String) getDataFromContext( "{assetId}", jobContext );
		// The context must hold a non-null Boolean here, because the cast unboxes it into a
		// primitive.
		boolean overrideData = (Boolean) getDataFromContext( "{overrideData}", jobContext );
		StepStatus stepStatus = StepStatus.COMPLETED; 
		// A saved search takes precedence; when both keys are set, {assetId} is ignored.
		if (savedSearchId != null) {
			Search search = new RetrieveSavedSearchTask(
				new TeamsNumberIdentifier( Long.valueOf( savedSearchId ) ) )
				.execute( getTaskRequest(), session ).getResultObject();
			
			log.trace( "Performing saved search for the search id:"+ savedSearchId );
			SearchPagedResult searchResult =
				new RunPagedAssetSearchTask( search, Long.valueOf(0), Long.valueOf(0), false )
				.execute( getTaskRequest(), session ).getResultObject();
			assetIds = searchResult.getAssetIdList();
			
		} else if ( assetIdentifierStr != null) {
			// The single-id path always yields a one-element list. With neither key set, assetIds
			// stays null and the else branch below logs.
			AssetIdentifier assetIdentifier = new AssetIdentifier( assetIdentifierStr );
			assetIds = new ArrayList<AssetIdentifier>();
			assetIds.add(assetIdentifier);
		}
		// Retrieve each asset with its recommended crop metadata
		if(assetIds != null && !assetIds.isEmpty()){
			for(AssetIdentifier assetId: assetIds){

				// One retrieve task per asset means one round trip each. Only the first returned
				// entity is examined.
				AssetIdentifier[] assetIdArr = {assetId};
				// The recommended crop field is the only metadata read later, so it is the only
				// field requested.
				TeamsIdentifier[] fieldIds = {MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP};
				AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
				assetDataLoadRequest.setLoadMetadata(true);
				assetDataLoadRequest.setMetadataFieldsToRetrieve(fieldIds);
				RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask( assetIdArr, assetDataLoadRequest );
				AssetEntity[] assetEntity = task.execute( getTaskRequest(), session ).getResultObject();
				if(assetEntity != null && assetEntity.length > 0){
					Asset asset = assetEntity[0].getAsset();

					// The comparison ignores case, so "bitmap" also passes. Non-bitmap assets are
					// dropped without a log line.
					if( StringUtils.equalsIgnoreCase(asset.getContentType(),
							"BITMAP") ) {

						// Check for FieldGroup model presence if not skip asset smart compose processing
						boolean isIntelligentCropFieldGroupPresent = ImageCropUtil.isIntelligentCropFieldGroupPresent(asset.getMetadataModelId().toString(),getTaskRequest());
						if (isIntelligentCropFieldGroupPresent) {
							
							// If overrideData is true always consider the asset for smart compose processing
							if(overrideData) {
								assetIdsFiltered.add(asset.getAssetId());
								
							}// If overrideData is false, consider the asset for smart compose processing if recommended crop data is not present 
							else {
								boolean isIntelligentCropDataPresent = false;
								MetadataValue metadataValue = asset.getMetadata().getValueForField(MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP);
								// Example: a null value or a value of only spaces counts as
								// absent, so the asset is added. A value like "x" counts as
								// present, so the asset is skipped.
								isIntelligentCropDataPresent = (metadataValue != null) ? StringUtils.isNotBlank(metadataValue.getStringValue()) : false;
								
								if(!isIntelligentCropDataPresent) {
									assetIdsFiltered.add(asset.getAssetId());
								} else {
									log.trace("Intelligent crop data already exists for the asset, hence ignoring the request for asset Id : "+asset.getAssetId().getId());
								}
								
							}
							

						}
						else {
							log.trace("Intelligent crop field group is not part of the asset model, hence ignoring the request for asset Id : "+asset.getAssetId().getId());
						}

					}
				}
			}
		}else {
			// Reached when neither key was set or the saved search returned no ids.
			log.info("No assets found for smart compose after executing the saved search with id:"+savedSearchId );
		}


		// Job assets are saved only when something passed and the job parameters hold a Long
		// "otmmJobId".
		if(assetIdsFiltered != null && assetIdsFiltered.size() > 0){
			Map<String, Object> jobParameters = jobData.getJobParameters();
			if(jobParameters!=null){
				Long otmmJobId = (Long) jobParameters.get("otmmJobId");
				if(otmmJobId != null){
					SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(otmmJobId, assetIdsFiltered);
					saveJobAssetsTask.execute(getTaskRequest(), session);
				}
			}
		}
		// The list is published even when empty, so readers of "assetIds" always find a wrapper.
		ListContextWrapper<AssetIdentifier> listContextWrapperFiltered = new ListContextWrapper<AssetIdentifier>();
		listContextWrapperFiltered.setListData( assetIdsFiltered );
		
		setDataToContext( "assetIds", listContextWrapperFiltered, jobContext );
		log.trace( "<<executeBaseStep FilterSmartComposeAssetsStep" );
		return( stepStatus );		 
	}

}
