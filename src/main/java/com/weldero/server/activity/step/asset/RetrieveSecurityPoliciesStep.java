package com.weldero.server.activity.step.asset;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This step activity is to retrieve security policies given the assets id's and
 * returns the security policies object (as AssetIdMap) into job context.
 * 
 */
public class RetrieveSecurityPoliciesStep extends AbstractBaseStep {

    private static final Log log = LogFactory
            .getLog(RetrieveSecurityPoliciesStep.class);

    /**
     * input property. Job context variable name to set the asset id's
     */
    private static final String ASSET_IDS = "assetIds";

    /**
     * output property. Job context name to store the AssetIdMap of
     * SecurityPolicy, which contain all the security policies for the given
     * assets.
     */
    private static final String ASSET_IDS_SECURITY_POLICIES_MAP = "assetIdToSecurityPolicy";

    /**
     * Declares the asset id input and the output variable that receives the map from asset id to
     * security policies. Both are marked required.
     */
    protected void initializeProperties(
            Set<ActionProperty> actionProperties) {
        // input assetIds context variable
        actionProperties
                .add(new ActionProperty(
                        ASSET_IDS,
                        "The job context variable that stores the IDs of the assets whose security policies are retrieved.",
                        "Assets", true,
                        PropertyDataType.STRING, "{assetIds}",
                        PropertyType.INPUT));
        // output properties variable for storing the map of assetId to security
        // policies
        actionProperties
                .add(new ActionProperty(
                        ASSET_IDS_SECURITY_POLICIES_MAP,
                        "The job context variable to store the map of assetId to security policies",
                        "Security policy details", true,
                        PropertyDataType.STRING,
                        "{" + ASSET_IDS_SECURITY_POLICIES_MAP + "}",
                        PropertyType.OUTPUT));
    }

    /**
     * Resolves asset ids from the job context, fails if the value is absent, then delegates
     * retrieval and storage of the policies.
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData,
            JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep RetrieveSecurityPoliciesStep");
        // get the assets ids context variable
        String assetIdStr = getBeanProperties().get(ASSET_IDS);
        Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
        // A missing id value fails the step before any task runs.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(
                    ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
        }
        // get the assets ids from context variable if set
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
        // The ids are logged one per line, and only when debug is enabled, so large lists cost
        // nothing otherwise.
        if (log.isDebugEnabled()) {
            log.debug("Updating security policies for assets with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }
        // retrieve the security policy for the assets in context
        retrieveSecurityPoliciesForAssets(assetIdList, jobContext,
                securitySession);
        log.trace("<<executeBaseStep RetrieveSecurityPoliciesStep");
        return StepStatus.COMPLETED;
    }

    /**
     * Retrieves the security policies for the specified set of assets and
     * stores them in the job context.
     * 
     * @param assetIdList
     *            the list of assets whose security policies are retrieved.
     * @param jobContext
     *            the {@link JobContext} to store the result.
     * @param session
     *            the security session
     * @throws BaseTeamsException
     *             if any error
     */
    protected void retrieveSecurityPoliciesForAssets(
            List<AssetIdentifier> assetIdList, JobContext jobContext,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveSecurityPoliciesForAssets");
        // create and execute the task
        AssetIdentifier[] assetIds = new AssetIdentifier[assetIdList.size()];
        // The array is pre-sized to the list size, so toArray fills it in place instead of
        // allocating a new one.
        assetIds = assetIdList.toArray(assetIds);
        RetrieveSecurityPoliciesForAssetsTask task = new RetrieveSecurityPoliciesForAssetsTask(
                assetIds);
        // The task's default task request is used with no bulk error action set here, unlike the
        // retrieve and undelete steps.
        TaskResult<AssetIdMap<SecurityPolicy[]>> result = task.execute(
                getTaskRequest(), session);
        // set the result
        AssetIdMap<SecurityPolicy[]> assetIdMap = result.getResultObject();
        // The output variable name is read directly from the bean properties with no fallback,
        // unlike RetrieveAssetsStep, which defaults to "{assets}".
        setDataToContext(
                getBeanProperties().get(ASSET_IDS_SECURITY_POLICIES_MAP),
                assetIdMap, jobContext);
        log.trace("<<retrieveSecurityPoliciesForAssets");
    }

}
