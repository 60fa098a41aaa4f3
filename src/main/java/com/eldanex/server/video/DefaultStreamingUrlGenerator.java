/*
 * Builds absolute URLs for audio and video assets. generateUrl first rewrites the proxy (low-res)
 * and master (hi-res) location metadata fields by putting a base URL in front of their stored
 * paths. It then sets the asset's streaming and progressive download URLs from the proxy content
 * path. Base URLs come from the attribute map of the content manager holding the content, with
 * system settings as fallback when an attribute is blank or "CONFIGUREME". getSupportingContent
 * picks the proxy content and can run once in each of the two update steps. For Azure blob
 * managers with a PRIVATE access policy, a configured SAS value is appended to the finished URLs.
 */
package com.eldanex.server.video;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultStreamingUrlGenerator implements StreamingUrlGenerator {
	private static final Log log = LogFactory.getLog(DefaultStreamingUrlGenerator.class);
	/**
	 * Stored paths may use backslashes; each is replaced by this separator before a path is joined
	 * to a base URL.
	 */
	private static final String URL_SEPERATOR = "/";
	private static final String WIN_PATH_SEPERATOR = "\\";
	/**
	 * Matched as a substring of the content manager's class name, so any class name containing
	 * this text is handled as Azure blob storage.
	 */
	private static final String AZURE_MANAGER_CLASS = "AzureBlobStorageContentManager";
	
	/***
	 * Generates streaming and progressive download urls for audio and video assets.
	 * The urls are built from the audio/video base urls of the content manager holding
	 * the proxy content and the proxy content path.
	 */
	@Override
	public void generateUrl(Asset asset, Map<TeamsIdentifier, ContentManagerInfo> contentManagersMap, SecuritySession session) {
		log.trace(">>Generating streaming urls for asset:" + asset.getAssetId().asString());
		String contentType = asset.getContentType();
		boolean isAudio = false;
		boolean isVideo = false;
		log.trace("Asset content type is:" + contentType);
		// Content type is compared case-insensitively and must be non-null; exactly one of isAudio
		// and isVideo ends up true for the assets that go on.
		if (contentType.equalsIgnoreCase("AUDIO")) {
			isAudio = true;
		}
		else if (contentType.equalsIgnoreCase("VIDEO")) {
			isVideo = true;
		}
		
		//If this is not a direct audio/video asset, it is definitely not what we are looking for
		if (!isAudio && !isVideo) {
			log.warn("Streaming url generator is only for AUDIO and VIDEO content types...");
			// Any other content type leaves the asset and its metadata untouched.
			return;
		}
		
		// The two steps are independent: one edits metadata field values, the other sets URL
		// properties on the asset, and each resolves the proxy content for itself.
		updateAssetMetadataWithAbsoluteUrls(asset, contentManagersMap, isVideo, isAudio);
		updateAssetWithStreamingUrls(asset, contentManagersMap, isVideo, isAudio);
		log.trace("<<Generating streaming urls for asset:" + asset.getAssetId().asString());

	}

	/**
	 * The low-res field is prefixed using the manager of the proxy content and the hi-res field
	 * using the manager of the master content. For each, the streaming base URL is preferred and
	 * the progressive download base URL is used only when it is blank.
	 */
	private void updateAssetMetadataWithAbsoluteUrls(Asset asset,
			Map<TeamsIdentifier, ContentManagerInfo> contentManagersMap,
			boolean isVideo, boolean isAudio) {
		//In the asset metadata there would be two fields
		// 1. VIDEO_LOW_RES_LOC (Video Proxy Location) 
		// 2. VIDEO_HI_RES_LOC (Video Master Location)
		MetadataCollection mc = asset.getMetadata();
		// Assets without metadata fields skip both field updates.
		if (mc != null && mc.containsFields()) {
			log.trace("Updating asset metadata with absolute urls..");
			MetadataField field = (MetadataField) mc
					.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_LOC);

			String baseUrl = null;
			
			if (field != null) {
				log.trace("Updating value for the field:"
						+ MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_LOC
								.asString());

				ContentInfo proxyContent = getSupportingContent(asset);
				if (proxyContent != null) {
					// contentManagersMap.get can yield null for an unknown manager id; the base
					// URL helpers then return null and appendFieldValueWithBaseUrl changes
					// nothing.
					baseUrl = getBaseUrlForContentManager(contentManagersMap.get(proxyContent.getContentManagerId()), isVideo, isAudio);
					if (StringUtils.isBlank(baseUrl)) {
						baseUrl = getBaseProgressinveDownloadUrlForContentManager(contentManagersMap.get(proxyContent.getContentManagerId()), isVideo, isAudio);
					}
					appendFieldValueWithBaseUrl(baseUrl, field);
				}
				else {
					log.error("Unable to generate low resolution object url for the asset..");
				}

			}

			// Update Master file url
			field = (MetadataField) mc
					.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_LOC);
			if (field != null) {
				log.trace("Updating value for the field:"
						+ MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_LOC
								.asString());
				// Master content is read from the asset content info, not from the supporting
				// content used for the proxy.
				if (asset.getAssetContentInfo() != null && asset.getAssetContentInfo().getMasterContent() != null) {
					ContentInfo masterContent = asset.getAssetContentInfo().getMasterContent();
					baseUrl = getBaseUrlForContentManager(contentManagersMap.get(masterContent.getContentManagerId()), isVideo, isAudio);
					if (StringUtils.isBlank(baseUrl)) {
						baseUrl = getBaseProgressinveDownloadUrlForContentManager(contentManagersMap.get(masterContent.getContentManagerId()), isVideo, isAudio);
					}
					appendFieldValueWithBaseUrl(baseUrl, field);
				}
				else {
					log.error("Unable to generate master object url as proxy content is null");
				}
			}
		}
	}
	
	private void appendFieldValueWithBaseUrl(String baseUrl, MetadataField field) {
		if (StringUtils.isNotBlank(baseUrl) && field.getValue() != null && StringUtils.isNotBlank(field.getValue().getStringValue())) {
			String fieldValue = field.getValue().getStringValue().replace(WIN_PATH_SEPERATOR, URL_SEPERATOR);
			//Value already contains the base url
			if (fieldValue.indexOf(baseUrl) != -1) {
				return;
			}
			
			// Exactly one slash is kept between base and path: one is added to the base if missing
			// and a leading one is stripped from the path.
			StringBuffer streamingUrl = new StringBuffer(baseUrl.endsWith(URL_SEPERATOR) ? baseUrl :  baseUrl + URL_SEPERATOR);
			
			streamingUrl.append(fieldValue.startsWith(URL_SEPERATOR) ?  fieldValue.substring(1) : fieldValue);
			field.setValue(streamingUrl.toString());
			log.debug(">> Generated Streaming URL for MetadataField:" + field.getId() + " set to:" + field.getValue().getValue());
		}
	}

	/*
	 * Audio/Video asset always should return a streaming url pointing to its
	 * proxy.
	 */
	private void updateAssetWithStreamingUrls(Asset asset,
			Map<TeamsIdentifier, ContentManagerInfo> contentManagersMap,
			boolean isVideo, boolean isAudio) {
		log.trace("Update asset with streaming urls");

		// Without proxy content or with a blank proxy path, no URL is set on the asset.
		ContentInfo proxyContent = getSupportingContent(asset);

		if (proxyContent != null
				&& StringUtils.isNotBlank(proxyContent.getContentPath())) {
			// proxy content is specified manually
			// or default proxy content is specified
			TeamsIdentifier contentManagerId = proxyContent
					.getContentManagerId();
			log.debug("Proxy Content manager id is:"
					+ contentManagerId.asString());
			ContentManagerInfo contentManager = contentManagersMap
					.get(contentManagerId);
			String relativeContentPath = proxyContent.getContentPath().replace(
					WIN_PATH_SEPERATOR, URL_SEPERATOR);
			// Example: "\media\x.mp4" becomes "/media/x.mp4" and then "media/x.mp4", ready to
			// follow a base URL that ends in a slash.
			String relativeContentPathWithoutPrefixPathSeperator = relativeContentPath
					.startsWith(URL_SEPERATOR) ? relativeContentPath
					.substring(1) : relativeContentPath;
			log.trace("Relative content url is:"
					+ relativeContentPathWithoutPrefixPathSeperator);
			// Unlike the metadata step, a manager id missing from the map is logged as an error
			// here.
			if (contentManager != null) {
				// Check if this is type of AzureBlobStorageContentManager
				boolean isAuzreBlob = contentManager.getClassName().indexOf(
						AZURE_MANAGER_CLASS) != -1;

				String streamingBaseUrl = null;
				String progressiveBaseDownloadUrl = null;

				StringBuffer streamingUrl = null;
				StringBuffer progressingDownloadUrl = null;
				streamingBaseUrl = getBaseUrlForContentManager(contentManager,
						isVideo, isAudio);
						
				// Generate progressive download url here
				progressiveBaseDownloadUrl = getBaseProgressinveDownloadUrlForContentManager(
						contentManager, isVideo, isAudio);

				// Each URL is set only when its own base is non-blank, so an asset can end up with
				// just one of the two.
				if (StringUtils.isNotBlank(streamingBaseUrl)) {
					streamingUrl = new StringBuffer(streamingBaseUrl
							.endsWith(URL_SEPERATOR) ? streamingBaseUrl
							: streamingBaseUrl + URL_SEPERATOR);
					streamingUrl
							.append(relativeContentPathWithoutPrefixPathSeperator);

					asset.setStreamingUrl(streamingUrl.toString());
					log.debug("Generated streaming url:"
							+ asset.getStreamingUrl());
				}
				if (StringUtils.isNotBlank(progressiveBaseDownloadUrl)) {
					progressingDownloadUrl = new StringBuffer(
							progressiveBaseDownloadUrl
									.endsWith(URL_SEPERATOR) ? progressiveBaseDownloadUrl
									: progressiveBaseDownloadUrl + URL_SEPERATOR);
					progressingDownloadUrl
							.append(relativeContentPathWithoutPrefixPathSeperator);

					asset.setProgressiveDownloadUrl(progressingDownloadUrl
							.toString());
					log.debug("Generated progressive download url:"
							+ asset.getProgressiveDownloadUrl());
				}
				// With neither base URL configured, the method returns before the Azure step.
				if (StringUtils.isBlank(streamingBaseUrl)
						&& StringUtils
								.isBlank(progressiveBaseDownloadUrl)) {
					log
							.warn("Audio/Video base url is not configured for content manager:"
									+ contentManagerId.asString());
					return;
				}

				// The access policy and SAS are read from the same attribute map that supplies the
				// base URLs.
				if (isAuzreBlob) {
					// If AZURE Blob storage, get the access policy
					String azureContainerAccessPolicy = contentManager
							.getAttributeMap().get("access_policy");
					if (StringUtils.isNotBlank(azureContainerAccessPolicy)
							&& azureContainerAccessPolicy
									.equalsIgnoreCase("PRIVATE")) {
						// Append the SAS token
						String azureSAS = contentManager
								.getAttributeMap().get("sas");
						if (StringUtils.isNotBlank(azureSAS)) {
							log
									.trace("Appending shared access signature for the azure url...");
							
							// The SAS value is appended as is, with no separator added, and only
							// to URLs the asset currently holds that are non-blank.
							if (StringUtils.isNotBlank(asset.getStreamingUrl())) {
								asset.setStreamingUrl(asset.getStreamingUrl()
										+ azureSAS);
							}
							if (StringUtils.isNotBlank(asset.getProgressiveDownloadUrl())) {
								asset.setProgressiveDownloadUrl(asset.getProgressiveDownloadUrl()
										+ azureSAS);	
							}
						} else {
							log
									.warn("SAS is not configured for azure container whose access policy is set to PRIVATE..");
						}
					}
				}
			} else {
				log.error("Invalid content manager id:"
						+ contentManagerId.asString() + " for the asset:"
						+ asset.getAssetId().asString());
			}

		} else {
			log
					.debug("Streaming urls are not generated as required information is not requested for:"
							+ asset.getAssetId().asString());
		}
	}

	/**
	 * Selection order: an explicit proxy object id from the metadata table; otherwise, for
	 * non-clip assets, the first supporting content with an audio or video MIME type; and if
	 * nothing is found yet, the rendition preview when its MIME type qualifies. Returns null when
	 * nothing matches.
	 */
	private ContentInfo getSupportingContent(Asset asset) {
		ContentInfo[] assetSupportingContent;
		ContentInfo proxyContentInfo = null;
		TaskRequest taskRequest = null;
		
		try {
			assetSupportingContent = asset.getSupportingContentInfo();
			// Clip assets may lack supporting content of their own; their proxy is loaded from
			// storage by id instead.
			boolean isClipAsset = StringUtils.isNotBlank(asset.getContentSubType()) &&  asset.getContentSubType().equalsIgnoreCase("CLIP");
			
			//Get asset master file and renditions
			if (!isClipAsset && (assetSupportingContent == null || assetSupportingContent.length <=0)) {
				return null;
			}

			MetadataCollection assetMetadata = asset.getMetadata();
			if (assetMetadata != null && assetMetadata.containsFields()) {
				// Check if VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID is set.
				// Reference this content id in this field to point towards a
				// specific proxy
				MetadataField proxyObjectIdField = (MetadataField) assetMetadata
						.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
				// Under the metadata table of VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID, there might be
				// another metadata table field - VIDEO_SET_DEFAULT_PROXY
				MetadataField isDefaultProxyField = (MetadataField) assetMetadata
				.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);

				
				// The table field's first row is the default choice.
				if (proxyObjectIdField != null) {
					List<MetadataValue> values = ((MetadataTableField)proxyObjectIdField).getListOfValues();
					if (values != null && !values.isEmpty()) {
						// Start with the first proxy object id
						String proxyObjectId = values.get(0).getStringValue();
						//Default proxy is specified..override the current set one
						if (values.size() > 1 && isDefaultProxyField != null) {
							List<MetadataValue> defaultProxyValues = ((MetadataTableField)isDefaultProxyField).getListOfValues();
							
							if (defaultProxyValues != null && !defaultProxyValues.isEmpty()) {
								for (int i=0 ; i < defaultProxyValues.size() ; i++) {
									String isDefProxy = defaultProxyValues.get(i).getStringValue();
									if (isDefProxy.equalsIgnoreCase("Y")) {
										proxyObjectId = values.get(i).getStringValue();
										break;
									}
								}
							}
						}
						
						// A blank selected id returns null directly, skipping the rendition
						// fallback.
						if (StringUtils.isNotBlank(proxyObjectId)) {
							if (!isClipAsset) {
								// If no supporting content id equals the selected id, the result
								// stays null and the rendition preview can still be used.
								for (ContentInfo content : assetSupportingContent) {
									if (content.getId().asString().equals(proxyObjectId)) {
										proxyContentInfo = content;
										break;
									}
								}
							}
							//In case of clip asset
							else {
								//Get the content object using proxy object id
								taskRequest = new TaskRequest(); 
								// The TaskRequest created just above supplies a storage context
								// that the finally block closes; a lookup failure is logged and
								// leaves the result null.
								try {
									proxyContentInfo = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(new TeamsIdentifier(proxyObjectId), taskRequest.getStorageContext()).getContentInfo();
								} catch (BaseTeamsException e) {
									log.error("Invalid content request has been made for the content:" + proxyObjectId);
								}
							}
						}
						else {
							return null;
						}
					}

				} 
				//Check against video assets proxy only for non-clip assets
				else if (!isClipAsset) {
					// Without a proxy id field, the first supporting content whose MIME type
					// contains VIDEO or AUDIO is taken.
					for (ContentInfo content : assetSupportingContent) {
						//Check for audio or video mime type
						String mimeType = content.getMimeType();
						if (isCorrectMimeType(mimeType)) {
							proxyContentInfo =  content;
							break;
						}
					}
				
				}
			}
			
			//If there are any renditions check them too...
			RenditionContentInfo renditionContent = asset.getRenditionContent();
			
			// The rendition preview is only a fallback when no proxy has been found by the earlier
			// rules.
			if (proxyContentInfo == null && renditionContent != null) {
				ContentInfo preview = renditionContent.getPreviewContent();		
				if (preview != null && isCorrectMimeType(preview.getMimeType())) {
						proxyContentInfo = preview;
			}
			}

		} catch (Exception e) {
			// Any exception is logged and the method still returns whatever proxy was chosen
			// before the failure, possibly null.
			log.error("An error occurred while retrieving supporting content:" + e.getMessage());
		}
		finally {
			// Closing happens only when a TaskRequest was created, which is only on the clip asset
			// path.
			if (taskRequest != null && taskRequest.getStorageContext() != null) {
				try {
					taskRequest.getStorageContext().close();
				} catch (BaseTeamsException e) {
					log.warn("An error occurred while closing connections");
					LogUtils.logException(e, null, false);
				}
			}
		}
		
		return proxyContentInfo;
	}
	
	/**
	 * Case-insensitive substring test: "video/mp4" becomes "VIDEO/MP4" and passes, while
	 * "application/pdf" or a blank type fails.
	 */
	private boolean isCorrectMimeType(String mimeType) {
		boolean isCorrectType = false;
		if (StringUtils.isBlank(mimeType)) return isCorrectType;
		String upperCaseType = mimeType.toUpperCase();
		if (upperCaseType.contains("VIDEO") || upperCaseType.contains("AUDIO") ) {
			isCorrectType = true;
		}
		return isCorrectType;
	}

	/**
	 * Reads "audio_base_url" or "video_base_url" from the manager's attributes according to the
	 * flag. A null manager gives null, with no system-setting fallback.
	 */
	private String getBaseUrlForContentManager(ContentManagerInfo contentManager, boolean isVideo, boolean isAudio) {
		String streamingBaseUrl = null;
		
		if (contentManager != null) {
			if (contentManager.getAttributeMap() != null &&  !contentManager.getAttributeMap().isEmpty()) {
				if (isAudio) {
					streamingBaseUrl = contentManager.getAttributeMap()
							.get("audio_base_url");
				} else if (isVideo) {
					streamingBaseUrl = contentManager.getAttributeMap()
							.get("video_base_url");
				}
			}
			
			//Configure attributes might not have audio/video base urls set. 
			//In that case, fall-back on base urls configured as part of the 
			//system settings
			if (StringUtils.isBlank(streamingBaseUrl) || streamingBaseUrl.equalsIgnoreCase("CONFIGUREME")) {
				log
				.debug("Streaming urls are not configured in the config attributes of content manager. " +
						"Building urls using default data..");
				// A blank value and the "CONFIGUREME" placeholder are treated alike; the fallback
				// system setting defaults to "", so the result can be empty rather than null.
				if (isAudio) {
					streamingBaseUrl = SystemSettingTaskHelper.getStringSystemSetting("VIDEO", "TRANSCODE","AUDIO_BASE_URL", "");
				}
				if (isVideo) {
					streamingBaseUrl = SystemSettingTaskHelper.getStringSystemSetting("VIDEO", "TRANSCODE","VIDEO_BASE_URL", "");
				}

			}
		}
		return streamingBaseUrl;
	}
	
	/**
	 * Same lookup as getBaseUrlForContentManager but with the progressive download keys, falling
	 * back to the matching VIDEO/TRANSCODE system settings.
	 */
	private String getBaseProgressinveDownloadUrlForContentManager(ContentManagerInfo contentManager, boolean isVideo, boolean isAudio) {
		String progressiveBaseDownloadUrl =  null;
		if (contentManager != null) {
			if (contentManager.getAttributeMap() != null &&
					!contentManager.getAttributeMap().isEmpty()) {
				if (isAudio) {
					progressiveBaseDownloadUrl = contentManager.getAttributeMap().get("audio_progressive_download_url");
				} else if (isVideo) {
					progressiveBaseDownloadUrl = contentManager.getAttributeMap()
							.get("video_progressive_download_url");
				}
			}

			// A blank value or "CONFIGUREME" triggers the system-setting fallback, whose default
			// is an empty string.
			if (StringUtils.isBlank(progressiveBaseDownloadUrl) || progressiveBaseDownloadUrl.equalsIgnoreCase("CONFIGUREME")) {
				log
				.debug("Progressive Download urls are not configured in the config attributes of content manager. " +
						"Building urls using default data..");
				if (isAudio) {
					progressiveBaseDownloadUrl = SystemSettingTaskHelper.getStringSystemSetting("VIDEO", "TRANSCODE","AUDIO_PROGRESSIVE_DOWNLOAD_URL", "");
				}
				if (isVideo) {
					progressiveBaseDownloadUrl = SystemSettingTaskHelper.getStringSystemSetting("VIDEO", "TRANSCODE","VIDEO_PROGRESSIVE_DOWNLOAD_URL", "");
				}
			}
		}
		return progressiveBaseDownloadUrl;
	}
}
