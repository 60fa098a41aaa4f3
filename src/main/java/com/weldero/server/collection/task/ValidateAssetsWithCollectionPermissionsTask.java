/*
 * Checks a list of asset ids against a collection and reports a per-asset error code for each one
 * that may not be added, without throwing for rejected assets. When the collection is shared with
 * share entries and the caller is not its owner, the assets are loaded through a local session
 * opened as the owner. Assets the owner cannot load are reported as lacking view permission. If
 * any share entry's access type grants download, assets without export permission are also
 * rejected. Any owner session created here is logged out before the result is returned.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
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
import com.eldanex.server.uoi.entity.UoiEntity;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.collection.CollectionType;
import com.weldero.collection.security.AccessType;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateAssetsWithCollectionPermissionsTask extends TeamsTask<CollectionOperationResult> {

    private static final Log log = LogFactory.getLog(ValidateAssetsWithCollectionPermissionsTask.class);

    /**
     * Set by the id constructor; used only when `_collection` is null.
     */
    private TeamsIdentifier _collectionId;
    /**
     * Set directly by the second constructor, or filled in from storage the first time the task
     * runs.
     */
    private Collection _collection = null;
    private List<AssetIdentifier> _assetIds;

    public ValidateAssetsWithCollectionPermissionsTask(TeamsIdentifier  collectionId, List<AssetIdentifier> assetIds){
        _collectionId = collectionId;
        _assetIds = assetIds;
    }

    public ValidateAssetsWithCollectionPermissionsTask(Collection collection, List<AssetIdentifier> assetIds){
        _collection = collection;
        _assetIds = assetIds;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // The asset list is mandatory, but an empty list passes and produces no asset errors.
        super.assertParameterNotNull("AssetIds", _assetIds);

        if(_collectionId == null && _collection == null){
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: collection object or collection id must be non null");
        }
    }

    @Override
    protected TaskResult<CollectionOperationResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. - ValidateAssetsCollectionTask");

        TaskResult<CollectionOperationResult> finalResult = new TaskResult<CollectionOperationResult>();
        CollectionOperationResult collectionResult = new CollectionOperationResult();

        // Loads the collection at FULL detail so its owner, type and share entries are available
        // below.
        if (_collection == null ) {
            CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, CollectionHelper.LevelOfDetail.FULL.getPrompt(), session, request.getStorageContext());
            // A missing collection is recorded as a collection-level error and ends the task
            // before any asset is checked.
            if(collectionEntity == null){
                collectionResult.appendCollectionError(_collectionId, CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
                finalResult.setResultObject(collectionResult);
                return finalResult;
            }
            _collection = collectionEntity.getCollection();
        }

        List<CollectionShareAccessInfo> collectionShareAccessInfoList = _collection.getCollectionShareAccessInfo();

        // Defaults that stay in force for private collections, for collections without share
        // entries, and when the caller owns the collection.
        SecuritySession ownerSecuritySession = session;
        Boolean isAllowedOnlyDownloadable = false;
        Boolean localSession = false;

        // Shared collections are checked with the owner's permissions
        if(_collection.getCollectionType() != CollectionType.PRIVATE && collectionShareAccessInfoList != null){
            if(!_collection.getOwnerUserId().equals(session.getUserId())) {
                ownerSecuritySession = createOwnerSession(_collection.getOwnerUserId(), request, session);
                localSession = true;
            }
            // Access types are read with the caller's session, not the owner session.
            isAllowedOnlyDownloadable = isCollectionAllowedOnlyDownloadableAssets(collectionShareAccessInfoList, request, session);
        }

        log.debug("Loading assets...");
        RetrieveAssetsTask task = new RetrieveAssetsTask(_assetIds);
        // Loads the assets with the owner's session for shared collections, so visibility follows
        // the owner rather than the caller.
        TaskResult<AssetEntity[]> result  = task.execute(request, ownerSecuritySession);

        AssetEntity[] assetEntityList;
        // Null entries are dropped, so assets that failed to load simply fall out of the array.
        assetEntityList = AssetEntityUtil.buildArrayWithoutNulls(result.getResultObject());

        if(assetEntityList != null && assetEntityList.length != 0){
            log.debug("Assets loaded....");
            List<AssetIdentifier> ownerAccessedAssetIds = new ArrayList<>();
            // The checks run in order and the first match wins, so each asset gets at most one
            // error; for example, a deleted container is reported only as CONTAINER_NOT_ALLOWED.
            for(AssetEntity assetEntity: assetEntityList) {
                // Every loaded id is recorded, including rejected ones, so that the
                // view-permission pass below skips them.
                ownerAccessedAssetIds.add(assetEntity.getAsset().getAssetId());
                if (UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(assetEntity.getDataType())) {
                    collectionResult.appendError((AssetIdentifier) assetEntity.getEntityId(), CollectionConstants.ERROR.CONTAINER_NOT_ALLOWED);
                } else if (assetEntity.getContentState().equals("DELETED")) {
                    collectionResult.appendError((AssetIdentifier) assetEntity.getEntityId(), CollectionConstants.ERROR.DELETED_ASSET);
                } else if (assetEntity.getAsset().getMetadataModelId().equalsId(new TeamsIdentifier("ELDANEX.MODEL.PARTICIPANT"))) {
                    collectionResult.appendError((AssetIdentifier) assetEntity.getEntityId(), CollectionConstants.ERROR.USER_NOT_ALLOWED);
                } else if (assetEntity.getAsset().getContentType().equalsIgnoreCase("SHORTCUT")) {
                    collectionResult.appendError((AssetIdentifier) assetEntity.getEntityId(), CollectionConstants.ERROR.PROPERTY_TEMPLATE_NOT_ALLOWED);
                } else if(isAllowedOnlyDownloadable && !assetEntity.getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ExportPermission")) {
                    collectionResult.appendError((AssetIdentifier) assetEntity.getEntityId(), CollectionConstants.ERROR.ASSET_NOT_ALLOWEED_NO_DOWNLOAD_PERMISSION);
                }
            }
            // Assets that could not be loaded are not visible to the owner
            if(_assetIds.size() != ownerAccessedAssetIds.size()) {
                List<AssetIdentifier> noViewAssets = new ArrayList<>();
                noViewAssets.addAll(_assetIds.stream().filter(assetId -> !ownerAccessedAssetIds.contains(assetId)).collect(Collectors.toList()));
                for(AssetIdentifier assetId: noViewAssets)
                    collectionResult.appendError(assetId, CollectionConstants.ERROR.ASSET_NOT_ALLOWEED_NO_VIEW_PERMISSION);
            }
        }
        else{
            // If nothing loaded, every requested id is reported as not viewable.
            for(AssetIdentifier id : this._assetIds)
                collectionResult.appendError(id, CollectionConstants.ERROR.ASSET_NOT_ALLOWEED_NO_VIEW_PERMISSION);
        }

        finalResult.setResultObject(collectionResult);

        // Logs out only a session this task created, never the caller's own session.
        if(localSession) {
            logoutOwnerSession(request, ownerSecuritySession);
        }

        log.trace("<<<ExecuteTask. - ValidateAssetsCollectionTask");
        return finalResult;
    }

    /**
     * Looks up the owner with the caller's session, takes the login name of the first enabled user
     * found, and opens a local session for it. It throws if no user matches, or if every matching
     * user is disabled.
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
        else {
            throw new BaseTeamsException(ErrorCode.SECURITY.GEN, "No Owner User Found for this collection");
        }

        return ownerSession;
    }

    /**
     * Logout failures are logged and swallowed, so a failed logout does not discard the validation
     * result already built.
     */
    private void logoutOwnerSession(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        try {
            // The session id is parsed with `Integer.valueOf`; a NumberFormatException from that
            // call is not a BaseTeamsException and is not caught here.
            new LogoutTask(true, session.getUserId().toString() , null, Integer.valueOf(session.getId()), false).execute(request, session);
        }
        catch (BaseTeamsException e) {
            log.warn("An error occurred while logging out");
            LogUtils.logException(e, null, false);
        }
    }

    /**
     * Returns true as soon as any share entry maps to an access type with download permission, and
     * false for an empty list.
     */
    private boolean isCollectionAllowedOnlyDownloadableAssets(List<CollectionShareAccessInfo> collectionShareAccessInfoList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        RetrieveAccessTypesTask accessTypeTask = new RetrieveAccessTypesTask();
        Map<TeamsNumberIdentifier, AccessType> accessTypeMap = accessTypeTask.execute(request, session).getResultObject();

        for(CollectionShareAccessInfo collectionShareAccessInfo : collectionShareAccessInfoList) {
            AccessType accessType = accessTypeMap.get(collectionShareAccessInfo.getAccessId());
            if(accessType.getDownloadPermission())
                return true;
        }

        return false;
    }
}
