/*
 * Builds the facet part of a Solr search and reads the facet part of its answer. On the query
 * side, convertSdkFacetInputsToSolrFacetInputs checks each facet request with the validators, adds
 * it as a field, range or interval facet and returns one SolrFacetField per request, while
 * generateQueryFacetsForCounts adds the folder and user query facets. The returned SolrFacetField
 * list and query facet map must be handed back to convertSolrFacetResponsesToSdkFacetResponses and
 * convertQueryFacetsToTypeCounts, because the responses are matched by the same Solr names and
 * query strings. All members are static and keep no state between calls.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.asset.AssetConstants;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.search.facet.FacetDateIntervalFieldRequest;
import com.eldanex.search.facet.FacetDateRangeFieldRequest;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetFieldResponse;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.search.facet.FacetNumericIntervalFieldRequest;
import com.eldanex.search.facet.FacetNumericRangeFieldRequest;
import com.eldanex.search.facet.FacetSimpleFieldRestriction;
import com.eldanex.search.facet.FacetSimpleFieldRequest;
import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.DateIntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.search.intervalprofile.NumericIntervalFacetProfile;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.search.intervalprofile.RelativeDateIntervalValue;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrSdkDateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.IntervalFacet;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;

/**
 * Facets of the Solr search: validates facet and interval requests, adds the facet parameters of a
 * search to its SolrQuery and turns the facet counts of the response into SDK facet responses,
 * type counts and group counts.
 */
public class SolrFacetHelper
{
    private static final Log log = LogFactory.getLog(SolrFacetHelper.class);

    /** Query facet keys of the type counts. */
    public static final int TYPE_COUNT_FOLDERS = 1;
    /**
     * The keys only index the map returned by generateQueryFacetsForCounts;
     * convertQueryFacetsToTypeCounts turns a key into its query string and then reads the count
     * stored under that string.
     */
    public static final int TYPE_COUNT_USERS = 2;

    /** Query of the container (folder) documents, and of the user (participant) documents. */
    public static final String FOLDER_QUERY = "content_type:\"CONTAINER\"";
    /**
     * The query strings serve twice: they are sent as facet queries and Solr reports their counts
     * under the same strings, so changing one changes both the request and the lookup.
     */
    public static final String USER_QUERY = "model_id:\"ELDANEX.MODEL.PARTICIPANT\"";

    private SolrFacetHelper()
    {
    }

    // ---------------------------------------------------------------- validation

    /**
     * A numeric range facet needs a start below its end and a positive range size.
     */
    public static void validateNumericRangeRequestParams(Long start, Long end, Long rangeSize) throws BaseTeamsException
    {
        // Checked first so that the longValue() calls below can never unbox a null.
        if (start == null || end == null || rangeSize == null)
        {
            throw invalid("numeric range facet needs start, end and range size");
        }
        // Equal bounds fail too: start 10 and end 10 throws, start 0 and end 100 passes.
        if (start.longValue() >= end.longValue())
        {
            throw invalid("numeric range facet start [" + start + "] is not below its end [" + end + "]");
        }
        // A size of 0 or below throws; e.g. start 0, end 100, size 0 is rejected even though the
        // bounds are in order.
        if (rangeSize.longValue() <= 0)
        {
            throw invalid("numeric range facet range size [" + rangeSize + "] is not positive");
        }
    }

    /**
     * A date range facet needs a start before its end and a range size in Solr date math with a
     * positive amount, e.g. "+1DAY" or "+3MONTHS".
     */
    public static void validateDateRangeRequestParams(Date start, Date end, String rangeSize)
            throws BaseTeamsException
    {
        if (start == null || end == null || rangeSize == null)
        {
            throw invalid("date range facet needs start, end and range size");
        }
        // before() is strict, so a start equal to the end is rejected.
        if (!start.before(end))
        {
            throw invalid("date range facet start is not before its end");
        }
        // Traced: "+1DAY" and "+03MONTHS" match, while "1DAY" (no sign), "+0DAY", "-1DAY", "+1
        // DAY" and "+1day" do not; the units must be upper case, which is why the query side
        // validates the output of prefixPlusForDateRangeSize.
        if (!rangeSize.matches("\\+0*[1-9][0-9]*(MILLI|MILLISECOND|SECOND|MINUTE|HOUR|DAY|DATE|WEEK|MONTH|YEAR)S?"))
        {
            throw invalid("date range facet range size [" + rangeSize + "] is not a positive date math gap");
        }
    }

    /**
     * Solr date gaps start with a sign; a size stored without one ("1DAY") gets "+" put in front.
     */
    public static String prefixPlusForDateRangeSize(String rangeSize)
    {
        // Null is passed through unchanged; validateDateRangeRequestParams then rejects it.
        if (rangeSize == null)
        {
            return null;
        }
        // Example: " 1day " becomes "1DAY" here and "+1DAY" below, which the date gap pattern
        // accepts.
        String trimmed = rangeSize.trim().toUpperCase();
        // A leading "-" is kept as it is, so such a size still fails the positive-gap check.
        if (trimmed.startsWith("+") || trimmed.startsWith("-"))
        {
            return trimmed;
        }
        return "+" + trimmed;
    }

    /**
     * Each numeric interval needs a start or an end, a start not above its end, and, in a profile,
     * a label.
     */
    public static void validateNumericIntervalRequestParams(List<NumericInterval> intervalList, boolean profileValidation)
            throws BaseTeamsException
    {
        // A null or empty list is an error rather than an empty facet.
        if (intervalList == null || intervalList.isEmpty())
        {
            throw invalid("no numeric intervals");
        }
        for (NumericInterval interval : intervalList)
        {
            if (interval == null)
            {
                throw invalid("null numeric interval");
            }
            // The label is required only when a profile is being validated; a label of blanks
            // counts as missing.
            if (profileValidation && isBlank(interval.getIntervalLabel()))
            {
                throw invalid("numeric interval without label");
            }
            // One open end is allowed; intervalSpecs writes a missing end as "*".
            if (interval.getStartValue() == null && interval.getEndValue() == null)
            {
                throw invalid("numeric interval [" + interval.getIntervalLabel() + "] has neither start nor end");
            }
            // Compared through longValue(); equal start and end pass (5 to 5), while 6 to 5
            // throws.
            if (interval.getStartValue() != null && interval.getEndValue() != null
                    && interval.getStartValue().longValue() > interval.getEndValue().longValue())
            {
                throw invalid("numeric interval [" + interval.getIntervalLabel() + "] starts after its end");
            }
        }
    }

    /**
     * Each date interval needs a start or an end, each given either fixed or relative (not both); a
     * relative date names a known base unit and, with an offset, a known adjustment unit; fixed
     * start and end are in order; in a profile each interval has a label.
     */
    public static void validateDateIntervalRequestParams(List<DateInterval> intervalList, boolean profileValidation,
            Map<TeamsIdentifier, RelativeDateBaseUnit> baseUnitMap,
            Map<TeamsIdentifier, RelativeDateAdjustmentUnit> adjustmentUnitMap) throws BaseTeamsException
    {
        if (intervalList == null || intervalList.isEmpty())
        {
            throw invalid("no date intervals");
        }
        for (DateInterval interval : intervalList)
        {
            if (interval == null)
            {
                throw invalid("null date interval");
            }
            if (profileValidation && isBlank(interval.getIntervalLabel()))
            {
                throw invalid("date interval without label");
            }
            // A side counts as given when it is either fixed or relative.
            boolean haveStart = interval.getFixedStartDate() != null || interval.getRelativeStartDate() != null;
            boolean haveEnd = interval.getFixedEndDate() != null || interval.getRelativeEndDate() != null;
            if (!haveStart && !haveEnd)
            {
                throw invalid("date interval [" + interval.getIntervalLabel() + "] has neither start nor end");
            }
            // Each side may use only one of the two forms; fixed and relative together on the same
            // side throw.
            if ((interval.getFixedStartDate() != null && interval.getRelativeStartDate() != null)
                    || (interval.getFixedEndDate() != null && interval.getRelativeEndDate() != null))
            {
                throw invalid("date interval [" + interval.getIntervalLabel() + "] is both fixed and relative");
            }
            // validateRelativeDate returns at once for null, so only the sides given as relative
            // dates are checked.
            validateRelativeDate(interval.getRelativeStartDate(), baseUnitMap, adjustmentUnitMap);
            validateRelativeDate(interval.getRelativeEndDate(), baseUnitMap, adjustmentUnitMap);
            // Order is checked only when both ends are fixed dates; after() is strict, so equal
            // dates pass.
            if (interval.getFixedStartDate() != null && interval.getFixedEndDate() != null
                    && interval.getFixedStartDate().after(interval.getFixedEndDate()))
            {
                throw invalid("date interval [" + interval.getIntervalLabel() + "] starts after its end");
            }
        }
    }

    private static void validateRelativeDate(RelativeDateIntervalValue value,
            Map<TeamsIdentifier, RelativeDateBaseUnit> baseUnitMap,
            Map<TeamsIdentifier, RelativeDateAdjustmentUnit> adjustmentUnitMap) throws BaseTeamsException
    {
        // Null means this side is not relative, which is not an error here.
        if (value == null)
        {
            return;
        }
        // A null base unit map makes every relative date fail, as no unit can be found in it.
        if (value.getBaseTimeUnit() == null || baseUnitMap == null || !baseUnitMap.containsKey(value.getBaseTimeUnit()))
        {
            throw invalid("relative date base unit [" + value.getBaseTimeUnit() + "] unknown");
        }
        // The adjustment unit is checked only when an offset is set; an offset without units, or
        // with units not in the map, throws.
        if (value.getAdjustmentOffset() != null && (value.getAdjustmentUnits() == null || adjustmentUnitMap == null
                || !adjustmentUnitMap.containsKey(value.getAdjustmentUnits())))
        {
            throw invalid("relative date adjustment unit [" + value.getAdjustmentUnits() + "] unknown");
        }
    }

    // ---------------------------------------------------------------- query side

    /**
     * Adds the facets of the search's facet configuration (and of its grouping field) to the query,
     * and its facet restrictions as filter queries. Returns one SolrFacetField per facet asked for.
     */
    public static List<SolrFacetField> convertSdkFacetInputsToSolrFacetInputs(Search search, SolrQuery query,
            Map<TeamsIdentifier, MetadataField> metadataFieldMap, ServerPluginResources resources)
            throws BaseTeamsException
    {
        // The requests are copied into a new list, so adding the grouping request below leaves the
        // search's own facet configuration list unchanged.
        List<SolrFacetField> solrFacetFieldList = new ArrayList<SolrFacetField>();
        List<FacetFieldRequest> requestList = new ArrayList<FacetFieldRequest>();
        if (search.getFacetConfiguration() != null && search.getFacetConfiguration().getFacetFieldRequestList() != null)
        {
            requestList.addAll(search.getFacetConfiguration().getFacetFieldRequestList());
        }
        // The grouping facet is appended last, so its SolrFacetField is the final entry of the
        // returned list.
        if (search.getGroupBy() != null)
        {
            // grouping counts come from a facet on the grouping field
            FacetSimpleFieldRequest groupRequest = new FacetSimpleFieldRequest();
            groupRequest.setFieldId(groupingFieldId(search));
            requestList.add(groupRequest);
        }

        for (FacetFieldRequest request : requestList)
        {
            // Every requested field, the grouping field included, must be in the map; an unknown
            // field throws the field-not-found error.
            MetadataField field = metadataFieldMap.get(request.getFieldId());
            if (field == null)
            {
                throw new BaseTeamsException("message.error.search.field.not.found",
                        "facet field [" + request.getFieldId() + "] not found");
            }
            // The same name is used as the tag in restrictionFilterQuery, so for a multi-select
            // request "{!ex=n}n" excludes exactly the filter query tagged n, i.e. the restriction
            // on this field.
            String name = SolrCommonHelper.generateFieldname(field, SolrConstants.FACET_DYN_FIELD);
            // a multi-select facet counts as if its own restriction were not applied
            String facetName = request.isMultiSelect() ? "{!ex=" + name + "}" + name : name;
            // Stays null except for interval facets, whose profile is kept with the
            // SolrFacetField.
            IntervalFacetProfile profile = null;
            if (request instanceof FacetNumericRangeFieldRequest)
            {
                FacetNumericRangeFieldRequest range = (FacetNumericRangeFieldRequest) request;
                // Validation happens per request while the query is being built, so a failure
                // leaves the facets of earlier requests already added to the query.
                validateNumericRangeRequestParams(range.getStart(), range.getEnd(), range.getRangeSize());
                query.addNumericRangeFacet(facetName, range.getStart(), range.getEnd(), range.getRangeSize());
            }
            else if (request instanceof FacetDateRangeFieldRequest)
            {
                FacetDateRangeFieldRequest range = (FacetDateRangeFieldRequest) request;
                // The gap is normalized before validation, so a stored "1day" is checked and sent
                // as "+1DAY".
                String gap = prefixPlusForDateRangeSize(range.getRangeSize());
                validateDateRangeRequestParams(range.getStart(), range.getEnd(), gap);
                query.addDateRangeFacet(facetName, range.getStart(), range.getEnd(), gap);
            }
            else if (request instanceof FacetNumericIntervalFieldRequest || request instanceof FacetDateIntervalFieldRequest)
            {
                // Both interval kinds share this branch; they differ only in where the profile id
                // is read.
                TeamsIdentifier profileId = request instanceof FacetNumericIntervalFieldRequest
                        ? ((FacetNumericIntervalFieldRequest) request).getIntervalProfileId()
                        : ((FacetDateIntervalFieldRequest) request).getIntervalProfileId();
                profile = IntervalFacetProfileStorageManager.getInstance().retrieveIntervalFacetProfileById(profileId, true,
                        resources.getStorageContext(), resources.getSecuritySession());
                if (profile == null)
                {
                    // A missing profile throws, since the intervals to send come only from the
                    // profile.
                    throw invalid("interval facet profile [" + profileId + "] not found");
                }
                // Interval facets are added as raw parameters, so faceting is switched on here
                // explicitly.
                query.setFacet(true);
                // facet.interval carries the name with any exclusion prefix, while the per-field
                // interval sets use the plain name; responses are matched by that plain name.
                query.add("facet.interval", facetName);
                for (String interval : intervalSpecs(profile))
                {
                    query.add("f." + name + ".facet.interval.set", interval);
                }
            }
            else
            {
                query.addFacetField(facetName);
            }
            // Exactly one entry per request, in request order, which is the order of the facet
            // responses.
            solrFacetFieldList.add(new SolrFacetField(name, 1, 1, request, profile));
        }
        // facet.mincount and facet.limit apply to the whole query: values with no hits are dropped
        // and the number of values is not limited. Calling generateQueryFacetsForCounts afterwards
        // without a facet configuration sets the minimum count back to 0.
        if (!solrFacetFieldList.isEmpty())
        {
            query.setFacetMinCount(1);
            query.setFacetLimit(-1);
        }

        // Restrictions become filter queries even when no facet is requested.
        if (search.getFacetFieldRestrictionList() != null)
        {
            for (FacetFieldRestriction restriction : search.getFacetFieldRestrictionList())
            {
                String fq = restrictionFilterQuery(restriction, metadataFieldMap);
                // Restrictions that yield no filter query add nothing.
                if (fq != null)
                {
                    query.addFilterQuery(fq);
                }
            }
        }
        return solrFacetFieldList;
    }

    /**
     * Filter query of a value restriction: the field holds one of the values; null for other kinds
     * of restriction or when no value is given.
     */
    static String restrictionFilterQuery(FacetFieldRestriction restriction, Map<TeamsIdentifier, MetadataField> metadataFieldMap)
            throws BaseTeamsException
    {
        // Only simple value restrictions become filters; every other kind returns null.
        if (!(restriction instanceof FacetSimpleFieldRestriction))
        {
            return null;
        }
        List<String> values = ((FacetSimpleFieldRestriction) restriction).getValueList();
        MetadataField field = metadataFieldMap.get(restriction.getFieldId());
        // An unknown field is skipped here, whereas an unknown facet request field throws.
        if (values == null || values.isEmpty() || field == null)
        {
            return null;
        }
        String name = SolrCommonHelper.generateFieldname(field, SolrConstants.FACET_DYN_FIELD);
        // For name n and values a and b this builds "{!tag=n}n:(a' OR b')", where a' and b' are
        // the values after convertStringFieldValueToSolrSyntax.
        StringBuilder fq = new StringBuilder("{!tag=").append(name).append("}").append(name).append(":(");
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
            {
                fq.append(" OR ");
            }
            fq.append(SolrCommonHelper.convertStringFieldValueToSolrSyntax(values.get(i)));
        }
        return fq.append(")").toString();
    }

    /**
     * Interval sets of a profile in Solr syntax: "[start,end]" with "(" or ")" for exclusive ends
     * and "*" for an open end.
     */
    static List<String> intervalSpecs(IntervalFacetProfile profile)
    {
        List<String> specs = new ArrayList<String>();
        if (profile instanceof NumericIntervalFacetProfile)
        {
            for (NumericInterval i : ((NumericIntervalFacetProfile) profile).getNumericIntervalList())
            {
                // Traced: start 0 inclusive and end 100 exclusive give "[0,100)"; no start, start
                // not inclusive and end 10 inclusive give "(*,10]".
                specs.add((i.isStartInclusive() ? "[" : "(") + (i.getStartValue() == null ? "*" : i.getStartValue().toString()) + ","
                        + (i.getEndValue() == null ? "*" : i.getEndValue().toString()) + (i.isEndInclusive() ? "]" : ")"));
            }
        }
        else if (profile instanceof DateIntervalFacetProfile)
        {
            for (DateInterval i : ((DateIntervalFacetProfile) profile).getDateIntervalList())
            {
                // Only fixed dates are written; a relative or missing side becomes "*", and every
                // date interval is start-inclusive and end-exclusive, whatever the interval says.
                String start = i.getFixedStartDate() != null ? SolrSdkDateFormatter.formatDate(i.getFixedStartDate()) : "*";
                String end = i.getFixedEndDate() != null ? SolrSdkDateFormatter.formatDate(i.getFixedEndDate()) : "*";
                specs.add("[" + start + "," + end + ")");
            }
        }
        // A profile of any other type gives an empty list, so no interval sets are added for it.
        return specs;
    }

    /**
     * Adds the query facets that count folders and users (the rest being assets); returns the
     * facet queries by key.
     */
    public static Map<Integer, String> generateQueryFacetsForCounts(SolrQuery query,
            Map<TeamsIdentifier, MetadataField> metadataFieldMap, boolean hasFacetConfiguration)
    {
        Map<Integer, String> queryFacetMap = new HashMap<Integer, String>();
        queryFacetMap.put(TYPE_COUNT_FOLDERS, FOLDER_QUERY);
        queryFacetMap.put(TYPE_COUNT_USERS, USER_QUERY);
        query.setFacet(true);
        // Without a facet configuration the minimum count is set to 0, so the count queries report
        // 0 instead of being left out.
        if (!hasFacetConfiguration)
        {
            // only the counts are wanted: no field facets beyond them
            query.setFacetMinCount(0);
        }
        // The order facet queries are added in does not matter, because their counts are read back
        // by query string.
        for (String facetQuery : queryFacetMap.values())
        {
            query.addFacetQuery(facetQuery);
        }
        return queryFacetMap;
    }

    // ---------------------------------------------------------------- response side

    /**
     * Counts per value of the grouping facet (model id or content type), values without hits left
     * out.
     */
    public static Map<String, Long> getGroupingMapFromResponse(TeamsIdentifier groupingMetadataId, FacetField groupingFacetField,
            QueryResponse queryResponse, StorageContext storageContext)
    {
        Map<String, Long> groupCountMap = new LinkedHashMap<String, Long>();
        // A facet without values gives an empty map.
        if (groupingFacetField.getValues() != null)
        {
            for (FacetField.Count count : groupingFacetField.getValues())
            {
                if (count.getCount() > 0)
                {
                    // The LinkedHashMap keeps the order in which Solr returned the values.
                    groupCountMap.put(count.getName(), count.getCount());
                }
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("group counts by " + groupingMetadataId + ": " + groupCountMap);
        }
        return groupCountMap;
    }

    /**
     * One facet response per facet asked for: value counts of field facets, of ranges (by range
     * start) and of intervals (by interval).
     */
    public static List<FacetFieldResponse> convertSolrFacetResponsesToSdkFacetResponses(QueryResponse queryResponse,
            List<SolrFacetField> solrFacetFieldList)
    {
        List<FacetFieldResponse> responseList = new ArrayList<FacetFieldResponse>();
        for (SolrFacetField solrFacetField : solrFacetFieldList)
        {
            // The same plain name is searched among field, range and interval facets; counts from
            // each matching section go into one map, a later section overwriting an equal key.
            String name = solrFacetField.getSolrFieldName();
            Map<String, Long> valueCounts = new LinkedHashMap<String, Long>();
            FacetField facetField = queryResponse.getFacetField(name);
            if (facetField != null && facetField.getValues() != null)
            {
                for (FacetField.Count count : facetField.getValues())
                {
                    // Field and range counts below the facet's minimum count are dropped.
                    if (count.getCount() >= solrFacetField.getMinimumFacetValueCount())
                    {
                        valueCounts.put(count.getName(), count.getCount());
                    }
                }
            }
            if (queryResponse.getFacetRanges() != null)
            {
                for (RangeFacet<?, ?> range : queryResponse.getFacetRanges())
                {
                    if (name.equals(range.getName()))
                    {
                        for (RangeFacet.Count count : range.getCounts())
                        {
                            if (count.getCount() >= solrFacetField.getMinimumFacetValueCount())
                            {
                                // Range counts are keyed by the start value of each range as Solr
                                // reports it.
                                valueCounts.put(count.getValue(), (long) count.getCount());
                            }
                        }
                    }
                }
            }
            if (queryResponse.getIntervalFacets() != null)
            {
                for (IntervalFacet interval : queryResponse.getIntervalFacets())
                {
                    if (name.equals(interval.getField()))
                    {
                        for (IntervalFacet.Count count : interval.getIntervals())
                        {
                            // Interval counts are not filtered by the minimum count, so intervals
                            // with 0 hits are kept; keys are the interval strings, e.g. "[0,100)".
                            valueCounts.put(count.getKey(), (long) count.getCount());
                        }
                    }
                }
            }
            FacetFieldResponse response = new FacetFieldResponse();
            // The response takes the field id of its request, so the grouping facet gets a
            // response under the content type or model field id.
            response.setFieldId(solrFacetField.getFacetFieldRequest().getFieldId());
            response.setValueCounts(valueCounts);
            responseList.add(response);
        }
        return responseList;
    }

    /**
     * Type counts from the query facets: folders and users as counted, assets the rest of the
     * total hits.
     */
    public static SearchTypeCounts convertQueryFacetsToTypeCounts(QueryResponse queryResponse, Map<Integer, String> queryFacetMap,
            Long totalHitCount)
    {
        Map<String, Integer> facetQuery = queryResponse.getFacetQuery();
        long folders = 0;
        long users = 0;
        if (facetQuery != null && queryFacetMap != null)
        {
            // Two-step lookup: key to query string, then query string to count; an absent count is
            // taken as 0.
            Integer f = facetQuery.get(queryFacetMap.get(TYPE_COUNT_FOLDERS));
            Integer u = facetQuery.get(queryFacetMap.get(TYPE_COUNT_USERS));
            folders = f == null ? 0 : f.longValue();
            users = u == null ? 0 : u.longValue();
        }
        long total = totalHitCount == null ? 0 : totalHitCount.longValue();
        // Assets are what is left of the total: total 50, 8 folders and 2 users give 40 assets;
        // total 5, 4 folders and 3 users give 0 instead of -2.
        return new SearchTypeCounts(Math.max(0, total - folders - users), folders, users);
    }

    private static TeamsIdentifier groupingFieldId(Search search)
    {
        // Grouping by content type uses the content type field; any other grouping value falls
        // back to the model field.
        return AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(search.getGroupBy())
                ? MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE : MetadataFieldConstants.METADATA_FIELD_ID__MODEL;
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    private static BaseTeamsException invalid(String message)
    {
        // Returned rather than thrown, so callers write "throw invalid(...)" and the compiler sees
        // the branch end.
        return new BaseTeamsException("message.error.search.invalid.facet.request", message);
    }
}
