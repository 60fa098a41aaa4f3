/*
 * Loads the assets that a given import job produced, with their data filled in as a load request
 * asks. The job id string is the only argument to a named query run through
 * AssetEntityStorageManager. Any hits are passed to RetrieveAssetsAndDataTask. If that task
 * reports failure, a BaseTeamsException carrying the failed object ids is thrown. When the query
 * yields no assets, the result object is null rather than an empty list.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to retrieve assets imported by an import job.
 * 
 */
public class RetrieveAssetsFromImportJobTask extends
        TeamsTask<List<AssetEntity>>
{
    private static final Log log = LogFactory
            .getLog(RetrieveAssetsFromImportJobTask.class);

    /** Id of the import job */
    private TeamsNumberIdentifier _jobId;
    
    /** Asset data load request */
    private AssetDataLoadRequest _dataLoadRequest;

    /**
     * Creates a new task that will retrieve the assets imported by the
     * indicated import job.
     * @param jobId The id of the import job.
     * @param dataLoadRequest The data load request.
     */
    public RetrieveAssetsFromImportJobTask(TeamsNumberIdentifier jobId, AssetDataLoadRequest dataLoadRequest)
    {
        _jobId = jobId;
        _dataLoadRequest = dataLoadRequest;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    /** {@inheritDoc} */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("jobId", _jobId);
        // The load request is required because it is passed unchanged to RetrieveAssetsAndDataTask
        // whenever the query finds assets.
        super.assertParameterNotNull("dataLoadRequest", _dataLoadRequest);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    /** {@inheritDoc} */
    protected TaskResult<List<AssetEntity>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if (log.isDebugEnabled())
            log.debug("Loading assets for import job " + _jobId);
        
        // The named query takes positional string arguments; the job id is its only one.
        String[] args = { _jobId.asString() };

        // Execute query
        AssetEntity[] assets = AssetEntityStorageManager.getInstance()
                .retrieveAssetsByExecutingNamedQuery(
                        "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FOR_IMPORT_JOB_QUERY",
                        args, request.getStorageContext(), session);

        // Stays null when nothing matches, so callers must handle a null list as well as a filled
        // one.
        List<AssetEntity> assetList = null;
        // A null array and a zero-length array both skip data loading and leave the list null.
        if (assets != null && assets.length > 0)
        {
            log.debug("Found assets - retrieving data...");
            
            // Retrieve the assets with data
            TaskResult dataResult = 
                new RetrieveAssetsAndDataTask(assets, _dataLoadRequest).execute(request, session);
            
            // Enforce the result
            if (!dataResult.isResultSuccessful())
            {
                // A single failed asset aborts the whole retrieval; no partially loaded assets are
                // returned.
                log.warn("One or more assets could not have data loaded.");
                
                BaseTeamsException bte = new BaseTeamsException("messsage.error.asset.cant-load-asset", "Unable to load asset data");
                // The failed object collection from the nested result's details is attached, so
                // callers can tell which assets could not be loaded.
                bte.setFailedUnitIdCol(dataResult.getResultDetails().getFailedObjects());
                
                throw bte;
            }
            
            // Convert to list
            assetList = Arrays.asList((AssetEntity[]) dataResult.getResultObject());
        }

        TaskResult<List<AssetEntity>> result = new TaskResult<List<AssetEntity>>();
        // When assets were found, this list comes from Arrays.asList over the array returned by
        // the data task. It is fixed-size, so add or remove on it throws
        // UnsupportedOperationException.
        result.setResultObject(assetList);

        log.trace("<<executeTask()");
        
        return result;
    }

}
