/*
 * Finds containers tied to a property template through its exception records. Storage returns the
 * exception entries for the template, and the distinct ids on those entries become asset
 * identifiers. A RetrieveAssetsAndDataTask loads them with the caller's data load request, and
 * only loaded entities typed as containers are returned. Both constructor values must be non-null.
 * A null or empty exception list yields an empty container list without loading anything, and a
 * failed load throws.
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
import com.eldanex.server.container.entity.ContainerPropertyTemplateExcept;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveContainersByPropertyTemplateExceptIdTask extends TeamsTask<List<Container>>  {

    /**
     * The variable for logging
     */
    private static final Log log = LogFactory
            .getLog( RetrieveContainersByPropertyTemplateExceptIdTask.class  );
    
    
    /**
     * Template id whose exception entries are looked up; validation rejects null.
     */
    private AssetIdentifier templateId;
    
    /**
     * Handed unchanged to RetrieveAssetsAndDataTask for loading the found containers.
     */
    private AssetDataLoadRequest dataLoadRequest;
    
    
    public RetrieveContainersByPropertyTemplateExceptIdTask(  AssetIdentifier templateId, 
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
	    log.trace( ">>RetrieveContainersByPropertyTemplateExceptIdTask()" );
	     
	    List<Container> containerList = new ArrayList<Container>();
        StorageContext context = request.getStorageContext();
        
        ContainerStorageManager csm = ContainerStorageManager.getInstance();
        // A null result and an empty result are handled alike by the guard below, giving an empty
        // container list.
        List<ContainerPropertyTemplateExcept> exceptIdList = csm.getExceptIdsByPropertyTemplateId(this.templateId,context);
        if (exceptIdList != null && !exceptIdList.isEmpty()) {
            // collect the distinct container ids of the exceptions
            Set<AssetIdentifier> containerIds = new HashSet<AssetIdentifier>();
            for (ContainerPropertyTemplateExcept exceptId : exceptIdList) {
                // Each entry's id is copied through its string form. The HashSet drops repeats by
                // AssetIdentifier equality, so two entries with the same id cause a single load.
                // Set order is not storage order, so the returned list follows no particular
                // order.
                containerIds.add(new AssetIdentifier(exceptId.getId().asString()));
            }
            
           // The array is sized to the set, so it holds exactly the distinct ids.
           RetrieveAssetsAndDataTask retrieveTask = new RetrieveAssetsAndDataTask( containerIds.toArray(new AssetIdentifier[containerIds.size()]), dataLoadRequest);
           TaskResult<AssetEntity[]> result = retrieveTask.execute( request, session );
            
            // An unsuccessful load aborts with an exception instead of returning a partial list.
            if( !result.isResultSuccessful() ) {
                throw new BaseTeamsException("message.error.container.unable-to-get-containers",
                        "Unable to get containers");
            }
            
            AssetEntity entities[] = result.getResultObject();
            
            for (int i = 0; i < entities.length; i++) {
                // Null results and non-container data types are dropped, so the list may hold
                // fewer containers than there were distinct ids. The type comparison ignores case.
                if( entities[i] != null && 
                        UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase( entities[i].getDataType())) {
                    containerList.add((Container)entities[i].getAsset());
                }
            }
            
        }
        
		// The result always wraps a list, which may be empty but is never null.
		TaskResult<List<Container>> containerResult = new TaskResult<List<Container>>();
		containerResult.setResultObject(containerList);
		log.trace("<<RetrieveContainersByPropertyTemplateExceptIdTask()");
		return containerResult;
	}
	
}
