/*
 * Returns one page of the clip assets that point at a given video asset, each turned into a
 * VideoClip with its clip metadata. executeTask runs RunAssetSearchForClipsTask for the parent
 * asset and uses the search hit count to clamp the requested window. It pulls that window of asset
 * ids from the saved result set, then loads the assets and six metadata fields for those same ids.
 * copyAssetToVideoClips pairs each asset with its metadata by asset id and fills the clip, and the
 * page is wrapped in a VideoClipList with a CollectionSummary. Only the four-argument constructor
 * sets the asset and paging values, which validateRequestAndParameters checks for negatives.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets list of video clips and their metadata that are associated with an asset's video
 * 
 * 
 */
public class RetrieveVideoClipsTask extends TeamsTask<VideoClipList>
{
	private static final Log log = LogFactory.getLog(RetrieveVideoClipsTask.class);
	/**
	 * Parent video asset whose clips are searched for; its string form is matched against each
	 * clip's video parent id field.
	 */
	private AssetIdentifier assetId = null;
	/**
	 * Window into the search hits: startIndex is the first position and count the largest page
	 * size; both must be non-negative.
	 */
	private int startIndex = 0;
	private int count = 0;
	/**
	 * Passed unchanged to RetrieveAssetsAndDataFromCriteriaTask to decide what asset data is
	 * loaded with each clip.
	 */
	private AssetDataLoadRequest dataRequest = null;
	
	/**
	 * The metadata fields fetched for every clip on the page; copyAssetToVideoClips reads each of
	 * these six from the returned collection, so a field added here still needs its own copy step
	 * there.
	 */
	TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[] { 
			MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE,
			MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE, 
			MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE,
			MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE,
			MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME, 
			MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID };
	
	/**
	 * Leaves assetId null and the paging values at zero; only the four-argument constructor sets
	 * them.
	 */
	public RetrieveVideoClipsTask()
	{
	}

	public RetrieveVideoClipsTask(AssetIdentifier assetId, AssetDataLoadRequest dataRequest, int startIndex, int count)
	{

		this.assetId = assetId;
		this.dataRequest = dataRequest;
		this.startIndex = startIndex;
		this.count = count;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		// Negative paging values are rejected with the common invalid-parameter message key.
		if (startIndex < 0)
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"startIndex parameter cannot be negative");
		}

		// A count of zero passes and gives an empty window, since endIndex then equals startIndex.
		if (count < 0)
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"count parameter cannot be negative");
		}
	}

	protected TaskResult<VideoClipList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>executeTask");
		List<VideoClip> videoClipList = null;
		SearchResultSummary resultSummary = null;
		TaskResult<VideoClipList> taskResult = new TaskResult<VideoClipList>();

		// The search returns a summary of clips whose parent id is this asset; its id names the
		// stored result set read below.
		RunAssetSearchForClipsTask searchTask = new RunAssetSearchForClipsTask(this.assetId);
		TaskResult searchTaskResult = searchTask.execute(request, session);
		resultSummary = ((SearchResultSummary) searchTaskResult.getResultObject());
		// The long hit count is turned into an int through its decimal string; it is both the
		// upper clamp for the window and the total reported to the caller.
		int endPos = Integer.parseInt(Long.toString(resultSummary.getHitCount()));
		// When startIndex lies past the last hit, nothing is fetched and the returned TaskResult
		// carries no result object; startIndex equal to the hit count still runs, with an empty
		// range.
		if (startIndex <= endPos)
		{
			// Example: startIndex 10, count 20 and 25 hits give endIndex 30, clamped to 25, so
			// positions 10 to 25 are requested.
			int endIndex = startIndex + count;
			if (endIndex > endPos)
			{
				endIndex = endPos;
			}

			// The result set is identified by the summary id parsed as an int, the same set the
			// search just produced.
			RetrieveAssetIdsFromResultSetTask resultSetTask = new RetrieveAssetIdsFromResultSetTask(Integer
					.valueOf(resultSummary.getId().asString()).intValue(), startIndex, endIndex);

			TaskResult<AssetIdentifier[]> resultSetTaskResult = resultSetTask.execute(request, session);
			AssetIdentifier[] assetIds = resultSetTaskResult.getResultObject();

			// Assets are loaded for exactly the ids taken from the result set, so the assets and
			// the metadata map below cover the same ids.
			RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
			criteria.setCriteriaMode(0);
			criteria.setAssetIds(assetIds);

			RetrieveAssetsAndDataFromCriteriaTask assetsCriteriaTask = new RetrieveAssetsAndDataFromCriteriaTask(
					criteria, dataRequest);

			TaskResult assetsTaskResult = assetsCriteriaTask.execute(request, session);
			Asset[] assets = (Asset[]) assetsTaskResult.getResultObject();

			// Only the fields in metadataFieldIds are loaded, keyed per asset id in the returned
			// map.
			RetrieveMetadataTask task = new RetrieveMetadataTask(assetIds, metadataFieldIds);

			TaskResult metadataTaskResult = task.execute(request, session);

			AssetIdMap<MetadataCollection> assetIdMap = ((AssetIdMap<MetadataCollection>) metadataTaskResult.getResultObject());

			// Clips come out in the order of the returned assets array.
			videoClipList = copyAssetToVideoClips(assets, assetIdMap);
			
			VideoClipList videoClipAssetsList = new VideoClipList();
			videoClipAssetsList.setVideoClipList(videoClipList);
			
			CollectionSummary collectionMetadata = new CollectionSummary();

			collectionMetadata.setOffset(startIndex);
			// The limit echoes the requested count, not the clamped size; in the example above
			// limit is 20 while the actual count is 15.
			collectionMetadata.setLimit(count);
			// The hit count goes into the total count, and the size of the returned page into the
			// actual count.
			collectionMetadata.setActualCountOfItems(videoClipList.size());
			collectionMetadata.setTotalNumberOfItems(endPos);
			
			videoClipAssetsList.setAssetCollectionSummary(collectionMetadata);
			taskResult.setResultObject(videoClipAssetsList);

		}


		log.debug("<<executeTask");
		return taskResult;
	}
		
	/**
	 * Copies the asset attributes to Video clip and populates the metadata
	 * 
	 * @param assets
	 * @param assetIdMap
	 * @return list of VideoClip info
	 * @throws BaseTeamsException
	 */
	private List<VideoClip> copyAssetToVideoClips(Asset[] assets, AssetIdMap<MetadataCollection> assetIdMap) throws BaseTeamsException {

		log.debug(">>>copyVideoClips");

		List<VideoClip> clips = new ArrayList<VideoClip>();
		

		// Each asset yields one clip; its metadata is found by asset id, so the map needs an entry
		// for every asset loaded.
		for (Asset asset : assets)
		{
			VideoClip clip = new VideoClip();
			try
			{
				// Bean properties with matching names are copied from the asset onto the clip
				// first, and the metadata values below then set the clip-specific fields.
				BeanUtils.copyProperties(clip, asset);
			} catch (IllegalAccessException | InvocationTargetException e)
			{
				// Both reflection failures from the copy become one BaseTeamsException, ending the
				// whole page rather than skipping the asset.
				throw new BaseTeamsException("message.error.object.name.notfound", "Error while retrieving clips ");
			}
			
			MetadataCollection metadataCollection = assetIdMap.getAssociatedObjectForAssetId(asset.getAssetId());

			// Each metadata field is applied only when present, of type MetadataField and holding
			// a non-null value; otherwise the clip keeps what the bean copy gave it.
			MetadataElement contentSubType = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);

			if (contentSubType != null)
			{
				if (contentSubType instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField) contentSubType).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						clip.setContentSubType(metadataValue.getStringValue());
					}
				}
			}

			MetadataElement startSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);

			if (startSmpte != null)
			{
				if (startSmpte instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField) startSmpte).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						clip.setSmpteIn(metadataValue.getStringValue());
					}
					
				}
			}

			MetadataElement endSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);

			if (endSmpte != null)
			{
				if (endSmpte instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField) endSmpte).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						clip.setSmpteOut(metadataValue.getStringValue());
					}
				}
			}

			MetadataElement clipName = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);

			if (clipName != null)
			{
				if (clipName instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField) clipName).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						clip.setVideoClipName(metadataValue.getStringValue());
					}
				}
			}
			
			MetadataElement parentId = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);

			if (parentId != null)
			{
				if (parentId instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField) parentId).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						// The parent id is stored as text in metadata and rebuilt into an
						// AssetIdentifier.
						clip.setParentVideoId(new AssetIdentifier(metadataValue.getStringValue()));
					}
				}
			}
			
			MetadataElement videoReference = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE);

			// Unlike the other fields, an absent video reference element sets the reference to 0;
			// an element present with a null value leaves it unchanged.
			if (videoReference != null)
			{
				if (videoReference instanceof MetadataField)
				{
					MetadataValue metadataValue = ((MetadataField) videoReference).getValue();
					if(metadataValue != null && metadataValue.getValue() != null)
					{
						// The video reference is read as an int, unlike the string values above.
						clip.setVideoReference(metadataValue.getIntValue());
					}
				}
			}
			else
			{
				clip.setVideoReference(0);
			}
			


			clips.add(clip);
		}

		log.debug("<<<copyVideoClips");

		return clips;
	}
}
