package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveDomainByIdTask was designed to retrieve a lookup domain associated with this id
 */
public class RetrieveDomainByIdTask extends TeamsTask<LookupDomain> {
	private static final Log log = LogFactory.getLog( RetrieveDomainByIdTask.class );

	//the identifier of the domain to return
	private TeamsIdentifier _domainId = null;
	//the flag to force the load of the domain from the database (regardless if the domain came
	//from a work in progress file)
	private boolean _forceLoadFromDB = false;

	/**
	 * Constructor
	 *
	 * @param domainId identifier of the domain to retrieve
	 * @param forceLoadFromDB flag to force the load of the domain from the database
	 * (regardless if the domain came
	 * from a work in progress file)
	 */
	public RetrieveDomainByIdTask(TeamsIdentifier domainId, boolean forceLoadFromDB){
		_domainId = domainId;
		_forceLoadFromDB = forceLoadFromDB;
	}

	/**
	 * Constructor
	 * @param domainId the identifier of the domain we are looking for
	 */
	public RetrieveDomainByIdTask(TeamsIdentifier domainId){
		// This constructor leaves _forceLoadFromDB false, so the work in progress file is tried
		// first.
		_domainId = domainId;
	}

	/**
	 * Execute- performs the task of retrieving the domain by id
	 */
	@Override
	protected TaskResult<LookupDomain> executeTask( TaskRequest aRequest,
		                                            SecuritySession aSession )
	    throws BaseTeamsException {
	    log.trace( ">>executeTask()" );

	    // The result is created up front so the database branch can fill it; it is replaced
	    // wholesale when the WIP task returns one.
	    TaskResult<LookupDomain> result = new TaskResult<LookupDomain>();
	    boolean loadedWip = false;
	    LookupDomain domain = null;
	    //load the domain from work in progress file, if that work in progress file exists,
	    //and _forceLoadFromDB is false
	    if(!_forceLoadFromDB){
	    	RetrieveDomainByIdWIPTask wipTask = new RetrieveDomainByIdWIPTask(_domainId);
	    	TaskResult<LookupDomain> wipTaskResult = wipTask.execute(aRequest, aSession);
	    	// A WIP result with a null domain, meaning the file exists but lacks this id, still
	    	// counts as loaded and skips the database.
	    	if(wipTaskResult != null){
	    		result = wipTaskResult;
	    		loadedWip = true;
	    	}
	    }
	    log.debug("RetrieveDomainByIdTask..._domainId "+_domainId +" _forceLoadFromDB "+_forceLoadFromDB + " loadedWip "+loadedWip);
	    //if the domain was not loaded from a work in progress file, then load from database
	    if(!loadedWip){
	    	// Reached when _forceLoadFromDB is true or when the WIP task returned null because the
	    	// file was absent or unreadable.
	    	domain = MetadataServices.getInstance().retrieveDomainById(_domainId, aSession);
	    	result.setResultObject(domain);
	    }

	    log.trace( "<<executeTask()" );
	    return result;
	}


	/**
	 * validate request is a do nothing method
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			                                    SecuritySession aSession)
	                                       throws BaseTeamsException {
	}

}
