/*
 * Loads every domain entity in the request's storage context and clones each entity's domain into
 * a LookupDomain for the client. Unlike the editable variant, it excludes no domains. Two
 * constructor flags decide whether domain values are attached, and the result order follows the
 * iteration order of the entity map the storage manager returns.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.task.DomainValueTaskHelper;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all the lookup domains.
 * 
 */
public class RetrieveLookupDomainsTask extends
		TeamsTask<ArrayList<LookupDomain>>
{
	private static final Log log = LogFactory.getLog(RetrieveLookupDomainsTask.class);
	
	/**
	 * Both flags default to false, so values load only when the two-argument constructor sets
	 * loadDomainValues.
	 */
	private boolean _includeValuesForCustomDomainManagers = false;
	private boolean _loadDomainValues = false;	
	
	/**
	 * With this constructor the result holds domains without any values loaded.
	 */
	public RetrieveLookupDomainsTask( )
	{
		
	}
	
	/**
	 * The include flag comes before the load flag, so callers must keep that order.
	 */
	public RetrieveLookupDomainsTask( boolean includeValuesForCustomDomainManagers,					
			boolean loadDomainValues )
	{
		_includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
		_loadDomainValues = loadDomainValues;
	}

	@Override
	protected TaskResult<ArrayList<LookupDomain>> executeTask(
			TaskRequest taskRequest, SecuritySession userSession )
			throws BaseTeamsException
	{
		log.trace( ">>executeTask()" );
		
		StorageContext sc = taskRequest.getStorageContext();
		
		Map<TeamsIdentifier, MetadataFieldDomainEntity> domainEntityMap = MetadataFieldDomainEntityStorageManager
				.getInstance().retrieveAllDomains( sc );
		
		// The debug level is read once so the loop does not check it for every domain.
		boolean debug = log.isDebugEnabled();
		
		//Convert back to the client side domains and domain values
		ArrayList<LookupDomain> domainList = new ArrayList<LookupDomain>( domainEntityMap.size() );
		for ( MetadataFieldDomainEntity entity : domainEntityMap.values() )
		{
			// Each domain is cloned, so setting values on it never changes the stored entity's
			// domain.
			LookupDomain ld = DomainValueTaskHelper.cloneLookupDomainObject( entity.getDomain() );
			
			// A domain with no manager gets values whenever load is true. One with a manager gets
			// them only when include is also true. If load is false, none do.
			if ( ( _loadDomainValues ) && ( (entity.getDomainManager() == null) 
							|| (entity.getDomainManager() != null && _includeValuesForCustomDomainManagers) ) )
			{		
				Map<Object, DomainValue> values = MetadataFieldDomainEntityStorageManager
						.getInstance().retrieveFieldValueToDomainValueMap( entity,
								sc, userSession );
				
				// A null map leaves the clone without new values. Otherwise the array's order
				// follows the map's values iteration.
				if ( values != null ) {
					ld.setDomainValues( values.values().toArray( new DomainValue[values.size()] ) );
				}
			}
			// Every entity adds exactly one domain, so the list size equals the size of the entity
			// map.
			domainList.add( ld );
			if ( debug ) {
				log.debug( "Added lookup domain " + ld.toString() );
			}
		}

		TaskResult<ArrayList<LookupDomain>> result = new TaskResult<ArrayList<LookupDomain>>();
		result.setResultObject( domainList );
		
		log.trace( "<<executeTask()" );
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters( TaskRequest taskRequest,
			SecuritySession userSession ) throws BaseTeamsException 
	{
		
	}

}
