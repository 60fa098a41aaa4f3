/*
 * Purges assets that are already marked deleted, removing their content, their links and the asset
 * records, then emitting workflow events for the purged ones. assetsLoaded loads each asset's
 * assigned content, plus its thumbnail and preview renditions, into a shared id-to-content map.
 * For whole video assets it also finds their clip assets, locks and deletes them, and adds them to
 * the set being purged. processAsset then runs per asset: it checks the lock and deleted state,
 * records subscribers while their links still exist, and calls purgeAsset, which branches on the
 * content state. generateTeamsEvents builds one event per purged asset from the bulk result, using
 * the saved subscriber map.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.LoadRenditionEntitiesTask;
import com.eldanex.server.asset.content.task.UnassignAssetContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.DetachChildrenTask;
import com.eldanex.server.container.task.GetChildCountTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.lock.entity.ObjectLockEntity;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataFieldsByFieldGroupTask;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.task.PurgeKeyframeTask;
import com.eldanex.server.video.task.PurgeVideoDataTask;
import com.eldanex.server.video.task.RunAssetSearchForClipsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

import evsara.common.common.WorkflowEvents;

public class PurgeAssetsTask extends UpdateAssetsTask
{
  private static final Log  log = LogFactory.getLog(PurgeAssetsTask.class );
  /**
   * Maps each asset id to the list of content info entities to remove. It is built in assetsLoaded
   * and dereferenced without a null check by both getAssetContentToDelete overloads, so it must be
   * filled before any asset is purged.
   */
  private AssetIdMap _assetIdToContentInfoEntityListMap = null;
  /**
   * Optional settings for content handling. When null, assetsLoaded loads storage attributes by
   * default; the value is also passed unchanged to every DeleteContentTask.
   */
  private ContentDataRequest _contentDataRequest = null;
  /**
   * Passed to each DeleteContentTask to control whether content deletion errors fail the delete.
   */
  private boolean            _ignoreContentDeletionErrors = false;
  /**
   * Preference key, read from the WEB/GENERAL group, holding a comma-separated list of content
   * kinds that a selective purge keeps.
   */
  public static final String CONTENT_KIND_NOT_TO_PURGE = "CONTENT_KIND_NOT_TO_PURGE";
  /**
   * Content kind that is stripped from the keep list, so master content can never be exempted from
   * a selective purge.
   */
  public static final String MASTER = "MASTER";
  /**
   * Asset id to a comma-joined list of subscriber link source ids. It is filled in processAsset
   * before the purge, and later read when building events, after the links have been removed.
   */
  private Map <AssetIdentifier, String> assetsSubscription = new HashMap <AssetIdentifier, String>();
  /**
   * Construct a new <code>PurgeAssetsTask</code>.
   */
  public PurgeAssetsTask( List<AssetIdentifier> assetIdList )
  {
    // Stores the list through the inherited setter rather than a superclass constructor; the other
    // constructors delegate to the superclass.
    super.setAssetIds( assetIdList );
  }
  
  /**
   * Construct a new <code>PurgeAssetsTask</code>.
   */
  public PurgeAssetsTask( AssetIdentifier id )
  {
    super(id);
  }

  /**
   * Construct a new <code>PurgeAssetsTask</code>.
   */
  public PurgeAssetsTask( AssetIdentifier[] ids )
  {
    super(ids);
  }    

  /**
   * Construct a new <code>PurgeAssetsTask</code>.
   */
  public PurgeAssetsTask( AssetEntity[] assets )
  {
    super(assets);
  }  

  /**
   * Validate that the user can purge the asset.
   */
  private void validateUserCanPurgeAsset( AssetEntity asset,
                                          SecuritySession session )
                                            throws BaseTeamsException
  {
    if ( log.isDebugEnabled())
      log.debug( "::validateUserCanPurgeAsset("+asset.getEntityId()+")");

    // The asset must be locked by the calling user before any state check, so a lock failure is
    // reported ahead of a not-deleted failure.
    super.validateAssetIsLockedByCurrentUser(asset,session);
    
    Asset assetData = asset.getAsset();
    // Both full deletion and selective deletion allow a purge; any other state falls through to
    // the exception below.
    if ( assetData.isDeleted() || assetData.isSelectDeleted())
    {
    	
    }
    else
    {
      log.debug("Asset is not deleted.");
      StringBuilder buf = new StringBuilder();
      buf.append("The asset with id ");
      buf.append(asset.getAsset().getAssetId());
      buf.append(" is not deleted and cannot b");
      buf.append("e purged until it is deleted.");	
      BaseTeamsException bte = new BaseTeamsException("ComponentMsg131128",
                                                buf.toString());
      // Tags the exception with the failing asset id so that bulk processing can report which unit
      // failed.
      bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
              throw bte;
    }
  }
  
  @Override
  protected Event[] generateTeamsEvents( TaskRequest request,
                                         SecuritySession session,
                                         BulkAssetResult r )
                                           throws BaseTeamsException
  {
     log.trace( ">>generateTeamsEvents()");
    // If all assets were successfully purged, then send WF event for all purged assets...
    Event[] events = null;
    // Result code 0 means every asset succeeded, so one event is built for each loaded asset in
    // order.
    if ( r.getResultCode() == 0 )
    {
     
      AssetEntity[] assets = super.getAssets();    
      events = new Event[ assets.length ];      
      for ( int i = 0; i < assets.length; i++ )
        events[i] = buildTeamsEventForPurgedAsset(assets[i], session);
    }
    else if ( r.getResultCode() == 1 )
    {
      // Result code 1 means partial success, so only the ids in the successful list get events,
      // found through an id-to-entity map. For example, with three assets of which two succeeded,
      // the array has length 2. For any other code the method returns null.
      AssetEntity[] allAssets = super.getAssets();
      Map map = AssetEntityUtil.buildAssetIdToAssetEntityMap(allAssets).asMap();
      
      List idList = r.getListOfSuccessfulAssetId();
      events = new Event[idList.size()];
      Iterator itr = idList.iterator();
      AssetEntity asset = null;
      int idx = 0;      
      while ( itr.hasNext() )
      {
        // Looks up the entity for each successful id; the map keys are asset identifiers built
        // from all the loaded assets.
        asset = (AssetEntity)map.get(itr.next());
        events[idx++] = buildTeamsEventForPurgedAsset(asset, session);
      }                
    }
    
    log.trace( "<<generateTeamsEvents()");

    return events;
  }
  
    
  private Event buildTeamsEventForPurgedAsset( AssetEntity asset, 
                                               SecuritySession session )
  {
    log.trace(">>buildTeamsEventForPurgedAsset()");      
    Event event = null;
    
    // Containers and plain assets raise different workflow event types and object type labels; the
    // name, id and data are filled in the same way for both.
    if ( asset instanceof ContainerEntity )
    {
      event = new Event( EventConstants.EventContextType.WORKFLOW, 3, WorkflowEvents.PURGE_CONTAINER_WF );
      event.setObjectType("CONTAINER");
    }
    else
    {
      event = new Event( EventConstants.EventContextType.WORKFLOW, 3, WorkflowEvents.PURGE_ASSET_WF );
      event.setObjectType("ASSET");
    }
    
    event.setObjectName( asset.getAsset().getName() );          
    event.setObjectId( asset.getAsset().getAssetId().asString() );                        
    
    // The data array holds one entry, the purging user's id at index 0, or two entries when
    // subscribers were recorded, with the comma-joined participant ids at index 1.
    NameValue[] nameValues = new NameValue[1];
    if(null != assetsSubscription.get(asset.getAsset().getAssetId())){
     nameValues = new NameValue[2];
     nameValues[1] = new NameValue("participant.ids",assetsSubscription.get(asset.getAsset().getAssetId()));
    }
    nameValues[0] = new NameValue( "User Id", session.getUserId().asString() );
    event.setData( nameValues );
    
    if ( log.isDebugEnabled() )
        log.debug("Built event for asset " + asset.getAsset().getAssetId() );
    log.trace("<<buildTeamsEventForPurgedAsset()");   
    return event;
  }

  /**
   * Purge the asset.
   */
  private void purgeAsset( AssetEntity asset,
                           TeamsIdentifier userId,
                           TaskRequest request,
                           SecuritySession session )
                             throws BaseTeamsException
  {
    log.trace(">>purgeAsset()");
    
    // The storage context supplies the Hibernate session and scope for the storage managers used
    // below.
    StorageContext context = request.getStorageContext();

    // Before we purge the asset, the content associated with the asset
    // is unassigned and deleted
    ContentInfoEntity[] contentToDelete = null;
    UnassignAssetContentTask unassignTask = null;
    TaskResult unassignResult = null;
    TaskResult deleteResult = null;
    String contentType = asset.getAsset().getContentType();
    String contentState = asset.getAsset().getContentState();
    
    String assetName = null;
    
    // The name is read only when info logging is on, because it is used only in the info message
    // at the end.
    if ( log.isInfoEnabled() )
      assetName = asset.getAsset().getName();         
   
            // A DELETED asset loses all of its assigned content, and then its links and its record
            // through purgeAssetsWithLinks.
            if("DELETED".equals(contentState))
            {
              // An asset with no mapped content gets an empty array here, so the unassign and
              // delete steps are skipped and only the record and links are removed.
              contentToDelete = getAssetContentToDelete( asset, context );
              // Clear all content
              if ( contentToDelete != null && contentToDelete.length > 0 )
              {
               // Content is unassigned from the asset before the content entities are deleted; a
               // failure in either step aborts this asset with an exception.
               unassignTask = new UnassignAssetContentTask( asset.asArray(),false );
                unassignResult = unassignTask.execute( request, session );
                 if( !unassignResult.isResultSuccessful() )
                 {
                     throw new BaseTeamsException( "ComponentMsg131129",
                                                     "Unable to delete content for asset " + asset.getAsset().getAssetId() );
                 }               

                  deleteResult = new DeleteContentTask
                  ( contentToDelete, _contentDataRequest,  _ignoreContentDeletionErrors ).execute( request, session );

                  if ( !deleteResult.isResultSuccessful() )
                        throw new BaseTeamsException( "ComponentMsg131129",
                                                    "Unable to delete content for asset " + asset.getAsset().getAssetId() );
              }              
                            
              // Remove the links and delete the asset
              purgeAssetsWithLinks(asset, request, session);
              log.debug("Content deleted.");
            }
            else if("SEL_DEL".equals(contentState))
            {
             List contentKindNotToDeleteList = new ArrayList();
             
             // For example, a preference value of "MASTER,PREVIEW" yields a keep list of
             // [PREVIEW], because MASTER tokens are dropped case-insensitively. A missing or blank
             // preference gives an empty list, so every content kind is removed.
             String contentKindNotToDelete = Preferences.getPreference("WEB", "GENERAL", CONTENT_KIND_NOT_TO_PURGE);
             if( null != contentKindNotToDelete && !contentKindNotToDelete.trim().isEmpty() ){
              String[] tokens = contentKindNotToDelete.split(",");
              for( String token : tokens ){
                if( !token.equalsIgnoreCase(com.eldanex.server.asset.task.PurgeAssetsTask.MASTER)){
                  contentKindNotToDeleteList.add(token);
                }
            }
            }
             
              // This overload returns null when the asset has no mapped content, and the null
              // check below then skips the unassign and delete steps.
              contentToDelete = getAssetContentToDelete( asset, context, contentKindNotToDeleteList );
              // Clear the content except the kinds excluded in the preferences
              if ( contentToDelete != null && contentToDelete.length > 0 )
              {
                // The same keep list is passed to the unassign task, so that the content it
                // detaches matches the content being deleted.
                unassignTask = new UnassignAssetContentTask( asset.asArray(),false,contentKindNotToDeleteList );
                unassignResult = unassignTask.execute( request, session );
                 if( !unassignResult.isResultSuccessful() )
                 {
                     throw new BaseTeamsException( "ComponentMsg131129",
                                                     "Unable to delete content for asset " + asset.getAsset().getAssetId() );
                 }

                  deleteResult = new DeleteContentTask
                  ( contentToDelete, _contentDataRequest,  _ignoreContentDeletionErrors ).execute( request, session );

                  if ( !deleteResult.isResultSuccessful() )
                        throw new BaseTeamsException( "ComponentMsg131129",
                                                    "Unable to delete content for asset " + asset.getAsset().getAssetId() );
                  
	  			log.debug("Content deleted.");
              }
              
			// The undelete and unlock run only when both the unassign and the delete ran in this
			// call and succeeded, and the asset is still in SEL_DEL state. This returns a
			// selectively purged asset to normal use.
			if(unassignResult != null && deleteResult != null && unassignResult.isResultSuccessful() && deleteResult.isResultSuccessful() && asset.getAsset().getContentState().equals("SEL_DEL")){
				TaskResult unDeleteResult = new UndeleteAssetsTask(asset.asArray()).execute(request, session);
				TaskResult unLockResult = new UnlockAssetsTask(asset.asArray()).execute(request, session);
				if(!unDeleteResult.isResultSuccessful() && !unLockResult.isResultSuccessful()){
					throw new BaseTeamsException("Unable to UNDelete after Selective Asset Purge", "Unable to UNDelete in purge asset " + asset.getAsset().getAssetId() );
				}
			}
			
			// Once some content has been removed selectively, metadata that described that content
			// is cleared, chosen by content type.
			if( "SEL_DEL".equals(contentState) && (contentToDelete != null && contentToDelete.length > 0) ){
				MetadataCollection mc = new MetadataCollection();
				MetadataField mf = null;
			
				List<String> fieldGroupIdList = new ArrayList<String>();
				// Add metadata ID's related to Illustrator to the fieldGroupIdList
				if ( "ADBILLUS".equals(contentType) ){
					fieldGroupIdList.add("ELDANEX.CATEGORY.ILLUSTRATOR ATTRIBUTES");
				}
				// Add metadata ID's related to bitmap images to the fieldGroupIdList
				else if ( "BITMAP".equals(contentType) ){
					fieldGroupIdList.add("ELDANEX.CATEGORY.IMAGE ATTRIBUTES");
				}
				// Clear the video and audio fields directly
				else if("VIDEO".equals(contentType)||"AUDIO".equals(contentType)){
					//Thumbnail path
					mf = new MetadataField( MetadataFieldConstants.METADATA_FIELD_ID__THUMBNAIL_PATH );
					mf.setValue( null );
					mc.addMetadataElement( mf );

					//Content subtype
					mf = new MetadataField( MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE );
					mf.setValue( null );
					mc.addMetadataElement( mf );
				}
				
				// Looks up the field ids for each requested group, then adds a null-valued field
				// for each id so that saving clears them.
				if ( !fieldGroupIdList.isEmpty() ) {
					RetrieveMetadataFieldsByFieldGroupTask retrieveMetadataFieldsTask = new RetrieveMetadataFieldsByFieldGroupTask(fieldGroupIdList);
					Map<String, List<String>> fieldGroupIdValueMap = (Map<String, List<String>>) retrieveMetadataFieldsTask.execute(request, session).getResultObject();
					for(String fieldGroupId: fieldGroupIdList){
						for(String metadataField: fieldGroupIdValueMap.get(fieldGroupId)){
							mf = new MetadataField(new TeamsIdentifier(metadataField));
							mf.setValue( null );
							mc.addMetadataElement( mf );
						}
					}
				}
			
				// Metadata is saved only when at least one field was queued; other content types
				// leave metadata untouched.
				if( !mc.isEmpty() ){
					new SaveMetadataTask(new AssetIdentifier[]{asset.getAsset().getAssetId()},mc).execute(request, session);
				}
			}
		}
		//Delete keyframes and video spec if its video or audio asset
		if ( "VIDEO".equals(contentType) || "AUDIO".equals(contentType) )
		{
			PurgeKeyframeTask purgeKeyframeTask = new PurgeKeyframeTask(asset.getAsset().getAssetId());
			purgeKeyframeTask.execute( request, session );
			
			PurgeVideoDataTask purgeVideoDataTask = new PurgeVideoDataTask(asset.getAsset().getAssetId());
			purgeVideoDataTask.execute( request, session );
		}
      
    if ( log.isInfoEnabled() )
    {
      StringBuilder bldr = new StringBuilder(200);
      bldr.append("User ");
      bldr.append(userId);
      bldr.append(" purged asset ");
      bldr.append(assetName);
      bldr.append(" with id ");
      bldr.append(asset.getEntityId() );          
      log.info( bldr.toString() );
    }           
    log.trace("<<purgeAsset()");
  
  }
  
  /**
   * Removes an asset's links and then deletes its record. Containers first detach their child
   * containers in pages, drop all links and inherited metadata fields, and remove any lock row.
   * Plain assets drop links only when no other version remains.
   */
  private void purgeAssetsWithLinks(AssetEntity asset, TaskRequest request, SecuritySession session) throws BaseTeamsException 
  {
    LinkMatrixStorageManager lmManager = LinkMatrixStorageManager.getInstance();
    InheritedMDStorageManager imdManager = InheritedMDStorageManager.getInstance();
    StorageContext storageContext = request.getStorageContext();
    if (asset instanceof ContainerEntity) 
    {
      GetChildCountTask childCount = new GetChildCountTask(true,asset.getEntityId(),ContainerConstants.ChildType.CONTAINERS,ContainerConstants.ChildFilter.NONE);
      // Child containers are counted once, then fetched in windows of the Hibernate batch size.
      // For example, 250 children with a batch size of 100 give windows of 100, 100 and 50,
      // starting at 0, 100 and 200.
      long countAll = (Long) childCount.execute(request, session).getResultObject();
      int startIdx = 0;
      while (startIdx < countAll) 
      {
        int count = (int)Math.min(countAll-startIdx,DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
        NestedTreeUtils.UoiList children = (NestedTreeUtils.UoiList) new GetChildIdsTask(asset.getEntityId(), startIdx, count, ContainerConstants.ChildType.CONTAINERS).execute(request, session).getResultObject();
        startIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
        if (!children.isEmpty()) {
          // Detaches each page of children from this container's original id so that they are not
          // left pointing at a purged parent.
          new DetachChildrenTask(children,asset.getOriginalUoiId()).execute(request, session);
        }
      }
      // Links and inherited metadata are keyed by the original id, so they are removed for the
      // whole container rather than for one version.
      lmManager.removeAllLinks(asset.getOriginalUoiId(), storageContext);
      imdManager.removeInheritedFieldsForContainer(asset.getOriginalUoiId(), storageContext);
      
      Session hibSession = request.getStorageContext().getHibernateSession();
      
      // Get associated locking entity
      ObjectLockEntity objectLockEntity = (ObjectLockEntity)hibSession.get(ObjectLockEntity.class, asset.getAsset().getAssetId().asString());
      // If object is locked delete lock entity object
      if(objectLockEntity != null)
      {
        List<ObjectLockEntity> entityCollection = new ArrayList<ObjectLockEntity>();
        entityCollection.add(objectLockEntity);        
        HibernateUtil.batchDeleteEntities(entityCollection, hibSession);
      }
    } 
    else 
    {
      // Links are shared across versions under the original id, so they are removed at once only
      // when this entity is both the latest version and the original itself.
      boolean removeLinks = asset.isLatestUoiVersion() && asset.getEntityId().equals(asset.getOriginalUoiId());
      if (!removeLinks) 
      {
    	NestedTreeUtils.UoiList teamsIdsList = new NestedTreeUtils.UoiList();
    	teamsIdsList.add(asset.getAsset().getTeamsId());  
        // Otherwise the asset's id is translated to its original id (falling back to its own id
        // when there is no result), and the links are removed only if exactly one version is left.
        NestedTreeUtils.OriginalUoiList oUoi = (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(teamsIdsList,ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
        TeamsIdentifier teamsId =  asset.getAsset().getTeamsId();
        if(oUoi != null){
        	teamsId = (TeamsIdentifier)oUoi.get(0);
        }
        int size = ContainerStorageManager.getInstance().getVersionsCount(teamsId, storageContext);
        removeLinks = (size == 1);
      }
      if (removeLinks) 
      {
        lmManager.removeAllLinks(asset.getOriginalUoiId(), storageContext);
      }
    }
    // The asset record is deleted in every case, after the links have been handled.
    AssetEntityStorageManager.getInstance().deleteAssets(asset.asArray(), request.getStorageContext(), session);
  }

  /**
   * Obtain the content to delete for an asset.
   */
  private ContentInfoEntity[] getAssetContentToDelete( AssetEntity asset,
                                                       StorageContext context )
  {
    log.trace( ">>getAssetContentToDelete()");

    // Returns every content entity mapped to the asset, or an empty array when none is mapped.
    List contentInfoList = (List)
      _assetIdToContentInfoEntityListMap.getAssociatedObjectForAssetId
        (asset.getAsset().getAssetId());
    ContentInfoEntity[] ret;
    if ( contentInfoList != null )
      ret = (ContentInfoEntity[])contentInfoList.toArray
        (new ContentInfoEntity[contentInfoList.size()]);
    else
    {
      log.info("Asset has no content.");
      ret = new ContentInfoEntity[0];
    }
    log.trace("<<getAssetContentToDelete()");
    return ret;
  }
  
  /**
   * Obtain the content to delete for an asset and content not to delete as per preferences.
   */
  private ContentInfoEntity[] getAssetContentToDelete( AssetEntity asset,
                                                       StorageContext context,List contentKindToDeleteList )
  {
    log.trace( ">>getAssetContentToDelete()");

    // Entities whose content kind is in the given list are removed from the list obtained from the
    // map, and the rest are returned for deletion. The method returns null when the asset has no
    // mapped content.
    List contentInfoList =  (List)_assetIdToContentInfoEntityListMap.getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
    
    List contentKindNotTopurgeList = new ArrayList();
    
    if ( contentInfoList != null )
    {
      Iterator contentInfoEntityitr = contentInfoList.iterator();
      while (contentInfoEntityitr.hasNext()) 
      {
        ContentInfoEntity contentInfoEntityObj = (ContentInfoEntity)contentInfoEntityitr.next();
        if(contentKindToDeleteList.contains(contentInfoEntityObj.getContentInfo().getContentKind())){
          contentKindNotTopurgeList.add(contentInfoEntityObj);
      }
      }
      // Removal happens after the loop because removing entries while iterating with this iterator
      // would break the iteration.
      contentInfoList.removeAll(contentKindNotTopurgeList);
    }
    
    ContentInfoEntity[] ret = null;
    if ( contentInfoList != null )
      ret = (ContentInfoEntity[])contentInfoList.toArray
        (new ContentInfoEntity[contentInfoList.size()]);
    
    log.trace("<<getAssetContentToDelete()");
    return ret;
  }


  /**
   * In this implementation the _assetIdToContentInfoEntityListMap is loaded with the
   * asset content data for the specified asset identifiers.
   */
  protected void assetsLoaded( TaskRequest request,
                               SecuritySession session )
                                 throws BaseTeamsException
  {
    log.trace( ">>assetsLoaded()");    
    List <AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
    
    // Load  content data for the assets
    AssetIdentifier[] assetIds = super.getNonNullAssetIds();
    // Storage attributes are loaded unless a content data request is set and says otherwise.
    boolean isLoadStorageAttributes = true;
    if(_contentDataRequest != null)
        isLoadStorageAttributes = _contentDataRequest.isLoadStorageAttributes();
    TeamsIdMap idToContentInfoEntityMap =
      ContentInfoEntityStorageManager.getInstance().retrieveContentInfoAssignedToEntities
                         (assetIds, isLoadStorageAttributes, request.getStorageContext());
    
    // Get the thumbnail and preview content from the asset and add the content info to the asset map.
    AssetEntity[] assets = super.getNonNullAssets();
    
    // Run task to load the rendition entities.
    LoadRenditionEntitiesTask task = new LoadRenditionEntitiesTask ( assets, true, true, false);
    // Renditions must be loaded before the loop, because the thumbnail and preview entities read
    // below come from this task.
    if ( !task.execute(request,session).isResultSuccessful() )
      throw new BaseTeamsException("ComponentMsg131134", "Unable to load rendition content");
    
    for ( int i = 0; i < assets.length; i++ )
    {
      List list = null;
      // The thumbnail and preview entities are appended to the same content list as the asset's
      // other content, so they are removed along with it. The preview step reuses any list already
      // fetched for the thumbnail.
      if ( assets[i].getThumbnailEntity() != null )
      {
    	list = (List) idToContentInfoEntityMap.getAssociatedObjectForTeamsId(assets[i].getEntityId() );
	    if ( list == null )
	      list = new ArrayList(2);
			  	
        list.add(assets[i].getThumbnailEntity());
      }
      
      if ( assets[i].getPreviewContentId() != null )
      {
        if ( list == null )
        {
     	  list = (List) idToContentInfoEntityMap.getAssociatedObjectForTeamsId(assets[i].getEntityId() );
 	      if ( list == null )
 		    list = new ArrayList(2);
        }
        list.add(assets[i].getPreviewEntity());
      }
      
      //Purge video clip
      if("VIDEO".equals(assets[i].getContentType()) && "WHOLE".equals(assets[i].getAsset().getContentSubType()))
      {
    	  Asset asset = assets[i].getAsset();
    	  
    	  //Get all associated clip assets to this entire Video Asset to be purged
    	  if (log.isDebugEnabled())
    	  {
    		  log.debug("Getting all video clips associated to the video asset to delete and purge from the system. Video Asset Id["+asset.getAssetId().asString() +"] and Name["+asset.getName()+"]");
    	  }
    	  //Search for the video clip assets of this video asset
    	  RunAssetSearchForClipsTask runAssetSearchForClipsTask = new RunAssetSearchForClipsTask(asset.getAssetId());
    	  TaskResult<SearchResultSummary> taskResult = runAssetSearchForClipsTask.executeTask(request, session);
          SearchResultSummary searchSummary = taskResult.getResultObject();
          
          //Has video clip assets associated
          if(searchSummary != null)
          {
        	  long hitCount = searchSummary.getHitCount();
        	  if(hitCount > 0)
        	  {
        		  if (log.isDebugEnabled())
              	  {
              		  log.debug("Search hit count is [" + hitCount + "].");
              	  }
        		  TeamsNumberIdentifier resultSetId = searchSummary.getId();
        		  if (log.isDebugEnabled())
              	  {
              		  log.debug("Search result set id is [" + resultSetId + "].");
              	  } 
        		  
        		  //Retrieve asset ids from that result set
        		  int resultSetStartPosition = 1; 
        		  // Result set positions run from 1; a hit count of 4 retrieves positions 1 to 4,
        		  // which is every hit.
        		  int resultSetEndPosition = (int)hitCount;
        		  RetrieveAssetIdsFromResultSetTask retrieveAssetIdsFromResultSetTask = 
        			  new RetrieveAssetIdsFromResultSetTask(resultSetId.getTeamsNumberId().intValue(), resultSetStartPosition, resultSetEndPosition);
        		  TaskResult <AssetIdentifier[]> assetIdsTaskResult = retrieveAssetIdsFromResultSetTask.executeTask(request, session);
        		  AssetIdentifier[] assetIdentifiers = assetIdsTaskResult.getResultObject();
        		 
        		  //Add all assets to be deleted
        		  if(assetIdentifiers != null){
        			  assetIdList.addAll(Arrays.asList(assetIdentifiers));
        		  }  
        	  }
          }
      }
    }
    // The content map is built here from the content loaded for the original ids, before any clip
    // assets are added.
    _assetIdToContentInfoEntityListMap = new AssetIdMap(idToContentInfoEntityMap.asMap());
    
    //Lock and delete the retrieved clip assets and add them to the assets to purge
    if((assetIdList!=null) && (!assetIdList.isEmpty()))
    {
    	//List of asset entities
    	List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();
    	// The working list starts with the original assets; clips are appended only after they
    	// have been locked and deleted successfully.
    	assetEntityList.addAll(Arrays.asList(assets));
    	
    	//Get all clip assets
    	log.debug("Loading clip assets...");
    	TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(assetIdList).executeTask(request, session);
		AssetEntity[] clipAssets = result.getResultObject();
		log.debug("Clip assets loaded.");
		
		if(clipAssets != null)
		{
			//Should not consider same video asset to delete
			HashSet<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>(Arrays.asList(assetIds));
		    
			//List of all clip assets to remove, delete and purge
			List<AssetEntity> clipAssetList = new ArrayList<AssetEntity>();
			
			for (AssetEntity clipAssetEntity : clipAssets) {
				if (clipAssetEntity != null && clipAssetEntity.getAsset() != null && !assetIdSet.contains(clipAssetEntity.getAsset().getAssetId())) {
					clipAssetList.add(clipAssetEntity);
				}
			}
			
			//Lock assets
			if(clipAssetList != null && !clipAssetList.isEmpty())
			{
				// Clips must be locked and then deleted here because processAsset rejects assets
				// that are unlocked or not deleted.
				LockAssetsTask lockAssetsTask = new LockAssetsTask(clipAssetList.toArray(new AssetEntity[0]));
				TaskResult <AssetIdentifier> lockAssetsResult = lockAssetsTask.execute( request, session );
				List<AssetIdentifier> successfulAssetIds = lockAssetsResult.getResultDetails().getSuccessfulObjects();
				
				//Delete assets
				if(successfulAssetIds != null && !successfulAssetIds.isEmpty())
				{
				    List<AssetEntity> lockedAssetEntities = new ArrayList<AssetEntity>(); 
				    
				    //Get locked asset entities
                    for (AssetEntity clipAssetEntity : clipAssetList) {
                        // Only clips whose lock succeeded go on to deletion, and only clips whose
                        // deletion succeeded are added to the purge set.
                        if ( clipAssetEntity != null  && successfulAssetIds.contains(clipAssetEntity.getAsset().getAssetId())) {
                            lockedAssetEntities.add(clipAssetEntity);   
                        }
                    }
                    
                    if(lockedAssetEntities != null && !lockedAssetEntities.isEmpty())
                    {
	                    DeleteAssetsTask deleteAssetsTask  = new DeleteAssetsTask(lockedAssetEntities.toArray(new AssetEntity[0]));
	                    TaskResult <AssetIdentifier> deleteAssetsResult= deleteAssetsTask.execute(request, session);
	                    successfulAssetIds = deleteAssetsResult.getResultDetails().getSuccessfulObjects();
	                    if(successfulAssetIds != null && !successfulAssetIds.isEmpty())
	                    {
                            for (AssetEntity assetEntity : lockedAssetEntities) {
                                if (assetEntity != null  && successfulAssetIds.contains(assetEntity.getAsset().getAssetId())) {
                                    assetEntityList.add(assetEntity); 
                                }
                            }
                            
                            //Reset asset ids and asset entities
                            super.setAssets(assetEntityList);
                            super.setAssetIdList(AssetEntityUtil.getIdsFromAssetEntityList(assetEntityList));
	                    }
                    }
				}
				
			}
		}
    }
    log.trace( "<<assetsLoaded()");    
  }

  
  /**
   * Purge an asset.
   */
  protected AssetResult processAsset( AssetEntity asset,
                                      TaskRequest request,
                                      SecuritySession session )
                                        throws BaseTeamsException
  {
    log.trace(">>processAsset()");

    // Validation throws on failure, so nothing is changed for an asset that is not locked by the
    // user or not deleted.
    validateUserCanPurgeAsset( asset, session );
   
    // Remember the users subscribed to the asset for the purge event
    saveSubscriptionDetails (asset.getAsset() ,request,session );
    
    purgeAsset(asset,session.getUserId(), request, session);          
    
    log.trace("<<processAsset()");
    // A failure is reported by an exception rather than a failed result, so reaching this line
    // means the asset was purged.
    return AssetResult.SUCCESSFUL_RESULT;
  } 
  
  public void setContentDataRequest( ContentDataRequest contentDataRequest )
  {
    _contentDataRequest = contentDataRequest;
  }
 
  /**
   * Override of super implementation to do nothing.
   */
  protected void saveAssets( AssetEntity[] assets, 
                             TaskRequest request,
                             SecuritySession session )
                               throws BaseTeamsException
  {
    log.trace("::saveAssets()");
  }

  public void setIgnoreContentDeletionErrors( boolean ignoreContentDeletionErrors )
  {
    _ignoreContentDeletionErrors = ignoreContentDeletionErrors;
  }
  
  /**
   * Populating Asset Id vs user subscribed to that assetEntity.
   */
  private void saveSubscriptionDetails(Asset asset, TaskRequest request,SecuritySession session) throws BaseTeamsException
  {
    // Finds the links of type USR-AST pointing at the asset; the source of each link is a
    // subscribed participant.
    LinkEntity[]  linkEntities  = LinkEntityStorageManager.getInstance().retrieveLinksToDestinations(new TeamsIdentifier[]{asset.getTeamsId()}, new TeamsIdentifier[]{new TeamsIdentifier("USR-AST")}, request.getStorageContext(), session);
    if(linkEntities != null && linkEntities.length > 0){
      StringBuilder sb = new StringBuilder("");
      for(LinkEntity entity : linkEntities){
       sb.append(entity.getLink().getLinkSourceId().asString()+",");
    }
      // Drops the trailing comma; for sources A and B the stored value is "A,B". The length check
      // above guarantees at least one character is present.
      sb.deleteCharAt(sb.length()-1);
      assetsSubscription.put(asset.getAssetId(), sb.toString());
     }
   }
}
