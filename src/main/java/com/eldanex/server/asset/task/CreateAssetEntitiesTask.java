/*
 * Wraps each given asset in a storage entity, ContainerEntity for Container instances and
 * AssetEntity otherwise, and saves the whole list in one SaveNewAssetsTask run. That run's result
 * is returned with the created entities set as its result object, in input order.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CreateAssetEntitiesTask
    extends TeamsTask
{
    private static final Log log = LogFactory.getLog(CreateAssetEntitiesTask.class);
    private Asset[]            _assets;

    public CreateAssetEntitiesTask(Asset[] assets)
    {
        _assets = assets;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
                                     SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        // An empty input array still runs the save task, with an empty list.
        List<AssetEntity> entityList = new ArrayList(_assets.length);
        
        for (int i = 0; i < _assets.length; i++)
        {
            AssetEntity assetEntity;
            if (_assets[i] instanceof Container)
                assetEntity = new ContainerEntity((Container)_assets[i]);
            else
                assetEntity = new AssetEntity(_assets[i]);
            
            entityList.add(assetEntity);
        }
        
        TaskResult result = new SaveNewAssetsTask(entityList).execute(request, session);
        // Callers get the entities array as the result object, whatever the save task returned
        // there.
        result.setResultObject(entityList.toArray(new AssetEntity[entityList.size()]));
        
        log.trace("<<executeTask()");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
        throws BaseTeamsException
    {
        // Only a null array is rejected; its elements are not checked.
        super.assertParameterNotNull("assets", _assets);
    }

}
