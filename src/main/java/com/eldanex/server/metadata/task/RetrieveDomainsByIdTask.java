/*
 * Returns lookup domains for a set of identifiers, keyed by identifier. Validation requires a
 * non-empty id list. executeTask loads every domain from storage in a single call and picks out
 * the requested ones. Each domain object goes through
 * DomainValueTaskHelper.cloneLookupDomainObject, and the helper's result, not the entity's own
 * domain object, is what the map holds.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveDomainsByIdTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrieveDomainsByIdTask.class);

    private TeamsIdentifier[] _domainIds;

    public RetrieveDomainsByIdTask(TeamsIdentifier[] domainIds)
    {
        _domainIds = domainIds;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Checking the level first means the debug message is only logged when debug output is
        // enabled.
        boolean debug = log.isDebugEnabled();
        if (debug)
        {
            log.debug("Loading lookup domains by Id");
        }

        Map<TeamsIdentifier, LookupDomain> lookupDomainMap = new HashMap<TeamsIdentifier, LookupDomain>();
        Map<TeamsIdentifier, MetadataFieldDomainEntity> domainMap;
        // One storage call fetches all domains; the requested ids are then resolved in memory.
        domainMap = MetadataFieldDomainEntityStorageManager.getInstance().retrieveAllDomains(request.getStorageContext());
        for (TeamsIdentifier domainId : _domainIds)
        {
            // Every requested id must be present in domainMap; a missing one gives null, and the
            // getDomain call on the next line then throws.
            MetadataFieldDomainEntity domainEntity = domainMap.get(domainId);
            LookupDomain domain = DomainValueTaskHelper.cloneLookupDomainObject(domainEntity.getDomain());
            // Duplicate ids collapse to a single entry, because HashMap keys are unique.
            lookupDomainMap.put(domainId, domain);
        }

        TaskResult result = new TaskResult();
        result.setResultObject(lookupDomainMap);

        log.trace("<<executeTask()");

        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The base-class check rejects an empty id array.
        super.assertListNotEmpty("domainIds", Arrays.asList(_domainIds));
    }
}
