/*
 * Answers a type-ahead lookup: given a domain id and search text, it returns the domain's values
 * whose display text starts with, or contains, that text, ignoring case. The full value list is
 * read from the "DOMAIN_VALUES" cache when present, or else loaded through
 * RetrieveDomainValuesTask. A freshly loaded list is cached only when RetrieveDomainByIdTask
 * reports the domain as cacheable, and DomainValueTaskHelper.clearCache evicts that entry. A
 * system setting can cap how many matches come back.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to get all domain values for a given domain, but only return those that
 * match the given search str.
 */
public class RetrieveDomainValuesBySearchStringTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RetrieveDomainValuesBySearchStringTask.class);

    private String _searchString;

    private TeamsIdentifier _domainId;

    /**
     * True selects prefix matching and false selects substring matching; the constructor always
     * sets it.
     */
    private boolean _loadStartersOnly = true;  //whether to filter all values by starts with

    public static final String CACHE_KEY_ALLDOMAINVALUES_PREFIX = "ALLDOMAINVALUES-";

    //key of the system setting limiting the number of returned values
    public static final String MAX_VALUES_TO_LOAD_TYPE_AHEAD = "MAX_VALUES_TO_LOAD_TYPE_AHEAD";

    /**
     * Ctor.
     *
     * @param searchString
     * @param domainId
     * @param loadStartersOnly
     */
    public RetrieveDomainValuesBySearchStringTask(String searchString, TeamsIdentifier domainId, boolean loadStartersOnly) {
        _searchString = searchString;
        _domainId = domainId;
        _loadStartersOnly = loadStartersOnly;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("Search String", _searchString);
        super.assertParameterNotNull("Domain id", _domainId);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>RetrieveDomainValuesBySearchStringTask");
        List<DomainValue> domainValueList = null;
        if (_searchString != null) {
            // An empty search string loads no values and yields a null result object rather than
            // an empty list.
            if (_searchString != null && _searchString.length() > 0) {
                //the matching values are copied into a new list,
                //so the cached list is not affected if the client sorts the result

                domainValueList = getAllDomainValuesForDomain(request, session);
                domainValueList = filterBasedOnSearch(domainValueList);

            } else {
                log.error("Search string was not valid after filtering out bad characters.");
            }
        } else {
            log.error("Search string was null.");
        }
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(domainValueList);
        log.trace("<<<RetrieveDomainValuesBySearchStringTask");
        return taskResult;
    }

    /**
     * Walks the list in order and compares lowercased display values with the lowercased search
     * text, skipping values whose display value is null. The cap comes from the UX/GENERAL setting
     * MAX_VALUES_TO_LOAD_TYPE_AHEAD, and -1 disables it. For example, with a cap of 3 and five
     * matching values, the loop stops right after adding the third. A null input list gives an
     * empty list.
     */
    protected List<DomainValue> filterBasedOnSearch(List<DomainValue> unfilteredValueList) {
        List<DomainValue> filteredValueList = new ArrayList<DomainValue>();

        if (unfilteredValueList != null) {
            String searchStringLowerCase = _searchString.toLowerCase();
            int maxDomainValuesToReturn = SystemSettingTaskHelper.getIntSystemSetting("UX", "GENERAL", MAX_VALUES_TO_LOAD_TYPE_AHEAD, -1);
            int count = 0;
            
            for (DomainValue dv : unfilteredValueList) {
                String valueStr = dv.getDisplayValue() != null ? dv.getDisplayValue().toLowerCase() : null;
                if (valueStr != null) {
                    if (this._loadStartersOnly) {
                        if (valueStr.startsWith(searchStringLowerCase)) {
                            filteredValueList.add(dv);
                            count++;
                        }
                    } else {
                        if (valueStr.contains(searchStringLowerCase)) {
                            filteredValueList.add(dv);
                            count++;
                        }
                    }
                }
                if (maxDomainValuesToReturn != -1 && maxDomainValuesToReturn == count) {
                    break;
                }
            }

        }
        return filteredValueList;
    }

    /**
     * Returns the cached list when one exists. Otherwise it runs RetrieveDomainValuesTask for this
     * single id and takes the array mapped to that id in the returned TeamsIdMap.
     */
    protected List<DomainValue> getAllDomainValuesForDomain(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        List<DomainValue> domainValueList = (List<DomainValue>) CacheManager.getInstance().getCachedObject("DOMAIN_VALUES",
                CACHE_KEY_ALLDOMAINVALUES_PREFIX + _domainId.asString());

        if (domainValueList == null) {
            RetrieveDomainValuesTask task = new RetrieveDomainValuesTask(new TeamsIdentifier[]{_domainId});
            TaskResult<TeamsIdMap> result = task.executeTask(request, session);
            TeamsIdMap domainValueMap = result.getResultObject();
            DomainValue[] domainValues =
                    (DomainValue[]) domainValueMap.getAssociatedObjectForTeamsId(_domainId);
            // Arrays.asList gives a fixed-size list backed by the array. That same list object is
            // what gets cached and is then shared by every later search on this domain, which is
            // why filterBasedOnSearch only reads it and builds a new list.
            domainValueList = Arrays.asList(domainValues);

            //only the values of cacheable domains are cached
            RetrieveDomainByIdTask retrieveDomainTask = new RetrieveDomainByIdTask(_domainId);
            LookupDomain domain = (LookupDomain) retrieveDomainTask.executeTask(request, session).getResultObject();
            // For a non-cacheable domain nothing is stored, so the values are loaded again on
            // every call.
            if (domain.isCacheable()) {
                CacheManager.getInstance().setCachedObject("DOMAIN_VALUES",
                        CACHE_KEY_ALLDOMAINVALUES_PREFIX + _domainId.asString(),
                        domainValueList);
            }
        }
        return domainValueList;
    }
}
