/*
 * Replaces the entries held by a UoiManagement with one entry per stored version of the assets
 * those entries name. executeTask turns each entry's id into an AssetIdentifier. It then asks the
 * asset storage manager for every version of those assets within the request's storage context.
 * getDeletedUoiInfos wraps each returned entity id in a new DeletedUoiInfo. The UoiManagement
 * given to the constructor is modified in place and also returned as the result object.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.DeletedUoiInfo;
import evsara.uoi.engine.UoiManagement;

/**
 * This task will retrieve all versions of the given assets and store them as DeletedUoiInfos in the UoiManagement object.
 */
public class RetrieveUoisVersionsTask extends TeamsTask<UoiManagement>
{
    private static final Log log = LogFactory.getLog(RetrieveUoisVersionsTask.class);
    /**
     * Serves as both input and output: its list is read at the start of executeTask and
     * overwritten at the end.
     */
    private UoiManagement _uoiManagement;

    /**
     * This task gets a list of asset ids and returns the ids of all their versions as DeletedUoiInfos in a UoiManagement object
     *
     * @param uoiManagement
     */
    public RetrieveUoisVersionsTask(UoiManagement uoiManagement)
    {
        _uoiManagement = uoiManagement;
    }

    /**
     * No parameter checks are made here.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
    {
    }

    @Override
    protected TaskResult<UoiManagement> executeTask(TaskRequest request, SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.debug(">>executeTask()");
        List assetIdentifierList = new ArrayList();
        DeletedUoiInfo[] deletedUoiInfos = this._uoiManagement.getUoiList();
        AssetIdentifier[] assetIdentifiers = null;
        TaskResult<UoiManagement> result = new TaskResult<UoiManagement>();
        DeletedUoiInfo[] newDeletedUoiInfos = null;

        // Each existing entry yields exactly one identifier. Example: two entries give two
        // identifiers, however many versions those assets have.
        for (int i = 0; i < deletedUoiInfos.length; i++)
        {            
            assetIdentifierList.add(new AssetIdentifier(deletedUoiInfos[i].getUoiId()));
        }

        assetIdentifiers = (AssetIdentifier[]) assetIdentifierList.toArray(new AssetIdentifier[assetIdentifierList.size()]);
        // toArray returns an array rather than null, so an empty input list still reaches the
        // storage manager as a zero-length array.
        if (assetIdentifiers != null)
        {
            AssetEntityStorageManager entityManager = AssetEntityStorageManager.getInstance();
            AssetEntity[] allAssetEntitiesAssets = entityManager.getAllVersionsForAssets(assetIdentifiers, request
                .getStorageContext(), securitySession);
            newDeletedUoiInfos = getDeletedUoiInfos(allAssetEntitiesAssets);
        }
        // The old entries are discarded. If the storage manager returns three entities for each of
        // two assets, the list becomes six entries.
        this._uoiManagement.setUoiList(newDeletedUoiInfos);
        result.setResultObject(_uoiManagement);
        return result;
    }

    /**
     * The output has the same length and order as the entity array. Only the id is set on each new
     * info.
     */
    private DeletedUoiInfo[] getDeletedUoiInfos(AssetEntity[] allAssetEntitiesAssets)
    {
        DeletedUoiInfo[] deletedUoiInfos = null;
        DeletedUoiInfo deletedUoiInfo = null;
        deletedUoiInfos = new DeletedUoiInfo[allAssetEntitiesAssets.length];

        for (int i = 0; i < deletedUoiInfos.length; i++)
        {
            deletedUoiInfo = new DeletedUoiInfo();
            deletedUoiInfo.setUoiId(allAssetEntitiesAssets[i].getId());
            deletedUoiInfos[i] = deletedUoiInfo;
        }
        return deletedUoiInfos;
    }

}
