/*
 * Loads a saved search by its identifier, may narrow it to one model, and runs it as a paged asset
 * search. executeTask first runs RetrieveSavedSearchTask and rejects a missing search or one
 * without conditions. It may then append a parenthesised model-id condition before handing the
 * changed Search to RunPagedAssetSearchTask with the stored offset and page size. The three fields
 * are set once by the public constructor and read only in executeTask.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyConversionUtil;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.util.SearchUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execute a saved page search.
 *
 *
 */
public final class ExecuteSavedPageSearchTask extends TeamsTask<SearchPagedResult> {
    private static final Log log = LogFactory.getLog(ExecuteSavedSearchTask.class);

    // Instance members
    private TeamsNumberIdentifier _searchId = null;
    /**
     * Start row and number of rows for the page; both are handed unchanged to
     * RunPagedAssetSearchTask.
     */
    Long _offset = null;
    Long _pageSize = null;

    /**
     * Private no-argument constructor keeps callers outside the class from building a task with no
     * search id.
     */
    private ExecuteSavedPageSearchTask() {
    }

    public ExecuteSavedPageSearchTask(TeamsNumberIdentifier searchId, Long offset, Long pageSize) {
        _searchId = searchId;
        _offset = offset;
        _pageSize = pageSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskResult<SearchPagedResult> executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        // Both stay null unless the saved search carries a legacy model id that resolves to a
        // usable model.
        String modelId = null;
        SearchMetadataCondition modelMetadataCondition = null;

        // * * * Trace Execution * * *
        log.trace(">>executeTask()");

        // * * * Retrieve the saved search to run * * *
        RetrieveSavedSearchTask retrieveSavedSearchTask = new RetrieveSavedSearchTask(_searchId);
        // The retrieval runs as its own task with the same request and security session as this
        // one.
        TaskResult result = retrieveSavedSearchTask.execute(request, securitySession);
        Search retrievedSearch = (Search) result.getResultObject();
        if (retrievedSearch == null ) {
            throw new BaseTeamsException("message.error.search.retrieving", "cannot retrieve search to be executed");
        }
        // A search that loads but holds no conditions is rejected here, before any model condition
        // is added, so the model constraint alone never makes an empty saved search runnable.
        if (!SearchUtil.checkForSearchConditions(retrievedSearch)) {
            throw new BaseTeamsException("message.error.search.retrieving", "saved search must have conditions");
        }

        // Only searches tied to a legacy model get the extra constraint; all others run exactly as
        // saved.
        if(retrievedSearch.getLegacyModelId() != null){
            //a model specific saved search, add a condition for the model id...
            modelId = LegacyConversionUtil.getLegacyModelIdForModel(retrievedSearch.getLegacyModelId(), securitySession);

            // The model condition is added only when the lookup gives a non-null id other than
            // "-1"; in every other case the search runs without a model filter.
            if(modelId != null && !modelId.equals("-1")){
                //it is a valid model, so add a model constraint
                modelMetadataCondition = new SearchMetadataCondition(MetadataFieldConstants.METADATA_FIELD_ID__MODEL,  SearchConstants.OPERATOR_ID__NUMBER_IS, modelId);
                // Parentheses keep the model condition a separate group when it is joined to the
                // saved conditions.
                modelMetadataCondition.setLeftParen("(");
                modelMetadataCondition.setRightParen(")");

                //if there is other conditions, "and" the two together
                if(retrievedSearch.hasConditions()){
                    // The "and" joins this condition to the conditions already present; it is set
                    // only when the search reports existing conditions.
                    modelMetadataCondition.setRelationalOperator("and");
                }
                //add it to the search
                retrievedSearch.addCondition(modelMetadataCondition);

            }

        }
        // * * * Run the retrieved saved search * * *
        RunPagedAssetSearchTask task = new RunPagedAssetSearchTask(retrievedSearch, _offset, _pageSize, false);
        // The Search passed here already includes any model condition added above; offset and page
        // size come straight from the constructor.
        TaskResult<SearchPagedResult> taskResult = task.executeTask(request, securitySession);

        // A null page result is turned into a BaseTeamsException rather than returned to the
        // caller.
        SearchPagedResult searchResultSummary = (SearchPagedResult) taskResult.getResultDetails().getResultObject();
        if (searchResultSummary == null) {
            throw new BaseTeamsException("message.error.search.running", "search returned null result summary");
        }

        // * * * Trace Execution * * *
        log.trace("<<executeTask()");
        // The TaskResult produced by the paged search is returned itself, not copied into a new
        // result.
        return taskResult;
    }

    /**
     * Only a null security session is rejected here; a null search id, offset or page size passes
     * this check.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession) {
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
    }
}
