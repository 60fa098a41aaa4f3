package com.eldanex.server.asset.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LoadRenditionEntitiesTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(LoadRenditionEntitiesTask.class);

	private AssetEntity[] _assets;
	private boolean _loadThumbnails;
	private boolean _loadPreviews;
	private boolean _loadTextRenditions;
	private boolean _loadPdfPreviewRendition;
	private boolean _loadMacResourceRendition;

	/**
	 * With this constructor the PDF preview and Mac resource flags stay false, so only thumbnails
	 * and previews are fetched.
	 */
	public LoadRenditionEntitiesTask(AssetEntity[] assets, boolean loadThumbnails, boolean loadPreviews,
			boolean loadTextRenditions) {
		setAssets(assets);
		setLoadThumbnails(loadThumbnails);
		setLoadPreviews(loadPreviews);
		setLoadTextRenditions(loadTextRenditions);
	}

	public LoadRenditionEntitiesTask(AssetEntity[] assets, boolean loadThumbnails, boolean loadPreviews,
			boolean loadPdfPreviewRendition, boolean loadMacResourceRendition, boolean loadTextRenditions) {
		setAssets(assets);
		setLoadThumbnails(loadThumbnails);
		setLoadPreviews(loadPreviews);
		setLoadPdfPreviewRendition(loadPdfPreviewRendition);
		setLoadMacResourceRendition(loadMacResourceRendition);
		setLoadTextRenditions(loadTextRenditions);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// renditions are not loaded for assets that lack the view permission

		log.trace(">>executeTask()");

		AssetEntity[] assets = _assets;
		// Each asset can add at most four content ids (thumbnail, preview, PDF preview, Mac
		// resource), so this is the largest the list and map can get.
		int size = assets.length * 4;
		ArrayList contentIdList = new ArrayList(size);
		HashMap<TeamsIdentifier, List<AssetEntity>> idToAssetMap = new HashMap<TeamsIdentifier, List<AssetEntity>>(size);

		List previewPermfailedIds = null;
		List thumbPermfailedIds = null;
		List pdfPreviewPermfailedIds = null;
		List macPreviewPermfailedIds = null;

		// A failed permission check does not stop the task. The asset ids that failed are
		// collected so only those assets skip that rendition kind. If the exception carries no
		// failed ids, the list stays null and no asset is skipped for that kind.
		if (!request.isPermissionsCheckingSuppressed()) {

			// check whether the assets have permission to view preview
			try {
				// Previews, PDF previews and Mac resource renditions all check the same preview
				// permission, so their failed-id lists hold the same ids.
				if (_loadPreviews) {
					log.debug("Previews requested - checking preview permission...");
					AssetEntityUtil.validateAssetsHavePermission(assets,
							"text.securityPolicy.permission.PreviewViewPermission");
				}
			} catch (BaseTeamsException e) {
				if (e.getIdsOfFailedUnits() != null) {
					previewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
				}
			}

			// check whether the assets have permission to view thumbnails
			try {
				if (_loadThumbnails) {
					log.debug("Thumbnails requested - checking summary permission...");
					AssetEntityUtil.validateAssetsHavePermission(assets,
							"text.securityPolicy.permission.SummaryViewPermission");
				}
			} catch (BaseTeamsException e) {
				if (e.getIdsOfFailedUnits() != null) {
					thumbPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());

				}
			}

			// check whether assets have permission to view pdf preview rendition
			try {
				if (_loadPdfPreviewRendition) {
					log.debug("pdf preview requested - checking preview permission...");
					AssetEntityUtil.validateAssetsHavePermission(assets,
							"text.securityPolicy.permission.PreviewViewPermission");
				}
			} catch (BaseTeamsException e) {
				if (e.getIdsOfFailedUnits() != null) {
					pdfPreviewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
				}
			}

			// check whether assets have permission to view mac resource rendition
			try {
				if (_loadMacResourceRendition) {
					log.debug("MacResource Rendition requested - checking preview permission...");
					AssetEntityUtil.validateAssetsHavePermission(assets,
							"text.securityPolicy.permission.PreviewViewPermission");
				}
			} catch (BaseTeamsException e) {
				if (e.getIdsOfFailedUnits() != null) {
					macPreviewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
				}
			}

		}

		else {
			log.debug("Suppressing permissions check");
		}

		// build up a map of rendition content IDs to assets
		// and build up a request list of content IDs
		for (int i = 0; i < assets.length; i++) {

			// if the id is present in the thumbnail failed list the asset
			// lacks permission to view summary so ignore
			if (thumbPermfailedIds != null && thumbPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
				log.debug("No Permission to view the thumbnail of content, ignore to load");
			} // if thumbnail requested then get the thumbnail of the entity
			else {
				if (_loadThumbnails && assets[i].getThumbnailContentId() != null) {
					contentIdList.add(assets[i].getThumbnailContentId());

					// create a list if it is not already in the map else append
					// to the list
					List<AssetEntity> entityList = createAppendEntityList(
							idToAssetMap.get(assets[i].getThumbnailContentId()), assets[i]);
					// Several assets can share one content id. The map keeps every asset for that
					// id, and the id can appear more than once in the request list.
					idToAssetMap.put(assets[i].getThumbnailContentId(), entityList);
				}
			}
			// if preview permission failed for the entity then its id is
			// present in the preview failed list so ignore to load the content
			if (previewPermfailedIds != null && previewPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
				log.debug("No Permission to view the Preview of content, ignore to load");
			} // not permission error - need to load preview
			else {
				if (_loadPreviews && assets[i].getPreviewContentId() != null) {
					contentIdList.add(assets[i].getPreviewContentId());

					List<AssetEntity> entityList = createAppendEntityList(
							idToAssetMap.get(assets[i].getPreviewContentId()), assets[i]);
					idToAssetMap.put(assets[i].getPreviewContentId(), entityList);
				}
			}

			// load the pdf preview rendition

			if (pdfPreviewPermfailedIds != null
					&& pdfPreviewPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
				log.debug("No Permission to view the pdf preview, ignore to load");
			} // not permission error - need to load preview
			else {
				if (_loadPdfPreviewRendition && assets[i].getPdfPreviewContentId() != null) {
					contentIdList.add(assets[i].getPdfPreviewContentId());

					List<AssetEntity> entityList = createAppendEntityList(
							idToAssetMap.get(assets[i].getPdfPreviewContentId()), assets[i]);
					idToAssetMap.put(assets[i].getPdfPreviewContentId(), entityList);
				}
			}

			// load the mac resource rendition

			if (macPreviewPermfailedIds != null
					&& macPreviewPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
				log.debug("No Permission to view the MacResource rendition, ignore to load");
			} // not permission error - need to load preview
			else {
				if (_loadMacResourceRendition && assets[i].getMacResourceContentId() != null) {
					contentIdList.add(assets[i].getMacResourceContentId());

					List<AssetEntity> entityList = createAppendEntityList(
							idToAssetMap.get(assets[i].getMacResourceContentId()), assets[i]);
					idToAssetMap.put(assets[i].getMacResourceContentId(), entityList);
				}
			}

		}

		// When no asset needs a rendition, the storage call is skipped entirely.
		if (contentIdList.size() > 0) {

			// load the renditions all at once
			TeamsIdentifier[] contentIds = (TeamsIdentifier[]) contentIdList
					.toArray(new TeamsIdentifier[contentIdList.size()]);
			Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance()
					.retrieveContentInfoEntitiesById(contentIds, request.getStorageContext());

			if (map != null && !map.isEmpty()) {
				for (ContentInfoEntity entity : map.values()) {
					// The entity id is the content id that was requested, so this finds every
					// asset that asked for it.
					List<AssetEntity> assetList = idToAssetMap.get(entity.getEntityId());

					// The content kind decides which asset field is set. Kinds not matched here
					// are ignored.
					if (entity.getContentInfo().getContentKind().equals("THUMBNAIL")) {
						for (AssetEntity asset : assetList) {
							asset.setThumbnailEntity(entity);
						}
					} else if (entity.getContentInfo().getContentKind().equals("PREVIEW")) {
						for (AssetEntity asset : assetList) {
							asset.setPreviewEntity(entity);
						}
					}

					// set the macResource rendition to asset
					else if (entity.getContentInfo().getContentKind().equals("RENDITION")) {

						// A RENDITION entity is attached only when its MIME type is
						// application/applefile. Other renditions of that kind are dropped.
						if (entity.getContentInfo().getMimeType().equalsIgnoreCase("application/applefile")) {
							for (AssetEntity asset : assetList) {
								asset.setMacResourceEntity(entity);
							}
						}
					}

					// set the pdfPreview entity to asset

					else if (entity.getContentInfo().getContentKind().equals("PDFRENDITION")) {
						for (AssetEntity asset : assetList) {
							asset.setPdfPreviewEntity(entity);
						}
					}

				}
			}
		}

		log.trace("<<executeTask()");

		return new TaskResult();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");
		if (_assets == null) {
			throw new BaseTeamsException("message.error.default", "Assets cannot be null.");
		}

		if (!_loadThumbnails && !_loadPreviews && !_loadTextRenditions && !_loadPdfPreviewRendition
				&& !_loadMacResourceRendition) {
			throw new BaseTeamsException("message.error.default", "Nothing to load.");
		}
	}

	public void setAssets(AssetEntity[] entities) {
		_assets = entities;
	}

	public void setLoadPreviews(boolean loadPreviews) {
		_loadPreviews = loadPreviews;
	}

	public void setLoadTextRenditions(boolean loadTextRenditions) {
		_loadTextRenditions = loadTextRenditions;
	}

	public void setLoadThumbnails(boolean loadThumbnails) {
		_loadThumbnails = loadThumbnails;
	}

	public boolean getLoadPdfPreviewRendition() {
		return _loadPdfPreviewRendition;
	}

	public void setLoadPdfPreviewRendition(boolean _loadPdfPreviewRendition) {
		this._loadPdfPreviewRendition = _loadPdfPreviewRendition;
	}

	public boolean getLoadMacResourceRendition() {
		return _loadMacResourceRendition;
	}

	public void setLoadMacResourceRendition(boolean _loadMacResourceRendition) {
		this._loadMacResourceRendition = _loadMacResourceRendition;
	}

	/**
	 * Appends the entity to the given list, creating the list if it does not
	 * exist yet.
	 */
	private List<AssetEntity> createAppendEntityList(List<AssetEntity> currentList, AssetEntity currentEntity) {
		// A null list means this content id has no assets yet. The returned list must be put back
		// into the map.
		if (currentList == null) {
			currentList = new ArrayList<AssetEntity>();
		}
		currentList.add(currentEntity);
		return currentList;
	}

}
