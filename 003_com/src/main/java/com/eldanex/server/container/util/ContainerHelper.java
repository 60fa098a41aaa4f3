/*
 * Provides static validation and counting helpers that container tasks run before they assign
 * content or when they report children. The validators load the target container assets through
 * RetrieveAssetTask or RetrieveAssetsTask, reject any asset whose content state is "DELETED", and,
 * for the batch form, group container names by container type so that one storage lookup can check
 * whether each type allows assets. Failures are reported by throwing BaseTeamsException, and
 * nothing is returned. The child-count helper runs GetChildCountTask with a permission filter that
 * depends on whether the session belongs to a system administrator.
 */
package com.eldanex.server.container.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildCounts;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.task.GetChildCountTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class used for domain objects (Container/ContainerType)
 *
 */
public final class ContainerHelper {
    /**
     * A logger instance used for logging
     */
    private final static Log log = LogFactory.getLog(ContainerHelper.class);

    /**
     * Do not allow to instantiate the class
     */
    private ContainerHelper() {

    }

    /**
     * Validates container assets are not deleted.
     *
     * @param request
     * @param containerId
     * @param session
     * @throws BaseTeamsException
     */
    public static void validateContainersNotDeleted(TaskRequest request, AssetIdentifier containerId, SecuritySession session)
            throws BaseTeamsException
    {

        AssetEntity containerAsset = null;

        // loading conatiner objects from ids
        if (containerId != null)
        {
            log.debug("Loading conatiners...");
            TaskResult<AssetEntity> result = new RetrieveAssetTask(containerId).execute(request, session);
            containerAsset = result.getResultObject();
            log.debug("Assets loaded....");
        }

        // validating container
        if (containerAsset != null && containerAsset.getContentState() != null && containerAsset.getContentState().equals("DELETED"))
        {
            throw new BaseTeamsException("The container<" + containerAsset.getId() + "> is marked as deleted. Cannot assign/import the content into it",
                    "Cannot import/assign an asset into deleted container");
        }

    }

    /**
     * Validates container assets are not deleted and allowed to assign the contents into it.
     *
     * @param request
     * @param containerIds
     * @param session
     * @throws BaseTeamsException
     */
    public static void validateContainers(TaskRequest request, List<AssetIdentifier> containerIds, SecuritySession session)
            throws BaseTeamsException {

        // Maps each container type id to the names of the requested containers of that type; for
        // example, A and B of type T1 plus C of type T2 give {T1:[A,B], T2:[C]}.
        AssetEntity[] containerAssets = null;
        Map<TeamsIdentifier, List<String>> containerTypeToAssetMap = new HashMap<TeamsIdentifier, List<String>>();
        // loading conatiner objects from ids
        if (containerIds != null)
        {
            log.debug("Loading conatiners...");
            // Loads all requested containers in one task call instead of one retrieval per id.
            TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(containerIds.toArray(new AssetIdentifier[containerIds.size()])).execute(request,
                    session);
            containerAssets = result.getResultObject();
            log.debug("Assets loaded....");
        }

        // validating container
        if (containerAssets != null && containerAssets.length > 0)
        {
            for (AssetEntity containerAsset : containerAssets)
            {
                // The loop stops at the first deleted container, so later containers are neither
                // checked nor grouped.
                if (containerAsset.getContentState() != null && containerAsset.getContentState().equals("DELETED"))
                {
                    throw new BaseTeamsException("The container<" + containerAsset.getId() + "> is marked as deleted. Cannot assign/import the content into it",
                            "Cannot import/assign an asset into deleted container...");
                }
                // Only ContainerEntity results carry a container type; other loaded assets pass
                // the deleted check but are left out of the type check.
                if (containerAsset instanceof ContainerEntity)
                {
                    TeamsIdentifier containerTypeId = ((ContainerEntity) containerAsset).getContainerTableEntity().getContainerTypeId();
                    List<String> containerNames = containerTypeToAssetMap.get(containerTypeId);
                    if (containerNames == null)
                    {
                        containerNames = new ArrayList<String>();
                    }
                    containerNames.add(((ContainerEntity) containerAsset).getName());
                    containerTypeToAssetMap.put(containerTypeId, containerNames);
                }
            }

            // Check container types of the containers are allow to assign assets
            List<ContainerTypeEntity> containerTypeEntities =
                    ContainerStorageManager.getInstance().getContainerTypesByIds(new ArrayList<TeamsIdentifier>(containerTypeToAssetMap.keySet()),
                            request.getStorageContext());
            if (containerTypeEntities != null)
            {
                for (ContainerTypeEntity containerTypeEntity : containerTypeEntities)
                {
                    if (!containerTypeEntity.getContainerType().isAssets())
                    {
                        // The type id is used as the map key to recover the offending containers'
                        // names for the message; with T1 disallowing assets in the earlier
                        // example, the message names "A,B".
                        String containerNamesString =
                                ContainerHelper.getContainerNamesString(containerTypeToAssetMap.get(containerTypeEntity.getId()));
                        throw new BaseTeamsException("message.error.container.not-allow-to-assign-content", "The container[" + containerNamesString
                                + "] of the Container Type[" + containerTypeEntity.getContainerType().getName() + "] is not allowed to hava assets");
                    }
                }
            }
        }

    }

    /**
     * Joins the names with commas; for example, [A, B] builds "A,B," and then drops the final
     * comma to give "A,B", while null gives an empty string.
     */
    private static String getContainerNamesString(List<String> containerNames)
    {
        StringBuffer containerNamesBuffer = new StringBuffer();
        if (containerNames != null)
        {
            for (String containerName : containerNames)
            {
                containerNamesBuffer.append(containerName + ',');
            }
            // delete last comma character
            containerNamesBuffer.deleteCharAt(containerNamesBuffer.length() - 1);
        }
        return containerNamesBuffer.toString();
    }

    /**
     * Get System Container Child Count Task
     *
     * @param id
     * @param request
     * @param session
     * @return ContainerChildCounts
     * @throws BaseTeamsException
     */
    public static ContainerChildCounts getSystemContainerChildCount(AssetIdentifier id, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {

        ContainerChildCounts containerChildCounts = new ContainerChildCounts();

        ContainerConstants.ChildFilter childFilter; // setting child filter
        // System administrators count every child container, while other sessions count through
        // the PERMISSION_ASSETCOUNT filter.
        if (session.isSystemAdministrator())
        {
            childFilter = ContainerConstants.ChildFilter.NONE;
        }
        else
        {
            childFilter = ContainerConstants.ChildFilter.PERMISSION_ASSETCOUNT;
        }

        // Only container children are requested, which is why the asset count is fixed at zero
        // below.
        GetChildCountTask task = new GetChildCountTask(true, id, ContainerConstants.ChildType.CONTAINERS, childFilter);
        Long containerCount = (Long) task.execute(request, session).getResultObject();

        containerChildCounts.setAssetCount(0L);
        containerChildCounts.setContainerCount(containerCount);
        // Because assets are not counted, the total child count equals the container count.
        containerChildCounts.setTotalChildCount(containerCount);
        return containerChildCounts;
    }

}
