package com.eldanex.server.system.task;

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
 * Teams task to clear the caches.
 */
public class ClearCachesTask extends TeamsTask
{
    /**
     * Validate the task request and any parameters.
     *
     * @param request the task request
     * @param session security session associated with the request
     * @throws com.eldanex.common.exception.BaseTeamsException If the parameters are invalid
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // No parameters in this request.
    }

    /**
     * Execute the task.
     *
     * @param request the task request
     * @param session security session associated with the request
     * @return TaskResult the task result
     * @throws com.eldanex.common.exception.BaseTeamsException In the event of an exception
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Server caches are cleared first, then web client caches, then legacy client caches; an
        // exception in any step skips the steps after it.
        clearRemoteAppServerCaches();
        clearRemoteClientCaches();
        clearRemoteTeamsClientLegacyCaches();

        TaskResult taskResult = new TaskResult();

        return taskResult;
    }

    /**
     * Clear the remote appserver caches.
     *
     * @throws BaseTeamsException In the event of an exception
     */
    @SuppressWarnings("unchecked")
    protected void clearRemoteAppServerCaches() throws BaseTeamsException
    {
        // Each name is a cache category on the "TEAMS/cache" destination; a category left off this
        // list is not cleared by this task.
        CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper("TEAMS/cache",
                new String[]{
                        "TRANSFORMER_INFO",
                        "CONTENT_INFO",
                        "LINK_INFO",
                        "EVENT_INFO",
                        "SECURITY_INFO",
                        "PREFERENCES",
                        "EXPORT_TEMPLATES",
                        "PROCESS_RULES",
                        "DOMAIN_VALUES",
                        "OTDS_USER_PARTITIONS",
                        "EMBEDDED_METADATA",
                        "METADATA_INFO",
                        "client.templates"
                });
        helper.clearRemoteCacheCategories();
    }

    /**
     * Clear the remote web client caches.
     *
     * @throws BaseTeamsException In the event of an exception
     */
    @SuppressWarnings("unchecked")
    protected void clearRemoteClientCaches() throws BaseTeamsException
    {
        // These categories go to the "TEAMS/web" destination, separate from the server cache
        // categories above.
        CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper("TEAMS/web",
                new String[]{
                        "SEARCH",
                        "METADATA_INFO",
                        "SECURITY_POLICY_ADMINISTRATOR",
                        "ROLE",
                        "USER_GROUP_ADMINISTRATOR"
                });
        helper.clearRemoteCacheCategories();
    }

    /**
     * Clear the remote web caches used by the legacy teams client.
     *
     * @throws BaseTeamsException In the event of an exception
     */
    @SuppressWarnings("unchecked")
    protected void clearRemoteTeamsClientLegacyCaches() throws BaseTeamsException
    {
        // The legacy cleaner is broadcast first, then an empty message map is sent to the same
        // destination.
        try
        {
            TeamsClientLegacyCacheCleaner helper = new TeamsClientLegacyCacheCleaner("TEAMS/web");
            helper.broadcastClearRemoteLegacyCaches();
            JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, "TEAMS/web",
                    "Clear web client legacy cache", JmsUtil.buildMessageListForOneMessageMap(new HashMap(0)), false);
        }
        catch (TeamsException teamsEx)
        {
            // The TeamsException is unwrapped, so callers see only BaseTeamsException.
            throw teamsEx.getBaseTeamsException();
        }
    }
}
