/*
 * Finds assets for media analysis by narrowing a saved search to assets whose metadata model
 * belongs to the image or video media analysis field groups. It fetches the model ids of both
 * groups and builds a parenthesized block: image models with BITMAP, video models with VIDEO, and
 * video models again with AUDIO. It ANDs that block onto the saved search's conditions and runs
 * the search. The hits are then reloaded and state, content type and model are rechecked in
 * memory. Image and video matches are published under separate keys, and their union goes under
 * "assetIds" and into saved job assets.
 */
package com.weldero.server.job.step.schedule;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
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
public class FilterMediaAnalysisAssetsStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory.getLog( FilterMediaAnalysisAssetsStep.class );

	@Override
	protected StepStatus executeBaseStep( JobData jobData, JobContext jobContext, SecuritySession session ) throws BaseTeamsException {
		log.trace( ">>executeBaseStep FilterMediaAnalysisAssetsStep" );
		
		List<AssetIdentifier> assetIds = null;
		// Must be a numeric string whenever a model mapping exists, since it is parsed with
		// Long.valueOf before the saved search is loaded.
		String savedSearchId = (String) getDataFromContext( "{saved_search_id}", jobContext );
		
		StepStatus stepStatus = StepStatus.COMPLETED;
		
		RetrieveMetadataModelsByFieldGroupTask fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS");
		// Model ids for image analysis; each becomes a model condition in the image group and the
		// membership test for bitmaps.
		List<Integer> fieldGroupToModelList = fieldGroupToModelMapTask.execute( getTaskRequest(), session ).getResultObject();
		
		fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO");
		List<Integer> videoFieldGroupToModelList = fieldGroupToModelMapTask.execute( getTaskRequest(), session ).getResultObject();
		
		List<AssetIdentifier> filteredAssetIds = new ArrayList<AssetIdentifier>();
		// Either list being non-empty enters this branch, but the video list is iterated below
		// without a check, so a null video list here throws NullPointerException.
		if( (fieldGroupToModelList != null && fieldGroupToModelList.size() > 0) ||
				(videoFieldGroupToModelList != null && videoFieldGroupToModelList.size() > 0)) {

			List<SearchCondition> searchConditionList = new ArrayList<SearchCondition>();

			// Each model id becomes an "or" condition; the image group is added only when image
			// models are mapped.
			if(fieldGroupToModelList != null && !fieldGroupToModelList.isEmpty()) {
				for(Integer modelId : fieldGroupToModelList) {
					SearchScalarCondition condition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__MODEL, 
							SearchConstants.OPERATOR_ID__NUMBER_IS, String.valueOf(modelId));
					condition.setRelationalOperator("or");
					searchConditionList.add(condition);
				}
				// Example: models 5 and 7 give "((" on model 5, ")" on model 7 and ")" on the
				// BITMAP condition added next. That reads ((model 5 or model 7) and BITMAP).
				searchConditionList.get(0).setLeftParen("((");
				searchConditionList.get(searchConditionList.size() - 1).setRightParen(")");
				SearchScalarCondition searchCondition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE, 
						SearchConstants.OPERATOR_ID__CHAR_IS, "BITMAP");
				searchCondition.setRelationalOperator("and");
				searchConditionList.add(searchCondition);
				// This closes the outer paren opened by "((" on the first image model.
				searchConditionList.get(searchConditionList.size() - 1).setRightParen(")");
			}

			// The left paren goes on the first model condition of the next group.
			// This is a video category
			int videoGroupStart = searchConditionList.size();
			for(Integer modelId : videoFieldGroupToModelList) {
				SearchScalarCondition condition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__MODEL, 
						SearchConstants.OPERATOR_ID__NUMBER_IS, String.valueOf(modelId));
				condition.setRelationalOperator("or");
				searchConditionList.add(condition);
			}
			// The last video model closes the inner model run, and the "((" is placed only when at
			// least one video model was added.
			searchConditionList.get(searchConditionList.size() - 1).setRightParen(")");
			if(searchConditionList.size() > videoGroupStart) {
				searchConditionList.get(videoGroupStart).setLeftParen("((");
			}

			SearchScalarCondition videoSearchCondition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE, 
					SearchConstants.OPERATOR_ID__CHAR_IS, "VIDEO");
			videoSearchCondition.setRelationalOperator("and");
			// VIDEO is joined with "and" so it narrows the preceding model run rather than
			// widening it.
			searchConditionList.add(videoSearchCondition);
			searchConditionList.get(searchConditionList.size() - 1).setRightParen(")");
		
			// Audio reuses the video model list, so audio assets are matched against the video
			// field group models.
			// This is a video category
			int audioGroupStart = searchConditionList.size();
			for(Integer modelId : videoFieldGroupToModelList) {
				SearchScalarCondition condition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__MODEL, 
						SearchConstants.OPERATOR_ID__NUMBER_IS, String.valueOf(modelId));
				condition.setRelationalOperator("or");
				searchConditionList.add(condition);
			}
			searchConditionList.get(searchConditionList.size() - 1).setRightParen(")");
			// Example: with one video model 9, the audio block reads ((model 9) and AUDIO),
			// mirroring the video block.
			if(searchConditionList.size() > audioGroupStart) {
				searchConditionList.get(audioGroupStart).setLeftParen("((");
			}

			SearchScalarCondition audioSearchCondition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE, 
					SearchConstants.OPERATOR_ID__CHAR_IS, "AUDIO");
			audioSearchCondition.setRelationalOperator("and");
			searchConditionList.add(audioSearchCondition);
			searchConditionList.get(searchConditionList.size() - 1).setRightParen(")");

			// The groups are joined with "or", so the whole block gets one more pair of parens to
			// bind as one condition after the saved search's own conditions.
			searchConditionList.get(0).setLeftParen("(" + searchConditionList.get(0).getLeftParen());
			searchConditionList.get(searchConditionList.size() - 1).setRightParen(searchConditionList.get(searchConditionList.size() - 1).getRightParen() + ")");
			
			Search search = AssetSearchServices.getInstance().retrieveSavedSearch( new TeamsNumberIdentifier( Long.valueOf( savedSearchId ) ), session );

			List<SearchCondition> existingConditionList = search.getConditionList();

			if(existingConditionList != null && !existingConditionList.isEmpty() ){

				// The first added condition joins the existing ones with "and", so a hit must
				// match both the saved search and the media block.
				searchConditionList.get(0).setRelationalOperator("and");
				
				// The existing conditions get one extra pair of parens, so a saved search like "a
				// or b" becomes "(a or b) and (...)" instead of letting its "or" absorb the new
				// block.
				String leftParens = existingConditionList.get(0).getLeftParen();
				if(leftParens == null) {
					leftParens = "(";
				}else {
					leftParens = leftParens + "(";
				}
				existingConditionList.get(0).setLeftParen(leftParens);

				String rightParens = existingConditionList.get(existingConditionList.size() - 1).getRightParen();
				if(rightParens == null) {
					rightParens = ")";
				}else {
					rightParens = rightParens + ")";
				}
				existingConditionList.get( existingConditionList.size() - 1 ).setRightParen(rightParens);

				existingConditionList.addAll( searchConditionList );
			}else {
				// With no existing conditions, nothing precedes the block, so its leading operator
				// is cleared and the block becomes the whole condition list.
				searchConditionList.get(0).setRelationalOperator(null);
				search.setConditionList(searchConditionList);
			}
	
			log.trace( "Performing saved search for the search id:"+ savedSearchId );
			SearchPagedResult searchResult =
					new RunPagedAssetSearchTask( search, Long.valueOf(0), Long.valueOf(0), false )
					.execute( getTaskRequest(), session ).getResultObject();
			
			assetIds = searchResult.getAssetIdList();

			if(assetIds != null && !assetIds.isEmpty()) {
				List<AssetIdentifier> imageAnalysisAssetIds = new ArrayList<>();
				List<AssetIdentifier> videoAnalysisAssetIds = new ArrayList<>();
				// A default load request is enough, because only asset state, content type and
				// model id are read below.
				AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();

				AssetIdentifier[] assetIdentifiers = assetIds.toArray(new AssetIdentifier[0]); 
				RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, dataRequest);
				AssetEntity[] assetEntity = task.execute( getTaskRequest(), session ).getResultObject();

				for(AssetEntity asset : assetEntity) {

					// Search results are rechecked in memory: only live assets count. Bitmaps must
					// use an image model, and VIDEO or AUDIO assets must use a video model.
					if(!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted()
							&& !asset.getAsset().isCheckedOut()) {
						if(StringUtils.equals(asset.getContentType(), "BITMAP")) {
							if(fieldGroupToModelList.contains(asset.getAsset().getLegacyModelId()) ){
								imageAnalysisAssetIds.add(asset.getAsset().getAssetId());
							}
						}
						else if(StringUtils.equals(asset.getContentType(), "VIDEO") || StringUtils.equals(asset.getContentType(), "AUDIO")) {
							if(videoFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId()) ){
								videoAnalysisAssetIds.add(asset.getAsset().getAssetId());
							}
						}
					}
				}
				// The per-type keys are set only when non-empty, so this step leaves
				// imageAnalysisAssetIds or videoAnalysisAssetIds untouched when that type has no
				// hits.
				if(imageAnalysisAssetIds.size() > 0) {

					setDataToContext( "imageAnalysisAssetIds", new ListContextWrapper<AssetIdentifier>(imageAnalysisAssetIds), jobContext );
					filteredAssetIds.addAll(imageAnalysisAssetIds);
				}

				if(videoAnalysisAssetIds.size() > 0) {

					setDataToContext( "videoAnalysisAssetIds", new ListContextWrapper<AssetIdentifier>(videoAnalysisAssetIds), jobContext );
					filteredAssetIds.addAll(videoAnalysisAssetIds);
				}
			}else {
				log.info("No assets found for Media Analysis review after executing the saved search with id:"+savedSearchId );
			}
			log.info("Assets identified for Media Analysis processing: "+filteredAssetIds.size());
		}else {
			// This warning also covers both groups returning no models, not only the image group
			// named in the text.
			log.warn("No Model mappings found for field Group Id: 'ELDANEX.CATEGORY.MEDIA ANALYSIS'");
		}

		// Job assets are saved only for a non-empty result and a Long "otmmJobId" job parameter.
		if(filteredAssetIds != null && filteredAssetIds.size() > 0){
			Map<String, Object> jobParameters = jobData.getJobParameters();
			if(jobParameters!=null){
				Long otmmJobId = (Long) jobParameters.get("otmmJobId");
				if(otmmJobId != null){
					SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(otmmJobId, filteredAssetIds);
					saveJobAssetsTask.execute(getTaskRequest(), session);
				}
			}
		}

		// "assetIds" is always published, empty when no models were mapped or nothing matched.
		ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
		listContextWrapper.setListData( filteredAssetIds );
		
		setDataToContext( "assetIds", listContextWrapper, jobContext );
		log.trace( "<<executeBaseStep FilterMediaAnalysisAssetsStep" );
		return( stepStatus );		 
	}

}
