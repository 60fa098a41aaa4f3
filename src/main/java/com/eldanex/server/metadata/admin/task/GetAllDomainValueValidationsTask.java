/*
 * Returns the values of one lookup domain, filtered by expiration. The task loads the domain
 * entity by ID and gets a LookupDomain from DomainValueTaskHelper. It sets that object's values
 * from the storage manager's field-value-to-domain-value map, then has
 * DomainValueValidationStorageManager filter them by returnValuesType. MetadataAdminUtils wraps
 * the resulting list in the TaskResult. The default constructor leaves both fields null, which
 * validation rejects.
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
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.task.DomainValueTaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * returns the list of domain values of a domain, filtered by expiration
 * according to the requested return values type
 */
public class GetAllDomainValueValidationsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(GetAllDomainValueValidationsTask.class);

    private TeamsIdentifier domainId;
    private String returnValuesType;

    /**
     * constructor
     * @param domainId 
     * @param returnValuesType 
     */
    public GetAllDomainValueValidationsTask(TeamsIdentifier domainId, String returnValuesType)
    {
        super();
        this.domainId = domainId;
        this.returnValuesType = returnValuesType;
    }

    /**
     * default constructor
     */
    public GetAllDomainValueValidationsTask()
    {
        super();
    }

    protected void validateRequestAndParameters(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Both inputs must be non-null before executeTask runs.
        super.assertParameterNotNull("domainId", domainId);
        super.assertParameterNotNull("returnValuesType", returnValuesType);
    }

    protected TaskResult executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getExistedDomainValueValidationsTask");
        // Starts empty, so a domain ID that loads no entity gives an empty list rather than null.
        List<DomainValue> domainValues = new ArrayList<DomainValue>();
        MetadataFieldDomainEntity domainEntity =
            MetadataFieldDomainEntityStorageManager.getInstance().loadDomainById(
                domainId, request.getStorageContext(), session);

        if (domainEntity != null)
        {
            // The values are set on the object the helper returns, not on domainEntity.getDomain()
            // directly.
            LookupDomain ld =
                DomainValueTaskHelper.cloneLookupDomainObject(domainEntity.getDomain());

            Map<Object, DomainValue> values =
                MetadataFieldDomainEntityStorageManager.getInstance().
                    retrieveFieldValueToDomainValueMap(domainEntity,
                                                request.getStorageContext(), session);

            // With a null map, ld keeps whatever domain values the helper gave it, and those are
            // what get filtered.
            if (values != null)
            {
                // Only the map's values are kept; its keys are dropped, and the array order
                // follows the map's iteration order.
                ld.setDomainValues(values.values().
                        toArray(new DomainValue[values.size()]));

            }
            // returnValuesType is passed unchanged to decide which values survive the expiration
            // filter.
            domainValues = DomainValueValidationStorageManager.getInstance().
                                            filterDomainExpirationValues(returnValuesType,
                                                               ld.getDomainValues());

        }

        log.trace("<<<getExistedDomainValueValidationsTask");
        return MetadataAdminUtils.getInstance().createTaskResult(domainValues);
    }
}
