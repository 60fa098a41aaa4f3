/*
 * Decides which share access types may be offered for a collection, based on the export permission
 * of the assets it holds. It loads the collection if only its id was given, gets the collection's
 * asset ids, and reads the full map of access types. For a non-private collection with assets, it
 * loads those assets with the owner's session. If any asset lacks export permission, the map is
 * cut down to access type id 1. If none of the assets can be loaded, an empty map is returned. In
 * every other case the full access-type map is returned.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.CollectionType;
import com.weldero.collection.security.AccessType;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateCollectionAllowedSharedPermissionsTask extends TeamsTask<Map<TeamsNumberIdentifier, AccessType>> {

    private static final Log log = LogFactory.getLog(ValidateCollectionAllowedSharedPermissionsTask.class);

    /**
     * Used only when no entity was supplied; the loaded entity is then cached in
     * `_collectionEntity`.
     */
    private TeamsIdentifier _collectionId;
    private CollectionEntity _collectionEntity = null;

    public ValidateCollectionAllowedSharedPermissionsTask(TeamsIdentifier collectionId){
        _collectionId = collectionId;
    }

    public ValidateCollectionAllowedSharedPermissionsTask(CollectionEntity collectionEntity){
        _collectionEntity = collectionEntity;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // One of the two constructor arguments must be present.
        if(_collectionId == null && _collectionEntity == null){
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: collection object or collection id must be non null");
        }
    }

    @Override
    protected TaskResult<Map<TeamsNumberIdentifier, AccessType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. - ValidateAssetsWithInCollectionTask");

        List<AssetIdentifier> assetIds = null;
        if(_collectionEntity == null) {
            // A missing collection throws here, so no map is returned for it.
            _collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, CollectionHelper.LevelOfDetail.FULL.getPrompt(), session, request.getStorageContext());
            if (_collectionEntity == null)
                throw new BaseTeamsException("message.error.collection.unable-to-get-collections", "Collection not found");
        }

        // Asset ids are read with the caller's session.
        RetrieveAssetIdsFromCollectionTask retrieveAssetIdsFromCollectionTask = new RetrieveAssetIdsFromCollectionTask(_collectionEntity , 0, 0, new AssetDataLoadRequest(), new AssetFilterRequest(), null);
        assetIds = retrieveAssetIdsFromCollectionTask.executeTask(request, session).getResultObject();

        TaskResult<Map<TeamsNumberIdentifier, AccessType>> finalResult = new TaskResult<>();

        RetrieveAccessTypesTask accessTypeTask = new RetrieveAccessTypesTask();
        // The complete map of access types, returned unchanged unless a restriction applies below.
        Map<TeamsNumberIdentifier, AccessType> accessTypeMap = accessTypeTask.execute(request, session).getResultObject();
        // Stays null until a restriction applies; null at the end means no restriction.
        Map<TeamsNumberIdentifier, AccessType> allowedAccessTypes = null;

        SecuritySession ownerSecuritySession = session;
        Boolean localSession = false;

        if(assetIds != null && !assetIds.isEmpty()) {
            // An owner session is opened whenever the collection has assets and the caller is not
            // its owner, and it is logged out before returning.
            if(!_collectionEntity.getCollection().getOwnerUserId().equals(session.getUserId())) {
                ownerSecuritySession = createOwnerSession(_collectionEntity.getCollection().getOwnerUserId(), request, session);
                localSession = true;
            }

            // Private collections skip the asset check and keep the full map.
            if(_collectionEntity.getCollection().getCollectionType() != CollectionType.PRIVATE) {
                log.debug("Loading assets...");
                RetrieveAssetsTask task = new RetrieveAssetsTask(assetIds);
                TaskResult<AssetEntity[]> result  = task.execute(request, ownerSecuritySession);

                AssetEntity[] assetEntityList;
                assetEntityList = AssetEntityUtil.buildArrayWithoutNulls(result.getResultObject());
                log.debug("Assets loaded....");

                if (assetEntityList != null && assetEntityList.length != 0) {
                    // Any asset without export permission limits sharing to the access type with id 1
                    for (AssetEntity assetEntity : assetEntityList) {
                        // Stops at the first asset without export permission, so one such asset is
                        // enough to narrow the result.
                        if (!assetEntity.getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ExportPermission") && allowedAccessTypes == null) {
                            allowedAccessTypes = new HashMap<>();
                            // The restricted map holds one entry, whose value is whatever
                            // `accessTypeMap` holds under id 1.
                            allowedAccessTypes.put(new TeamsNumberIdentifier(1L), accessTypeMap.get(new TeamsNumberIdentifier(1L)));
                            break;
                        }
                    }
                } else {
                    // None of the collection's assets could be loaded under the owner session, so
                    // no access type is offered.
                    allowedAccessTypes = new HashMap<>();
                }
            }
        }

        // Example: a shared collection whose assets all have export permission keeps the full map,
        // as do private collections and collections with no assets.
        if(allowedAccessTypes == null)
            allowedAccessTypes = accessTypeMap;

        finalResult.setResultObject(allowedAccessTypes);

        // Closes only the owner session opened above.
        if(localSession) {
            logoutOwnerSession(request, ownerSecuritySession);
        }

        log.trace("<<<ExecuteTask. - ValidateAssetsWithInCollectionTask");
        return finalResult;
    }

    /**
     * Finds the collection owner's first enabled user with the caller's session and opens a local
     * session under that login. It throws if no user matches, or if every matching user is
     * disabled.
     */
    private SecuritySession createOwnerSession(UserIdentifier userId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        SecuritySession ownerSession = null;
        UserCriteria userCriteria = new UserCriteria();
        userCriteria.setUserId(userId);

        RetrieveUsersTask retrieveUsersTask = new RetrieveUsersTask(userCriteria);
        List<TeamsUser> userList = (List<TeamsUser>) retrieveUsersTask.execute(request, session).getResultObject();
        if (userList != null && userList.size() != 0) {
            String loginId = null;
            for(TeamsUser user: userList) {
                if(!user.isDisabled()) {
                    loginId = user.getLoginName();
                    break;
                }
            }
            if(loginId == null)
                throw new BaseTeamsException(ErrorCode.SECURITY.GEN, "No Enabled User Found");
            ownerSession = new CreateLocalSessionTask(loginId).execute(request, session).getResultObject();
        }
        else{
            throw new BaseTeamsException(ErrorCode.SECURITY.GEN, "No owner user found for this collection");
        }

        return ownerSession;
    }

    /**
     * Any BaseTeamsException from logout is only logged, so the computed access types are still
     * returned.
     */
    private void logoutOwnerSession(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        try {
            new LogoutTask(true, session.getUserId().toString() , null, Integer.valueOf(session.getId()), false).execute(request, session);
        }
        catch (BaseTeamsException e) {
            log.warn("An error occurred while logging out");
            LogUtils.logException(e, null, false);
        }
    }
}
