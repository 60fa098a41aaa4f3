/*
 * Builds the launch data for one user opening a creative review, in a fixed order. First it
 * resolves each stored review asset to the version being reviewed, or to the next higher existing
 * version, and updates or deletes the review records to match. Next it loads those assets, widens
 * them with version history as configured, loads them again and turns each non-deleted one into an
 * AssetObject with a description and a rendition path. It then checks file extensions, moves the
 * caller's reviewer status on, builds the launch object and sends a review event. The only
 * instance state is the review id, and every storage and task call is made with the request's
 * storage context.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.LocaleBundle;
import com.eldanex.user.UserIdentifier;
import com.weldero.creativereview.viki.AssetObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance serves one review id given at construction, and executeTask does all the work with
 * the help of the private methods below.
 */
public class ReviewAssetsTask extends TeamsTask<CreativeReviewLaunchObject> {

	/**
	 * Read once when the class is initialised, so a change to the preference is not seen until the
	 * class loads again; the value is a comma separated list of "model:field" entries.
	 */
	private static String METADATA_FIELDS_FOR_DESCRIPTION = Preferences.getPreference("CREATIVEREVIEW", "VIKI", "METADATA_FIELDS_FOR_DESCRIPTION", "");

	/**
	 * The split does not trim, so an entry with a stray space never matches a model id in
	 * setMetaDataFieldsForAssets.
	 */
	private static List<String> METADATA_FIELDS_FOR_DESCRIPTION_STRING_LIST = Arrays.asList(METADATA_FIELDS_FOR_DESCRIPTION.split(","));

	private static final Log log = LogFactory.getLog(ReviewAssetsTask.class);
	/**
	 * Set only by the constructor; validateRequestAndParameters rejects it when null.
	 */
	private TeamsIdentifier _creativeReviewId;

	public ReviewAssetsTask(TeamsIdentifier reviewId) {
		_creativeReviewId = reviewId;
	}

	/**
	 * Any failure ends the launch with a BaseTeamsException, and review records already updated or
	 * removed in the first loop are not put back.
	 */
	@Override
	protected TaskResult<CreativeReviewLaunchObject> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. ReviewAssetsTask");
		CreativeReviewLaunchObject result = null;
		List<CreativeReviewAssetEntity> assetEntityList = null;
		// May be null; when set it is used for the asset, history and rendition retrievals, while
		// reviewer lookups below always use the caller's session.
		SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_creativeReviewId, request, session);

		// The order of these records fixes the order of aessetIds and so the order in which assets
		// are matched after the first retrieval.
		assetEntityList = CreativeReviewStorageManager.getInstance().getReviewAssetList(_creativeReviewId, "name",
				true, request.getStorageContext());
		RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask();
		// The locale string is used only to choose a multilingual metadata value in
		// getMetaDataFieldStrValue.
		LocaleBundle localeBundle = retriveLocalTask.execute(request, session).getResultObject();
		String languageCode = localeBundle.getLocaleString();
		log.trace("Creative Review  Language Code: " + languageCode);
		

		int assetCount = assetEntityList.size();
		// Index i lines up with assetEntityList, and a slot stays null when its record is removed
		// below.
		AssetIdentifier[] aessetIds = new AssetIdentifier[assetCount];
		
		for (int i = 0; i < assetCount; i++) {
			AssetIdentifier[] assetIdentifires = new AssetIdentifier[1];
			assetIdentifires[0] = assetEntityList.get(i).getAssetId();
			// Looked up one record at a time, giving every stored version that shares this asset's
			// original id.
			AssetEntity[] assets = AssetEntityStorageManager.getInstance().getAllVersionsByOriginalIdForAssets(assetIdentifires, request.getStorageContext(), session);
			int initialVersion = assetEntityList.get(i).getVersion();
			AssetIdentifier initialAssetId = null;
			boolean hasInitialVersion = false;
			// An exact match of the stored review version is used as is and the record is left
			// unchanged.
			for (AssetEntity assetEntity : assets) {
				int currentVersion = assetEntity.getAsset().getVersion();
				if(currentVersion == initialVersion)
				{
					initialAssetId = assetEntity.getAsset().getAssetId();
					hasInitialVersion = true;
					break;
				}
			}
			int newIntialVersion = initialVersion;
			// Acts as an upper bound, so a fallback version must be below 1000: with versions 1,
			// 2, 4 and 5 and review version 3 the loop picks 4; with only 1 and 2 it stays 1000,
			// no version matches and the record is removed.
			int leastVersion = 1000;
			// The reviewed version is gone: fall back to the next higher existing version
			if(!hasInitialVersion)
			{
				for (AssetEntity assetEntity : assets) {
					int currentVersion = assetEntity.getAsset().getVersion();
					if(currentVersion > newIntialVersion && currentVersion < leastVersion)
							{
						leastVersion = currentVersion;
							}
				}
				for (AssetEntity assetEntity : assets) {
					int currentVersion = assetEntity.getAsset().getVersion();
					if(currentVersion == leastVersion)
					{
						initialAssetId = assetEntity.getAsset().getAssetId();
						CreativeReviewAssetEntity reviewAsset = assetEntityList.get(i);
						reviewAsset.setVersion(leastVersion);
						// Persisting the new version means the next launch finds an exact match
						// and skips this search.
						CreativeReviewStorageManager.getInstance().updateReviewAsset(reviewAsset, request.getStorageContext());
						break;
					}
				}
			}
			if(initialAssetId != null)
			{
				aessetIds[i] = initialAssetId;
			}
			if(initialAssetId == null)
			{
				List<CreativeReviewAssetEntity> toBeRemoved = new ArrayList<CreativeReviewAssetEntity>();
				toBeRemoved.add(assetEntityList.get(i));
				// Only this record is deleted from the review, and its aessetIds slot stays null.
				CreativeReviewStorageManager.getInstance().removeAssets(toBeRemoved, request.getStorageContext());
			}
		}
		//creating AssetIdsSelectionContext based on the array of assetIds
		AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();
		List<TeamsIdentifier> temp = new ArrayList<TeamsIdentifier>();
		for(AssetIdentifier assetId: aessetIds)
		{
			if(assetId != null)
			{
			temp.add(assetId);
			}
		}
		assetIdSelectionContext.setAssetIds(temp);
		//creating AssetDataLoadRequest
		AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
		assetDataLoadRequest.setLoadAssetContentInfo(true);
		assetDataLoadRequest.setLoadMetadata(true);
		assetDataLoadRequest.setLoadMetadataByModel(true);
		assetDataLoadRequest.setLoadMultilingualFieldValues(true);
		
		//calling RetrieveAssetsForContextTask with newly created AssetDataLoadRequest and AssetIdSelectionContext
		RetrieveAssetsForContextTask retrieveAssetsTask = new RetrieveAssetsForContextTask(assetIdSelectionContext, null, new Long(0), new Long(temp.size()), assetDataLoadRequest);
		TaskResult<AssetList> assetResult = null;
		if (proxySession != null) {
			assetResult = retrieveAssetsTask.execute(request, proxySession);
		} else {
			assetResult = retrieveAssetsTask.execute(request, session);
		}
		AssetList assetArrayForCurUser = assetResult.getResultObject();
		List<Asset> assetsListForCurUser = assetArrayForCurUser.getAssets();
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		// Keeps the order of temp and drops ids that the retrieval did not return for the session
		// used.
		for(TeamsIdentifier id: temp)
		{
			for(Asset asset:assetsListForCurUser)
			{
				if(asset != null)
				{
					if((asset.getAssetId()).equalsId(id))
					{
						assetIds.add(asset.getAssetId());
						break;
					}
				}
			}
		}
		
		
		AssetIdentifier aessetIdsWithHistory[] = null;
		
		// 1 sends only the resolved versions, 0 adds history entries up to the asset itself, and
		// any other value n adds the first n history entries.
		int numberOfPreviousVersionForReview = SystemSettingTaskHelper.getIntSystemSetting("CREATIVEREVIEW", "VIKI", "NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW", 0);
		if (numberOfPreviousVersionForReview == 1) //Send only the reviewed versions
		{
			aessetIdsWithHistory = assetIds.toArray(new AssetIdentifier[assetIds.size()]);
		}
		else
		{
			//Get version history for all the assets
			List<AssetIdentifier> aessetIdsWithVersions = new ArrayList<AssetIdentifier>();
			for(AssetIdentifier assetId : assetIds)
			{
				RetrieveAssetHistoryTask retrieveHistoryTask = new RetrieveAssetHistoryTask(assetId,
						false, false);
				TaskResult<BulkAssetResult> bulkResult = null;
				if (proxySession != null) {
					bulkResult = retrieveHistoryTask.execute(request, proxySession);
				} else {
					bulkResult = retrieveHistoryTask.execute(request, session);
				}	

				BulkAssetResult assetRes = bulkResult.getResultObject();
				List idList = assetRes.getListOfSuccessfulAssetId();
				if (numberOfPreviousVersionForReview == 0) //Add all successors (i.e. future versions)
				{
					// Entries are added in the order returned, up to and including the one whose
					// id equals the resolved asset's id; with no such entry, every entry is added.
					for (int j = 0; j < idList.size(); j++) {
						aessetIdsWithVersions.add((AssetIdentifier)idList.get(j));
						if(((AssetIdentifier)idList.get(j)).getId() == assetId.getId())
							break;
					}
				}
				else {
					// For example, n = 2 with five history entries adds only the first two, and
					// fewer entries than n adds them all.
					for (int j = 0; j < numberOfPreviousVersionForReview && j < idList.size(); j++) {
						aessetIdsWithVersions.add((AssetIdentifier)idList.get(j));
					}
				}
			}
			//New list of assets to review
			aessetIdsWithHistory = aessetIdsWithVersions.toArray(new AssetIdentifier[aessetIdsWithVersions.size()]);
		}
		
		
		// The same selection context and load request are reused, so the second retrieval loads
		// the same data for the expanded id list.
		temp = new ArrayList<TeamsIdentifier>();
		for(AssetIdentifier assetId : aessetIdsWithHistory)
		{
			temp.add(assetId);
		}
		assetIdSelectionContext.setAssetIds(temp);
		retrieveAssetsTask = new RetrieveAssetsForContextTask(assetIdSelectionContext, null, new Long(0), new Long(temp.size()), assetDataLoadRequest);
		if (proxySession != null) {
			assetResult = retrieveAssetsTask.execute(request, proxySession);
		} else {
			assetResult = retrieveAssetsTask.execute(request, session);
		}
		assetArrayForCurUser = assetResult.getResultObject();
		List<Asset> assetsListForCurUserTemp = assetArrayForCurUser.getAssets();

		// A null or empty result goes to the no-assets exception at the end of the method.
		if (assetsListForCurUserTemp != null && assetsListForCurUserTemp.size() != 0) {
			assetsListForCurUser = new ArrayList<Asset>();
			// Rebuilds the asset list in the order of aessetIdsWithHistory, matching assets on
			// their numeric id.
			for(AssetIdentifier assetId : aessetIdsWithHistory)
			{
				for (int i = 0; i < assetsListForCurUserTemp.size(); i++) {
					if(assetsListForCurUserTemp.get(i).getAssetId().getId() == assetId.getId())
					{
						assetsListForCurUser.add(assetsListForCurUserTemp.get(i));
					}
				}
			}

			// Sized for every asset, but i only moves on for non-deleted ones, so deleted assets
			// leave null slots at the end that validateFileFormat skips.
			AssetObject[] assetsObjectsToViki =  new AssetObject[assetsListForCurUser.size()];
			List<String> failedAssets = new ArrayList<String>();
			int i = 0;
			// Unlike the static description fields, these settings are read again on each launch.
			List<String> mimeTypeListUsePreviewProxy = Arrays.asList((SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI",
					"USE_PREVIEW_PROXY_FOR_MIME_TYPE", "")).split(","));
			List<String> contentTypeListUseRenditionPDF = Arrays.asList((SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI",
					"USE_RENDITION_PDF_FOR_CONTENT_TYPE", "")).split(","));
			List<String> contentTypeListUserPreviewProxy = Arrays.asList((SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI",
					"USE_PREVIEW_PROXY_FOR_CONTENT_TYPE", "")).split(","));
			List<String> mimeTypeListUseRenditionPDF = Arrays.asList((SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI",
					"USE_RENDITION_PDF_FOR_MIME_TYPE", "")).split(","));
			for (Asset asset : assetsListForCurUser) {
				// The mime lists come first, and the preview-proxy mime list wins over the PDF
				// mime list; only when the mime type is in neither are the content type lists
				// checked, and if both match, the preview branch below is the one taken.
				boolean usePreviewProxy = false;
				boolean useRenditionPdfProxy = false;
				if(!asset.isDeleted())
				{
					assetsObjectsToViki[i] = new AssetObject(asset);
					//set Metadata fields which will be shown as description in CR side
					setMetaDataFieldsForAssets(assetsObjectsToViki[i], asset, languageCode);

					//fetching rendition information if available
					if(mimeTypeListUsePreviewProxy.contains(asset.getMimeType()))
					{
						usePreviewProxy = true;
					}
					else if(mimeTypeListUseRenditionPDF.contains(asset.getMimeType()))
					{
						useRenditionPdfProxy = true;
					}
					else
					{
						usePreviewProxy = contentTypeListUserPreviewProxy.contains(asset.getContentType());

						useRenditionPdfProxy = contentTypeListUseRenditionPDF.contains(asset.getContentType());

					}
					// With neither flag set, the AssetObject keeps whatever content location its
					// constructor gave it.
					if(usePreviewProxy || useRenditionPdfProxy)
					{
						RenditionLoadRequest req = new RenditionLoadRequest();
						// Requests the renditions as URL content data.
						req.setRequestedFormat(ContentData.ContentDataSource.URL);
						if(usePreviewProxy)
						{
							req.setLoadThumbnail(true);
							req.setLoadPreview(true);
							@SuppressWarnings("rawtypes") TaskResult renditionResult = null;
							if (proxySession != null) {
								renditionResult = (new RetrieveRenditionContentTask(asset.getAssetId(), req, null)).execute(request, proxySession);
							} else {
								renditionResult = (new RetrieveRenditionContentTask(asset.getAssetId(), req, null)).execute(request, session);
							}
							RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
							ContentInfo contentInfo = rendInfo.getPreviewContent();
							// A missing preview does not stop the loop; the asset is recorded as
							// "name(v.n)" and reported after all assets are processed.
							if(contentInfo != null)
							{
								assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
								assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
							}
							else
							{
								failedAssets.add(assetsObjectsToViki[i].getName() + "(v."+assetsObjectsToViki[i].getVersion()+ ")");
							}
						}
						else if(useRenditionPdfProxy)
						{
							req.setLoadPdfPreview(true);
							req.setLoadPreview(true);
							@SuppressWarnings("rawtypes") TaskResult renditionResult = null;
							if (proxySession != null) {
								renditionResult = (new RetrieveRenditionContentTask(asset.getAssetId(), req, null)).execute(request, proxySession);
							} else {
								renditionResult = (new RetrieveRenditionContentTask(asset.getAssetId(), req, null)).execute(request, session);
							}
							RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
							// The PDF preview is tried first, and the plain preview only when it
							// is absent.
							ContentInfo contentInfo = rendInfo.getPdfPreviewContent();
							if(contentInfo != null)
							{
								assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
								assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
							}
							else
							{
								// fall back to the preview rendition when there is no PDF preview
								contentInfo = rendInfo.getPreviewContent();
								if(contentInfo != null)
								{
									assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
									assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
								}
								else
								{
									failedAssets.add(assetsObjectsToViki[i].getName() + "(v."+assetsObjectsToViki[i].getVersion()+ ")");
								}
							}
						}
					}
					i++;
				}
			}
			// All rendition failures are gathered into one exception, for example "a.psd(v.2);
			// b.ai(v.1)".
			if(failedAssets.size() > 0)
			{
				StringBuilder failedFiles = new StringBuilder() ;
				i = 0;
				for(String failedAsset: failedAssets)
				{
					failedFiles.append(failedAsset);
					i++;
					if(i < failedAssets.size()) {
						failedFiles.append(";  ");
					}
				}
				throw new BaseTeamsException("message.error.creative.review.no-renditions : ", "Failed to get the preview proxy or preview rendition for the following files : " + failedFiles.toString());
			}
			// Runs after the rendition paths are set, so where a rendition was used its path's
			// extension is the one checked.
			validateFileFormat(assetsObjectsToViki);

			UserIdentifier userId = session.getUserId();
			CreativeReviewUserEntity userEntity = null;

			//update the reviewer's status and start date when the status is still 1001
			log.trace(">>>ExecuteTask. GetReviewerForReviewTask");
			// Moves a reviewer from status 1001 to 1002 and stamps the start date; this happens
			// once, because a later launch no longer sees 1001.
			userEntity = CreativeReviewStorageManager.getInstance().getReviewer(_creativeReviewId, userId, request.getStorageContext());
			if (userEntity != null && (userEntity.getStatusId().intValue() == 1001)) {
				userEntity.setStatusId(1002);
				userEntity.setStartDate(new Date());
				CreativeReviewStorageManager.getInstance().updateReviewer(userEntity, request.getStorageContext());
			}
			CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());
			Reviewer user;
			// Read after the status update above, so the Reviewer reflects the persisted change.
			GetReviewerForReviewTask task = new GetReviewerForReviewTask(_creativeReviewId, userId);
			TaskResult<Reviewer> reviewer_res = task.execute(request, session);
			user = reviewer_res.getResultObject();
			CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_creativeReviewId, session.getUserId(), request.getStorageContext());
			boolean viewOnly = false;
			Integer currentStatus = reviewEntity.getCreativeReview().getStatus();
			if (3 == currentStatus.intValue()) {
				viewOnly = true;
			}
			if(user.getStatusType() != null) {
				if ((user.getStatusType().getId().intValue() == 1003) || (user.getStatusType().getId().intValue() == 1004)) {
					viewOnly = true;
				}
			}

			CreativeReviewStorageManager.getInstance().getApprovalStateList(request.getStorageContext());

			CreativeReviewLaunchObject launchObj = new CreativeReviewLaunchObject();
			// The launch stops with the vproof-session error when the launch object has no review
			// URL.
			if(launchObj.getReviewURL() == null)
			{
				throw new BaseTeamsException("message.error.creative.review.vproof-session", null);
			}

			TaskResult<CreativeReviewLaunchObject> r = new TaskResult<CreativeReviewLaunchObject>();
			r.setResultObject(launchObj);
			log.trace("Creative Review  Launch URL: " + launchObj.getReviewURL());

			// Loaded again only to get the review name for the event.
			CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_creativeReviewId, session.getUserId(), request.getStorageContext());

			// Send the review event
			if (!request.isEventSendingSuppressed()) {
				// The event is skipped when the request suppresses event sending.
				CreativeReviewEventUtil.sendReviewAssetsEvent(_creativeReviewId, review.getCreativeReview().getName(), session);
			}

			log.trace("<<<ExecuteTask. ReviewAssetsTask");
			return (r);
		}
		else
		{
			// Raised when the expanded retrieval returns no assets, even when the review records
			// exist.
			throw new BaseTeamsException("message.error.creative.review.no-assets-review", "This review contains no assets.");
		}
	}
	
	/**
	 * Collects every AssetObject whose content path extension is not in the supported list and
	 * then throws a single exception naming them all in "name(v.n)" form.
	 */
	private void validateFileFormat(AssetObject[] assets) throws BaseTeamsException
	{
		List<String> failedAssets = new ArrayList<String>();
		// The setting is upper-cased before the split and each extension is upper-cased too, so
		// "pdf,JPG" accepts "x.Pdf" and "y.jpg".
		List<String> fileExtensionsSupportedByVPROOF = Arrays.asList((SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI",
				"FILE_EXTENSIONS_SUPPORTED_BY_VPROOF", "")).toUpperCase().split(","));
		for(AssetObject asset: assets)
		{
			// Null slots left by deleted assets are skipped.
			if(asset != null)
			{
				String ext = FilenameUtils.getExtension(asset.getContentPath());
				if(!fileExtensionsSupportedByVPROOF.contains(ext.toUpperCase()))
				{
					failedAssets.add(asset.getName() + "(v."+asset.getVersion()+ ")");
				}
			}
		}
		// The names are joined with ";  " the same way as for the rendition failures.
		if(failedAssets.size() > 0)
		{
			StringBuilder failedFiles = new StringBuilder() ;
			int i=0;
			for(String failedAsset: failedAssets)
			{
				failedFiles.append(failedAsset);
				i++;
				if(i < failedAssets.size()) 
					failedFiles.append(";  ");
			}
			throw new BaseTeamsException("message.error.creative.review.file-not-supported : ", "The following files have renditions which are not supported : " + failedFiles.toString());
		}

	}

	/**
	 * Rejects a task built with a null review id.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reviewId", _creativeReviewId);

	}
	
	/**
	 * Returns a domain value's display text, or else the plain string value; a multilingual field
	 * whose locale id equals the user's language, ignoring case, overrides that; a field without a
	 * value gives null.
	 */
	private String getMetaDataFieldStrValue(MetadataField field, String languageCode)
	{
		String fieldValueStr = null;
		MetadataValue fieldValue = field.getValue();
		if (null != fieldValue) 
		{
			if (fieldValue.getValue() instanceof DomainValue) 
			{
				fieldValueStr = ((DomainValue) fieldValue.getValue()).getDisplayValue();
			} 
			else
			{
				fieldValueStr = fieldValue.getStringValue();
			}
		}

		// prefer the value in the user's language for multilingual fields
		if (field.isMultilingual() && null != fieldValue) {
			List<MultilingualMetadataValue> mlValues = fieldValue.getMultilingualValues();
			if (null != mlValues) {
				for (MultilingualMetadataValue mlValue : mlValues) {
					// With no matching locale the non-multilingual value found above is kept.
					if (mlValue.getLocaleId().equalsIgnoreCase(languageCode)) {
						fieldValueStr = mlValue.getValue();
						break;
					}
				}
			}
		}
		return fieldValueStr;
	}
	
	/**
	 * Fills the AssetObject's description list from the configured fields that belong to the
	 * asset's metadata model, in configured order, or else from the asset description field.
	 */
	private void setMetaDataFieldsForAssets(AssetObject assetObjectToViki, Asset otmmAsset, String languageCode)
	{
		List<String> metaDataFields = new ArrayList<String>();
		// entries are "<metadata model id>:<field id>"
		for (String requiredFullFieldString : METADATA_FIELDS_FOR_DESCRIPTION_STRING_LIST) {
			// Entries for other metadata models are skipped, so one preference can list fields for
			// several models.
			String assetMetadataModelId = otmmAsset.getMetadataModelId().asString();
			if (requiredFullFieldString.startsWith(assetMetadataModelId + ":")) {
				// The field id is everything after the first colon, so "M1:F2" on an asset of
				// model M1 looks up field "F2".
				String fieldId = requiredFullFieldString.substring(requiredFullFieldString.indexOf(":") + 1);
				MetadataCollection collection = otmmAsset.getMetadata();
				MetadataField field = (MetadataField) collection.findElementById(new TeamsIdentifier(fieldId));
				String fieldValueStr = "";
				if (null != field) {
					String metadataStr = getMetaDataFieldStrValue(field, languageCode);
					// Fields whose value resolves to null add nothing, so the list can be shorter
					// than the number of matching entries.
					if (null != metadataStr) {
						metaDataFields.add(metadataStr);
					}


				}
			}
		}
		// fall back to the asset description field
		if(metaDataFields.size() == 0)
		{
			// Reached only when no configured field gave a value, including when the preference is
			// empty.
			MetadataCollection collection = otmmAsset.getMetadata();
			MetadataField field = (MetadataField) collection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.ASSET DESCRIPTION"));
			if (null != field) {
				String metadataStr = getMetaDataFieldStrValue(field, languageCode);
				if (null != metadataStr) {
					metaDataFields.add(metadataStr);
				}

			}

		}
		// The list may be empty when neither the configured fields nor the description field have
		// a value.
		assetObjectToViki.setMetaDataFields(metaDataFields);
	}
}
