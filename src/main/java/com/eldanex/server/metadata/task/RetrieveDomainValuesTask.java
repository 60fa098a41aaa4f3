/*
 * Builds, for each domain identifier given to the constructor, an array of that domain's permitted
 * values, and returns the arrays keyed by identifier in a TeamsIdMap. For each id, executeTask
 * loads the domain entity through the storage manager singleton. It then fetches that domain's
 * field-value-to-domain-value map and keeps only the map's values.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load all permissible values for an LookupDomain
 *
 */
public final class RetrieveDomainValuesTask extends TeamsTask<TeamsIdMap>
{
    private static final Log log = LogFactory.getLog(RetrieveDomainValuesTask.class);

    /**
     * Set once by the constructor; ids are read in array order when filling the result map.
     */
    private TeamsIdentifier[] _domainIds;

    public RetrieveDomainValuesTask(TeamsIdentifier[] domainIds)
    {
        _domainIds = domainIds;
    }

    @Override
    protected TaskResult<TeamsIdMap> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        StorageContext context = request.getStorageContext();
        // Sized to the number of ids; each entry maps one identifier to a DomainValue array.
        TeamsIdMap map = new TeamsIdMap(_domainIds.length); //Map of TeamsId to DomainValue[]

        for (int i = 0; i < _domainIds.length; i++)
        {
            // Each id costs its own storage lookup, made with the caller's session.
            MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(_domainIds[i], context, session);
            // The map's keys are dropped; only its DomainValue objects are kept, in the
            // collection's iteration order.
            Collection valueCol = MetadataFieldDomainEntityStorageManager.getInstance().retrieveFieldValueToDomainValueMap(domainEntity,request.getStorageContext(),session).values();
            // A presized array lets toArray fill it directly, so three values give a length-three
            // array.
            DomainValue[] values = (DomainValue[]) valueCol.toArray(new DomainValue[valueCol.size()]);
            map.putTeamsIdAndAssociatedObject(_domainIds[i], values);
        }

        TaskResult<TeamsIdMap> result = new TaskResult<TeamsIdMap>();
        result.setResultObject(map);

        log.trace("<<executeTask()");

        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }
}
