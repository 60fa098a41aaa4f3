/*
 * Stateless session bean that exposes asset-administration operations to local and remote clients
 * by delegating each call to a task object. Each method builds a task from its arguments, runs it
 * through the inherited executeTask, and casts the task's result object to its own return type.
 * The read methods pass a read-only request and throw a BaseTeamsException carrying a message key
 * when the task as a whole reports failure. The transient-asset methods pass no request and return
 * the result object as given. undeleteAllAssets runs its task directly with a bulk request that
 * keeps going past per-asset errors. The bean keeps no per-call state; its only field is the
 * shared static logger.
 */
package com.eldanex.server.asset.admin.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUndeleteCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.admin.interfaces.AssetAdminService;
import com.eldanex.asset.admin.interfaces.AssetAdminServiceLocal;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.admin.task.CreateTransientAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveAssetsCheckedOutByUserTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsCountTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsIdsTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedPagedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveLockedAssetsCountTask;
import com.eldanex.server.asset.admin.task.RetrievePagedLockedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveTransientAssetsTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.UndeleteAssetsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.List;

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

@Stateless
@Local(AssetAdminServiceLocal.class)
@Remote(AssetAdminService.class)
@Resources(value ={
		@Resource(type=javax.sql.DataSource.class ,name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb")
	  , @Resource(type=javax.jms.ConnectionFactory.class , name="jms/eldanex/XAConnectionFactory" , mappedName="java:/JmsXA")
	  , @Resource(type=javax.jms.Destination.class ,name="jms/eldanex/EventDest" ,  mappedName="TEAMS/events")
})
@Clustered
public class AssetAdminBean  extends TeamsSessionBean
{

	// Every method here logs a trace line with ">>" on entry and "<<" on exit, so the two can be
	// matched in the log.
	private static final Log LOGGER = LogFactory.getLog(AssetAdminBean.class);
	// The EJB container creates stateless bean instances through this public no-argument
	// constructor.
	public AssetAdminBean()
	{
		super();
	}
	
	// Turns each deleted AssetEntity returned by the task into its Asset. The result keeps the
	// order the task gave.
	public Asset[] retrieveDeletedAssets(SecuritySession session) throws BaseTeamsException
	{
		LOGGER.trace(">>retrieveDeletedAssets()");
		RetrieveDeletedAssetsTask lockTask = new RetrieveDeletedAssetsTask();
		
		// A read-only request is enough here because this call only reads.
		TaskResult result = super.executeTask(lockTask, super.buildReadOnlyTaskRequest(), session);
		
		// This check is for the task as a whole; the exception carries a message key for lookup
		// and a fallback text.
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131113",
					"Unable to retrieve deleted assets");
		} 

		AssetEntity[] assetEntities = (AssetEntity[]) result.getResultObject() ;
		Asset[] assets;
		// A null entity array becomes an empty array, so a successful call never returns null; for
		// example, 3 entities give 3 Assets in the same order.
		if(assetEntities == null)
			assets = new Asset[0];
		else
		{
			assets = new Asset[assetEntities.length];
			for(int i=0;i<assets.length;i++)
			{
				assets[i] = assetEntities[i].getAsset();
			}
		}
		LOGGER.trace("<<retrieveDeletedAssets()");
		return assets;
	}

	// Works the same way as retrieveDeletedAssets but with a no-argument task, so the only caller
	// context the task gets is the session passed to executeTask.
	public Asset[] retrieveAssetsCheckedOutByUser(SecuritySession userSession) throws BaseTeamsException
	{
		LOGGER.trace(">>retrieveAssetsCheckedOutByUser()");
		RetrieveAssetsCheckedOutByUserTask coTask = new RetrieveAssetsCheckedOutByUserTask();
		
		TaskResult result = super.executeTask(coTask, super.buildReadOnlyTaskRequest(), userSession);
		
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131112",
					"Unable to retrieve checked out assets");
		} 

		AssetEntity[] assetEntities = (AssetEntity[]) result.getResultObject() ;
		Asset[] assets;
		if(assetEntities == null)
			assets = new Asset[0];
		else
		{
			assets = new Asset[assetEntities.length];
			for(int i=0;i<assets.length;i++)
			{
				assets[i] = assetEntities[i].getAsset();
			}
		}
		LOGGER.trace("<<retrieveAssetsCheckedOutByUser()");
		return assets;
	}

// No read-only request is passed because the task saves rows. The Long returned is the collection
// id that retrieveTransientAssets later takes.
public Long createTransientAssets(AssetIdentifier[] assetIds, Long timeout, SecuritySession session) throws BaseTeamsException
	{
		LOGGER.trace(">>>CreateTransientAssets");
		Long returnValue = null;
		
		CreateTransientAssetsTask task = new CreateTransientAssetsTask(assetIds,timeout);
		TaskResult result = super.executeTask(task, session);
		// The result is cast without a success check, so this returns whatever object the task
		// left, possibly null.
		returnValue = (Long)result.getResultObject();
		
		LOGGER.trace("<<<CreateTransientAssets");
		return returnValue;
	}
	
	// Returns the task's identifier array as given, with no success check and no conversion; the
	// array may be null.
	public AssetIdentifier[] retrieveTransientAssets(Long collectionId, SecuritySession session) throws BaseTeamsException 
	{
		AssetIdentifier[] returnValue = null;
		LOGGER.trace(">>>RetrieveTransientAssets");
		
		RetrieveTransientAssetsTask task = new RetrieveTransientAssetsTask(collectionId);
		TaskResult result = super.executeTask(task, session);
		returnValue = (AssetIdentifier[])result.getResultObject();
		
		LOGGER.trace("<<<RetrieveTransientAssets");
		
		return returnValue;
	}
	
	// Page number and page size go to the task unchanged, together with the criteria; how pages
	// are counted is left to the task.
	public List<Asset> retrieveDeletedPagedAssets(AssetDeleteCriteria assetDeleteCriteria,
			SecuritySession session,Integer pageNumber,Integer pageSize) throws BaseTeamsException
	{
		LOGGER.trace(">>retrieveDeletedPagedAssets()");
		RetrieveDeletedPagedAssetsTask assetkTask = new RetrieveDeletedPagedAssetsTask(assetDeleteCriteria,pageNumber,pageSize);
		
		TaskResult result = super.executeTask(assetkTask, super.buildReadOnlyTaskRequest(), session);
		
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131113",
					"Unable to retrieve deleted assets for paginated request...");
		} 

		// TaskResult is used as a raw type, so the cast to a generic List cannot be checked at run
		// time; the annotation silences that warning.
		@SuppressWarnings("unchecked")
		List<Asset> assetList = (List<Asset>) result.getResultObject();
		LOGGER.trace("<<retrieveDeletedPagedAssets() " + assetList.size());
		return assetList;
	}
	
	
	// This count uses the same criteria type as retrieveDeletedPagedAssets, so a caller can pair
	// the two to work out how many pages there are.
	public Integer retrieveDeletedAssetsCount(AssetDeleteCriteria assetDeleteCriteria,
			SecuritySession session) throws BaseTeamsException
	{
		LOGGER.trace(">>retrieveDeletedAssetsCount()");
		RetrieveDeletedAssetsCountTask assetkTask = new RetrieveDeletedAssetsCountTask(assetDeleteCriteria);
		
		TaskResult result = super.executeTask(assetkTask, super.buildReadOnlyTaskRequest(), session);
		
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131113",
					"Unable to retrieve deleted assets count");
		} 

		Integer count = (Integer) result.getResultObject() ;
		LOGGER.trace("<<retrieveDeletedAssetsCount()" + count );
		return count;
	}
	/**
	 * Method to undelete all deleted assets
	 * @param criteria
	 * @param session
	 * @return
	 * @throws BaseTeamsException 
	 */
	public BulkAssetResult undeleteAllAssets (  AssetUndeleteCriteria criteria , SecuritySession session ) throws BaseTeamsException
	{
		LOGGER .trace ( ">>undeleteAllAssets()");
		UndeleteAssetsTask task = new UndeleteAssetsTask ( criteria);
		TaskRequest request = new TaskRequest () ;
		// With CONTINUE_AND_PROCESS_REMAINING, an error on one asset does not stop the others;
		// each outcome is recorded in the bulk result.
		request.setBulkErrorHandlingAction (BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING );
		// This is the only method here that calls task.execute itself instead of going through the
		// inherited executeTask. It also builds a plain TaskRequest rather than a read-only one,
		// because undeleting writes.
		TaskResult<BulkAssetResult> result = task.execute(request, session) ;
		LOGGER .trace ( "<<undeleteAllAssets()");
		// The per-asset outcomes come back through getResultDetails, not getResultObject, and
		// there is no overall success check.
		return result .getResultDetails()  ;
	}
	
	// Unlike retrieveDeletedAssets, this returns identifiers only, as a List, and does not convert
	// any entities.
	public List<AssetIdentifier> retrieveDeletedAssetIds(SecuritySession session) throws BaseTeamsException
	{
		LOGGER.trace(">>retrieveDeletedAssetIds()");
		RetrieveDeletedAssetsIdsTask lockTask = new RetrieveDeletedAssetsIdsTask();
		
		TaskResult result = super.executeTask(lockTask, super.buildReadOnlyTaskRequest(), session);
		
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131113",
					"Unable to retrieve deleted assets");
		} 

		@SuppressWarnings("unchecked")
		List<AssetIdentifier> assetIds = (List<AssetIdentifier>) result.getResultObject();
		LOGGER.trace("<<retrieveDeletedAssetIds()");
		return assetIds;
	}

	// Page arguments are primitive ints here, so unlike retrieveDeletedPagedAssets they cannot be
	// null.
	public List<Asset> retrievePagedLockedAssets(SecuritySession session,int pageNumber ,int pageSize) throws BaseTeamsException
	{
		LOGGER.trace(">>retrievePagedLockedAssets()");
		RetrievePagedLockedAssetsTask assetkTask = new RetrievePagedLockedAssetsTask(pageNumber,pageSize);
		
		TaskResult result = super.executeTask(assetkTask, super.buildReadOnlyTaskRequest(), session);
		
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131112",
					"Unable to retrieve locked assets for paginated request...");
		} 

		@SuppressWarnings("unchecked")
		List<Asset> assetList = (List<Asset>) result.getResultObject();
		LOGGER.trace("<<retrievePagedLockedAssets() " + assetList.size());
		return assetList;
	}
	
	
	
	// Takes no criteria, so the count covers every locked asset the task finds for the session.
	// Failure reuses the paged method's message key and text.
	public Integer  retrieveLockedAssetsCount(SecuritySession session ) throws BaseTeamsException
	{
		LOGGER.trace(">>retrieveLockedAssetsCount()");
		RetrieveLockedAssetsCountTask assetkTask = new RetrieveLockedAssetsCountTask();
		
		TaskResult result = super.executeTask(assetkTask, super.buildReadOnlyTaskRequest(), session);
		
		if(!result.isResultSuccessful())
		{
			//OK, the whole task failed rather than individual assets. 
			throw new BaseTeamsException("ComponentMsg131112",
					"Unable to retrieve locked assets for paginated request...");
		} 

		Integer count =   (Integer) result.getResultObject() ;
		LOGGER.trace("<<retrieveLockedAssetsCount() " + count );
		return count;
	}
	
	
	
	
}
