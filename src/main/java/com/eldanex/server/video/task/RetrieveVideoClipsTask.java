/*
 * Builds one page of a video asset's clips. A clip search for the asset yields a result set and a
 * hit count, and the page's asset ids are read from that result set. Those assets are then loaded
 * with the caller's data request, and their clip metadata is fetched in one call.
 * copyAssetToVideoClips merges each loaded asset with its metadata into a VideoClip, and the page
 * is wrapped in a VideoClipList with a CollectionSummary. The paging fields are fixed at
 * construction and checked by validateRequestAndParameters before executeTask uses them.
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
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for retrieve video clips
 */

public class RetrieveVideoClipsTask extends TeamsTask<VideoClipList> {

	private static final Log log = LogFactory.getLog(RetrieveVideoClipsTask.class);

	/**
	 * Only the four-argument constructor sets these; the no-argument constructor leaves them at
	 * null and zero, and validation does not reject that.
	 */
	private AssetIdentifier assetId = null;
	private int startIndex = 0;
	private int count = 0;
	private AssetDataLoadRequest dataRequest = null;




	/**
	 * The metadata fields fetched for each clip asset. copyAssetToVideoClips reads each of them
	 * back by the same identifier, so a field removed from this array is no longer filled from
	 * metadata.
	 */
	TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[]
		 	{MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE,
		 	MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
		 	MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE,
		 	MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE,
		 	MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME,
		 	MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID};

	public RetrieveVideoClipsTask() {
		super();
	}

	/**
	 *
	 * @param assetId id of asset to retrieve clips for
	 * @param dataRequest data to load for each clip asset
	 * @param startIndex offset to start at
	 * @param count number of clips to return
	 */
	public RetrieveVideoClipsTask(AssetIdentifier assetId,AssetDataLoadRequest dataRequest,int startIndex,int count ) {
		super();
		this.assetId = assetId;
		this.dataRequest = dataRequest;
		this.startIndex = startIndex;
		this.count = count;
	}

	/**
	 * Only negative paging values are rejected. A zero count passes and gives an endIndex equal to
	 * startIndex. A startIndex beyond the hit count is left to executeTask.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (startIndex < 0)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "startIndex parameter cannot be negative");
		if (count < 0)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "count parameter cannot be negative");
	}


	protected TaskResult<VideoClipList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>executeTask");

		List<VideoClip> videoClipList = null;
		SearchResultSummary resultSummary = null;
		TaskResult<VideoClipList> taskResult = new TaskResult<VideoClipList>();

		// search for the clips of this asset
		RunAssetSearchForClipsTask searchTask = new RunAssetSearchForClipsTask(assetId);
		resultSummary = (SearchResultSummary)searchTask.execute(request, session).getResultObject();
		// The long hit count is converted through its decimal string, so a count above
		// Integer.MAX_VALUE makes parseInt throw NumberFormatException instead of wrapping.
		int endPos = Integer.parseInt(Long.toString(resultSummary.getHitCount()));

		// If the startIndex value is greater than the number of total clips, no result object is set
		if (startIndex <= endPos) {
			
			// endIndex is startIndex plus count, clamped to the hit count: with startIndex 10,
			// count 20 and 25 hits it becomes 25. A startIndex equal to the hit count still enters
			// this branch, with endIndex equal to startIndex.
			int endIndex = startIndex + count;
			if (endIndex > endPos) {
				endIndex = endPos;
			}
			

			// The result set is addressed by the search summary's id, which must parse as an int
			// or Integer.valueOf throws NumberFormatException.
			RetrieveAssetIdsFromResultSetTask resultSetTask = new RetrieveAssetIdsFromResultSetTask(Integer.valueOf(resultSummary.getId().asString()).intValue(),startIndex,endIndex);
			TaskResult<AssetIdentifier[]> resultSetTaskResult = resultSetTask.execute(request, session);
			AssetIdentifier[] assetIds = resultSetTaskResult.getResultObject();

			RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
			criteria.setCriteriaMode(0);
			// Only this page's ids go into the criteria, so assets are loaded for the requested
			// window alone.
			criteria.setAssetIds(assetIds);

			RetrieveAssetsAndDataFromCriteriaTask assetsCriteriaTask = new RetrieveAssetsAndDataFromCriteriaTask(criteria,dataRequest);
			Asset[] assets = assetsCriteriaTask.execute(request, session).getResultObject();


			// get metadata collection
			RetrieveMetadataTask task = new RetrieveMetadataTask(assetIds,metadataFieldIds);
			// Metadata is fetched for the same page ids and limited to metadataFieldIds. The map
			// is keyed by asset id, which is how copyAssetToVideoClips pairs each loaded asset
			// with its collection.
			AssetIdMap<MetadataCollection> assetIdMap = task.execute(request, session).getResultObject();


			// copy results.
			videoClipList = copyAssetToVideoClips(assets,assetIdMap);

			// populate the return object
			VideoClipList videoClipAssetsList = new VideoClipList();
			videoClipAssetsList.setVideoClipList(videoClipList);


			CollectionSummary collectionMetadata = new CollectionSummary();
			collectionMetadata.setOffset(startIndex);
			// The summary reports the requested count as limit, the page size as actual count and
			// the hit count as total.
			collectionMetadata.setLimit(count);
			// The actual count is the size of the clip list, one clip per asset the load returned.
			// The limit stays the caller's count even when clamping shortened the page.
			collectionMetadata.setActualCountOfItems(videoClipList.size());
			collectionMetadata.setTotalNumberOfItems(endPos);
			videoClipAssetsList.setAssetCollectionSummary(collectionMetadata);

			taskResult.setResultObject(videoClipAssetsList);

		}

		log.debug("<<executeTask");
		return taskResult;
	}

	/**
	 * Produces one VideoClip per asset, in the order of the assets array. Bean properties are
	 * copied first. Then the subtype, SMPTE in and out, name, parent id and video reference are
	 * overwritten from metadata wherever the field is present and holds a non-null value;
	 * otherwise the copied value stays.
	 */
	private List<VideoClip> copyAssetToVideoClips(Asset[] assets,AssetIdMap<MetadataCollection> assetIdMap) throws BaseTeamsException {
		// A DateConverter built with a null default turns a missing date into null instead of
		// throwing a ConversionException. It is registered again on every call, before any
		// property copying.
		log.debug(">>>copyVideoClips");
		// register DateConverter instance so we can copy the dateTime field.
		ConvertUtils.register(new DateConverter(null), Date.class);

		List<VideoClip> clips = new ArrayList<VideoClip>();

		for (Asset asset:assets) {

			VideoClip clip = new VideoClip();

			try {
				// copyProperties(dest, orig) copies each property the asset can read and the clip
				// can write under the same name. Either reflection failure is rethrown as a
				// BaseTeamsException.
				BeanUtils.copyProperties(clip, asset);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new BaseTeamsException("message.error.object.name.notfound", "Error while retrieving clips " );
			}
			// get Metadata collection
			MetadataCollection metadataCollection = assetIdMap.getAssociatedObjectForAssetId(asset.getAssetId());

			// Each field below follows the same guard before its string form is written to the
			// clip: the element must exist, be a MetadataField, and carry a value whose raw value
			// is non-null.
			MetadataElement contentSubType = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);

			if (contentSubType !=null &&  contentSubType instanceof MetadataField) {

				MetadataValue metadataValue = ((MetadataField)contentSubType).getValue();
				if (metadataValue != null) {
					if (metadataValue.getValue() != null)
						clip.setContentSubType(metadataValue.getStringValue());
				}
			}

			MetadataElement startSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);

			if (startSmpte !=null &&  startSmpte instanceof MetadataField) {

				MetadataValue metadataValue = ((MetadataField)startSmpte).getValue();
				if (metadataValue != null) {
					if (metadataValue.getValue() != null)
						clip.setSmpteIn(metadataValue.getStringValue());
				}
			}

			MetadataElement endSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);

			if (endSmpte !=null &&  endSmpte instanceof MetadataField) {

				MetadataValue metadataValue = ((MetadataField)endSmpte).getValue();
				if (metadataValue != null) {
					if (metadataValue.getValue() != null)
						clip.setSmpteOut(metadataValue.getStringValue());
				}
			}

			MetadataElement clipName = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);

			if (clipName !=null &&  clipName instanceof MetadataField) {

				MetadataValue metadataValue = ((MetadataField)clipName).getValue();
				if (metadataValue != null) {
					if (metadataValue.getValue() != null)
						clip.setVideoClipName(metadataValue.getStringValue());
				}
			}

			// The parent id is held as a string in metadata and rebuilt into an AssetIdentifier
			// here.
			MetadataElement parentId = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);

			if (parentId !=null &&  parentId instanceof MetadataField) {

				MetadataValue metadataValue = ((MetadataField)parentId).getValue();
				if (metadataValue != null) {
					if (metadataValue.getValue() != null)
						clip.setParentVideoId(new AssetIdentifier(metadataValue.getStringValue()));
				}
			}

			MetadataElement videoReference = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE);

			// Unlike the other fields, a missing video reference element explicitly sets 0. A
			// present element without a value leaves whatever copyProperties gave. The value is
			// read as an int.
			if (videoReference !=null) {
				if (videoReference instanceof MetadataField) {
					MetadataValue metadataValue = ((MetadataField)videoReference).getValue();
					if (metadataValue != null) {
						if (metadataValue.getValue() != null)
							clip.setVideoReference(metadataValue.getIntValue());
					}
				}
			} else {
				clip.setVideoReference(0);
			}
			clips.add(clip);
		}

		log.debug("<<<copyVideoClips");
		return clips;
	}




}
