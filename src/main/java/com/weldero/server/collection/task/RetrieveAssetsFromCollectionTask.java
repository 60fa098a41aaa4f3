/*
 * Loads one page of assets from a collection and returns them together with an aggregate summary
 * of that page. The collection entity is fetched first and handed to
 * RetrieveAssetIdsFromCollectionTask, which applies the paging, filter and sort settings and
 * returns asset ids. Those ids go to RetrieveAssetsAndDataTask to load asset data; null entities
 * are dropped, and every non-blank content URL gets a collection_id parameter appended. Whether or
 * not any assets were found, AggregateAssetTask then summarises the same id list by the grouping
 * attribute, and a failed summary aborts the whole call with an exception.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AggregateAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionAssetsSortCriteria;
import com.weldero.collection.CollectionType;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Executes task to retrieve a list of asset data for the collection
 * identified by the input collection id using supplied paging, sorting and filtering
 *
 */

public class RetrieveAssetsFromCollectionTask extends
		TeamsTask<AssetList> {

	private static final Log log = LogFactory.getLog(RetrieveAssetsFromCollectionTask.class);
	/**
	 * These fields are set only by the seven-argument constructor; the no-argument constructor
	 * leaves them null or zero, and validateRequestAndParameters checks none of them before
	 * executeTask uses them.
	 */
	TeamsIdentifier _collectionId;
	int _startIndex;
	int _count;
	AssetDataLoadRequest _dataLoadRequest;

	AssetFilterRequest _filterRequest;
	List<CollectionAssetsSortCriteria> _sortOrder;
	AssetConstants.GroupingAttribute _groupBy;
	
	
	public RetrieveAssetsFromCollectionTask() {
	};

	/**
	 * The references are stored as given; the same AssetDataLoadRequest is passed both to the id
	 * lookup and to the data load below.
	 */
	public RetrieveAssetsFromCollectionTask(
			TeamsIdentifier collectionId, int startIndex, int count, AssetDataLoadRequest retrievalRequest,
			AssetFilterRequest filterRequest,
			List<CollectionAssetsSortCriteria> sortOrder, AssetConstants.GroupingAttribute groupBy) {
		_collectionId = collectionId;
		_startIndex = startIndex;
		_count = count;
		_dataLoadRequest = retrievalRequest;
		_filterRequest = filterRequest;
		_sortOrder = sortOrder;
		this._groupBy = groupBy;
	}

	/**
	 * Performs no validation.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<AssetList> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>ExecuteTask.- RetrieveAssetsFromCollectionTask");
		List<AssetIdentifier> assetIds = null;

		// retrieve the collection entity
		CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session, request.getStorageContext());


		// Paging, filtering and sorting are all delegated to this task, which gets the
		// already-loaded entity so the collection is not looked up twice.
		RetrieveAssetIdsFromCollectionTask task = new RetrieveAssetIdsFromCollectionTask(collectionEntity,_startIndex, _count,
				_dataLoadRequest, _filterRequest, _sortOrder);
		assetIds = task.executeTask(request, session).getResultObject();

		List<Asset> assetList = null;

		// A null or empty id list skips all loading and yields an empty asset list, but assetIds
		// is still handed as-is, possibly null, to the summary task below.
		if (assetIds != null && !assetIds.isEmpty()) {
			// Extra asset permissions derived from the collection's access control descriptor are
			// put on the shared request only for a non-PRIVATE collection viewed by someone other
			// than its owner. They are set only when the request holds none yet, so an existing
			// value is never overwritten. Because the request object is shared, the data task
			// below sees them.
			if((collectionEntity.getCollection().getCollectionType() != CollectionType.PRIVATE)
					&& !(collectionEntity.getCollection().getOwnerUserId().equals(session.getUserId()))
					&& (request.getAugmentedAssetPermissions() == null)){
				AccessControlDescriptor augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(collectionEntity.getCollection().getAccessControlDescriptor());
				request.setAugmentedAssetPermissions(augmentedAssetPermissions);
			}

			// there are assets in collection, so retrieve their data
			RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(
					assetIds.toArray(new AssetIdentifier[0]), _dataLoadRequest);
			AssetEntity[] entities = retrieveDataTask.execute(request, session)
					.getResultObject();

			// Ids that produced no entity are removed here, so the result can hold fewer assets
			// than the ids returned; if every entry is null, the branch below returns an empty
			// list.
			AssetEntity[] assetEntityList = AssetEntityUtil
					.buildArrayWithoutNulls(entities);

			if (assetEntityList != null && assetEntityList.length != 0) {
				Asset[] assets = AssetEntityUtil
						.getAssetsFromEntities(assetEntityList);
			
			// augment the master content and rendition urls with collection id
			for (Asset asset : assets) {
				// The content objects are changed in place. A non-blank URL such as "…?id=5"
				// becomes "…?id=5&collection_id=" followed by the collection id's string form;
				// null or blank URLs are left untouched.
				if(asset.getMasterContentInfo() != null){
					ContentInfo masterContent = asset.getMasterContentInfo();
					if (masterContent != null && StringUtils.isNotBlank(masterContent.getUrl())){
						String url = masterContent.getUrl();
						url = url + "&collection_id=" + _collectionId;
						masterContent.setUrl(url);
					}
				}
				
				// Four rendition kinds get the same suffix: thumbnail, preview, 3D preview and PDF
				// preview, each only when present and non-blank.
				if(asset.getRenditionContent() != null){

					ContentInfo _thumbnailContent = asset.getRenditionContent().getThumbnailContent();
					if(_thumbnailContent != null && StringUtils.isNotBlank(_thumbnailContent.getUrl())){
						String url = _thumbnailContent.getUrl();
						url = url + "&collection_id=" + _collectionId;
						_thumbnailContent.setUrl(url);
					}

					ContentInfo _previewContent = asset.getRenditionContent().getPreviewContent();
					if(_previewContent != null && StringUtils.isNotBlank(_previewContent.getUrl())){
						String url = _previewContent.getUrl();
						url = url + "&collection_id=" + _collectionId;
						_previewContent.setUrl(url);
					}

					ContentInfo _preview3DContent = asset.getRenditionContent().getPreview3DContent();
					if(_preview3DContent != null && StringUtils.isNotBlank(_preview3DContent.getUrl())){
						String url = _preview3DContent.getUrl();
						url = url + "&collection_id=" + _collectionId;
						_preview3DContent.setUrl(url);
					}
					
					//for pdf preview
					ContentInfo _previewPdfContent = asset.getRenditionContent().getPdfPreviewContent();
					if(_previewPdfContent != null && StringUtils.isNotBlank(_previewPdfContent.getUrl())){
						String url = _previewPdfContent.getUrl();
						url = url + "&collection_id=" + _collectionId;
						_previewPdfContent.setUrl(url);
					}
				}
			}
			
			// Arrays.asList gives a fixed-size list backed by the array, whereas both empty cases
			// use a growable ArrayList.
			assetList = Arrays.asList(assets);
			}else{
				assetList = new ArrayList<Asset>();
			}

		}else{
			assetList = new ArrayList<Asset>();
		}

		AssetList resultAssetList = new AssetList();
		
		//Now perform the aggregation to get the summary for the asset list
		AggregateAssetTask assetSummaryTask = new AggregateAssetTask(assetIds, _groupBy);
		// The summary uses the id list rather than the loaded entities, so ids whose data failed
		// to load are still counted; it gets the same start index and count as the page.
		assetSummaryTask.setCount(_count);
		assetSummaryTask.setStartIndex(_startIndex);
		TaskResult<CollectionSummary> assetListSummary = assetSummaryTask.executeTask(request, session);
		// On a failed summary the loaded assets are discarded and the caller gets a
		// BaseTeamsException with the collection-assets message key.
		if(!assetListSummary.isResultSuccessful()){
			log.error("Not able to aggregate assets");
			throw new BaseTeamsException("message.error.collection.unable-to-get-collection-assets", "Unable to get collection assets");
		}
		resultAssetList.setAssetCollectionSummary(assetListSummary.getResultObject());
		
		resultAssetList.setAssets(assetList);

		TaskResult<AssetList> taskResult = new TaskResult<AssetList>();
		taskResult.setResultObject(resultAssetList);
		log.trace("<<<ExecuteTask. - RetrieveAssetIdsFromCollectionTask");
		return taskResult;
	}
}
