/*
 * Renames one or more assets and, when repository updating is on, also renames their stored
 * content: master files, supporting files of video or audio assets, and thumbnail, preview and PDF
 * preview renditions. executeTask checks the name, loads the assets and checks their locks, then
 * batch-loads the content info. It then walks each asset, builds a name for each kind of content
 * from the new name, renames repository content through renameContent, and collects the changed
 * entities for one batch database update. The old names of content renamed in the repository are
 * recorded, so that on any exception they are renamed back before a BaseTeamsException is thrown.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.Container;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renames an existing asset.
 * 
 */
public class RenameAssetTask extends AssetTask
{
	private static final Log log = LogFactory.getLog(RenameAssetTask.class);
	/**
	 * Base name applied to every asset; content names are built from it.
	 */
	private String newName;
	/**
	 * When false, only the asset records get the new name and no stored content is touched.
	 */
	private boolean updateRepository;
	/**
	 * When true, the renamed assets are not written back through AssetEntityStorageManager,
	 * although content info updates are still saved.
	 */
	private boolean skipAssetUpdate = false;
	

	/**
	 * Instantiates this task with the identifier of the asset to rename.
	 * 
	 * @param id the identifier of the asset to rename.
	 */
	public RenameAssetTask(AssetIdentifier id, String newName)
	{
		// This constructor leaves updateRepository false, so only asset names change.
		super(id);
		setNewName(newName);
	}

	/**
	 * Constructor that accepts an array of assets to rename, based on Ids
	 * 
	 */
	public RenameAssetTask(AssetIdentifier[] assetIds, String newName, boolean updateRepository)
	{
		super(assetIds);
		this.newName = newName;
		this.updateRepository = updateRepository;
	}

	/**
	 * Constructor that accepts an array of assets to rename, based on entity
	 * objects
	 * 
	 */
	public RenameAssetTask(AssetEntity[] assetEntities, String newName, boolean updateRepository)
	{
		super(assetEntities);
		this.newName = newName;
		this.updateRepository = updateRepository;
	}

	/**
	 * @return the newName
	 */
	public String getNewName()
	{
		return newName;
	}

	/**
	 * @param NewName the newName to set
	 */
	public void setNewName(String NewName)
	{
		// No validation happens here; an empty name is rejected only when executeTask runs.
		this.newName = NewName;
	}
	
	public boolean isSkipAssetUpdate() 
	{
		return skipAssetUpdate;
	}

	public void setSkipAssetUpdate(boolean skipAssetUpdate) 
	{
		this.skipAssetUpdate = skipAssetUpdate;
	}



	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		String newName = getNewName();
		// The check runs before any asset is loaded, so an empty name fails without touching
		// storage.
		if(newName.isEmpty())
		{
			throw new BaseTeamsException("message.error.asset.rename.newnameinvalid",  
			"The asset could not be renamed because the new name was invalid.");
		}
		super.loadAssetsAndSetAssetIds(request, true, session);
		if(log.isDebugEnabled())
		{
			log.debug("Processing request for renaming asset.");
		}
		// The lock check runs before any repository or database change is made.
		validateAssetsAreLocked(this.getAssets(), session);
		Map<TeamsIdentifier, ContentInfoEntity> renditionContentInfoMap = null;
		TeamsIdMap<Collection<TeamsEntity>> assetContentInfoMap = null;
		if(updateRepository)
		{
			// The permission check applies only when stored content will be renamed, and the
			// request may suppress it.
			if(!request.isPermissionsCheckingSuppressed())
			{
				super.validateAssetsHavePermission("text.securityPolicy.permission.ContentEditPermission");
			}
			
			// Rendition ids from all assets are gathered first, so a single query fetches every
			// thumbnail, preview and PDF preview.
			List<TeamsIdentifier> contentInfoIdsList = new ArrayList<TeamsIdentifier>();
			for(AssetEntity assetEntity : getAssets())
			{
				if(assetEntity.getPreviewContentId() != null)
				{
					contentInfoIdsList.add(assetEntity.getPreviewContentId());
				}
				if(assetEntity.getThumbnailContentId() != null)
				{
					contentInfoIdsList.add(assetEntity.getThumbnailContentId());
				}
				if(assetEntity.getPdfPreviewContentId() != null)
				{
					contentInfoIdsList.add(assetEntity.getPdfPreviewContentId());
				}
			}
			// Holds the content info assigned to each asset id; the master and supporting entries
			// are read from this map per asset.
			assetContentInfoMap = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoAssignedToEntities(super.getAssetIds(), true, request.getStorageContext());
			// The rendition query is skipped when no asset has a rendition, leaving
			// renditionContentInfoMap null.
			if(contentInfoIdsList.size() > 0)
			{
				renditionContentInfoMap=ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(
						contentInfoIdsList.toArray(new TeamsIdentifier[0]), request.getStorageContext());
			}
		}
		Map<String, ContentInfoEntity> assetNameToContentInfoMap = new HashMap<String, ContentInfoEntity>();
		List<ContentInfoEntity> updatedContentInfoEntityList = new ArrayList<ContentInfoEntity>();
		Map<TeamsIdentifier, EldanexContentManager> eldanexContentManagersMap = 
			new HashMap<TeamsIdentifier, EldanexContentManager>();
		try 
		{
			String newNameExtension = FilenameUtils.getExtension(newName);
			// This flag is declared once for the whole asset loop and is not reset for each asset.
			boolean containMasterFileExtension = false;
			
			for(AssetEntity assetEntity : getAssets())
			{
				Asset asset = assetEntity.getAsset();
				// Shortcuts, participant-model assets and containers skip every content rename but
				// still get the new asset name and legacy master filename below.
				if(updateRepository && !"SHORTCUT".equalsIgnoreCase(asset.getContentType()) &&
						!MetadataConstants.PARTICIPANT_MODEL_ID.equals(asset.getMetadataModelId())
						&& !(asset instanceof Container))
				{
					// process master content info, contentKind=MASTER
					boolean isVideoOrAudioAsset = asset.getContentType().equals("VIDEO") 
							|| asset.getContentType().equals("AUDIO");
					
					// The unchecked double cast views the associated entities as
					// ContentInfoEntity; each element is cast when the loop reads it.
					List<ContentInfoEntity> contentInfoList = 
						(List<ContentInfoEntity>)(Collection)assetContentInfoMap.getAssociatedObjectForTeamsId(asset.getAssetId());
					
					if(contentInfoList != null && contentInfoList.size() > 0)
					{
						for(ContentInfoEntity contentInfoEntity : contentInfoList)
						{
							ContentInfo info = contentInfoEntity.getContentInfo();
							if("MASTER".equals(info.getContentKind()))
							{
								String extension = FilenameUtils.getExtension(info.getName());
								String updatedName = newName;
								// For example, newName "report.pdf" with master "old.docx" gives
								// "report.pdf.docx". With master "old.pdf" the extensions match,
								// so the name stays "report.pdf" and the flag is set, which makes
								// the rendition names below drop ".pdf".
								if(extension != null && !extension.equalsIgnoreCase(newNameExtension))
								{
									updatedName =  updatedName + "." + extension;
								}
								else
								{
									containMasterFileExtension = true;
								}
	 							String oldName = info.getName();
	 							// The repository rename returns the updated info; its old name is
	 							// recorded as the key used to rename it back if a later step
	 							// throws.
	 							info = renameContent(updatedName, info, eldanexContentManagersMap, request, session);
	 							contentInfoEntity.setContentInfo(info);
	 							updatedContentInfoEntityList.add(contentInfoEntity);
	 							assetNameToContentInfoMap.put(oldName, contentInfoEntity);
	 							log.debug("Master content renamed from [" + oldName + "] to [" + updatedName + "]. Content Info Id -> " + info.getId().asString());
							}
							else if("SUPPORTING".equals(info.getContentKind()) && isVideoOrAudioAsset)
							{
								String extension = FilenameUtils.getExtension(info.getName());
								// For example, newName "clip.mp4" and supporting "old.srt" give
								// "clip.srt"; this entry is not added to the rollback map because
								// the repository is not renamed.
								String updatedName = FilenameUtils.removeExtension(newName);
								if(extension != null)
								{
									updatedName =  updatedName  + "." + extension;
								}
									
								// Rename only database entry but not the actual supporting content in repository
								String oldName = info.getName();
								info.setName(updatedName);
								contentInfoEntity.setContentInfo(info);
 								updatedContentInfoEntityList.add(contentInfoEntity);
 								log.debug("Supporting content renamed from [" + oldName + "] to [" + updatedName + "]");
							}
						}
					}
					
					if(renditionContentInfoMap != null && renditionContentInfoMap.size() > 0)
					{
						// process thumbnail content info, no contentKind available
						ContentInfoEntity thumbnailContentInfoEntity = renditionContentInfoMap.get(assetEntity.getThumbnailContentId());
						if(thumbnailContentInfoEntity != null && thumbnailContentInfoEntity.getContentInfo() != null)
						{
							ContentInfo thumbnailContentInfo = thumbnailContentInfoEntity.getContentInfo();
							String extension = FilenameUtils.getExtension(thumbnailContentInfo.getName());
							String updatedName = newName;
							if(containMasterFileExtension)
							{
								updatedName =  FilenameUtils.removeExtension(newName);
							}
							// With "report.pdf" and a matching master extension, a thumbnail
							// "x.jpg" becomes "report-S-T.jpg".
							updatedName = updatedName + "-S-T";
							if(extension != null)
							{
								updatedName =  updatedName + "." + extension;
							}
							String oldName = thumbnailContentInfo.getName();
							thumbnailContentInfo = renameContent(updatedName, thumbnailContentInfo, 
									eldanexContentManagersMap, request, session);
							thumbnailContentInfoEntity.setContentInfo(thumbnailContentInfo);
							updatedContentInfoEntityList.add(thumbnailContentInfoEntity);
							assetNameToContentInfoMap.put(oldName, thumbnailContentInfoEntity);
							log.debug("Thumbnail content renamed from [" + oldName + "] to [" + updatedName + "]. Content Info Id -> " + thumbnailContentInfo.getId().asString());
						}
						
						// process preview content info
						ContentInfoEntity previewContentInfoEntity = renditionContentInfoMap.get(assetEntity.getPreviewContentId());
						if(previewContentInfoEntity != null && previewContentInfoEntity.getContentInfo() != null)
						{
							ContentInfo previewContentInfo = previewContentInfoEntity.getContentInfo();
							String extension = FilenameUtils.getExtension(previewContentInfo.getName());
							String updatedName = newName;
							if(containMasterFileExtension)
							{
								updatedName =  FilenameUtils.removeExtension(newName);
							}
							// Video and audio previews keep the plain base name, for example
							// "clip.flv"; other previews get the "-S" suffix, for example
							// "report-S.png".
							if(!isVideoOrAudioAsset)
							{
								updatedName = updatedName + "-S";
							}
							if(extension != null)
							{
								updatedName =  updatedName + "." + extension;
							}
								
							String oldName = previewContentInfo.getName();
							
							// Video and audio previews change only in the database, yet their old
							// names still go into the rollback map.
							if(!isVideoOrAudioAsset)
							{
								previewContentInfo = renameContent(updatedName, previewContentInfo, 
									eldanexContentManagersMap, request, session);
							}
							else
							{
								// Rename only database entry but not the actual preview content in repository
								previewContentInfo.setName(updatedName);
							}
							
							previewContentInfoEntity.setContentInfo(previewContentInfo);
							updatedContentInfoEntityList.add(previewContentInfoEntity);
							assetNameToContentInfoMap.put(oldName, previewContentInfoEntity);
							log.debug("Preview content renamed from [" + oldName + "] to [" + updatedName + "]. Content Info Id -> " + previewContentInfo.getId().asString());
						}
						
						// process pdf preview content info
						ContentInfoEntity pdfPreviewContentInfoEntity = renditionContentInfoMap.get(assetEntity.getPdfPreviewContentId());
						if(pdfPreviewContentInfoEntity != null && pdfPreviewContentInfoEntity.getContentInfo() != null)
						{
							ContentInfo pdfPreviewContentInfo = pdfPreviewContentInfoEntity.getContentInfo();
							String extesnsion = FilenameUtils.getExtension(pdfPreviewContentInfo.getName());
							String updatedName = newName;
							if(containMasterFileExtension)
							{
								updatedName =  FilenameUtils.removeExtension(newName);
							}
							// With "report.pdf" and a matching master extension, a PDF preview
							// "x.pdf" becomes "report-P.pdf".
							updatedName = updatedName + "-P";
							if(extesnsion != null)
							{
								updatedName =  updatedName + "." + extesnsion;
							}
							String oldName = pdfPreviewContentInfo.getName();
							pdfPreviewContentInfo = renameContent(updatedName, pdfPreviewContentInfo, 
									eldanexContentManagersMap, request, session);
							pdfPreviewContentInfoEntity.setContentInfo(pdfPreviewContentInfo);
							updatedContentInfoEntityList.add(pdfPreviewContentInfoEntity);
							assetNameToContentInfoMap.put(oldName, pdfPreviewContentInfoEntity);
							log.debug("PDF preview content renamed from [" + oldName + "] to [" + updatedName + "]. Content Info Id -> " + pdfPreviewContentInfo.getId().asString());
						}
					}
				}
				// UpdateLegacyMasterFilename entry after renaming the master content
				assetEntity.setLegacyMasterFilename(newName);
				// This runs for every loaded asset, including the skipped kinds and the case where
				// updateRepository is false.
				asset.setName(newName);
				
			}
			if(updatedContentInfoEntityList.size() > 0)
			{
				// All changed content info is saved in one batch, and only after every repository
				// rename for every asset has succeeded.
				ContentInfoEntityStorageManager.getInstance().updateContentInfoEntities(updatedContentInfoEntityList, request.getStorageContext());
			}
			if(!skipAssetUpdate){
			AssetEntityStorageManager.getInstance().updateAssets(super.getAssets(), request.getStorageContext(), session);
			}
			if(log.isDebugEnabled())
			{
				log.debug("Completed renaming assets request.");
			}
		}
		catch(Exception e) 
		{
			// Each recorded item is renamed back to its old name, which is the map key. A failure
			// during this revert is only logged, so the remaining items are still reverted.
			if(assetNameToContentInfoMap != null && assetNameToContentInfoMap.size() > 0)
			{
				log.debug("Reverting renamed content from repository due to error");
				for(String assetName : assetNameToContentInfoMap.keySet())
				{
					ContentInfoEntity contentInfoEntity = assetNameToContentInfoMap.get(assetName);
					// The content manager is fetched again here instead of being read from the
					// cache that renameContent filled.
					EldanexContentManager eldanexContentManager = ContentManagerEntityStorageManager.getInstance().
						retrieveContentManagerEntityWithId(contentInfoEntity.getContentInfo().getContentManagerId(), 
								request.getStorageContext()).getEldanexContentManager();
					try 
					{
						eldanexContentManager.renameContent(assetName, contentInfoEntity.getContentInfo(), 
								new ServerPluginResources(request.getStorageContext(), session));
					}
					catch (Exception e1) 
					{
						log.error(e1);
					}
				}
			}
			// The original exception is kept as the cause. This path also runs when the database
			// update fails after the repository renames.
			throw new BaseTeamsException(ErrorCode.ASSET.ASSET_RENAME,  
					"Renaming asset is failed.", e);
		}
		log.trace("<<executeTask()");
		return new TaskResult();
	}
	
	/**
	 * This method rename the content of {@link ContentInfo} object passed.
	 * @param newName Name, to be used for replacing content name.
	 * @param contentInfo {@link ContentInfo} whose content is to be replaced.
	 * @param eldanexContentManagersMap Map to store {@link EldanexContentManager} instances.
	 * @param request {@link TaskRequest} object.
	 * @param session {@link SecuritySession} object.
	 * @return Updated {@link ContentInfo} object.
	 * @throws Exception if some error occurs.
	 */
	private static ContentInfo renameContent(String newName, ContentInfo contentInfo, 
			Map<TeamsIdentifier, EldanexContentManager> eldanexContentManagersMap,
			TaskRequest request, SecuritySession session) 
		throws Exception
	{
		log.trace(">>renameContent()");
		// Content managers are cached per manager id for the whole task, so assets sharing a
		// manager look it up only once.
		EldanexContentManager eldanexContentManager = eldanexContentManagersMap.get(contentInfo.getContentManagerId());
		if(eldanexContentManager == null)
		{
			eldanexContentManager = ContentManagerEntityStorageManager.getInstance().
				retrieveContentManagerEntityWithId(contentInfo.getContentManagerId(), 
						request.getStorageContext()).getEldanexContentManager();
			eldanexContentManagersMap.put(contentInfo.getContentManagerId(), eldanexContentManager);
		}
		contentInfo = eldanexContentManager.renameContent(newName, contentInfo, 
				new ServerPluginResources(request.getStorageContext(), session));
		log.trace("<<renameContent()");
		return contentInfo;
	}
}
