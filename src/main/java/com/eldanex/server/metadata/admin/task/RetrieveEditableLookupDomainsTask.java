/*
 * Lists lookup domains for editing. It loads every domain entity in the storage context, clones
 * each entity's domain into a LookupDomain, and drops any domain whose id string appears in the
 * admin storage manager's excluded list. Domain values are attached only when the constructor
 * flags allow it. The result order follows the iteration order of the entity map the storage
 * manager returns.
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
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.task.DomainValueTaskHelper;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveEditableLookupDomainsTask extends
		TeamsTask<List<LookupDomain>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveEditableLookupDomainsTask.class);
	
	/**
	 * These two flags decide whether values are loaded. loadDomainValues turns loading on, and
	 * includeValuesForCustomDomainManagers also allows it for domains that have their own domain
	 * manager.
	 */
	private boolean _loadDomainValues = false;
	private boolean _includeValuesForCustomDomainManagers = false;	
	
	/**
	 * The include flag comes first and the load flag second, so callers must take care with this
	 * argument order.
	 */
	public RetrieveEditableLookupDomainsTask( boolean includeValuesForCustomDomainManagers,					
			boolean loadDomainValues )
	{
		_includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
		_loadDomainValues = loadDomainValues;
	}
	
	/**
	 * Main execution logic method.
	 */
	@Override
	protected TaskResult<List<LookupDomain>> executeTask( TaskRequest taskRequest,
			SecuritySession session ) throws BaseTeamsException
	{
		log.debug( ">>>RetrieveEditableLookupDomainsTask loadDomainValues "+_loadDomainValues);
		
		StorageContext sc = taskRequest.getStorageContext();

		Map<TeamsIdentifier, MetadataFieldDomainEntity> domainEntityMap = MetadataFieldDomainEntityStorageManager
				.getInstance().retrieveAllDomains( sc );
		// The debug check is read once here instead of once for each domain added in the loop.
		boolean debug = log.isDebugEnabled();
		
		// Convert back to the client side domains and domain values
		ArrayList<LookupDomain> domainList = new ArrayList<LookupDomain>(
				domainEntityMap.size() );

		// The excluded ids are fetched once, before the loop, and matched against each domain id's
		// string form.
		List<String> excludedDomainIds = MetadataAdminStorageManager
				.getInstance().getExcludedLookupDomainIds(taskRequest.getStorageContext());
		
		for ( MetadataFieldDomainEntity entity : domainEntityMap.values() )
		{
			// The cloned domain is what gets returned and modified, so the entity's own domain is
			// left unchanged.
			LookupDomain ld = DomainValueTaskHelper
					.cloneLookupDomainObject( entity.getDomain() );				
			
			// Exclusion is checked after cloning but before any value loading, so excluded domains
			// never cost a value lookup.
			if(excludedDomainIds.contains( ld.getDomainId().asString() )) {
				log.debug( ">>RetrieveEditableLookupDomainsTask:: excluding lookup domain : "+ld.getDomainId().asString());
				
				continue;
			}
			
			// With load true and no manager, values are loaded. With load true, a manager set and
			// include false, they are skipped. With load false, they are skipped in every case.
			if ( _loadDomainValues && ( (entity.getDomainManager() == null)
					|| (entity.getDomainManager() != null && _includeValuesForCustomDomainManagers) ) )
			{
				Map<Object, DomainValue> values = MetadataFieldDomainEntityStorageManager
						.getInstance().retrieveFieldValueToDomainValueMap(
								entity, sc, session );

				// A null map leaves the clone's domain values as they were cloned.
				if ( values != null )
				{
					// The array is sized to the map, and its order follows the map's values
					// iteration.
					ld.setDomainValues( values.values().toArray(
							new DomainValue[ values.size() ] ) );
				}
			}		
			
			domainList.add( ld );
			if ( debug )
			{
				log.debug( "Added lookup domain " + ld.toString() );
			}
		}

		TaskResult<List<LookupDomain>> result = new TaskResult<List<LookupDomain>>();
		result.setResultObject( domainList );

		log.trace( "<<<RetrieveEditableLookupDomainsTask" );
		return result;
	}

	/**
	 * Validate the method's request and parameters
	 * 
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest request,
			SecuritySession session ) throws BaseTeamsException
	{
	}

}
