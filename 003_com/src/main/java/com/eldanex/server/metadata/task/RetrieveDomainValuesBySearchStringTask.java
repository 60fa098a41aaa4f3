package com.eldanex.server.metadata.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that returns the domain values of one lookup domain whose display value matches a search
 * string, ranked by how closely each matches. Search string and domain id must both be non-null.
 */
public class RetrieveDomainValuesBySearchStringTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(RetrieveDomainValuesBySearchStringTask.class);

    private String _searchString;
    private TeamsIdentifier _domainId;
    /**
     * When true only values starting with the search string are kept; when false any value
     * containing it is kept. Matching ignores case.
     */
    private boolean _loadStartersOnly = true;
    /**
     * The cache key is this prefix plus the domain id string, stored in the "DOMAIN_VALUES" cache.
     */
    public static final String CACHE_KEY_ALLDOMAINVALUES_PREFIX = "ALLDOMAINVALUES-";
    /**
     * Preference name read under "UX"/"GENERAL" to cap how many matches are returned.
     */
    public static final String MAX_VALUES_TO_LOAD_TYPE_AHEAD = "MAX_VALUES_TO_LOAD_TYPE_AHEAD";

    public RetrieveDomainValuesBySearchStringTask(String searchString, TeamsIdentifier domainId, boolean loadStartersOnly)
    {
        _searchString = searchString;
        _domainId = domainId;
        _loadStartersOnly = loadStartersOnly;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Search String", _searchString);
        super.assertParameterNotNull("Domain id", _domainId);     
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	// If no valid search string remains the result object is left null rather than an empty
    	// list, so callers must handle null.
    	log.trace(">>>RetrieveDomainValuesBySearchStringTask");
        List<DomainValue> domainValueList = null;

        if (_searchString != null)
        {
            // The cleaned string replaces the field, because filterBasedOnSearch reads the field
            // rather than a parameter.
            _searchString = removeBadCharactersFromSearchString(_searchString);
            // A string made only of removed characters, such as "(*)", becomes empty and is
            // treated as invalid, so no domain values are loaded.
            if ((_searchString != null) && (_searchString.length() > 0))
            {
                domainValueList = getAllDomainValuesForDomain(request, session);
                //filter the list so it only contains domain values that match the search string.
                domainValueList = filterBasedOnSearch(domainValueList);
            }
            else
            {
                log.error("Search string was not valid after filtering out bad characters.");
            }
        }
        else
        {
            log.error("Search string was null.");
        }

        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(domainValueList);
        log.trace("<<<RetrieveDomainValuesBySearchStringTask");
        return taskResult;

    }

    /**
     * Returns a copy of the string without any of the characters : % * ( ) < >. A null input gives
     * an empty string, never null.
     */
    protected String removeBadCharactersFromSearchString(String searchString)
    {
        StringBuilder builder = new StringBuilder();
        if (searchString != null)
        {          
            String badChars = ":%*()<>";

            for (int i=0;i<searchString.length();i++)
            {
                char c = searchString.charAt(i);
                if (badChars.indexOf(c) == -1)
                {
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Keeps values whose lower-cased display value matches the search string, stopping once the
     * preference limit is reached, then sorts the kept values. A null input list gives an empty
     * list.
     */
    protected List<DomainValue> filterBasedOnSearch(List<DomainValue> unfilteredValueList)
    {
        List<DomainValue> filteredValueList = new ArrayList<DomainValue>();
        if (unfilteredValueList != null)
        {
            String searchStringLowerCase = _searchString.toLowerCase();
            //maximum number of values to return, -1 means no limit
            int maxDomainValuesToReturn = Preferences.getIntPreference("UX", "GENERAL", MAX_VALUES_TO_LOAD_TYPE_AHEAD, -1);
            int count = 0;
            /*Filter values which start with or contain the search string*/
            for (DomainValue dv : unfilteredValueList)
            {
                // Lower-casing happens before the null check, so a null display value throws here
                // instead of being skipped.
                String valueStr = dv.getDisplayValue().toLowerCase();
                if (valueStr != null)
                {
                    if (_loadStartersOnly)
                    {
                        if (valueStr.startsWith(searchStringLowerCase))
                        {
                            filteredValueList.add(dv);
                            count++;
                        }
                    }
                    else if (valueStr.contains(searchStringLowerCase))
                    {
                        filteredValueList.add(dv);
                        count++;
                    }
                }

                // A limit of 0 never equals a count of at least 1 once matching starts, so 0
                // behaves like no limit.
                if (maxDomainValuesToReturn != -1)
                {
                    if (maxDomainValuesToReturn == count)
                    {
                        break;
                    }
                }
            }

            //Order value list based on how closesly  the search pattern matches the domain value
            Collections.sort(filteredValueList, new DomainValueSubstringComparator(searchStringLowerCase));
        }


        return filteredValueList;
    }

    /**
     * Returns the domain's values from the cache if present; otherwise loads them and caches them
     * only when the domain is cacheable.
     */
    protected List<DomainValue> getAllDomainValuesForDomain(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //try to get the values from the domain value cache.
        List<DomainValue> domainValueList = (List<DomainValue>)  CacheManager.getInstance().getCachedObject("DOMAIN_VALUES", CACHE_KEY_ALLDOMAINVALUES_PREFIX + _domainId.asString());
        if (domainValueList == null)
        {
            //load values for that domain
            RetrieveDomainValuesTask task = new RetrieveDomainValuesTask(new TeamsIdentifier[] { _domainId});
            TaskResult<TeamsIdMap> result = task.executeTask(request, session);
            TeamsIdMap domainValueMap = result.getResultObject();
            DomainValue[] domainValues = (DomainValue[]) domainValueMap.getAssociatedObjectForTeamsId(_domainId);
            // Arrays.asList gives a fixed-size list over the array; the same list is shared
            // through the cache, so callers must not add or remove elements.
            domainValueList = Arrays.asList(domainValues);

            //check to see if the domain is cacheable
            RetrieveDomainByIdTask retrieveDomainTask = new RetrieveDomainByIdTask (_domainId);
            LookupDomain domain = (LookupDomain) retrieveDomainTask.executeTask(request, session).getResultObject();
            if (domain.isCacheable())
            {
               //put all values for domain into cache.
               CacheManager.getInstance().setCachedObject("DOMAIN_VALUES", CACHE_KEY_ALLDOMAINVALUES_PREFIX + _domainId.asString(), domainValueList);
            }

        }
        return domainValueList;
    }

    /**
     * Orders domain values by containment of the search string, then its position, then exact
     * length, and finally by case-sensitive display value.
     */
    public static class DomainValueSubstringComparator implements Comparator<DomainValue>
    {
        final int VALUE1_PRECEEDS_VALUE2 = -1;
        final int VALUE2_PRECEEDS_VALUE1 = 1;
        final int VALUE1_EQUALS_VALUE2 = 0;

        String searchString;
        public DomainValueSubstringComparator(String searchString)
        {
            this.searchString = searchString;
        }

        /**
         * <p>The search term should be used to order the domains according to the following rules in the given order of precedence.
         * <ol>
         * <li>Move values to the top of the list that contain the search string.</li>
         * <li>Move values to the top of the list that begin with the search string.</li>
         * <li>If two values contain the seach string order them by the position the search string occurs at in each value.</li>
         * <li>If two values begin with the search string order them by the position the search string occurs at in each value.</li>
         * <li>Move values to the top of the list that are equal to the length of the search string.</li>
         * </ol>
         * </p>
         * 
         * @return a negative integer, zero, or a positive integer as the first argument is less
         *         than, equal to, or greater than the second.
         */
        @Override
        public int compare(DomainValue value1, DomainValue value2)
        {
            String value1Name = value1.getDisplayValue();
            String value2Name = value2.getDisplayValue();

            String value1NameLowerCase = value1Name.toLowerCase();
            String value2NameLowerCase = value2Name.toLowerCase();

            String searchStringLowerCase = this.searchString.toLowerCase();

            int returnValue = evaluatePrecedenceBasedOnContainment(value1NameLowerCase, value2NameLowerCase, searchStringLowerCase);
            if (returnValue == VALUE1_EQUALS_VALUE2)
            {
                returnValue = evaluatePrecedenceBasedOnPosition(value1NameLowerCase, value2NameLowerCase, searchStringLowerCase);
                if (returnValue == VALUE1_EQUALS_VALUE2)
                {
                    returnValue = evaluatePrecedenceBasedOnLength(value1NameLowerCase, value2NameLowerCase, searchStringLowerCase);
                    if (returnValue == VALUE1_EQUALS_VALUE2)
                    {
                        // Final tie-break keeps the ordering total, so values with equal rank but
                        // different text still sort in a fixed order.
                        returnValue = value1Name.compareTo(value2Name);
                    }
                }
            }

            return returnValue;
        }

        /**
         * Evaluate precedence based on curent position of the search string in the two values pass.
         */
        protected int evaluatePrecedenceBasedOnPosition(String value1NameLowerCase, String value2NameLowerCase, String searchStringLowerCase)
        {
            int returnValue;
            if (searchStringLowerCase != null)
            {
                if ((value1NameLowerCase != null) && (value2NameLowerCase == null))
                {//put value1 before value2 to avoid NullPointerException
                    returnValue = VALUE1_PRECEEDS_VALUE2;
                }
                else if ((value2NameLowerCase != null) && (value1NameLowerCase == null))
                {//put value2 before value1 to avoid NullPointerException
                    returnValue = VALUE2_PRECEEDS_VALUE1;
                }
                else if (value1NameLowerCase != null)
                {
                    if (value1NameLowerCase.contains(searchStringLowerCase) && !value2NameLowerCase.contains(searchStringLowerCase))
                    {//only value1 contains the search string
                        returnValue = VALUE2_PRECEEDS_VALUE1;
                    }
                    else if (value2NameLowerCase.contains(searchStringLowerCase) && !value1NameLowerCase.contains(searchStringLowerCase))
                    {//value2 should preceed  because of substring rule.
                        returnValue = VALUE2_PRECEEDS_VALUE1;
                    }
                    else if (value1NameLowerCase.indexOf(searchStringLowerCase) < value2NameLowerCase.indexOf(searchStringLowerCase))
                    {//value1's search string position is less than value2's so value1 should preceed value2.
                        returnValue = VALUE1_PRECEEDS_VALUE2;
                    }
                    else if (value2NameLowerCase.indexOf(searchStringLowerCase) < value1NameLowerCase.indexOf(searchStringLowerCase))
                    {//value2's search string position is lower than value1's so value2 should preceed value1.
                        returnValue = VALUE2_PRECEEDS_VALUE1;
                    }
                    else
                    {//value1 and value2 have search string at the same position  so they are equal
                        returnValue = VALUE1_EQUALS_VALUE2;
                    }
                }
                else
                {
                    returnValue = VALUE1_EQUALS_VALUE2;
                }
            }
            else
            {
                returnValue = VALUE1_EQUALS_VALUE2;
            }
            return returnValue;
        }

        /**
         * Evaluate precedence based on whether each of the two values passed contains the search string.
         */
        protected int evaluatePrecedenceBasedOnContainment(String value1NameLowerCase, String value2NameLowerCase, String searchStringLowerCase)
        {
            int returnValue;
            if (searchStringLowerCase != null)
            {
                if ((value1NameLowerCase != null) && (value2NameLowerCase == null))
                {//avoid NullPointerException
                    returnValue = VALUE1_PRECEEDS_VALUE2;
                }
                else if ((value2NameLowerCase != null) && (value1NameLowerCase == null))
                {//avoid NullPointerException
                    returnValue = VALUE2_PRECEEDS_VALUE1;
                }
                else if (value2NameLowerCase != null)
                {
                    if (value1NameLowerCase.contains(searchStringLowerCase) && !value2NameLowerCase.contains(searchStringLowerCase))
                    {//value1 should preceed  because of substring rule
                        returnValue = VALUE1_PRECEEDS_VALUE2;
                    }
                    else if (value2NameLowerCase.contains(searchStringLowerCase) && !value1NameLowerCase.contains(searchStringLowerCase))
                    {//value2 should preceed  because of substring rule.
                        returnValue = VALUE2_PRECEEDS_VALUE1;
                    }
                    else
                    {//value1 and value2 both contain the string or both don't contain the string so they are equal.
                        returnValue = VALUE1_EQUALS_VALUE2;
                    }
                }
                else
                {
                    returnValue = VALUE1_EQUALS_VALUE2;
                }
            }
            else
            {
                returnValue = VALUE1_EQUALS_VALUE2;
            }
            return returnValue;
        }

        /**
         * Evaluate precedence based on the length of either of the values passed.
         */
        protected int evaluatePrecedenceBasedOnLength(String value1NameLowerCase, String value2NameLowerCase, String searchStringLowerCase)
        {
            int returnValue;
            if ((value1NameLowerCase != null) && (value2NameLowerCase == null))
            {//avoid NullPointerException
                returnValue = VALUE1_PRECEEDS_VALUE2;
            }
            else if ((value2NameLowerCase != null) && (value1NameLowerCase == null))
            {//avoid NullPointerException
                returnValue = VALUE2_PRECEEDS_VALUE1;
            }
            else if (value1NameLowerCase != null)
            {
                // Equal length here means the lower-cased value has exactly the search length;
                // after the earlier rules this puts exact matches such as "red" for search "red"
                // ahead of "redwood".
                if ((value1NameLowerCase.length() == searchStringLowerCase.length()) && (value2NameLowerCase.length() > searchStringLowerCase.length()))
                {//value1 should preceed  because it is the same length as the search string.
                    returnValue = VALUE1_PRECEEDS_VALUE2;
                }
                else if ((value2NameLowerCase.length() == searchStringLowerCase.length()) && (value1NameLowerCase.length() > searchStringLowerCase.length()))
                {//value2 should preceed  because it is the same length as the search string.
                    returnValue = VALUE2_PRECEEDS_VALUE1;
                }
                else
                {//neither value lengths match the search string.
                    returnValue = VALUE1_EQUALS_VALUE2;
                }
            }
            else
            {
                returnValue = VALUE1_EQUALS_VALUE2;
            }
            return returnValue;
        }
    }
}
