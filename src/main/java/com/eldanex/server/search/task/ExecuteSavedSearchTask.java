/*
 * Loads a saved search by its identifier, may add a model constraint to it, and runs it as a
 * non-paged asset search capped by a maximum hit count. executeTask retrieves the search through
 * RetrieveSavedSearchTask and fails if it is missing or has no conditions. It appends a
 * parenthesised model-id condition when the search names a legacy model that resolves, then runs
 * RunAssetSearchTask and returns that task's result. The search id and hit cap are set by the
 * public constructor and read only in executeTask.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyConversionUtil;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.util.SearchUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execute a saved search.
 *
 *
 */
public final class ExecuteSavedSearchTask extends TeamsTask<SearchResultSummary> {
    private static final Log log = LogFactory.getLog(ExecuteSavedSearchTask.class);

    // Instance members
    private TeamsNumberIdentifier _searchId = null;
    /**
     * Upper bound on hits, passed unchanged to RunAssetSearchTask.
     */
    Integer _maxHits = null;

    /**
     * Private constructor blocks outside construction without a search id and hit cap.
     */
    private ExecuteSavedSearchTask() {
    }

    public ExecuteSavedSearchTask(TeamsNumberIdentifier searchId, Integer maxHits) {
        _searchId = searchId;
        _maxHits = maxHits;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskResult<SearchResultSummary> executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        // Both remain null when the saved search has no legacy model id or the id does not
        // resolve.
        String modelId = null;
        SearchMetadataCondition modelMetadataCondition = null;

        // * * * Trace Execution * * *
        log.trace(">>executeTask()");

        // * * * Retrieve the saved search to run * * *
        RetrieveSavedSearchTask retrieveSavedSearchTask = new RetrieveSavedSearchTask(_searchId);
        // The saved search is fetched by a separate task that shares this task's request and
        // session.
        TaskResult result = retrieveSavedSearchTask.execute(request, securitySession);
        Search retrievedSearch = (Search) result.getResultObject();
        if (retrievedSearch == null ) {
            throw new BaseTeamsException("message.error.search.retrieving", "cannot retrieve search to be executed");
        }
        // Searches with no conditions fail here, before the model condition is appended, so that
        // condition can never be the only one.
        if (!SearchUtil.checkForSearchConditions(retrievedSearch)) {
            throw new BaseTeamsException("message.error.search.retrieving", "saved search must have conditions");
        }

        // Searches without a legacy model id skip the model constraint and run as stored.
        if(retrievedSearch.getLegacyModelId() != null){
            //a model specific saved search, add a condition for the model id...
            modelId = LegacyConversionUtil.getLegacyModelIdForModel(retrievedSearch.getLegacyModelId(), securitySession);

            // A null id or the value "-1" from the lookup leaves the search without a model
            // condition.
            if(modelId != null && !modelId.equals("-1")){
                //it is a valid model, so add a model constraint
                modelMetadataCondition = new SearchMetadataCondition(MetadataFieldConstants.METADATA_FIELD_ID__MODEL,  SearchConstants.OPERATOR_ID__NUMBER_IS, modelId);
                // Parentheses group the model condition on its own when it is combined with the
                // saved conditions.
                modelMetadataCondition.setLeftParen("(");
                modelMetadataCondition.setRightParen(")");

                //if there is other conditions, "and" the two together
                if(retrievedSearch.hasConditions()){
                    // The operator is set only when the search already reports conditions, so the
                    // new condition is joined to them with "and".
                    modelMetadataCondition.setRelationalOperator("and");
                }
                //add it to the search
                retrievedSearch.addCondition(modelMetadataCondition);

            }

        }
        // * * * Run the retrieved saved search * * *
        RunAssetSearchTask task = new RunAssetSearchTask(retrievedSearch, _maxHits, false);
        // The Search given here carries any model condition appended above, and _maxHits bounds
        // the result set.
        TaskResult<SearchResultSummary> taskResult = task.executeTask(request, securitySession);

        // A missing summary in the result details becomes a BaseTeamsException instead of an empty
        // result.
        SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();
        if (searchResultSummary == null) {
            throw new BaseTeamsException("message.error.search.running", "search returned null result summary");
        }

        // * * * Trace Execution * * *
        log.trace("<<executeTask()");
        // The result from RunAssetSearchTask is returned to the caller as is.
        return taskResult;
    }

    /**
     * Only the security session is checked; the search id and hit cap are not validated here.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession) {
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
    }
}
