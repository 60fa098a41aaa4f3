/*
 * Runs a database search for the clip assets of one video: assets whose content subtype is CLIP
 * and whose video parent id equals the given asset's id. The result is the unchanged TaskResult of
 * RunAssetSearchTask, whose SearchResultSummary RetrieveVideoClipsTask reads for the hit count and
 * result set id.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchSortField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.task.RunAssetSearchTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunAssetSearchForClipsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RunAssetSearchForClipsTask.class);
    private AssetIdentifier assetId = null;

    /**
     * Private so that every task is built with an asset id, which the search conditions need.
     */
    private RunAssetSearchForClipsTask()
    {
    }

    public RunAssetSearchForClipsTask(AssetIdentifier assetId)
    {
        this.assetId = assetId;
    }

    @SuppressWarnings("unchecked")
	public TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        SearchMetadataCondition md1 = new SearchMetadataCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE, SearchConstants.OPERATOR_ID__CHAR_IS, "CLIP");

        // The parent id is matched as a character value against the asset id's string form.
        SearchMetadataCondition md2 = new SearchMetadataCondition(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID, SearchConstants.OPERATOR_ID__CHAR_IS, assetId.asString());

        // Setting and on the second condition joins it to the first, so both must hold.
        md2.setRelationalOperator("and");
        
        Search search = new Search();
        search.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
        search.setIsInternal(true);
        search.addCondition(md1);
        search.addCondition(md2);
        // Hits are ordered ascending by the video start msec field, so clips come back in that
        // order and page windows follow it.
        search.addSortField(new SearchSortField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_MSEC, "asc"));
        // No hit limit is applied here; paging is left to the caller reading the result set.
        RunAssetSearchTask task = new RunAssetSearchTask(search, SearchConstants.UNLIMITED_MAX_HITS, false);
        TaskResult<SearchResultSummary> taskResult = task.execute(taskRequest, securitySession);

        log.trace("<<executeTask()");
        return taskResult;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }
}
