/*
 * Static helpers for AssetEntity objects. They check that every asset in a batch holds a named
 * permission and turn any denials into one exception that carries the failed ids and a matching
 * error code. They convert entity arrays, lists and collections into Asset objects, identifiers or
 * id-keyed maps. They create new asset ids either from a digest or from a database sequence, and
 * they look entities up through AssetEntityStorageManager to tell containers from other assets and
 * to spot a container whose tree id matches the session user. The class keeps no per-call state;
 * the only shared value is the id-generation flag read once when the class loads.
 */
package com.eldanex.server.asset.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.storage.StorageContext;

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
 * Util class for AssetEntity objects
 * 
 */
public final class AssetEntityUtil
{
    // initialize logging
    private static final Log log = LogFactory.getLog(AssetEntityUtil.class);

    /**
     * Read once when the class is initialised, so later changes to the IMPORT/SERVER/USE_SHAGEN
     * preference do not affect generateAssetId. Only the exact string "Y" turns it on; any other
     * value, or a null result, selects the sequence branch.
     */
    private static boolean USE_SHAGEN_FOR_ASSET_ID = "Y".equals(Preferences.getPreference(
                                                       "IMPORT", "SERVER", "USE_SHAGEN"));

    /**
     * Confirm that all of the specified assets have the specified permission.
     * 
     * @param assets the assets to check
     * @param permissionName the permission name to check for
     * @throws BaseTeamsException if any of the assets does not have permission,
     *         the returned BaseTeamsException's IDsOfFailedUnits will be
     *         populated.
     */
    public static final void validateAssetsHavePermission(AssetEntity[] assets,
                                                          String permissionName)
                                                                          throws BaseTeamsException
    {
        log.trace(">>validateAssetsHavePermission()");
        boolean debug = log.isDebugEnabled();
        if (debug)
        {
            log.debug("Evaluating permission " + permissionName);
        }
        // Stays null until the first denial, so the all-granted case allocates nothing, and the
        // null test after the loop doubles as the "anything failed" flag.
        ArrayList failedIds = null;
        // Every asset is checked even after a denial, so the exception reports all failing ids in
        // one go; the assets array itself must not be null.
        for (int i = 0; i < assets.length; i++)
        {
            if (assets[i] == null)
            {
                continue; // null assets are ignored
            }
            if (debug)
            {
                log.debug("Evaluating asset " + assets[i].getEntityId());
            }
            // The decision rests only on the access control descriptor of the wrapped Asset.
            if (!assets[i].getAsset().getAccessControlDescriptor()
                          .hasPermission(permissionName))
            {
                log.debug(("Permission denied."));
                if (failedIds == null)
                {
                    failedIds = new ArrayList();
                }
                // The id is taken from the Asset rather than from getEntityId(), which is used
                // here only for logging.
                failedIds.add(assets[i].getAsset().getAssetId());
            }
            else
            {
                if (debug)
                {
                    log.debug("Permission granted.");
                }
            }
        }
        if (failedIds != null)
        {
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg131135",
                                                            "One or more assets failed the permissions check for permission " +
                                                                    permissionName);
            
            // Ids appear in the order the failing assets had in the input, with null slots
            // skipped.
            bte.setIdsOfFailedUnits((AssetIdentifier[]) (AssetIdentifier[]) failedIds.toArray(new AssetIdentifier[failedIds.size()]));
            // The permission name picks a specific code, e.g. a failed ExportPermission check
            // yields PERM_DENIED_EXPORT_ASSET, so callers can tell which permission was missing.
            ErrorCode errorCode = getErrorCodeForMissingPermission(permissionName);
            bte.setErrorCode(errorCode);
            throw bte;
        }
        // Reached only when no asset was denied, since any denial throws above.
        log.trace("<<validateAssetsHavePermission()");
    }// end validateAssetsHavePermission()
    
    

    /**
     * Returns an array of <code>Asset</code> objects from the specified
     * <code>AssetEntity</code> objects.
     * 
     * @param entities the <code>AssetEntity</code> objects to convert to
     *        <code>Asset</code> objects.
     * @return an array of <code>Asset</code> objects from the specified
     *         <code>AssetEntity</code> objects, or null if the specified
     *         array is null. This array will correspond
     *         with the passed in array - index 0 in the passed in array of
     *         entities will correspond with index 0 in the returned array of
     *         Assets, index 1 will correspond with index 1, etc.
     */
    public static final Asset[] getAssetsFromEntities(AssetEntity[] entities)
    {
        if (entities == null)
        {
            return null;
        }
        // else
        Asset assets[] = new Asset[entities.length];
        // A null entity leaves a null in the same slot, keeping indices aligned with the input.
        for (int i = 0; i < assets.length; i++)
        {
            if (entities[i] != null)
            {
                assets[i] = entities[i].getAsset();
            }
        }
        return assets;
    }



    /**
     * List form of getAssetsFromEntities: a null input gives null, and each null entity adds a
     * null so positions line up with entityList; the result is a new ArrayList sized to the input.
     */
    public static List<Asset> buildAssetList(List<AssetEntity> entityList)
    {
        if (entityList == null)
        {
            return null;
        }

        ArrayList<Asset> assetList = new ArrayList<Asset>(entityList.size());

        for (AssetEntity entity : entityList)
        {
            if (entity != null)
            {
                assetList.add(entity.getAsset());
            }
            else
            {
                assetList.add(null);
            }
        }

        return assetList;
    }



    /**
     * Fills the array in the collection's iteration order. Each element is cast and dereferenced
     * with no null check, so every element must be a non-null AssetEntity. An empty collection
     * gives a zero-length array.
     */
    public static final AssetIdentifier[] getIdsFromAssetEntityCollection(Collection assetEntityCol)
    {
        AssetIdentifier ret[] = new AssetIdentifier[assetEntityCol.size()];
        int i = 0;
        for (Iterator entities = assetEntityCol.iterator(); entities.hasNext();)
        {
            ret[i++] = ((AssetEntity) entities.next()).getAsset().getAssetId();
        }
        return ret;
    }



    /**
     * Index-aligned with the input: a null entity leaves a null id at the same position.
     */
    public static final AssetIdentifier[] getIdsFromAssetEntityArray(AssetEntity entities[])
    {
        AssetIdentifier ret[] = new AssetIdentifier[entities.length];
        for (int i = 0; i < entities.length; i++)
        {
            if (entities[i] != null)
            {
                ret[i] = entities[i].getAsset().getAssetId();
            }
        }
        return ret;
    }



    /**
     * Null entities produce null ids, so idList has exactly assetList's size and order.
     */
    public static final List<AssetIdentifier> getIdsFromAssetEntityList(List<AssetEntity> assetList)
    {
        ArrayList<AssetIdentifier> idList = new ArrayList<AssetIdentifier>(assetList.size());

        for (Iterator<AssetEntity> assets = assetList.iterator(); assets.hasNext();)
        {
            AssetEntity entity = assets.next();
            if (entity == null)
            {
                idList.add(null);
            }
            else
            {
                idList.add(entity.getAsset().getAssetId());
            }
        }
        return idList;
    }



    /**
     * Wraps each string in a new AssetIdentifier, keeping order; ids itself must not be null.
     */
    public static final AssetIdentifier[] getIdsFromStrings(String ids[])
    {
        AssetIdentifier ret[] = new AssetIdentifier[ids.length];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = new AssetIdentifier(ids[i]);
        }
        return ret;
    }

    /**
     * Maps each asset id to its Asset, not the entity. Capacity equals the array length with load
     * factor 1.0, so that many entries fit without a rehash. No null entries are allowed, and if
     * two entities share an id the later one replaces the earlier under HashMap semantics.
     */
    public static final Map buildAssetIdToAssetMap(AssetEntity entities[])
    {
        HashMap map = new HashMap(entities.length, 1.0f);
        for (int i = 0; i < entities.length; i++)
        {
            map.put(entities[i].getAsset().getAssetId(), entities[i].getAsset());
        }
        return map;
    }

    /**
     * Unlike buildAssetIdToAssetMap, the values are the entities themselves and null entries are
     * skipped; the map is presized to the array length.
     */
    public static final AssetIdMap buildAssetIdToAssetEntityMap(AssetEntity entities[])
    {
        AssetIdMap ret = new AssetIdMap(entities.length);
        for (int i = 0; i < entities.length; i++)
        {
            if (entities[i] != null)
            {
                ret.putAssetIdAndAssociatedObject(
                                    entities[i].getAsset().getAssetId(), entities[i]);
            }
        }
        return ret;
    }

    /**
     * Creates an AssetIdMap that is populated with the id/Object key values from
     * the two specified AssetEntity arrays. If null AssetEntity objects are
     * found they are ignored.
     * 
     * @param array1 the first AssetEntity array
     * @param array2 the second AssetEntity array
     * @return the AssetIdMap that is populated with the id/Object key values
     *         from the two specified AssetEntity arrays
     */
    public static final AssetIdMap buildAssetIdToAssetEntityMapByCombiningArrays(AssetEntity array1[],
                                                                                 AssetEntity array2[])
    {
        // The size counts null slots too, e.g. arrays of length 3 and 2 give 5 even if some slots
        // are null; either array may be null.
        int size = 0;
        if (array1 != null)
        {
            size += array1.length;
        }
        if (array2 != null)
        {
            size += array2.length;
        }
        AssetIdMap ret = new AssetIdMap(size);
        if (array1 != null)
        {
            for (int i = 0; i < array1.length; i++)
            {
                if (array1[i] != null)
                {
                    ret.putAssetIdAndAssociatedObject(
                                        array1[i].getAsset().getAssetId(), array1[i]);
                }
            }
        }
        if (array2 != null)
        {
            for (int i = 0; i < array2.length; i++)
            {
                if (array2[i] != null)
                {
                    ret.putAssetIdAndAssociatedObject(
                                        array2[i].getAsset().getAssetId(), array2[i]);
                }
            }
        }
        return ret;
    }

    /**
     * Returns an array with all of the nulls removed from the specified array.
     * 
     * @param assets the AssetEntity array from which to remove nulls
     * @return an array with all of the nulls removed from the specified array
     */
    public static final AssetEntity[] buildArrayWithoutNulls(AssetEntity assets[])
    {
        // This first pass only detects whether a null exists and stops at the first one found.
        boolean nullExists = false;
        for (int i = 0; i < assets.length; i++)
        {
            if (assets[i] == null)
            {
                nullExists = true;
                break;
            }
        }
        // With no nulls the very same array instance is returned, so caller and callee share it;
        // an empty array is also returned as is.
        if (!nullExists)
        {
            // don't incur the cost of creating a new array
            // if there aren't any null entries
            return assets;
        }

        // Presized to the full input length; the second pass copies non-null entries in their
        // original order, e.g. [a, null, b] becomes [a, b].
        ArrayList list = new ArrayList(assets.length);
        for (int i = 0; i < assets.length; i++)
        {
            if (assets[i] != null)
            {
                list.add(assets[i]);
            }
        }
        return (AssetEntity[]) (AssetEntity[]) list
                                                   .toArray(new AssetEntity[list.size()]);
    }// end buildArrayWithoutNulls()

    /**
     * Because of the &&, the state user id is compared only when the asset is locked, so an
     * unlocked asset is never reported as locked by anyone; asset and session must be non-null.
     */
    public static final boolean isAssetLockedByUser(AssetEntity asset,
                                                    SecuritySession session)
    {
        return (asset.getAsset().isLocked() && asset.getAsset().getAssetStateUserId()
                                                    .equals(session.getUserId()));
    }



	/**
	 * The id source follows USE_SHAGEN_FOR_ASSET_ID; the connection is used only in the sequence
	 * branch and is never touched in digest mode.
	 */
	public static AssetIdentifier generateAssetId(Connection connection) throws BaseTeamsException
	{
		AssetIdentifier id;
		
		if (USE_SHAGEN_FOR_ASSET_ID)
		{
			try
			{
				// Digest failures are wrapped in a BaseTeamsException with the original as cause,
				// so callers deal with one exception type.
				id = new AssetIdentifier(Digest.toString(Digest.generateUniqueDigest("SHA")));
			}
			catch (TeamsDigestException e)
			{
				throw new BaseTeamsException("message.error.asset.cannot-generate-asset-id", "Unable to generate a unique digest: " + e, e);
			}
		}
		else
		{
			// Takes the next SYS_SEQ value on the given connection and uses its decimal form as
			// the id, e.g. 1042 becomes "1042".
			long seq = SequenceUtil.getNextValueInSequence("SYS_SEQ", connection);
			id = new AssetIdentifier(Long.toString(seq));
		}
		if (log.isDebugEnabled()) log.debug("Generated asset id " + id.asString());

		return id;
	}


	/**
	 * A null input yields an empty list rather than null; order is kept, and each identifier must
	 * be non-null since asString() is called on it.
	 */
	public static List<String> createStringIdsFromIdentifiers(List<AssetIdentifier> teamsIdList)
	{
		List<String> idList = new ArrayList<String>();
		
		if (teamsIdList != null)
		{
		    for (AssetIdentifier teamsId : teamsIdList)
		    {
		        idList.add(teamsId.asString());
		    }
		}
		
		return idList;
	}

	
	/**
	 * Loads the entity by id and returns true only for a ContainerEntity whose tree id string
	 * equals the session user's id ignoring case, e.g. "ABC" matches "abc". A non-container, or a
	 * null lookup result, gives false because instanceof is false for null.
	 */
	public static boolean isPrivateContainer(AssetIdentifier assetId, SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		//check if user id matches the container name - private container
		AssetEntity asset = AssetEntityStorageManager.getInstance().getAssetEntityById(assetId, context);
		if(asset instanceof ContainerEntity)
		{
			ContainerTableEntity containerTableEntity = ((ContainerEntity)asset).getContainerTableEntity();
			if (containerTableEntity.getTreeId().getTeamsId().equalsIgnoreCase(session.getUserId().asString())) 
			{
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Returns false only for a ContainerEntity; anything else, including a null from the lookup,
	 * counts as an asset because instanceof is false for null.
	 */
	public static boolean isAsset(AssetIdentifier assetId, StorageContext context) throws BaseTeamsException
	{
		// anything that is not a container counts as an asset
		AssetEntity asset = AssetEntityStorageManager.getInstance().getAssetEntityById(assetId, context);
		if(asset instanceof ContainerEntity)
		{
			return false;
		}
		return true;
		
	}
	
	/**
	 * Compares the name against each known permission key in turn with exact, case-sensitive
	 * equals. Any other name, such as a custom permission, falls through to
	 * PERM_DENIED_CUSTOM_PERMISSION. permissionName must be non-null because equals is called on
	 * it.
	 */
	public static ErrorCode getErrorCodeForMissingPermission(String permissionName)
	{	
		ErrorCode errorCode = null;
		
		if(permissionName.equals("text.securityPolicy.permission.AssetViewPermission"))
		{
			  
			  errorCode = ErrorCode.ASSET.PERM_DENIED_VIEW_ASSET;
		}
		else if(permissionName.equals("text.securityPolicy.permission.SummaryViewPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_SUMMARY_VIEW;	     
		}
		else if(permissionName.equals("text.securityPolicy.permission.PreviewViewPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_PREVIEW_ASSET;			 
		}
		else if(permissionName.equals("text.securityPolicy.permission.ExportPermission"))
		{	       
			errorCode = ErrorCode.ASSET.PERM_DENIED_EXPORT_ASSET;
		}
		else if(permissionName.equals("text.securityPolicy.permission.SubscribePermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_SUBSCRIBE_ASSET;
		}
		else if(permissionName.equals("text.securityPolicy.permission.CommentsPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_COMMENT_ASSET;
		}
		else if(permissionName.equals("text.securityPolicy.permission.MetaDataEditPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_METADATA_EDIT;
		}
		else if(permissionName.equals("text.securityPolicy.permission.ContentEditPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_CONTENT_EDIT;
		}
		else if(permissionName.equals("text.securityPolicy.permission.MembershipEditPermission"))
		{
			// MembershipEditPermission maps to the apply-security-policies code.
			errorCode = ErrorCode.ASSET.PERM_DENIED_APPLY_SECURITY_POLICIES;
		}
		else if(permissionName.equals("text.securityPolicy.permission.DeleteAssetPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_DELETE_ASSET;
		}
		else if(permissionName.equals("text.securityPolicy.permission.EditParentsPermission"))
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_EDIT_PARENTS;
		}
		else
		{
			errorCode = ErrorCode.ASSET.PERM_DENIED_CUSTOM_PERMISSION;
		}
		return errorCode;
	}
}

// END AssetEntityUtil.java
