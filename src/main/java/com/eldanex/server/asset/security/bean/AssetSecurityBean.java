/*
 * Exposes asset security operations as a stateless EJB with local and remote views: reading the
 * security policies and access control descriptors of assets, and assigning or unassigning
 * policies. Each public method wraps its arguments in a dedicated task and runs it through the
 * inherited executeTask. It then turns an unsuccessful TaskResult into a BaseTeamsException with
 * the generic message key and a method-specific text. The two read methods pass a request from
 * buildReadOnlyTaskRequest, while the two write methods call the overload without an explicit
 * request.
 */
package com.eldanex.server.asset.security.bean;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.asset.security.interfaces.AssetSecurityServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.task.AssignSecurityPoliciesToAssetsTask;
import com.eldanex.server.asset.security.task.RetrieveAssetAccessControlDescriptorsTask;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.asset.security.task.UnassignSecurityPoliciesFromAssetsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facilitates security related operations on an asset.
 * 
 */
@Stateless
@Local(AssetSecurityServiceLocal.class)
@Remote(AssetSecurityService.class)
@Resources({
    // Declares three environment references, a data source plus a JMS connection factory and
    // destination, each resolved by the container through the lookup name given beside it.
    @Resource(name="jdbc/teamsdb", type=DataSource.class,
        lookup="java:jboss/jdbc/teamsdb"),
    @Resource(name="jms/eldanex/XAConnectionFactory", 
        type=ConnectionFactory.class, 
        lookup="java:jboss/jms/JmsXA"),
    @Resource(name="jms/eldanex/EventDest",
        type=Destination.class, 
        lookup="java:global/jms/TEAMS/events")
})
public class AssetSecurityBean extends TeamsSessionBean {

    private static final Log log = LogFactory
        .getLog(AssetSecurityBean.class);

    public AssetIdMap retrieveSecurityPoliciesForAssets(final AssetIdentifier[] assetIds, final SecuritySession session)
        throws BaseTeamsException {
        
        log.trace(">>retrieveSecurityPoliciesForAssets()");
        final RetrieveSecurityPoliciesForAssetsTask task = new RetrieveSecurityPoliciesForAssetsTask(assetIds);
        // Only this read asks its task to also load policy administrators; the access control
        // descriptor read sets no such option.
        task.setLoadPolicyAdministrators(true);
        final TaskResult result = super.executeTask(task, 
            super.buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", 
                "Unable to retrieve security policies");
        }

        log.trace("<<retrieveSecurityPoliciesForAssets()");
        // The result object must be an AssetIdMap or the cast throws ClassCastException; a null
        // result object is returned as null.
        return (AssetIdMap) result.getResultObject();
    }

    public void assignSecurityPoliciesToAssets(
        final AssetIdentifier[] assetIds, final TeamsNumberIdentifier[] policyIds,
        final boolean replaceAllExistingPolicies, 
        final SecuritySession session)
        throws BaseTeamsException {
        
        log.trace(">>assignSecurityPoliciesToAssets()");
        
        // replaceAllExistingPolicies is handed to the task unchanged, and the task alone decides
        // how existing assignments are treated.
        final AssignSecurityPoliciesToAssetsTask task = 
            new AssignSecurityPoliciesToAssetsTask(assetIds, policyIds, replaceAllExistingPolicies);
        // No result object is read here; success is judged only by isResultSuccessful.
        final TaskResult result = super.executeTask(task, session);
        
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", 
                "Unable to assign security policies");
        }
        
        log.trace("<<assignSecurityPoliciesToAssets()");
    }

    public void unassignSecurityPoliciesFromAssets(
        final AssetIdentifier[] assetIds, final TeamsNumberIdentifier[] policyIds,
        final SecuritySession session)
        throws BaseTeamsException {
        
        log.trace(">>unassignSecurityPoliciesFromAssets()");
        
        // Both arrays go to the task without any check here, so null or empty arrays are left for
        // the task to handle.
        final UnassignSecurityPoliciesFromAssetsTask task = 
            new UnassignSecurityPoliciesFromAssetsTask(assetIds, policyIds);
        final TaskResult result = super.executeTask(task, session);
        
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", 
                "Unable to unassign security policies");
        }

        log.trace("<<unassignSecurityPoliciesFromAssets()");
    }

    public AssetIdMap retrieveAssetAccessControlDescriptors(final AssetIdentifier[] assetIds, final SecuritySession session)
        throws BaseTeamsException {
        
        log.trace(">>retrieveAssetAccessControlDescriptors()");        
        final RetrieveAssetAccessControlDescriptorsTask task = 
            new RetrieveAssetAccessControlDescriptorsTask(assetIds);
        // Builds its request the same way as retrieveSecurityPoliciesForAssets, so the two reads
        // share buildReadOnlyTaskRequest while the two writes do not use it.
        final TaskResult result = super.executeTask(task, 
            super.buildReadOnlyTaskRequest(), session);        
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", 
                "Unable to retrieve access control descriptors");
        }
        log.trace("<<retrieveAssetAccessControlDescriptors()");
        // As in the other methods, a failed result is turned into an exception; otherwise the
        // result object the task produced is cast and returned.
        return (AssetIdMap) result.getResultObject();
    }
}
