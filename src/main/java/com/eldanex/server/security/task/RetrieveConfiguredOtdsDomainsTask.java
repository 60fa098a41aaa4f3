/*
 * Lists the names of the configured OTDS domains. The domain map is read from the cache manager
 * under a fixed region and key; on a miss it is loaded through the OTDS partition storage manager
 * using the request's Hibernate session and stored in the cache for later calls. Only the map's
 * keys are returned, as a new list.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.OtdsPartitionStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveConfiguredOtdsDomainsTask extends SecurityTask
{
	private final static Log log = LogFactory.getLog(RetrieveConfiguredOtdsDomainsTask.class);
	
	/**
	 * Constructor
	 */
	public RetrieveConfiguredOtdsDomainsTask(){
		super();
	}
	
	protected TaskResult<List<String>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	  {
		  
		  log.debug(">>>RetrieveConfiguredOtdsDomains.");
		  
		  Map<String,Boolean> otdsDomainMapInfo = null ;
		  // The cast is unchecked; the entry under this region and key is taken to be a map from
		  // domain name to a Boolean.
		  otdsDomainMapInfo = (Map<String,Boolean>)CacheManager.getInstance().getCachedObject("OTDS_USER_PARTITIONS","ALL_USER_DOMAINS");
	    	if (otdsDomainMapInfo == null)
	    	{
	    		// Loaded only on a cache miss; later calls then read the stored map without going
	    		// to the database.
	    		otdsDomainMapInfo = OtdsPartitionStorageManager.getInstance().retrieveOtdsDomainInformation(request.getStorageContext().getHibernateSession());
	    		CacheManager.getInstance().setCachedObject("OTDS_USER_PARTITIONS","ALL_USER_DOMAINS",otdsDomainMapInfo);
	    	}

	    	// The Boolean values are dropped. Copying the keys into a new ArrayList means a caller
	    	// changing the list does not change the cached map. A null map gives a null result.
	    	List<String> domainsConfigured = otdsDomainMapInfo != null ? new ArrayList<String>(otdsDomainMapInfo.keySet()) : null ;
	    	
	    	TaskResult taskResult = new TaskResult<List<String>>();
		    taskResult.getResultDetails().setResultCode(0);
		    taskResult.setResultObject(domainsConfigured);
	    	 
	    	log.debug("<<<RetrieveConfiguredOtdsDomains.");
	    	
		    return taskResult;
	  }

}
