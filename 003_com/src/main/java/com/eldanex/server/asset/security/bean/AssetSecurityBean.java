/*
 * Exposes four asset security operations as a stateless, clustered EJB with local and remote
 * views. Each method wraps its arguments in a task object, runs it through the inherited
 * executeTask of TeamsSessionBean, and turns any unsuccessful TaskResult into a
 * BaseTeamsException. The two retrieval methods pass a request built by buildReadOnlyTaskRequest
 * and return the task's result object as an AssetIdMap. The assign and unassign methods use the
 * overload without that request and return nothing. The bean holds no state of its own beyond the
 * shared logger.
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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless EJB implementation of the Asset SecurityService.
 */
@Stateless
@Local(AssetSecurityServiceLocal.class)
@Remote(AssetSecurityService.class)
@Resources
( {
	// Class-level declarations with no injection target only bind these names (a data source, a
	// JMS connection factory and a destination) into the bean's component environment, mapped to
	// the given global names, for lookup by name at run time.
	@Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
	@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
	@Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events")
})
@Clustered
public class AssetSecurityBean extends TeamsSessionBean
{
	// Static, so one logger is shared by every pooled instance. The trace calls below are guarded
	// so they cost nothing when trace is off.
	private static final Log log = LogFactory.getLog( AssetSecurityBean.class );


	/**
	 * Default constructor.
	 */
	public AssetSecurityBean()
	{
	}

	/**
	 * @see com.eldanex.asset.security.interfaces.AssetSecurityService#retrieveSecurityPoliciesForAssets(AssetIdentifier[], SecuritySession)
	 */
	public AssetIdMap retrieveSecurityPoliciesForAssets( AssetIdentifier[] assetIds, SecuritySession session )
		throws BaseTeamsException
	{
		if( log.isTraceEnabled() )
		{
			log.trace( ">>retrieveSecurityPoliciesForAssets()" );
		}

		
		//call task to execute the call
		RetrieveSecurityPoliciesForAssetsTask task = new RetrieveSecurityPoliciesForAssetsTask( assetIds );
		// Only this retrieval turns on loading of policy administrators;
		// retrieveAssetAccessControlDescriptors leaves the task at its default.
		task.setLoadPolicyAdministrators( true );
		
		// The read-only request is the difference from the assign and unassign paths, which call
		// the two-argument executeTask instead.
		TaskResult result = super.executeTask( task, super.buildReadOnlyTaskRequest(), session );
		if( !result.isResultSuccessful() ) 
		{
			// The TaskResult's own failure details are not attached. Callers only ever see this
			// fixed message key and text, with no cause.
			throw new BaseTeamsException( "message.error.default", "Unable to retrieve security policies" );
		}

		if( log.isTraceEnabled() )
		{
			log.trace( "<<retrieveSecurityPoliciesForAssets()" );
		}

		// Unchecked cast: the task must leave an AssetIdMap (or null) as its result object, or
		// this throws ClassCastException.
		return (AssetIdMap)result.getResultObject();
	}

	/**
	 * @see com.eldanex.asset.security.interfaces.AssetSecurityService#assignSecurityPoliciesToAssets(AssetIdentifier[], TeamsNumberIdentifier[], boolean, SecuritySession)
	 */
	public void assignSecurityPoliciesToAssets( AssetIdentifier[] assetIds, TeamsNumberIdentifier[] policyIds,
												boolean replaceAllExistingPolicies, 
												SecuritySession session )
		throws BaseTeamsException
	{
        if( log.isTraceEnabled() )
		{
			log.trace( ">>assignSecurityPoliciesToAssets()" );
		}

		// call task to execute the call
		AssignSecurityPoliciesToAssetsTask task = new AssignSecurityPoliciesToAssetsTask( assetIds, policyIds, replaceAllExistingPolicies );

		// Unlike the retrievals, no read-only request is passed, so this goes through the default
		// request handling of executeTask.
		TaskResult result = super.executeTask( task, session );
		if( !result.isResultSuccessful() )
		{
			throw new BaseTeamsException( "message.error.default", "Unable to assign security policies" );
		}

		if( log.isTraceEnabled() )
		{
			log.trace( "<<assignSecurityPoliciesToAssets()" );
		}
	}

	/**
	 * @see com.eldanex.asset.security.interfaces.AssetSecurityService#unassignSecurityPoliciesFromAssets(AssetIdentifier[], TeamsNumberIdentifier[], SecuritySession)
	 */
	public void unassignSecurityPoliciesFromAssets( AssetIdentifier[] assetIds, TeamsNumberIdentifier[] policyIds, SecuritySession session )
		throws BaseTeamsException
	{
		if( log.isTraceEnabled() )
		{
			log.trace( ">>unassignSecurityPoliciesFromAssets()" );
		}

		// call task to execute the call
		UnassignSecurityPoliciesFromAssetsTask task = new UnassignSecurityPoliciesFromAssetsTask( assetIds, policyIds );

		TaskResult result = super.executeTask( task, session );
		if( !result.isResultSuccessful() )
		{
			throw new BaseTeamsException( "message.error.default", "Unable to unassign security policies" );
		}

		if( log.isTraceEnabled() )
		{
			log.trace( "<<unassignSecurityPoliciesFromAssets()" );
		}
	}

	/**
	 *
	 * @see com.eldanex.asset.security.interfaces.AssetSecurityService#retrieveAssetAccessControlDescriptors(AssetIdentifier[], SecuritySession)
	 */
	public AssetIdMap retrieveAssetAccessControlDescriptors( AssetIdentifier[] assetIds, SecuritySession session )
		throws BaseTeamsException
	{
		if( log.isTraceEnabled() )
		{
			log.trace( ">>retrieveAssetAccessControlDescriptors()" );
		}

		//call task to execute the call
		RetrieveAssetAccessControlDescriptorsTask task = new RetrieveAssetAccessControlDescriptorsTask( assetIds );

		TaskResult result = super.executeTask( task, super.buildReadOnlyTaskRequest(), session );
		if( !result.isResultSuccessful() )
		{
			throw new BaseTeamsException( "message.error.default", "Unable to retrieve access control descriptors" );
		}
		
		if( log.isTraceEnabled() )
		{
			log.trace( "<<retrieveAssetAccessControlDescriptors()" );
		}

		// The same unchecked cast as in retrieveSecurityPoliciesForAssets; the task must produce
		// an AssetIdMap.
		return (AssetIdMap)result.getResultObject();
	}
}
