/*
 * Finds the containers whose default property template is the given template. Storage yields their
 * ids as strings, and a RetrieveAssetsAndDataTask loads those assets with the caller's data load
 * request. Only loaded entities typed as containers are kept. Both constructor values must be
 * non-null, as checked before execution. When storage returns no ids, an empty list is returned
 * without loading anything.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveContainersByDefaultPropertyTemplateIdTask extends TeamsTask<List<Container>>  {

    /**
     * The variable for logging
     */
    private static final Log log = LogFactory
            .getLog( RetrieveContainersByDefaultPropertyTemplateIdTask.class );
    
    
    /**
     * Template id passed to the storage lookup; validation rejects null.
     */
    private AssetIdentifier templateId;
    
    /**
     * Passed unchanged to RetrieveAssetsAndDataTask when the found containers are loaded;
     * validation rejects null.
     */
    private AssetDataLoadRequest dataLoadRequest;
    
    
    public RetrieveContainersByDefaultPropertyTemplateIdTask(  AssetIdentifier templateId, 
    		AssetDataLoadRequest datalLoadRequest) {
        this.templateId = templateId;
        this.dataLoadRequest = datalLoadRequest;
    }
    
    
    @Override
    protected void validateRequestAndParameters( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException {
        super.assertParameterNotNull( "template id ", this.templateId );
        super.assertParameterNotNull( "data load request ", this.dataLoadRequest );
    }
    
    
	@Override
	protected TaskResult<List<Container>> executeTask( TaskRequest request,
			SecuritySession session ) throws BaseTeamsException {
	    log.trace( ">>RetrieveContainersByDefaultPropertyTemplateIdTask()" );
	     
	    List<Container> containerList = new ArrayList<Container>();
        StorageContext context = request.getStorageContext();
        
        ContainerStorageManager csm = ContainerStorageManager.getInstance();
        // A null list and an empty list both mean no matches; the guard below treats them alike,
        // and the result is then an empty list.
        List<String> containerIdList = csm.getContainerIdsByDefaultPropertyTemplateId(this.templateId,context);
        if (containerIdList != null && !containerIdList.isEmpty()) {
        	// we found some containers, lets retrieve them.
        	AssetIdentifier[] containerIds = new AssetIdentifier[containerIdList.size()];
        	int i = 0;
        	for (String containerId : containerIdList) {
        		// Ids keep the order storage returned them in, and any duplicates are not removed
        		// here.
        		containerIds[i++] = new AssetIdentifier(containerId);
        	}
        	
        	RetrieveAssetsAndDataTask retrieveTask = new RetrieveAssetsAndDataTask( containerIds, dataLoadRequest);
            // Runs as a nested task with this task's own request and session.
            TaskResult<AssetEntity[]> result = retrieveTask.execute( request, session );
            if( !result.isResultSuccessful() ) {
                // Any unsuccessful nested result aborts the whole lookup instead of returning a
                // partial list.
                throw new BaseTeamsException("message.error.container.unable-to-get-containers",
                        "Unable to get containers");
            }
            
            AssetEntity entities[] = result.getResultObject();
            for (i = 0; i < entities.length; i++) {
                // Null slots and entities of other data types are skipped, so the list can be
                // shorter than the id array; for example, 3 ids with one null entity give 2
                // containers. The type check ignores case.
                if( entities[i] != null && 
                        UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase( entities[i].getDataType())) {
                    containerList.add((Container)entities[i].getAsset());
                }
            }
        }

		TaskResult<List<Container>> containerResult = new TaskResult<List<Container>>();
		containerResult.setResultObject(containerList);
		log.trace("<<RetrieveContainersByDefaultPropertyTemplateIdTask()");
		return containerResult;
	}

}
