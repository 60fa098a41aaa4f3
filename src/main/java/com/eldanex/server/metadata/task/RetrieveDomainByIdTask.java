/*
 * Loads one lookup domain by the identifier given at construction. It returns the domain after
 * passing it through DomainValueTaskHelper.cloneLookupDomainObject. Validation asserts that the
 * identifier is not null.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the raw TeamsTask type, so executeTask returns an untyped TaskResult whose object is a
 * LookupDomain.
 */
public final class RetrieveDomainByIdTask extends TeamsTask {
	private static final Log log = 
            LogFactory.getLog(RetrieveDomainByIdTask.class);
	private TeamsIdentifier _domainId;
	
	public RetrieveDomainByIdTask(TeamsIdentifier domainId){
		_domainId = domainId;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace ( ">>executeTask()" );

        boolean debug = log.isDebugEnabled();
        if (debug) {
            log.debug("Loading lookup domain by Id");
        }

        // The session is handed to the domain storage manager along with the id and the storage
        // context.
        MetadataFieldDomainEntity lookupDomainEntity = MetadataFieldDomainEntityStorageManager
                .getInstance().retrieveDomainById(_domainId,request.getStorageContext(),session);
        LookupDomain domain = DomainValueTaskHelper
                .cloneLookupDomainObject(lookupDomainEntity.getDomain());
        
        TaskResult result = new TaskResult();
        result.setResultObject(domain);
        
        log.trace ( "<<executeTask()" );

		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // The name "domainId" is passed along with the value, so a failed assertion can name the
        // parameter.
        super.assertParameterNotNull("domainId",_domainId);
	}
}
