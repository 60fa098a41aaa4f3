/*
 * Attaches a new thumbnail or preview to a container asset and returns whether the container was
 * changed. The container is loaded with its content, thumbnail and preview info and must be locked
 * by the session user. The rendition comes either from caller-supplied content, which is staged
 * into a new import job directory and run through the image transformer, or from the stored
 * renditions of a descendant asset. Each resulting content info gets a default content manager, a
 * fresh id and a name before it is stored. The returned content ids are set on the container,
 * which is saved, and then one workflow event is sent per attached kind.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.staging.ImportHelper;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.content.services.ContentServices;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.ReplaceRenditionPreviewContentTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformerConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Given a specific container Id and rendition content (or a child asset whose
 * rendition is reused), the content is added to the content store. Once added
 * the container is updated with the new thumbnail/preview object id. The
 * database is updated and a rendition updated event is fired for each
 * thumbnail/preview that was set.
 */
public class SetContainerRenditionsTask extends TeamsTask<Boolean> {

	private static final Log log = LogFactory
			.getLog(ReplaceRenditionPreviewContentTask.class);

	/**
	 * Descendant asset whose stored rendition is reused; executeTask reads it only when
	 * _renditionInfo is null.
	 */
	private AssetIdentifier _assetId = null;

	private TeamsIdentifier _containerId;

	/**
	 * Caller-supplied rendition, changed in place: its kind may be defaulted, and its file and
	 * name may be replaced by the staged or generated file.
	 */
	private ContentInfo _renditionInfo;

	/**
	 * Passed on to the store task, and its content manager id takes priority in
	 * prepareNewContentInfo.
	 */
	private ContentDataRequest _contentDataRequest;

	/**
	 * Selects which rendition of the descendant asset is copied, compared case-insensitively with
	 * THUMBNAIL or PREVIEW; read only in the descendant branch.
	 */
	private String _renditionType;

	/**********************
	 * Constructors
	 *******************************/
	public SetContainerRenditionsTask(TeamsIdentifier id,
			AssetIdentifier assetId, ContentInfo rendtionInfo,
			ContentDataRequest dataRequest, String renditionType) {
		_containerId = id;
		_renditionInfo = rendtionInfo;
		_contentDataRequest = dataRequest;
		_assetId = assetId;
		_renditionType = renditionType;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>executeTask");
		// Holds the content infos to store, at most the supplied or copied rendition plus a copied
		// preview.
		ArrayList<ContentInfo> nuContentInfoList = null;
		TeamsIdentifier thumbnailId = null;
		TeamsIdentifier previewId = null;
		ContentInfo _previewInfo = null;

		TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();

		try {

			/*
			 * Retrieve the container so it can be checked for a lock and
			 * updated with the new renditions
			 */
			AssetIdentifier containerIdentifier = new AssetIdentifier();
			containerIdentifier.setTeamsId(_containerId.asString());
			AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
			// Content, thumbnail and preview info are loaded so that the entity saved back later
			// still carries its existing data.
			assetDataLoadRequest.setLoadAssetContentInfo(true);
			assetDataLoadRequest.setLoadThumbnailAndKeywordInfo(true);
			assetDataLoadRequest.setLoadPreviewAndSynopsisInfo(true);

			TaskResult<AssetEntity[]> result = new RetrieveAssetsAndDataTask(
					new AssetIdentifier[] { containerIdentifier },
					assetDataLoadRequest).execute(request, session);
			if (!result.isResultSuccessful()) {
				throw new BaseTeamsException(
						"message.error.container.unable-to-get-containers",
						"Unable to get containers");
			}
			// Only one identifier was requested, so the first element is the container.
			AssetEntity _containerEntity = result.getResultObject()[0];

			// Check source container is locked
			validateAssetIsLockedByCurrentUser(_containerEntity, session);

			nuContentInfoList = new ArrayList<>();

			if (_renditionInfo != null) {

				// A kind is needed later to choose which generated output replaces the supplied
				// file; THUMBNAIL is the default.
				if (_renditionInfo.getContentKind() == null) {
					_renditionInfo
							.setContentKind("THUMBNAIL");
				}

				/*
				 * stage rendition file into staging directory of a newly
				 * created import job
				 */

				ContentData.ContentDataSource dataSource = _renditionInfo.getContentData()
						.getDataSource();

				// Only in-memory sources are written to disk; any other source keeps the file it
				// already carries.
				if (ContentData.ContentDataSource.BYTE_ARRAY.equals(dataSource)
						|| ContentData.ContentDataSource.INPUTSTREAM
								.equals(dataSource)) {
					// Example: a name of "dir/photo.JPG" gives the file name "photo.JPG" and the
					// extension "jpg". A name with no extension falls back to the first extension
					// registered for the mime type, then to "png". In that case the name becomes
					// "renditionfile.<ext>", so "logo" with a mime type that maps to "gif" is
					// staged as "renditionfile.gif".
					String fileName = FilenameUtils.getName(_renditionInfo
							.getName());
					String fileExtension = null;
					if (!StringUtils.isBlank(fileName)) {
						fileExtension = FilenameUtils.getExtension(fileName)
								.toLowerCase();
					}
					if (StringUtils.isBlank(fileExtension)) {

						String mimeType = _renditionInfo.getMimeType();

						// infer file extension from mime type
						if (mimeType != null && !StringUtils.isBlank(mimeType)) {
							List<String> mimeTypeList = ContentServices
									.getInstance().retrieveExtensionsForMimeType(
											_renditionInfo.getMimeType(),
											session);
							if (mimeTypeList != null && mimeTypeList.size() > 0) {
								fileExtension = mimeTypeList.get(0);
							}
						}

						if (StringUtils.isBlank(fileExtension)) {
							fileExtension = "png";
						}

						fileName = "renditionfile" + "." + fileExtension;
					}

					/* create an Import Job */
					CreateImportJobTask importJobTask = new CreateImportJobTask();
					// The new import job supplies a fresh staging directory, so concurrent calls
					// do not share files.
					TaskResult<ImportJob> taskResult = importJobTask.execute(
							request, session);
					ImportJob importJob = taskResult.getResultObject();

					/* stage file under 'content' directory */
					File assetStagingDirectory = ImportHelper
							.setupAssetContentStagingDirectory(importJob,
									"content");

					if (ContentData.ContentDataSource.BYTE_ARRAY
							.equals(dataSource)) {
						ImportHelper
								.stageFile(new ByteArrayInputStream(
										_renditionInfo.getContentBytes()),
										assetStagingDirectory, fileName);
					} else {
						ImportHelper.stageFile(_renditionInfo.getContentData()
								.getInputStream(), assetStagingDirectory,
								fileName);
					}

					/* Set the staged file into the content info */
					_renditionInfo.setFile(new File(assetStagingDirectory
							.getAbsolutePath()
							+ File.separatorChar
							+ fileName));
				}

				/* generate thumbnail and preview with the ImageMagick transformer */

				RenditionContentInfo renditionContentInfo = null;

				// A temporary asset carries the container id and the rendition as master content,
				// and the transformer fills in its rendition content.
				Asset asset = new Asset(new AssetIdentifier(_containerId.getId()));
				asset.setMasterContentInfo(_renditionInfo);

				/* retrieve renditioning transformer */
				RetrieveTransformerInfoEntityTask infoEntityTask = new RetrieveTransformerInfoEntityTask(new TeamsIdentifier("ELDANEX.TRANSFORMER.IMAGEMAGICK"),
						TransformerConstants.TRANSFORMER_MODE.IMPORT);
				// If the transformer lookup fails, renditionContentInfo stays null and the staged
				// file is stored as it is, without resizing.
				TaskResult<TransformerInfoEntity> taskResult = infoEntityTask
						.execute(request, session);

				if (taskResult.isResultSuccessful()) {
					TransformerInfoEntity transformerEntity = taskResult
							.getResultObject();
					ImportTransformer importTransformer = (ImportTransformer) transformerEntity
							.getTransformer();

					if (log.isInfoEnabled()) {
						log.info("Starting import transformation of asset "
								+ asset.getAssetId()
								+ " with transformer "
								+ transformerEntity.getTransformerInfo()
										.getName());
					}

					TransformerAssetWrapper wrapper = new TransformerAssetWrapper(
							asset, _renditionInfo.getContentData().getFile(),
							null);
					ServerPluginResources res = new ServerPluginResources(
							request.getStorageContext(), session);

					// Generated renditions are written next to the staged file, using the
					// transformer's configured arguments.
					ImportTransformationResult transResult = importTransformer
							.transformAssetForImport(
									wrapper,
									new File(_renditionInfo.getFile()
											.getParent()), transformerEntity
											.getTransformerInfo()
											.getArguments(), res);
					// The asset carries generated renditions only after a successful
					// transformation; on failure the staged file is stored unchanged.
					if (transResult.isTransformationSuccessful()) {
						renditionContentInfo = asset.getRenditionContent();
					}
				}
				if (renditionContentInfo != null) {
					// The generated output that matches the kind replaces both file and name; any
					// kind other than THUMBNAIL or PREVIEW keeps the staged file.
					if(_renditionInfo.getContentKind().equals("THUMBNAIL")){
						_renditionInfo.setFile(renditionContentInfo.getThumbnailContent().getFile());
						_renditionInfo.setName(renditionContentInfo.getThumbnailContent().getFile().getName());
					}
					else if(_renditionInfo.getContentKind().equals("PREVIEW")){
						_renditionInfo.setFile(renditionContentInfo.getPreviewContent().getFile());
						_renditionInfo.setName(renditionContentInfo.getPreviewContent().getFile().getName());
					}
					

				}

			} else if (_assetId != null) {
				// Only renditions from inside the container's subtree may be reused; a
				// non-descendant raises an error before anything is stored.
				Boolean isDescendant = new IsDescendantTask(_containerId, _assetId).execute(request, session).getResultObject();

				if(!isDescendant){
					throw new BaseTeamsException("ComponentMsg65540",
							"Asset should be child of container");
				}
				
				RenditionLoadRequest req = new RenditionLoadRequest();
				// Bytes are requested so that the rendition can be copied into new content, not
				// shared with the child asset.
				req.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
				req.setLoadThumbnail(true);
				req.setLoadPreview(true);

				TaskResult renditionResult = new RetrieveRenditionContentTask(
						_assetId, req, null).execute(request, session);
				RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult
						.getResultObject();
				// In this branch _renditionInfo is always null, so a new content info is created
				// to hold the copied thumbnail.
				if (rendInfo.getThumbnailContent() != null
						&& _renditionType.equalsIgnoreCase("THUMBNAIL")) {

					if (_renditionInfo == null) {
						_renditionInfo = new ContentInfo();
					}
					_renditionInfo.setContentBytes(rendInfo
							.getThumbnailContent().getContentBytes());
					_renditionInfo
							.setContentKind("THUMBNAIL");
					_renditionInfo.setMimeType(rendInfo
							.getThumbnailContent().getMimeType());

				}
				// The preview goes into its own content info. Since _renditionType matches only
				// one kind, at most one of the two copies is filled, and none is filled if the
				// child lacks that rendition.
				if (rendInfo.getPreviewContent() != null
						&& _renditionType.equalsIgnoreCase("PREVIEW")) {

					if (_previewInfo == null) {
						_previewInfo = new ContentInfo();
					}
					_previewInfo.setContentBytes(rendInfo
							.getPreviewContent().getContentBytes());
					_previewInfo
							.setContentKind("PREVIEW");
					_previewInfo.setMimeType(rendInfo
							.getPreviewContent().getMimeType());

				}

			}

			if (_renditionInfo != null) {
				// apply defaults if we need to
				nuContentInfoList.add(_renditionInfo);
				// Passing true forces a fresh id and a reassigned content manager, so the copy is
				// stored as new content and not as an update of the source.
				prepareNewContentInfo(_renditionInfo, true);
			}
			if (_previewInfo != null) {
				// apply defaults if we need to
				nuContentInfoList.add(_previewInfo);
				prepareNewContentInfo(_previewInfo, true);
			}
			/* Store the content */
			StoreNewContentTask createContent = new StoreNewContentTask(
					nuContentInfoList, _contentDataRequest);
			// If storing reports failure, both ids stay null and the task returns false without
			// throwing.
			TaskResult<List<ContentInfoEntity>> storeResult = createContent
					.execute(request, session);
			if (storeResult.isResultSuccessful()) {
				log.debug("Content saved");
				List<ContentInfoEntity> contentList = storeResult
						.getResultObject();
				if (contentList == null) {
					throw new BaseTeamsException(
							"message.error.common.internal-processing-error",
							"Unable to Save Content");
				} else {
					try {
						Iterator<ContentInfoEntity> contentEntities = contentList
								.iterator();
						ContentInfoEntity entity = null;
						// Ids are picked by kind; if several entities share a kind, the last one
						// wins.
						while (contentEntities.hasNext()) {
							entity = contentEntities.next();
							if (entity.getContentInfo().getContentKind()
									.equalsIgnoreCase("THUMBNAIL")) {
								thumbnailId = entity.getContentInfo().getId();
							} else if (entity.getContentInfo().getContentKind()
									.equalsIgnoreCase("PREVIEW")) {
								previewId = entity.getContentInfo().getId();
							}
						}
					} catch (Throwable t) {
						// Any runtime failure while reading entities, such as a null kind, is
						// wrapped with the store-failed message key.
						throw new BaseTeamsException(
								"message.error.content.store-content-failed",
								"Unable to assign content: " + t, t);
					}
				}

			}

			// and drop it on the container
			boolean isUpdate = false;
			if (thumbnailId != null) {
				_containerEntity.setThumbnailObjectId(thumbnailId);
				isUpdate = true;
			}
			if (previewId != null) {
				_containerEntity.setPreviewObjectId(previewId);
				isUpdate = true;
			}

			// save it all back
			if (isUpdate) {
				// The container is saved before the events are sent, so listeners see the new
				// rendition ids.
				AssetEntityStorageManager.getInstance().updateAssets(
						_containerEntity.asArray(), request.getStorageContext(),
						session);
				resultBoolean.setResultObject(true);
				if(previewId != null)
				{
					// One event is sent per attached kind, so attaching both kinds sends two
					// events.
					ContainerEventUtil.sendReditionUpdatedEvent(_containerEntity.getAsset(), WorkflowEvents.ATTACH_PREVIEW_WF, session);
				}
				if(thumbnailId != null)
				{
					ContainerEventUtil.sendReditionUpdatedEvent(_containerEntity.getAsset(), WorkflowEvents.ATTACH_THUMBNAIL_WF, session);
				}
			} else {
				// False means nothing was attached, for example when the child asset had no
				// rendition of the requested type.
				resultBoolean.setResultObject(false);
			}
		} catch (BaseTeamsException bte) {
			// Task exceptions are logged and rethrown unchanged; other exceptions propagate
			// without this log entry.
			log.debug("Unable to set container renditions", bte);
			throw bte;
		}

		log.debug(">>>executeTask");
		return resultBoolean;
	}

	/** Set default property information. */
	private void prepareNewContentInfo(ContentInfo info, boolean overwrite)
			throws BaseTeamsException {

		// set default content manager
		if ((info.getContentManagerId() == null) || (overwrite)) {
			// The content manager is chosen in this order: the request's manager, then the
			// RENDITION_CONTENT_MANAGER_ID setting, whose lookup falls back to
			// DEFAULT_CONTENT_MANAGER_ID. With overwrite true, any existing manager is replaced.
			if ((_contentDataRequest != null)
					&& (_contentDataRequest.getContentManagerId() != null)) {
				info.setContentManagerId(_contentDataRequest
						.getContentManagerId());
			} else {
				String defaultContentManagerId = SystemSettingTaskHelper
						.getSystemSetting("IMPORT",
								"SERVER",
								"DEFAULT_CONTENT_MANAGER_ID");

				String renditionContentManagerId = SystemSettingTaskHelper
						.getSystemSetting("IMPORT",
								"SERVER",
								"RENDITION_CONTENT_MANAGER_ID",
								defaultContentManagerId);

				info.setContentManagerId(new TeamsIdentifier(
						renditionContentManagerId));
			}
		}
		// default unique id
		if ((info.getId() == null) || (overwrite)) {
			// A newly generated id keeps the stored content from colliding with content that
			// already exists, such as a child asset's rendition.
			info.setId(TeamsIdUtil.generateUniqueId());
		}

		// default naming.
		if (info.getName() == null) {
			// A name is defaulted only when missing: the file's own name if there is a file,
			// otherwise a fixed name by mime type. Example: bytes copied with "image/jpeg" and no
			// file are named "renditionfile.jpg", and an unlisted type gets "renditionfile".
			if ((info.getContentData() != null)
					&& (info.getContentData().getFile() != null))
				info.setName(info.getContentData().getFile().getName());
			else if ("image/jpeg".equals(info.getMimeType()))
				info.setName("renditionfile.jpg");
			else if ("image/gif".equals(info.getMimeType()))
				info.setName("renditionfile.gif");
			else
				info.setName("renditionfile");

		}
	}

	/**
	 * Throws unless the session user holds the lock on the container, and records the container id
	 * as the failed unit.
	 */
	protected void validateAssetIsLockedByCurrentUser(AssetEntity asset,
			SecuritySession session) throws BaseTeamsException {
		log.debug("::validateAssetIsLockedByCurrentUser()");

		// verify the folder is locked by the current user
		if (!AssetEntityUtil.isAssetLockedByUser(asset, session)) {

			log.info("Folder was not locked by the current user.");

			StringBuilder buf = new StringBuilder();
			buf.append("This operation requires folder (")
					.append(asset.getAsset().getAssetId())
					.append(")  to be locked by the given user.");

			BaseTeamsException bte = new BaseTeamsException(
					"ComponentMsg131119", buf.toString());
			bte.setIdsOfFailedUnits(asset.getAsset().getAssetId()
					.asAssetIdArray());
			throw bte;
		}
	}

	/**
	 * General validation for the request and args
	 * 
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");

		// At least one source is required, either supplied content or a descendant asset to copy
		// from.
		if (_renditionInfo == null && _assetId == null) {
			throw new BaseTeamsException("ComponentMsg65540",
					"Rendition Content cannot all be null");
		}

		if (_renditionInfo != null) {
			// Supplied content must carry content data and a kind, since both are read while
			// staging and selecting the generated output.
			super.assertParameterNotNull("Rendtion.contentData",
					_renditionInfo.getContentData());
			super.assertParameterNotNull("Rendtion.Content.Type",
					_renditionInfo.getContentKind());
		}
		log.trace("<<validateRequestAndParameters()");
	}

}
