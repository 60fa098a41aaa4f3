/*
 * Creates one comment-model asset with the session user as creator and assigns it one fixed policy
 * through the new-asset assignment task. The task takes no parameters, so validation does nothing.
 * A failed create or a failed assignment throws a BaseTeamsException; on success the new asset's
 * id is returned.
 */
package com.eldanex.server.workflow.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.task.CreateAssetEntitiesTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Create a thread asset and assign the default comment asset security policy.
 * The id of the created thread asset is returned as the result object.
 *
 */
public class CreateThreadTask extends TeamsTask<AssetIdentifier> {

    private static final Log log = LogFactory.getLog(CreateThreadTask.class);

    /**
     * Built once and shared by every execution, so every thread gets this same single policy id.
     */
    private static final TeamsNumberIdentifier DEFAULT_COMMENT_ASSET_SECURITY_POLICY_ID = new TeamsNumberIdentifier(new Long(1));

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
            throws BaseTeamsException {
        // no parameters
    }

    @Override
    protected TaskResult<AssetIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

         // Create the thread asset
        Asset threadAsset = new Asset();
        threadAsset.setCreatorId(session.getUserId());
        threadAsset.setMetadataModelId(MetadataConstants.COMMENT_MODEL_ID);
        // Unlike the project asset in CreateProjectTask, no asset state or name is set here.
        threadAsset.setContentType("NONE");
        
        if (log.isDebugEnabled()) {
            log.debug("Saving thread asset " + threadAsset);
        }

        CreateAssetEntitiesTask createTask = new CreateAssetEntitiesTask(
            new Asset[] {threadAsset});

        TaskResult createResult = createTask.execute(request, session);
        // Stops before any policy work if the asset could not be created.
        if (!createResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.create-thread-failed", "Unable to create thread");
        }

        // One asset was submitted, so element 0 of the result array is the thread entity.
        AssetEntity threadEntity = ((AssetEntity[])createResult.getResultObject())[0];
        if (log.isDebugEnabled()) {
            log.debug("Created thread " + threadEntity.getEntityId());
        }

        // Assign the default comment asset security policy
        ArrayList<SecurityPolicy> policyList = new ArrayList<SecurityPolicy>();
        SecurityPolicy policy = new SecurityPolicy(
            DEFAULT_COMMENT_ASSET_SECURITY_POLICY_ID);
        policyList.add(policy);

        // The policy is set on the entity's asset, so the entity handed to the assignment task
        // carries it.
        threadEntity.getAsset().setSecurityPolicyList(policyList);

        ArrayList<AssetEntity> entityList = new ArrayList<AssetEntity>(1);
        entityList.add(threadEntity);


        if (!(new AssignSecurityPolicesToNewAssetsTask(entityList)).execute(request, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.unable-to-assign-project-security-policies", "Unable to assign security polices to the project");
        }

        log.trace("<<executeTask()");

        // Return the thread asset id
        TaskResult<AssetIdentifier> result = new TaskResult<AssetIdentifier>();
        // Reads the id from the Asset instance given to CreateAssetEntitiesTask, not from
        // threadEntity, so the result is whatever id that instance holds after creation.
        result.setResultObject(threadAsset.getAssetId());
        return result;
    }
}
