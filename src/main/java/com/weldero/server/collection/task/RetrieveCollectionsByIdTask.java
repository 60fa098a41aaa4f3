/*
 * Loads collections for a list of ids at a chosen level of detail and adds per-user data to each.
 * One bulk storage call fetches the collections, and one more fetches the ids of collections
 * promoted for the user. Each collection then gets one rating lookup, a thumbnail task when it has
 * a thumbnail id, and a subscription check. The result lists the collections in the order of the
 * requested ids; if storage returns nothing, the result object is never set.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.entity.CollectionUserRatingEntity;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to retrieve given user collection details
 *
 *
 */
public class RetrieveCollectionsByIdTask extends TeamsTask<List<Collection>> {
	private static final Log log = LogFactory.getLog(RetrieveCollectionsByIdTask.class);
	
	/*
	 * Collection ids
	 */
	private List<TeamsIdentifier> _collectionIds = null;
	
	
	/*
	 * Level of detail
	 * 
	 */
	private String _levelOfDetail = CollectionHelper.LevelOfDetail.SLIM.getPrompt();
	
	/**
	 * With this constructor _collectionIds stays null, so validateRequestAndParameters rejects the
	 * task unless the field is set some other way.
	 */
	public RetrieveCollectionsByIdTask() {
		
	}
	
	
	/**
	 * Arrays.asList produces a fixed-size, one-element list.
	 */
	public RetrieveCollectionsByIdTask(TeamsIdentifier collectionId) {
		this._collectionIds = Arrays.asList(collectionId);
	}
	
	/**
         * 
         * @param collectionIds
         * @param levelOfDetail ignored when blank
         */
        public RetrieveCollectionsByIdTask(List<TeamsIdentifier> collectionIds, String levelOfDetail) {
                // A blank level of detail keeps the SLIM default, whereas the single-id
                // two-argument constructor below assigns its value even when it is null or blank.
                this._collectionIds = collectionIds;
                
                if (StringUtils.isNotBlank(levelOfDetail))
          _levelOfDetail = levelOfDetail;
        }
	
	public RetrieveCollectionsByIdTask(TeamsIdentifier collectionId, String levelOfDetail) {
		this._collectionIds = Arrays.asList(collectionId);
		this._levelOfDetail = levelOfDetail;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)  throws BaseTeamsException{
		// Only null is rejected; an empty id list passes.
		super.assertParameterNotNull("CollectionIds", this._collectionIds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest)
	 */
	@Override
	protected TaskResult<List<Collection>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveUserCollectionByIdTask");
	    List<String> promotedCollIdsList = new ArrayList<String>();
		TaskResult<List<Collection>> result = new TaskResult<List<Collection>>();
		List<CollectionEntity> userCollectionEntity = CollectionStorageManager.getInstance().retrieveCollections(_collectionIds,_levelOfDetail,session,request.getStorageContext());
		List<Collection> collectionList = null;
		
		
		// For a null or empty storage result the method returns a TaskResult whose result object
		// is unset.
		if(userCollectionEntity != null && userCollectionEntity.size() > 0){
			collectionList = new ArrayList<Collection>(userCollectionEntity.size());
			Map<TeamsIdentifier, Collection> idToEntityMap = new HashMap<TeamsIdentifier, Collection>(userCollectionEntity.size());			
			// This identifier of the logged-in user is used only for the subscription check in the
			// loop.
			TeamsIdentifier sourceId = CollectionHelper.getUoidForCurrentLoggedInUser(request,session);
			
			List<String> collIds = new ArrayList<String>();
			for (CollectionEntity collEntity : userCollectionEntity) {
				collIds.add(collEntity.getCollection().getId().toString());
			}
			List<TeamsIdentifier> promotedCollIdsTeamsList = new ArrayList<TeamsIdentifier>();
            // Promoted ids are compared by their string form, so they are converted into
            // promotedCollIdsList for contains() below.
            promotedCollIdsTeamsList = CollectionStorageManager.getInstance().getCollectionsIdsPromotedforUser(session.getUserId(), 0, 0, null, request.getStorageContext(),session);
            if(promotedCollIdsTeamsList != null) {
                for (TeamsIdentifier collId : promotedCollIdsTeamsList) {
                    promotedCollIdsList.add(collId.toString());
                }
            }
            
            for (CollectionEntity entity : userCollectionEntity) {
				// Only the first collection's access control descriptor is used, and only when the
				// request had none: after it is set, later iterations see a non-null value and
				// skip this step.
				if(request.getAugmentedAssetPermissions() == null) {
					AccessControlDescriptor augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(entity.getCollection().getAccessControlDescriptor());
					request.setAugmentedAssetPermissions(augmentedAssetPermissions);
				}
				
				CollectionUserRatingEntity collUserRatingEntity;
				// This is one storage call per collection; without a rating record the
				// collection's rating is left unchanged.
				collUserRatingEntity = CollectionStorageManager.getInstance().retrieveCollectionUserRatingByUserId(entity.getCollection().getId(),session.getUserId(),request.getStorageContext());
				if(collUserRatingEntity != null){
					entity.getCollection().setUserRating(collUserRatingEntity.getCollectionUserRating().getRating());
				}
				boolean isPromoted = false;
				// The flag is always written, so a collection that is not promoted is explicitly
				// set to false.
				if (promotedCollIdsList.size() > 0 && promotedCollIdsList.contains(entity.getCollection().getId().toString())) {
					isPromoted = true;
				}
				entity.getCollection().setPromoted(isPromoted);
				
				// The already-loaded Collection is passed so the thumbnail task does not fetch it
				// again; thumbnail info is attached only when a non-blank URL comes back, with
				// "&collection_id=<id>" appended.
				if (entity.getCollection().getThumbnailOriginalId() != null){
					RetrieveCollectionThumbnailTask task = new RetrieveCollectionThumbnailTask(entity.getCollection());
					ContentInfo thumbnailContentInfo = task.executeTask(request, session).getResultObject();
					if (thumbnailContentInfo != null && StringUtils.isNotBlank(thumbnailContentInfo.getUrl())){
						String url = thumbnailContentInfo.getUrl();
						url = url + "&collection_id=" + entity.getCollection().getId().asString();					
						thumbnailContentInfo.setUrl(url);
						entity.getCollection().setThumbnailInfo(thumbnailContentInfo);
					}
				}

				//Check if collection is being subscribed by the user
				
				CheckSubscriptionStatusTask checkSubscriptionTask = new CheckSubscriptionStatusTask(sourceId,entity.getCollection().getId());
				Boolean isCollectionSubscribed = checkSubscriptionTask.execute(request,session).getResultObject();
				entity.getCollection().setSubscribed(isCollectionSubscribed);

                // Keying by TeamsIdentifier relies on its equals and hashCode matching the ids in
                // _collectionIds.
                idToEntityMap.put(entity.getCollection().getId(), entity.getCollection());
			}

			// Output follows the requested order, not storage order. For example, requesting [A,
			// B, C] when storage returns only B and A gives [A, B, null]; a duplicated id repeats
			// the same Collection object.
			for (TeamsIdentifier id : _collectionIds){
				collectionList.add(idToEntityMap.get(id));
			}
			
			result.setResultObject(collectionList);
		}
		
		return result;
	}
}
