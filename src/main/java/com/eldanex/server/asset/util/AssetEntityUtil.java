package com.eldanex.server.asset.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.ContainerType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class relating to AssetEntity objects.
 */
public final class AssetEntityUtil {

    /** Internal logger */
    static private final Log log = LogFactory.getLog(AssetEntityUtil.class);

    /**
     * Validates that the given assets have the given permission.
     * If all assets have the permission then processing continues normally.
     * If any of the assets does not have the permission then an exception will be thrown.
     * The ids of any failed assets will be recorded in the BaseTeamsException.
     * @param assets assets to validate
     * @param permissionName permission that is required
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public final static void validateAssetsHavePermission(final AssetEntity[] assets, final String permissionName)
            throws BaseTeamsException
    {
        log.trace(">>validateAssetsHavePermission()");
        boolean debug = log.isDebugEnabled();

        // To find out if any assets failed the permission check.
        ArrayList failedIds = null;

        if( debug ) {
            log.debug("Evaluating permission "+ permissionName);
        }

        // See if the all assets are granted the permission.
        for(int i = 0; i < assets.length; i++) {
            if( assets[i] != null ) {
                if( debug ) {
                    log.debug("Evaluating asset "+ assets[i].getEntityId());
                }

                // Every non-null asset is checked before anything is thrown, so the exception
                // lists all failing ids and not just the first. Null entries are skipped and never
                // count as failures.
                if( !assets[i].getAsset().getAccessControlDescriptor().hasPermission(permissionName) ) {
                    log.debug("Permission denied.");

                    if( failedIds == null ) {
                        failedIds = new ArrayList();
                    }
                    failedIds.add(assets[i].getAsset().getAssetId());
                }
                else {
                    if( debug ) {
                        log.debug("Permission granted.");
                    }
                }
            }
        }

        // If any of the assets failed then the get fails.
        if( failedIds != null ) {
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg131135",
                "One or more assets failed the permissions check for permission "+ permissionName);
            // failedIds holds only the ids from getAssetId(), so the toArray cast to
            // AssetIdentifier[] relies on that return type.
            bte.setIdsOfFailedUnits((AssetIdentifier[])failedIds.toArray(new AssetIdentifier[failedIds.size()]));
            // The error code depends only on the permission name, not on which assets failed;
            // names that are not recognised map to the custom-permission code.
            ErrorCode errorCode = getErrorCodeForMissingPermission(permissionName);
            bte.setErrorCode(errorCode);
            throw bte;
        }
        log.trace("<<validateAssetsHavePermission()");
    }

    /**
     * Builds an array of assets from an array of entities.
     * @param entities the array to get assets from
     * @return array of assets, one per entity.
     */
    public final static com.eldanex.asset.Asset[] getAssetsFromEntities(AssetEntity[] entities) {
        // A null input gives null rather than an empty array; null entries leave null slots at the
        // same index.
        if( entities == null ) {
            return null;
        }

        com.eldanex.asset.Asset[] assets = new com.eldanex.asset.Asset[entities.length];
        for( int i = 0; i < assets.length; i++ ) {
            // Avoid NullPointerException checking if entity is null
            if (entities[i] != null) {
            	assets[i] = entities[i].getAsset();
            }
        }
        return assets;
    }

    /**
     * Places all assets from given entity list into an asset list.<br>
     * <b>Note:</b> null entities will be returned as null in asset list.
     * @param entityList the entities to get Assets from.
     * @return list of Asset objects obtained from the entities.
     */
    public static List<Asset> buildAssetList(List<AssetEntity> entityList) {
        // Null entries stay in the list as null, so the result is position-aligned with
        // entityList.
        if( entityList == null ) {
            return null;
        }

        ArrayList<Asset> assetList = new ArrayList<Asset>(entityList.size());

        for(AssetEntity entity : entityList) {
            if( entity != null ) {
                assetList.add(entity.getAsset());
            }
            else {
                assetList.add(null);
            }
        }

        return assetList;
    }

    /**
     * Obtains the AssetIdentifiers of all AssetEntities in the given collection.
     * @param assetEntityCol Collection of AssetEntity objects whose AssetIdentifiers are needed.
     * @return the AssetIdentifiers of all AssetEntities in the given collection.
     */
    public final static AssetIdentifier[] getIdsFromAssetEntityCollection(Collection assetEntityCol) {
        // Nulls are not allowed here: a null collection or a null element throws. The result array
        // follows the collection's iteration order.
        AssetIdentifier[] ret = new AssetIdentifier[assetEntityCol.size()];
        int i = 0;
        for(Iterator entities = assetEntityCol.iterator(); entities.hasNext();) {
            ret[i++] = ((AssetEntity)entities.next()).getAsset().getAssetId();
        }
        return ret;
    }
    
    /**
     * Obtains the AssetIdentifiers of all AssetEntities in the given array.
     * @param entities Collection of AssetEntity objects whose AssetIdentifiers are needed.
     * @return the AssetIdentifiers of all AssetEntities in the given collection.<br>
     * <b>NOTE:</b> for null values in entity array, AssetIdentifier will be null in
     * return array.
     */
    public final static AssetIdentifier[] getIdsFromAssetEntityArray(AssetEntity[] entities) {
        // A null entity leaves its slot null, so the result stays index-aligned with the input
        // array.
        AssetIdentifier[] ret = new AssetIdentifier[entities.length];
        for( int i = 0; i < entities.length; i++ ) {
            if( entities[i] != null ) {
            	ret[i] = entities[i].getAsset().getAssetId();
            }
        }
        return ret;
    }
    /**
     * Obtains the Asset Ids for each AssetEntity in the given List.
     * @param assetList the AssetEntities whose Ids are required.
     * @return a List of AssetIdentifier objects, one for each AssetEntity.
     */
    public final static List<AssetIdentifier> getIdsFromAssetEntityList(List<AssetEntity> assetList) {
        // A null entity becomes a null id, so positions in idList match positions in assetList.
        ArrayList<AssetIdentifier> idList = new ArrayList<AssetIdentifier>(assetList.size());

        for(Iterator<AssetEntity> assets = assetList.iterator(); assets.hasNext();) {
            AssetEntity entity = assets.next();
            if( entity == null ) {
                idList.add(null);
            }
            else {
                idList.add(entity.getAsset().getAssetId());
            }
        }
        return idList;
    }
    
    /**
     * Builds array of AssetIdentifiers from array of Ids.
     * @param ids Ids to build AssetIdentifiers from.
     * @return AssetIdentifier per id string.
     */
    public final static AssetIdentifier[] getIdsFromStrings(String[] ids) {
        // Every string is wrapped as given; a null element still produces an AssetIdentifier.
        AssetIdentifier[] ret = new AssetIdentifier[ids.length];
        for( int i = 0; i < ret.length; i++ ) {
            ret[i] = new AssetIdentifier(ids[i]);
        }
        return ret;
    }

    /**
     * Builds a map from asset id to asset, for the given assets.
     * @param entities entities whose ids and assets need mapping.
     * @return the map.
     */
    public final static Map buildAssetIdToAssetMap(AssetEntity[] entities) {
        // A load factor of 1 with a capacity of entities.length sizes the map so it should not
        // rehash while filling. Entries must not be null, unlike the AssetIdMap builders. A
        // repeated asset id keeps only the last asset.
        HashMap map = new HashMap(entities.length, 1);
        for( int i = 0; i < entities.length; i++ ) {
            map.put(entities[i].getAsset().getAssetId(), entities[i].getAsset());
        }
        return map;
    }

    /**
     * Builds a map having keys that are asset ids and values that
     * are asset entities, using the given array of asset entities.
     * @param entities the entities to map ids and entities of.
     * @return map with keys that are the asset ids of the given asset entities, and values
     * that are the given asset entities.<br>
     * <b>NOTE:</b> null objects in the entities array will not be present in the map.
     */
    public final static AssetIdMap buildAssetIdToAssetEntityMap(AssetEntity[] entities) {
        AssetIdMap ret = new AssetIdMap(entities.length);
        for( int i = 0; i < entities.length; i++ ) {
            if( entities[i] != null ) {
                ret.putAssetIdAndAssociatedObject(entities[i].getAsset().getAssetId(), entities[i]);
            }
        }
        return ret;
    }

    /**
     * Builds a map having keys that are asset ids and values that
     * are asset entities, using the given arrays of asset entities.
     * @param array1 first array of entities to map ids and entities of.
     * @param array2 second array of entities to map ids and entities of.
     * @return map with keys that are the asset ids of the given asset entities, and values
     * that are the given asset entities.<br>
     * <b>NOTE:</b> null objects in the entities arrays will not be present in the map.
     */
    public final static AssetIdMap buildAssetIdToAssetEntityMapByCombiningArrays(
            AssetEntity[] array1, AssetEntity[] array2)
    {
        // The capacity is the sum of both lengths, so 3 and 4 entries give 7, while a null array
        // adds nothing. If both arrays are null the map is empty.
        int size = 0;

        if( array1 != null ) {
            size += array1.length;
        }

        if( array2 != null ) {
            size += array2.length;
        }

        // Create map and populate with the arrays.
        AssetIdMap ret = new AssetIdMap(size);

        if( array1 != null ) {
            for( int i = 0; i < array1.length; i++ ) {
                if( array1[i] != null ) {
                    ret.putAssetIdAndAssociatedObject(array1[i].getAsset().getAssetId(), array1[i]);
                }
            }
        }

        // array2 is put after array1, so when the same asset id appears in both arrays, the array2
        // entity is added last.
        if( array2 != null ) {
            for( int i = 0; i < array2.length; i++ ) {
                if( array2[i] != null ) {
                    ret.putAssetIdAndAssociatedObject(array2[i].getAsset().getAssetId(), array2[i]);
                }
            }
        }
        return ret;
    }

    /**
     * Checks if the given array is null-free, and if so, the same array is returned.<br>
     * Otherwise a new array is constructed, that does not contain null values.
     * <i>Note that in the latter case objects in the new array will be in the same order
     * as the original objects.</i>
     * @param assets the entities to check
     * @return null-free version of the given array.
     */
    public final static AssetEntity[] buildArrayWithoutNulls(AssetEntity[] assets) {
        // Do check to see if there are any null objects.
        boolean nullExists = false;

        for( int i = 0; i < assets.length; i++ ) {
            if( assets[i] == null ) {
                nullExists = true;
                break;
            }

            // Set container type name
            if (assets[i] instanceof ContainerEntity) {
                ContainerEntity c = (ContainerEntity)assets[i];
                // Container entities also get their container type name stamped on their asset
                // during this scan, so a caller receives the name whether or not the array is
                // copied. A null entry stops the scan early, which is why the copy loop below
                // stamps the names again.
                ContainerType containerType = c.getContainerTableEntity().getContainerType().getContainerType();
                ((ContainerEntity)assets[i]).getAsset().setContainerTypeName(containerType.getName());
            }
        }

        // With no nulls the caller's own array instance is returned, not a copy, so later writes
        // to the result also change the input array.
        if( !nullExists ) {
            // We are done, just return the given array.
            return assets;
        }

        // If we got here then the assets array holds at least one null value.
        // we will create and return a new array.
        ArrayList list = new ArrayList(assets.length);

        for( int i = 0; i < assets.length; i++ ) {
            // Set container type name
            if (assets[i] instanceof ContainerEntity) {
                ContainerEntity c = (ContainerEntity)assets[i];
                ContainerType containerType = c.getContainerTableEntity().getContainerType().getContainerType();
                ((ContainerEntity)assets[i]).getAsset().setContainerTypeName(containerType.getName());
            }

            if( assets[i] != null ) {
                list.add(assets[i]);
            }
        }

        // The copy keeps the original order and only drops the nulls; an input of {a, null, b}
        // comes back as {a, b}.
        return (AssetEntity[])list.toArray(new AssetEntity[list.size()]);
    }

    public final static boolean isAssetLockedByUser(AssetEntity asset, SecuritySession session) {
        // Both the lock flag and the lock owner have to match; a locked asset held by another user
        // gives false.
        return (
            asset.getAsset().isLocked() &&
            session.getUserId().equals(asset.getAsset().getAssetLockStateUserId())
        );
    }

    public final static boolean isAssetContentLockedByUser(AssetEntity asset, SecuritySession session) {
        // The content state is compared to "LOCKED" ignoring case. A null content state would
        // throw here rather than return false.
        return (
            asset.getAsset().getContentState().equalsIgnoreCase("LOCKED") &&
            session.getUserId().equals(asset.getAsset().getContentLockStateUserId())
        );
    }

    /**
     * Generates an asset id. This is a unique digest value if the USE_SHAGEN system setting
     * is enabled, otherwise the next value of the system sequence.
     * @param connection the connection used to read the sequence.
     * @return generated asset id.
     */
    public static AssetIdentifier generateAssetId(Connection connection)
            throws BaseTeamsException
    {
        AssetIdentifier id;

        // The IMPORT/SERVER/USE_SHAGEN system setting determines if the asset id is a hash value.
        // If that is not the case then the asset id is generated via the system sequence.
        // Note: ensure not to introduce any chance of collision of unique asset ids.
        boolean useShagen = "Y".equals(SystemSettingTaskHelper.getSystemSetting(
            "IMPORT", "SERVER", "USE_SHAGEN"));

        // Generate a unique digest string to use as this asset's id.
        if( useShagen ) {
            try {
                // Digest ids come from the digest library and need no database connection;
                // connection is used only on the sequence path.
                id = new AssetIdentifier(Digest.toString(Digest.generateUniqueDigest("SHA")));
            }
            // this really should not occur
            catch( TeamsDigestException e ) {
                throw new BaseTeamsException("message.error.asset.cannot-generate-asset-id",
                    "Unable to generate a unique digest: "+ e, e);
            }
        }
        else {
            // Generate a asset id using the system sequence.
            long seq = SequenceUtil.getNextValueInSequence("SYS_SEQ", connection);
            id = new AssetIdentifier(Long.toString(seq));
        }

        if( log.isDebugEnabled() ) {
            log.debug("Generated asset id "+ id.asString());
        }

        return id;
    }

    /**
     * Convert list of teams-id objects to list of strings
     *
     * @param teamsIdList List of teams-ids to convert to string
     * @return List of teams-ids represented as Strings
     */
    public static List<String> createStringIdsFromIdentifiers(List<AssetIdentifier> teamsIdList) {
        List<String> idList = new ArrayList<String>();
        // A null input gives an empty list, never null.
        if (teamsIdList != null) {
	        for(AssetIdentifier teamsId : teamsIdList) {
	            idList.add(teamsId.asString());
	        }
        }
        return idList;
    }

    /**
     *  Check whether the container is 'my' private container.
     *
     * @param assetId the id of the asset we want to check
     * @param session security session
     * @param context storage context
     * @return true if container is user's private container, false otherwise.
     * @throws BaseTeamsException if asset not found.
     */
    public static boolean isPrivateContainer(AssetIdentifier assetId, SecuritySession session, StorageContext context) throws BaseTeamsException {
        // An entity is treated as a private container when its tree id equals the session user's
        // id, ignoring case. A lookup result that is not a container always gives false.
        AssetEntity asset = AssetEntityStorageManager.getInstance().getAssetEntityById(assetId, context);
        if (asset instanceof ContainerEntity) {
            ContainerTableEntity containerTableEntity = ((ContainerEntity)asset).getContainerTableEntity();
            if (containerTableEntity.getTreeId().getTeamsId().equalsIgnoreCase(session.getUserId().asString())) {
                // Return true if it's user's private container.
                return true;
            }
        }
        return false;
    }


    /**
     *  Check whether the given id belongs to an asset rather than a container.
     *
     * @param assetId the id of the asset we want to check
     * @param context storage context
     * @return false if the entity is a container, true otherwise.
     * @throws BaseTeamsException if asset not found.
     */
    public static boolean isAsset(AssetIdentifier assetId, StorageContext context) throws BaseTeamsException {
        // Anything that is not a ContainerEntity counts as an asset, including whatever the lookup
        // returns when the id has no entity.
        AssetEntity asset = AssetEntityStorageManager.getInstance().getAssetEntityById(assetId, context);
        if (asset instanceof ContainerEntity) {
            return false;
        }
        return true;
    }

    /**
     * Method to convert a permission name to its corresponding error code.
     * @param permissionName - Permission that is used.
     * @return corresponding error code.
     */
    public static ErrorCode getErrorCodeForMissingPermission(String permissionName) {
        ErrorCode errorCode = null;
        // Compare the desired permission with each missing permission.
        if (permissionName.equals("text.securityPolicy.permission.AssetViewPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_VIEW_ASSET;
        } else if ( permissionName.equals("text.securityPolicy.permission.SummaryViewPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_SUMMARY_VIEW;
        } else if ( permissionName.equals("text.securityPolicy.permission.PreviewViewPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_PREVIEW_ASSET;
        } else if ( permissionName.equals("text.securityPolicy.permission.ExportPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_EXPORT_ASSET;
        } else if (permissionName.equals("text.securityPolicy.permission.SubscribePermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_SUBSCRIBE_ASSET;
        } else if (permissionName.equals("text.securityPolicy.permission.CommentsPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_COMMENT_ASSET;
        } else if (permissionName.equals("text.securityPolicy.permission.MetaDataEditPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_METADATA_EDIT;
        } else if (permissionName.equals("text.securityPolicy.permission.ContentEditPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_CONTENT_EDIT;
        } else if (permissionName.equals("text.securityPolicy.permission.MembershipEditPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_APPLY_SECURITY_POLICIES;
        } else if (permissionName.equals("text.securityPolicy.permission.DeleteAssetPermission")) {
            errorCode = ErrorCode.ASSET.PERM_DENIED_DELETE_ASSET;
        } else if (permissionName.equals("text.securityPolicy.permission.EditParentsPermission")){
             errorCode = ErrorCode.ASSET.PERM_DENIED_EDIT_PARENTS;
        } else {
            errorCode = ErrorCode.ASSET.PERM_DENIED_CUSTOM_PERMISSION;
        }
        return errorCode;
    }
}
