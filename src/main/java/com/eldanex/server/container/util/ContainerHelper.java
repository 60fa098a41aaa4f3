/*
 * Pre-checks run before content is assigned or imported into containers, plus a child-count
 * builder for a system container. Each check loads container assets through a retrieve task
 * executed with the caller's request and session. It throws BaseTeamsException at the first
 * container that fails a check: one that could not be loaded, one whose content state is
 * "DELETED", or, in validateContainers, one whose Container Type does not allow assets. The type
 * check gathers every type id it sees, fetches all those types in one ContainerStorageManager
 * call, and names the offending containers through getContainerNamesString.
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
 * Provides utility methods for container related calculations
 */
public final class ContainerHelper {
    // Logger
    private static final Log log = LogFactory.getLog(ContainerHelper.class);

    /**
     * Only static members are declared, so instances are never needed.
     */
    private ContainerHelper() {
    }

    /**
     * Throws exception if the container is marked as deleted
     *
     * @param request
     * @param containerId
     * @param session
     * @throws BaseTeamsException
     */
    public static void validateContainersNotDeleted(TaskRequest request, AssetIdentifier containerId,
                                                    SecuritySession session) throws BaseTeamsException {
        // Stays null when containerId is null, so a null id passes without any load.
        AssetEntity containerAsset = null;

        // Get the Container Asset from database
        if (containerId != null) {
            log.debug("Loading conatiners...");
            TaskResult<AssetEntity> result = new RetrieveAssetTask(containerId).execute(request, session);
            containerAsset = result.getResultObject();
            log.debug("Assets loaded....");
        }

        // The comparison with "DELETED" is exact and case-sensitive; a null state or any other
        // value passes.
        if (containerAsset != null && // Make sure the container asset
                containerAsset.getContentState() != null // content state
                && containerAsset.getContentState().equals("DELETED") // is
                // marked as
                // deleted
                ) {
            throw new BaseTeamsException("The container<" + containerAsset.getId() + "> is marked as deleted. "
                    + "Cannot assign/import the content into it",
                    "Cannot import/assign an asset into deleted container");
        }
    }

    /**
     * Validates a single container; see
     * {@link #validateContainers(TaskRequest, List, SecuritySession)}
     *
     * @param request
     * @param containerId
     * @param session
     * @throws BaseTeamsException
     */
    public static void validateContainer(TaskRequest request, AssetIdentifier containerId,
                                         SecuritySession session) throws BaseTeamsException {
        // Wrapping the single id in a list puts it through the batch path's missing, deleted and
        // type checks.
        List<AssetIdentifier> folderIdList = new ArrayList<AssetIdentifier>();
        folderIdList.add(containerId);
        validateContainers(request, folderIdList, session);
    }

    /**
     * Throws exception if a container cannot be loaded, is marked as deleted,
     * or is of a Container Type that does not allow assets
     *
     * @param request
     * @param containerIds
     * @param session
     * @throws BaseTeamsException
     */
    public static void validateContainers(TaskRequest request, List<AssetIdentifier> containerIds,
                                          SecuritySession session) throws BaseTeamsException {
        // Stays null when containerIds is null, and then the method returns without running any
        // check.
        AssetEntity[] containerAssets = null;
        // Maps each Container Type id to the names of the requested containers of that type,
        // feeding both the type lookup and the error text.
        Map<TeamsIdentifier, List<String>> containerTypeToAssetMap = new HashMap<TeamsIdentifier, List<String>>();

        // Get containers from database
        if (containerIds != null) {
            log.debug("Loading conatiners...");
            // The loop below reports a null result at index i using containerIds.get(i), pairing
            // results with request positions.
            TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(containerIds
                    .toArray(new AssetIdentifier[containerIds.size()])).execute(request, session);

            containerAssets = result.getResultObject();
            log.debug("Assets loaded....");
        }
        // An empty result skips the type lookup entirely.
        if (containerAssets != null && (containerAssets.length > 0)) {
            for (int i = 0; i < containerAssets.length; i++) {
                AssetEntity containerAsset = containerAssets[i];
                // A null entry means that container could not be loaded; the first one found stops
                // the whole validation.
                if (null == containerAsset) {
                    throw new BaseTeamsException("message.error.container.unable-to-get-containers",
                            "Unable to get the container[" + containerIds.get(i) + "]");
                }
                //If the container is deleted, then throw exception
                if (containerAsset.getContentState() != null // content state
                        && containerAsset.getContentState().equals("DELETED") // is
                        // marked as
                        // deleted
                        ) {

                    // Containers are checked in request order, so later entries are never examined
                    // once one is found deleted.
                    throw new BaseTeamsException("The container<" + containerAsset.getId() + "> is marked as deleted. "
                            + "Cannot assign/import the content into it",
                            "Cannot import/assign an asset into deleted container...");

                }
                // Add the containers by their type, for the later use
                if (containerAsset instanceof ContainerEntity) {

                    // Only ContainerEntity results are grouped, so other asset entities get no
                    // type check.
                    TeamsIdentifier containerTypeId = ((ContainerEntity) containerAsset).getContainerTableEntity()
                            .getContainerTypeId();

                    // Get-or-create: e.g. containers A and B of type T1 end up as the entry T1 ->
                    // [A, B].
                    List<String> containerNames = containerTypeToAssetMap.get(containerTypeId);
                    if (containerNames == null) {
                        containerNames = new ArrayList<String>();
                    }
                    containerNames.add(((ContainerEntity) containerAsset).getName());
                    // The put is required for a newly created list; for an existing list it just
                    // re-stores the same object.
                    containerTypeToAssetMap.put(containerTypeId, containerNames);
                }
            }

            // Get the Container Types and their configurations
            List<ContainerTypeEntity> containerTypeEntities = ContainerStorageManager.getInstance()
                    .getContainerTypesByIds(new ArrayList<TeamsIdentifier>(containerTypeToAssetMap.keySet()),
                            request.getStorageContext());

            // A null list of types skips the asset-permission check.
            if (containerTypeEntities != null) {
                for (ContainerTypeEntity containerTypeEntity : containerTypeEntities) {
                    // Throw exception if the Container Type does NOT support
                    // Assets
                    if (!containerTypeEntity.getContainerType().isAssets()) {
                        // Every requested container sharing the rejected type is named, e.g. "A,B"
                        // for the entry above.
                        String containerNamesString = getContainerNamesString(
                                containerTypeToAssetMap.get(containerTypeEntity.getId()));
                        // Throws at the first type whose configuration does not allow assets; any
                        // remaining types are not checked.
                        throw new BaseTeamsException("message.error.container.not-allow-to-assign-content",
                                "The container" + "[" + containerNamesString + "] of the Container Type["
                                        + containerTypeEntity.getContainerType().getName()
                                        + "] is not allowed to hava assets");
                    }
                }

            }
        }

    }

    /**
     * @param containerNames
     * @return the names joined by commas
     */
    private static String getContainerNamesString(List<String> containerNames) {
        StringBuffer containerNamesBuffer = new StringBuffer();

        if (containerNames != null) {
            for (String containerName : containerNames) {
                containerNamesBuffer.append(containerName + ',');
            }
            // Drops the trailing comma the loop leaves, e.g. "A,B," becomes "A,B"; each map entry
            // is created with at least one name added, so the buffer is never empty here.
            containerNamesBuffer.deleteCharAt(containerNamesBuffer.length() - 1);
        }
        // A null list yields an empty string.
        return containerNamesBuffer.toString();
    }

    /**
     * Gets the child container counts for system container.
     *
     * @param id
     * @param request
     * @param session
     * @return
     */
    public static ContainerChildCounts getSystemContainerChildCount(AssetIdentifier id, TaskRequest request,
                                                                    SecuritySession session) throws BaseTeamsException {

        // Returned as a new object each call and filled only with counts of child containers.
        ContainerChildCounts containerChildCounts = new ContainerChildCounts();

        ContainerConstants.ChildFilter childFilter;
        // System administrators count with ChildFilter.NONE; other sessions pass
        // ChildFilter.PERMISSION_ASSETCOUNT to the task.
        if (session.isSystemAdministrator()) {

            childFilter = ContainerConstants.ChildFilter.NONE;
        } else {

            childFilter = ContainerConstants.ChildFilter.PERMISSION_ASSETCOUNT;
        }

        // Only ContainerConstants.ChildType.CONTAINERS children are counted.
        GetChildCountTask task = new GetChildCountTask(true, id, ContainerConstants.ChildType.CONTAINERS, childFilter);
        Long containerCount = task.execute(request, session).getResultObject();

        // Set Asset counts
        containerChildCounts.setAssetCount(0L);
        // The asset count is fixed at 0 above, so the total equals the container count, e.g. 5
        // child containers give a total of 5.
        containerChildCounts.setContainerCount(containerCount);
        containerChildCounts.setTotalChildCount(containerCount);

        return containerChildCounts;
    }
}
