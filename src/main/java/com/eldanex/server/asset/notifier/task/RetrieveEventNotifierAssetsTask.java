/*
 * Looks up the notifier mappings stored for a list of asset identifiers and returns them as plain
 * mapping objects. The validation hook requires a non-null id list. executeTask then asks the
 * storage manager for the matching entities in the request's storage context and unwraps each
 * entity into the result list.
 */
package com.eldanex.server.asset.notifier.task;

import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.notifier.entity.AssetEventNotifierStorageManager;
import com.eldanex.server.asset.notifier.entity.EventNotifierAssetsEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveEventNotifierAssetsTask extends TeamsTask<List<EventNotifierAssetMapping>>{
    
    private static final Log log = LogFactory.getLog(RetrieveEventNotifierAssetsTask.class);
    /**
     * Any subtype of TeamsIdentifier is accepted, and the list is passed to storage as is.
     */
    private List<? extends TeamsIdentifier> assetIds; 
    
    public RetrieveEventNotifierAssetsTask(List<? extends TeamsIdentifier> assetIds) {
        this.assetIds = assetIds;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>validateRequestAndParameters");
        this.assertParameterNotNull("assetIds", this.assetIds);
        log.debug("<<validateRequestAndParameters");
    }

    @Override
    protected TaskResult<List<EventNotifierAssetMapping>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>executeTask");
        List<EventNotifierAssetsEntity> assetChnlMappingEnt = AssetEventNotifierStorageManager.Instance.retrieveNotifierAssetsMappingsForAssetId(this.assetIds, 
                request.getStorageContext());
        
        // Gets one output element per entity, in the order storage returned them, with no
        // deduplication or filtering; an entity whose getNotifierAssetsMapping yields null adds a
        // null element.
        List<EventNotifierAssetMapping> assetChannelMapping = new ArrayList<EventNotifierAssetMapping>();
        for(EventNotifierAssetsEntity ent: assetChnlMappingEnt){
            EventNotifierAssetMapping  mapping = ent.getNotifierAssetsMapping();
            assetChannelMapping.add(mapping);
        }
        // If storage returns an empty entity list, for example when no given asset has mappings,
        // the result object is an empty list rather than null.
        final TaskResult<List<EventNotifierAssetMapping>> result = new TaskResult<List<EventNotifierAssetMapping>>();
        result.setResultObject(assetChannelMapping);
        log.debug("<<executeTask");
        return result;
    }

}
