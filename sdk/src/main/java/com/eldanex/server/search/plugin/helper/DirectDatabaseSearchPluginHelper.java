package com.eldanex.server.search.plugin.helper;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.server.common.plugin.ServerPluginResources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the database search of the (deprecated) direct database search plug-in, whose rows are
 * paged by the plug-in itself rather than stored as a search result.
 */
public class DirectDatabaseSearchPluginHelper
{
    private static final Log log = LogFactory.getLog(DirectDatabaseSearchPluginHelper.class);

    /**
     * Builds a DatabaseSearch from the given search: the conditions and sort fields are turned into
     * SQL the same way as for the stored-result database search.
     */
    public static DatabaseSearch buildDatabaseSearch(Search search, ServerPluginResources serverPluginResources,
            boolean applyAssetSecurityFilter) throws BaseTeamsException
    {
        log.trace(">>buildDatabaseSearch()");
        DatabaseSearch databaseSearch = DatabaseSearchPluginHelper.buildDatabaseSearch(search, serverPluginResources,
                applyAssetSecurityFilter);
        log.trace("<<buildDatabaseSearch()");
        return databaseSearch;
    }
}
