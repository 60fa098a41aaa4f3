package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import java.util.Map;
import java.util.Set;

/**
 * Task for retrieving transformers mapped to content types.
 * 
 * <table border="1">
 * <caption>Input</caption>
 * <thead>
 *  <tr bgcolor='#eeeeff'>
 *    <th align='left'>Parameter</th>
 *    <th align='left'>Description</th>
 *   </tr>
 * </thead>
 * <tbody>
 *   <tr valign="top"><td>session</td><td>Security session</td></tr>
 * </tbody>
 * </table>
 *
 * <table border="1">
 * <caption>Output</caption>
 * <thead>
 *  <tr bgcolor='#eeeeff'>
 *    <th align='left'>Item</th>
 *    <th align='left'>Description</th>
 *   </tr>
 * </thead>
 * <tbody>
 *   <tr valign="top"><td>Map<String, Set<TeamsIdentifier>></td><td>The map of content type to the identifiers of their associated transformers</td></tr>
 * </tbody>
 * </table> 
 * 
 * @see TeamsTask
 * @exclude
 */

public class RetrieveTransformerContentTypeMapTask extends TeamsTask<Map<String, Set<TeamsIdentifier>>>{
    
    /**
     * No parameters beyond the session are needed, so validation is empty.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<Map<String, Set<TeamsIdentifier>>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<Map<String, Set<TeamsIdentifier>>> result = new TaskResult<Map<String, Set<TeamsIdentifier>>>();

        // The map holds export transformers only, keyed by content type, exactly as the storage
        // manager returns it.
        result.setResultObject( TransformerStorageManager.retrieveContentTypeToExportTransformerMap(request.getStorageContext()));

        return result;
    }
  
}
