package com.eldanex.server.asset.security.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyEntity;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the SecurityPolicies assigned to the assets
 * specified in the constructor, using one of the following 
 * ways to specify the assets:
 * <ul>
 * <li>pass an AssetIdentifier for the asset
 * <li>pass an array of AssetIdentifier objects
 * <li>pass an array of AssetEntity objects
 * </ul>
 * 
 * <p>The security policies are returned as a result object
 * on the TaskResult object returned when asset-task is executed.
 * 
 * @see AssetIdMap
 */
public final class RetrieveSecurityPoliciesForAssetsTask
    extends AssetTask
{

    
    //==========================================================
    // Static Fields
    //==========================================================
    private static final Log log = LogFactory.getLog(RetrieveSecurityPoliciesForAssetsTask.class);

    
    //==========================================================
    // Instance Fields
    //==========================================================
    private boolean _loadPolicyAdministrators = false;
    
    
    //==========================================================
    // Constructors
    //==========================================================
    public RetrieveSecurityPoliciesForAssetsTask(AssetIdentifier[] assetIds)
    {
        // The three constructors hand the assets to AssetTask. The identifiers that are actually
        // used come from loadAssetsAndSetAssetIds at run time.
        super(assetIds);
    }


    public RetrieveSecurityPoliciesForAssetsTask(final AssetIdentifier assetId)
    {
        super(assetId);
    }


    public RetrieveSecurityPoliciesForAssetsTask(AssetEntity[] assets)
    {
        super((assets));
    }

       
    //==========================================================
    // Public Methods
    //==========================================================  
    public void setLoadPolicyAdministrators(final boolean loadPolicyAdministrators)
    {
        // This only affects later runs of executeTask. When false, the administrators lookup is
        // skipped.
        _loadPolicyAdministrators = loadPolicyAdministrators;
    }
    
    //==========================================================
    // Protected Methods
    //==========================================================   
    protected TaskResult executeTask(final TaskRequest request,
                                     final SecuritySession session) 
        throws BaseTeamsException
    {
        
        if (log.isTraceEnabled()) log.trace(">>executeTask()");
        
        // #1 - Load asset to ensure it exists.
        super.loadAssetsAndSetAssetIds(request, true, session);
        log.debug("Assets loaded.");
        
        // #2 - Get the important data...
        AssetIdentifier[] assetIds = super.getAssetIds();
       
        // #3 - Retrieve the policy assignments.
        TeamsIdMap assetPolicyEntityMap =
            SecurityPolicyEntityStorageManager
            .getInstance()
            .retrieveAssignedPoliciesForEntities(assetIds,
                                                 session,
                                                 request.getStorageContext());

        // #4 - Build new asset id map to hold final results
        boolean debug = log.isDebugEnabled();
        // The map is sized from the assignment map, not from assetIds, because only assets that
        // have policies are added.
        AssetIdMap assetPolicyMap = new AssetIdMap(assetPolicyEntityMap.size());
       
        // #5 - Build a mapping of asset id to array of policies.
        List policyEntities;
        // Stays null until an asset with policies is reached. The array is rebuilt for each such
        // asset, so the map never shares one array between two assets.
        SecurityPolicy[] policies = null;
        for (int i = 0; i < assetIds.length; i++)
        {
            if (debug) log.debug("Processing asset " + assetIds[i]);
            policyEntities =
                (List) assetPolicyEntityMap.getAssociatedObjectForTeamsId(assetIds[i]);
            if (policyEntities == null)
            {
                // Assets with no assignment record get no entry in the result map, so readers of
                // the map will see null for them rather than an empty array.
                if (log.isInfoEnabled()) log.info("No policies exist for asset " +
                                 assetIds[i] +
                                 " - assuming policies have not yet been assigned to a new asset.");
            }
            else
            {
                policies = new SecurityPolicy[policyEntities.size()];
                for (int p = 0; p < policies.length; p++)
                {
                    // Each element of the list is expected to be a SecurityPolicyEntity. Any other
                    // type fails here with a ClassCastException.
                    policies[p] = ((SecurityPolicyEntity) policyEntities.get(p)).getSecurityPolicy();
                    if (debug) log.debug("Added policy " + policies[p]);
                }

                // The administrators are loaded into the same SecurityPolicy objects that go into
                // the result map, after all of this asset's policies have been gathered.
                if (_loadPolicyAdministrators)
                {
                    log.debug("Loading policy administrators...");
                    SecurityPolicyStorageManager
                        .getInstance()
                        .getSecurityPolicyAdministrators(policies, request.getStorageContext());
                }

                assetPolicyMap.putAssetIdAndAssociatedObject(assetIds[i], policies);
            }
        }
        
        // #6 - Construct task result.
        TaskResult result = new TaskResult();
        // Keys are asset identifiers and values are SecurityPolicy arrays, one array for each
        // asset that has at least one policy.
        result.setResultObject(assetPolicyMap);
        
        if (log.isTraceEnabled()) log.trace("<<executeTask()");
        
        return result;
    }


}
