package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.entity.DBCharacterSetStorageManager;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.RetrieveAllMimeTypesTask;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.contentpreprocess.ContentPreProcessFactory;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.ContentPreProcess;
import com.eldanex.transformer.TransformerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes the configured transformations needed for a given mime type.
 * 
 * 
 */
public class PerformImportTransformationsTask extends TeamsTask {

	private static final Log log = LogFactory
			.getLog(PerformImportTransformationsTask.class);
	private AssetEntity _assetEntity;
	private File _workingDir;
	private MimeTypes _mimeTypes;
	private RetrieveTransformerInfoEntityTask _retTask;
	private String _dbCharacterSet;

	public PerformImportTransformationsTask() {
		super();
	}

	public PerformImportTransformationsTask(AssetEntity importAsset,File workingDir) {
		super();
		setAssetEntity(importAsset);
		setWorkingDir(workingDir);
	}

	/**
	 * Validates task request paramaters
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		// Both fields are set by the two-argument constructor or the setters; the no-argument
		// constructor leaves them null and the task is rejected here.
		super.assertParameterNotNull("assetEntity", _assetEntity);
		super.assertParameterNotNull("workingDir", _workingDir);
		Asset asset = _assetEntity.getAsset();
		
		// An asset without master content cannot be transformed, so the request is refused before
		// any mime type lookup.
		if(asset.getAssetContentInfo() == null || asset.getAssetContentInfo().getMasterContent()==null){
			super.assertParameter("assetEntity",false,"Asset "+asset.getAssetId()+" has no content - invalid request for transformation");
		}

		super.assertParameterNotNull(
				"assetEntity.asset.assetContentInfo.masterContent.mimeType",
				asset.getAssetContentInfo().getMasterContent().getMimeType());
	}

	/**
	 * Executes the configured transformations needed for a given mime type.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		// The full mime type list is loaded once per execution and reused for every lookup in the
		// chain, including recursive ones.
		_mimeTypes = new RetrieveAllMimeTypesTask().execute(
				request, securitySession).getResultObject();
		
		// One retrieval task is reused for every transformer; executeOneTransformation resets its
		// transformer id before each call.
		_retTask = new RetrieveTransformerInfoEntityTask();
		_retTask.setTransformerMode(TransformerConstants.TRANSFORMER_MODE.IMPORT);

		performTransformationChain(request, securitySession);

		log.trace("<<executeTask()");
		return new TaskResult();
	}

	/**
	 * Performs the transformation chain including proxy and extraction
	 * operations.
	 * 
	 * @param taskRequest
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	private void performTransformationChain(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>performTransformationChain()");
		Asset asset = _assetEntity.getAsset();
		boolean isMaster = true;

		/* Setup resource strings */
		ServerPluginResources res = new ServerPluginResources(taskRequest
				.getStorageContext(), securitySession);
		String mimeType;
		ContentData transformContent;

		/*
		 * if the import asset is using a proxy content file supplied by the
		 * client, then this is the mime type we should start with otherwise the
		 * master
		 */
		if (_assetEntity.getImportProxyContentPath() != null) {
			// A client-supplied proxy starts the chain in proxy mode, which selects the proxy
			// skip-list preference below.
			isMaster = false;
			// Proxy content file supplied by the client
			File proxy = new File(FilenameConflictUtils
					.verifyFilePathForDataTraversal(_assetEntity
							.getImportProxyContentPath()));
			// The path is checked against directory traversal before use; a missing proxy file
			// ends the import with an error.
			if (!proxy.exists()) {
				throw new BaseTeamsException(
						"message.error.import.file-not-found",
						"Unable to find proxy content file "
								+ _assetEntity.getImportProxyContentPath()
								+ " for asset with local reference "
								+ _assetEntity.getImportLocalReferenceId());
			}

			// We either get a mime type or complain about it.
			if (_assetEntity.getImportProxyContentMimeType() == null
					|| "unspecified".equals(_assetEntity
							.getImportProxyContentMimeType())) {
				throw new BaseTeamsException(
						"message.error.import.invalid-proxy-config",
						"A mime type must be specified when supplying a proxy content file. The proxy for asset with reference "
								+ _assetEntity.getImportLocalReferenceId()
								+ " has no proxy mime type set");
			}

			transformContent = new ContentData();
			transformContent.setFile(proxy);
			mimeType = _assetEntity.getImportProxyContentMimeType();
			
			/* Also execute the master transformations if needed */
			ContentInfo masterContent = asset.getAssetContentInfo().getMasterContent();
			String masterMimeType = masterContent.getMimeType();

			/* Master transformation */
			MimeType mt = _mimeTypes.getMimeTypeByName(masterMimeType);
			ContentData transformMasterContent = masterContent.getContentData();
			
			// With a proxy, the master content is still transformed first when its mime type has
			// at least one import transformer; the proxy chain then runs after it.
			if(mt != null && mt.getImportTransformerIds()!=null && mt.getImportTransformerIds().size()>=1){
				Iterator<TeamsIdentifier> ids = mt.getImportTransformerIds().iterator();

				transformAsset(taskRequest, securitySession, asset,
						transformMasterContent, masterMimeType, res, true);
			}			

		} else {
			/*
			 * Set the master content as start point for the transformations
			 */
			isMaster = true;
			ContentInfo masterContent = asset.getAssetContentInfo().getMasterContent();
			mimeType = masterContent.getMimeType();
			transformContent = masterContent.getContentData();
		}

		// Runs the proxy chain when a proxy was supplied, otherwise the master chain.
		transformAsset(taskRequest, securitySession, asset,
				transformContent, mimeType, res, isMaster);
		
		log.trace("<<performTransformationChain()");
		return ;
	}

	/**
	 * Transforms an asset
	 * 
	 * @param taskRequest
	 * @param securitySession
	 * @param asset
	 * @param transformContent
	 * @param mimeType
	 * @param res
	 * @param isMaster
	 *            indicates if the asset/content should be transformed as a
	 *            master content or proxy content
	 * @throws BaseTeamsException 
	 */
	private void transformAsset(
			TaskRequest taskRequest,
			SecuritySession securitySession,
			Asset asset,
			ContentData transformContent,
			String mimeType,
			ServerPluginResources res,
			boolean isMaster
			) throws BaseTeamsException{
		
		/*
		 * Look up the configured mime type for this content
		 */
		MimeType mt = _mimeTypes.getMimeTypeByName(mimeType);
		// An unknown mime type skips transformation with only a warning; the import itself does
		// not fail.
		if (mt == null) {
			log.warn("No configured mime type found for mime type " + mimeType
					+ " - import transformation not possible");
			return;
		}

		if (mt.getImportTransformerIds() != null
				&& !mt.getImportTransformerIds().isEmpty()) {
			/* Loop through the list of transformations and execute */
			List<TeamsIdentifier> transformerIds = mt.getImportTransformerIds();
			Iterator<TeamsIdentifier> ids = transformerIds.iterator();

			ids = transformerIds.iterator();
			StringBuilder transformersToSkipTRsrcName;

			if (isMaster) {
				transformersToSkipTRsrcName = 
					new StringBuilder("MASTER_TRANSFORMER_SKIP_LIST");
			}else{
				transformersToSkipTRsrcName =
					new StringBuilder("PROXY_TRANSFORMER_SKIP_LIST");				
			}
			// The skip-list preference name joins the mode and the legacy id; for legacy id 12 in
			// master mode it is MASTER_TRANSFORMER_SKIP_LIST_12.
			transformersToSkipTRsrcName.append("_").append(mt.getLegacyId());
			String transformersToSkip = Preferences.getPreference(
					"WEB",
					"GENERAL",
					transformersToSkipTRsrcName.toString());
			while (ids.hasNext()) {
				/*
				 * Figure out mime type to transform with. The asset may not
				 * have a master content info object yet, so fall back to the
				 * given mime type.
				 */
				String preTransformMimeType;
				// The mime type is captured before each transformer runs, so a change made by that
				// transformer can be detected afterwards.
				if (asset.getMasterContentInfo() != null) {
					preTransformMimeType = asset.getMasterContentInfo()
							.getMimeType();
					if (preTransformMimeType == null) {
						// paranoid but just in case..
						preTransformMimeType = mimeType;
					}
				} else {
					preTransformMimeType = mimeType;
				}

				TeamsIdentifier id = ids.next();
				
				// Transformers named in the skip list for this mode and mime type are not run.
				if (isListed(transformersToSkip, id.asString())) {
					continue;
				}
				
				/*
				 * A ContentPreProcess attached to the mime type can check
				 * preconditions before the assigned transformer is invoked and
				 * decide to skip the transformation.
				 */
				if (mt.getContentPreProcessMap() != null) {
					// When no pre-process is configured for this transformer, or its class cannot
					// be created, the transformer runs.
					boolean continueTransformation = true;
					String contentPreProcessClassName = mt
							.getContentPreProcessMap().get(id.asString());
					if (log.isDebugEnabled()) {
						log.debug("Transformer Id: " + id.asString());
						log.debug("Conditional Transfomer Class Name: "
								+ contentPreProcessClassName);
					}
					if (contentPreProcessClassName != null) {
						ContentPreProcess contentPreProcess = ContentPreProcessFactory
								.getInstance().getContentPreProcess(
										contentPreProcessClassName);
						if (contentPreProcess != null) {
							continueTransformation = contentPreProcess
									.preCondition(asset, transformContent
											.getFile(), mimeType);
						}
					}
					// A failed precondition skips only this transformer; the chain goes on with
					// the next one.
					if (!continueTransformation) {
						continue;
					}

				}

				// check if transformation event generation is enabled or not
				boolean isTransformationEventEnabled = false;
				// Read inside the loop, so each transformer sees the current setting; any value
				// other than TRUE, in any case, turns events off.
				String eventEnabled = Preferences.getPreference(
						"TRANSFORMER",
						"CONFIG",
						"TRANSFORMATION_EVENT_ENABLED",
						"FALSE");
				if (eventEnabled
						.equalsIgnoreCase("TRUE")) {
					isTransformationEventEnabled = true;
				}
				if (isTransformationEventEnabled) {
					sendTransformationEvent(asset,
							EventConstants.TRANSFORMATION_STARTED_EVENT_ID, id
									.asString(), mimeType, securitySession);
				}

				/* Do the actual transformation */
				ImportTransformationResult transResult;
				try {
					transResult = executeOneTransformation(taskRequest,
							securitySession, asset, transformContent, res, id);
				} catch (BaseTeamsException be) {
					if (isTransformationEventEnabled) {
						sendTransformationEvent(asset,
								EventConstants.TRANSFORMATION_FAILED_EVENT_ID,
								id.asString(), mimeType, securitySession);
					}
					throw (be);
				}
				// A transformer that reports failure without throwing is only logged; its text
				// file, stop flag and proxy are still honoured below.
				if (!transResult.isTransformationSuccessful()) {
					log.error("Import transformation failed");

					// Send transformation failed event
					if (isTransformationEventEnabled) {
						sendTransformationEvent(asset,
								EventConstants.TRANSFORMATION_FAILED_EVENT_ID,
								id.asString(), mimeType, securitySession);
					}
				} else {
					// Send transformation finished event
					if (isTransformationEventEnabled) {
						sendTransformationEvent(asset,
								EventConstants.TRANSFORMATION_FINISHED_EVENT_ID,
								id.asString(), mimeType, securitySession);
					}
				}
				/*
				 * Text content file returned, set as field in the entity
				 * object.
				 */
				if (transResult.getTextContentFile() != null) {
					log.debug("Import text file found");
					// A later transformer returning a text file overwrites the path set by an
					// earlier one.
					_assetEntity.setImportTextContentPath(transResult
							.getTextContentFile().getAbsolutePath());
				}

				// if transformation is configured to stop the chain - dont
				// continue any further
				if (!transResult.isContinueTransformation()) {
					log.debug("Transformation chain stopped.");
					return;
				}

				/* Possibly returned a new proxy - transform it and chain to it */
				if (transResult.getProxyFile() != null) {
					log.debug("Proxy file returned from transformation");
					String proxyMime;
					if (transResult.getProxyMimeType() == null) {
						proxyMime = ContentUtils.getMimeTypeByFileExtension(
								transResult.getProxyFile().getName(),
								taskRequest);
						if (proxyMime == null) {
							log
									.warn("Unable to determine mime type of proxy "
											+ transResult
													.getProxyFile()
													.getAbsolutePath()
											+ ". Setting mime type to "
											+ "application/octet-stream");
							// A proxy whose type cannot be told from its file extension falls back
							// to the generic binary type, which usually has no transformers.
							proxyMime = "application/octet-stream";
						}
					} else {
						proxyMime = transResult.getProxyMimeType();
					}
					ContentData proxyData = new ContentData();
					proxyData.setFile(transResult.getProxyFile());
					transformAsset(taskRequest, securitySession, asset,
							proxyData, proxyMime, res, false);
					return;
				}

				/*
				 * execute the next transformation. being sure to dbe using the
				 * mime type of the transformed content which may have changed
				 */
				AssetContentInfo contentInfo = asset.getAssetContentInfo();
				// Missing master content after a step ends the chain quietly rather than failing
				// the import.
				if (contentInfo == null
						|| contentInfo.getMasterContent() == null) {
					log.warn("Asset "
							+ asset.getAssetId()
							+ " has no master content after transformation");
					// invalid transformation detected.
					return;
				}
				ContentInfo masterContent = contentInfo.getMasterContent();
				if (masterContent.getMimeType() == null) {
					log
							.warn("Asset "
									+ asset.getAssetId()
									+ " has a no mime type set after transformation - this is an invalid transformation");
					throw new BaseTeamsException(
							"message.error.import.invalid-transformation",
							"Invalid transformation - master content has no mime type after transformation",
							asset.getAssetId());
				}

				/*
				 * If the mime type has changed, lets iterate through the list
				 * of the newly created asset
				 */
				if (!preTransformMimeType.equals(masterContent.getMimeType())) {
					if (log.isDebugEnabled()) {
						log.debug("Mime type has changed from " + mimeType
								+ " to " + masterContent.getMimeType());
					}
					transformAsset(taskRequest, securitySession, asset,
							masterContent.getContentData(), masterContent
									.getMimeType(), res, true);
					return;
				}
			}
		}
		else {
			/* No import transformers configured for this mime type */
			if (log.isDebugEnabled()) {
				log.debug("No import transformers found for mime type "
						+ mimeType);
			}
		}
	}

	/**
	 * Executes a single transformation.
	 * 
	 * @param taskRequest
	 * @param securitySession
	 * @param asset
	 * @param transformContent
	 * @param res
	 * @param transformerId
	 * @return
	 */
	private ImportTransformationResult executeOneTransformation(
			TaskRequest taskRequest,
			SecuritySession securitySession,
			Asset asset,
			ContentData transformContent,
			ServerPluginResources res,
			TeamsIdentifier transformerId
			) throws BaseTeamsException {
		/* Retrieve transformer info object for transformer */
		_retTask.setTransformerId(transformerId);
		TaskResult taskResult = _retTask.execute(taskRequest, securitySession);
		TransformerInfoEntity transformerEntity = (TransformerInfoEntity) taskResult
				.getResultObject();

		ImportTransformationResult transResult;

		/* Perform transformation */
		ImportTransformer importTransformer = (ImportTransformer) transformerEntity
				.getTransformer();
		log.info("Starting import transformation of asset "
				+ asset.getAssetId() + " with local reference "
				+ _assetEntity.getImportLocalReferenceId()
				+ " with transformer "
				+ transformerEntity.getTransformerInfo().getName());

		/*
		 * flatten supporting contents into a list of files
		 */
		List<File> supportFiles = null;
		// Supporting content files are passed to the transformer as a flat list; with no
		// supporting content the list stays null, not empty.
		if (asset.getAssetContentInfo() != null
				&& asset.getAssetContentInfo().getSupportingContentList() != null) {
			List<ContentInfo> supInfo = asset.getAssetContentInfo()
					.getSupportingContentList();
			supportFiles = new ArrayList<File>(supInfo.size());
			for (ContentInfo info : supInfo) {
				supportFiles.add(info.getFile());
			}
		}

		// Looked up again on every transformation and stored in a field the wrapper then reads.
		_dbCharacterSet = DBCharacterSetStorageManager
				.identifyDBCharacterSetType(taskRequest.getStorageContext());

		TransformerAssetWrapper wrapper = new TransformerAssetWrapper(asset,
				transformContent.getFile(), supportFiles, _dbCharacterSet);

		transResult = importTransformer.transformAssetForImport(wrapper, this._workingDir,
				transformerEntity.getTransformerInfo().getArguments(),res);
		log.info("Import transformation complete");
		if (log.isDebugEnabled()) {
			log.debug("Transformation result: " + transResult);
		}

		/*
		 * If everything was successful send event that we successfully
		 * transformed the asset
		 */

		if (transResult.isTransformationSuccessful()
				&& !taskRequest.isEventSendingSuppressed()) {
			sendAssetConvertedImportEvent(asset, transResult, securitySession);
		}

		return transResult;

	}

	/**
	 * Checks whether an id appears as an entry in a delimited list.
	 */
	private static boolean isListed(String list, String id) {
		if (list == null || id == null) {
			return false;
		}
		for (String entry : list.trim().split("[,;\\s]+")) {
			if (entry.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set working directory
	 * 
	 * @param workingDir
	 *            The work dir to set to.
	 */
	public void setWorkingDir(File workingDir) {
		this._workingDir = workingDir;
	}

	/**
	 * @return Returns the assetEntity.
	 */
	public AssetEntity getAssetEntity() {
		return _assetEntity;
	}

	/**
	 * @param importAsset
	 *            The entity object to set.
	 */
	public void setAssetEntity(AssetEntity importAsset) {
		this._assetEntity = importAsset;
	}

	/**
	 * Send and event that the asset has been converted to new type.
	 * 
	 * @param asset
	 * @param transResult
	 * @param securitySession
	 * @throws BaseTeamsException 
	 */
	private void sendAssetConvertedImportEvent(Asset asset,
			ImportTransformationResult transResult, SecuritySession securitySession) throws BaseTeamsException {
		Event importEvent = new Event(EventConstants.EventContextType.INFO, 5,
				EventConstants.ASSET_IMPORT_CONVERSION_STATUS_EVENT_ID);
		importEvent.setObjectType("ASSET");
		importEvent.setObjectId(asset.getAssetId().asString());
		importEvent.setObjectName(asset.getName());
		importEvent.setMessage("Asset is being converted on Import");

		// Each of text file, thumbnail, preview and PDF preview that exists adds its own "To"
		// entry, so the event can hold several entries with the same name.
		List<NameValue> dataList = new ArrayList<NameValue>();
		NameValue from = new NameValue("From", asset.getName());
		dataList.add(from);
		if (transResult.getTextContentFile() != null) {
			NameValue to = new NameValue("To", transResult.getTextContentFile()
					.getName());
			dataList.add(to);
		}
		if (asset.getRenditionContent() != null) {
			if (asset.getRenditionContent().getThumbnailContent() != null) {
				NameValue to = new NameValue("To", asset.getRenditionContent()
						.getThumbnailContent().getName());
				dataList.add(to);
			}
			if (asset.getRenditionContent().getPreviewContent() != null) {
				NameValue to = new NameValue("To", asset.getRenditionContent()
						.getPreviewContent().getName());
				dataList.add(to);
			}
			if (asset.getRenditionContent().getPdfPreviewContent() != null) {
				NameValue to = new NameValue("To", asset.getRenditionContent()
						.getPdfPreviewContent().getName());
				dataList.add(to);
			}
		}
		importEvent.setData(dataList);

		EventPublisher.sendTeamsEvent(importEvent, false,
				securitySession);
	}

	/**
	 * Send a transformation event for the given transformation action.
	 * 
	 * @param asset
	 * @param eventId
	 * @param transformerId
	 * @param securitySession
	 * @throws BaseTeamsException 
	 */
	private void sendTransformationEvent(Asset asset, TeamsIdentifier eventId,
			String transformerId, String mimeType, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>sendTransformationEvent()");
		Event[] events = new Event[1];

		NameValue[] nv = new NameValue[2];
		nv[0] = new NameValue("TRANSFORMER_ID", transformerId);
		nv[1] = new NameValue("MIMETYPE", mimeType);
		Event event = new Event(EventConstants.EventContextType.TRANSFOMATION,
				5, eventId, nv);
		event.setObjectType("ASSET");
		event.setObjectName(asset.getName());
		event.setObjectId(asset.getAssetId().asString());
		events[0] = event;
		EventPublisher.sendTeamsEvents(events, false, securitySession);
		log.trace("<<sendTransformationEvent()");
	}

}
