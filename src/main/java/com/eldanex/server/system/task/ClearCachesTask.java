/*
 * Clears caches across servers and clients by broadcasting clear requests through
 * CacheManagerBroadcastHelper and a JMS message. With no categories, or an empty array,
 * executeTask clears a fixed list of server cache categories, a fixed list of client cache
 * categories, and then the legacy client caches, in that order. With categories given, it clears
 * only those categories on the client topic. Validation accepts any input.
 */
package com.eldanex.server.system.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.cache.TeamsClientLegacyCacheCleaner;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;

import evsara.common.common.TeamsException;

/**
 * Clears teams caches.
 * 
 *
 */

public class ClearCachesTask extends TeamsTask
{  
    /**
     * Null from the no-argument constructor; this means clear everything.
     */
    private String[] categories = null;
    public ClearCachesTask()
    {

    }
    
    public ClearCachesTask(String[] categories)
    {
        // The array is kept as passed; an empty array behaves like null and triggers the full
        // clear.
        this.categories = categories;
    }    
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    /**
     * @throws BaseTeamsException 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        TaskResult taskResult = new TaskResult();
        // Clear only the requested categories if any were given, otherwise clear all caches.
        if (categories != null && categories.length > 0)
        {
            // For example categories {"SEARCH"} clears only SEARCH and skips the three full-clear
            // steps.
            this.clearCategorySpecificCache(categories);            
        }
        else
        {
            // Each step may throw BaseTeamsException; a failure stops the later steps, so a
            // server-side failure means client and legacy caches are not cleared.
            this.clearRemoteAppServerCaches();
            this.clearRemoteClientCaches();
            this.clearRemoteTeamsClientLegacyCaches();
        }
        
        return taskResult;
    }    
    
    protected void clearCategorySpecificCache(String[] categories) throws BaseTeamsException
    {
        // Named categories are broadcast on the client topic, not the server topic, so server-only
        // categories are not cleared by this path.
        CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_CLIENTS, categories);
        helper.clearRemoteCacheCategories();
    }
    
    // Clear all registered appserver caches for app servers in cluster    
    protected void clearRemoteAppServerCaches() throws BaseTeamsException
    {
        // The fixed server category list; a new server cache category must be added here to be
        // cleared by the full clear.
        CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[]
        {
            "TRANSFORMER_INFO",  
            "CONTENT_INFO",
            "LINK_INFO",
            "EVENT_INFO",
            "PREFERENCES",
            "EXPORT_TEMPLATES",
            "PROCESS_RULES",
            "DOMAIN_VALUES",
            "OTDS_USER_PARTITIONS",          
            "EMBEDDED_METADATA",
            "METADATA_INFO",
            "client.templates",
            "METADATA_FIELDS",
            "IMPORT",
            "client.templates",
            "METADATA_FIELDS",
            "GENERAL_INFO",
            "USER_PREFERENCE_DATA",
            "SYSTEM_SETTINGS",
            "VANTAGE_TRANSCODE",
            "JOB_INFO",
            "TASK_INFO"
        });
        helper.clearRemoteCacheCategories();
    }
    
    // Clear all registered client caches on the client server
    protected void clearRemoteClientCaches() throws BaseTeamsException
    {
        // The fixed client category list cleared on the client topic; METADATA_INFO appears in
        // both this list and the server list because each topic is cleared separately.
        CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_CLIENTS, new String[]
        {
            "SEARCH",
            "METADATA_INFO",
            "SECURITY_POLICY_ADMINISTRATOR",
            "ROLE",
            "USER_GROUP_ADMINISTRATOR"
        });
        helper.clearRemoteCacheCategories();
    }
    
    // Clear all registered legacy client caches and the web client legacy cache
    protected void clearRemoteTeamsClientLegacyCaches() throws BaseTeamsException
    {
        try
        {
            TeamsClientLegacyCacheCleaner helper = new TeamsClientLegacyCacheCleaner(CacheConstants.CACHE_TOPIC_CLIENTS);
            helper.broadcastClearRemoteLegacyCaches();
            // A second broadcast on the client topic carrying an empty message map, sent after the
            // legacy cleaner's broadcast.
            JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, CacheConstants.CACHE_TOPIC_CLIENTS, "Clear web client legacy cache", JmsUtil.buildMessageListForOneMessageMap(new HashMap(
                    0)), false);
        }
        catch (TeamsException teamsEx)
        {
            // Both the legacy cleaner and the JMS send report errors as TeamsException, which is
            // turned into the BaseTeamsException that the task contract declares.
            throw teamsEx.getBaseTeamsException();
        }
    }

}
