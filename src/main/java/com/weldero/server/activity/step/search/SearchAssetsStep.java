/*
 * Runs an asset search for a job step. The saved search criteria are deserialized from XML into a
 * condition list. When the job context holds asset IDs, the list is narrowed to those assets. The
 * conditions are then sent to the Solr search plugin. The matching asset identifiers are wrapped
 * in a list context wrapper and written back to the job context. The properties declared in
 * initializeProperties are the bean properties that executeBaseStep reads.
 */
package com.weldero.server.activity.step.search;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConditionList;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.util.SearchPluginUtil;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This step executes a search with the specified search condition list, restricted to the asset ids in the job context if any are present.
 *
 */
public class SearchAssetsStep extends AbstractBaseStep {

    private final static Log log = LogFactory.getLog("com.weldero.server.activity.step.search.SearchAssetsStep");

    //Property names.
    private static final String SEARCH_CRITERIA ="searchCriteria";
    /**
     * Both constants are property keys. At run time, searchResult holds a job context variable
     * name and searchCriteria holds the serialized condition list itself.
     */
    private static final String SEARCH_RESULT ="searchResult";

    /*
    (non-Javadoc)
    @see com.weldero.server.job.step.AbstractBaseStep#initializeProperties(java.util.Set)
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties)
    {
        //Define search criteria
        ActionProperty searchActionProperty = new ActionProperty(SEARCH_CRITERIA, "Specify the search criteria.",
                "Search criteria", true, DisplayType.NAMED_VIEW, "SearchCondition", PropertyType.INPUT);

        // The criteria are edited through this named view class, so the stored value must
        // deserialize as a SearchConditionList.
        searchActionProperty.setViewClass("com.weldero.mediamanager.restapi.params.SearchConditionListParam");
        actionProperties.add(searchActionProperty);

        //Define asset ids
        actionProperties.add(new ActionProperty("assetIds", "The job context variable that stores the IDs of assets that will be searched.",
                "Assets",false, PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));

        //Define search result
        actionProperties.add(new ActionProperty(SEARCH_RESULT, "The job context variable that stores the IDs of assets that meet the search criteria.",
                "Search results", true, PropertyDataType.STRING, "{searchResult}", PropertyType.OUTPUT));
    } //-- initializeProperties

    /*
     * (non-Javadoc)
     * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com.weldero.server.job.step.JobData, com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
     */
    @Override
    public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">> executeBaseStep . SearchAssetsStep");

        // The assetIds property holds the name of a context variable (default {assetIds}), not the
        // IDs themselves. When the list resolved from it is null or empty, no ID conditions are
        // added and the search runs on the criteria alone.
        String assetIdStr = getBeanProperties().get("assetIds");

        String  searchConditionListStr = getBeanProperties().get(SEARCH_CRITERIA);
        log.trace("Search Condition list for performing the search : "+  searchConditionListStr);

        //Deserialize the search condition list and add a condition for the asset ids from the job context.
        SearchConditionList searchConditions;
        Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);

        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        searchConditions = jaxbSerializer.deserializeBean(searchConditionListStr, SearchConditionList.class);
        List<SearchCondition> searchConditionList = searchConditions.getSearchConditions();

        // i counts the ID conditions added so far; it decides which condition opens the group and
        // which one closes it.
        int i=0;
        if (assetIdList != null && !assetIdList.isEmpty())
        {
            if(log.isDebugEnabled()){
                log.debug("Adding asset ids present in the job context to the search condition  ");
                for (final AssetIdentifier assetId : assetIdList) {
                    log.debug(assetId);
                }
            }
            // Each ID becomes an "asset ID is X" condition, and together they form one
            // parenthesized OR group joined to the user criteria with AND. For three IDs a, b, c
            // the tail reads: and (id is a or id is b or id is c). With a single ID, that one
            // condition gets both the opening and the closing parenthesis.
            for (AssetIdentifier assetId : assetIdList)
            {
                SearchScalarCondition searchScalarCondition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID, SearchConstants.OPERATOR_ID__CHAR_IS, assetId.toString());
                searchConditionList.add(searchScalarCondition);
                //Set relational operator
                if(i++ == 0)
                {
                    searchScalarCondition.setRelationalOperator("and");
                    searchScalarCondition.setLeftParen("(");
                }
                else
                {
                    searchScalarCondition.setRelationalOperator("or");
                }
                //Set right parenthesis at the end
                if( i == assetIdList.size())
                {
                    searchScalarCondition.setRightParen(")");
                }
            }
        }


        //Perform the search on solr
        Search search = new Search();
        search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
        // The list handed over is the deserialized list, with the ID conditions appended to it in
        // place.
        search.setConditionList(searchConditionList);

        SearchPluginUtil pluginHelper = new SearchPluginUtil();
        SearchPluginInterface plugin =  pluginHelper.retrievePlugin(search.getPluginId(),getTaskRequest().getStorageContext());

        //Run the paged search with page size 0 and page number 0, without the total asset count.
        SearchPluginResult result = plugin.runPagedAssetSearch(search, new ServerPluginResources(getTaskRequest().getStorageContext(), session), 0L, 0L, false);

        //Create the List context wrapper with the assetIdentifier array returned from search
        ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
        // Arrays.asList gives a fixed-size list backed by the identifier array that the search
        // returned.
        listContextWrapper.setListData(Arrays.asList(result.getAssetIds()));

        //Save in job context.
        String searchResultStr = getBeanProperties().get(SEARCH_RESULT);
        // Stored under the context variable named by the searchResult property (default
        // {searchResult}), where later steps can read the matching IDs.
        setDataToContext(searchResultStr, listContextWrapper, jobContext);

        log.debug("<< executeBaseStep . SearchAssetsStep");
        return StepStatus.COMPLETED;

    } //-- executeBaseStep

} //-- class SearchAssetsStep
