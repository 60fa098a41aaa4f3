/*
 * Pairs a Search with a SearchLogEntryData so one logged search is persisted as a single
 * TeamsEntity. The numeric key is held as a TeamsNumberIdentifier: setId wraps the Long, getId
 * unwraps it, and getEntityId rewraps it for the TeamsEntity contract. The no-arg constructor
 * fills both parts with new empty objects, so their getters return non-null until a setter
 * replaces them.
 */
package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.search.logging.SearchLogEntryData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search Log Entry database entity.
 * Container for different log entry data items.
 *
 */
public class SearchLogEntryEntity implements TeamsEntity
{
    static private final Log log = LogFactory.getLog(SearchLogEntryEntity.class);

    private Search _search = null;
    private TeamsNumberIdentifier _id = null;
    private SearchLogEntryData _logEntryData = null;


    public SearchLogEntryEntity()
    {
        setSearch(new Search());
        setLogEntryData(new SearchLogEntryData());
    }

    public SearchLogEntryEntity(final Search search, final SearchLogEntryData logEntryData)
    {
        setSearch(search);
        setLogEntryData(logEntryData);
    }

    public void setSearch(final Search search)
    {
        _search = search;
    }

    public Search getSearch()
    {
        return _search;
    }

    public Long getId()
    {
        // A null _id means no id was ever set, and null is returned then.
        if (_id != null)
        {
            return _id.getTeamsNumberId();
        }
        else
        {
            return null;
        }
    }

    public void setId(final Long id)
    {
        // Wraps every argument, null included, so _id is non-null after any call.
        _id = new TeamsNumberIdentifier(id);
    }

    public SearchLogEntryData getLogEntryData()
    {
        return _logEntryData;
    }

    public void setLogEntryData(final SearchLogEntryData logEntryData)
    {
        _logEntryData = logEntryData;
    }

    /**
     * Component of TeamsEntity
     */
    public TeamsIdentifier getEntityId()
    {
        // Builds a new identifier from getId on each call rather than returning _id itself.
        if (getId() != null)
        {
            return new TeamsNumberIdentifier(getId());
        }
        else
        {
            return null;
        }
    }

}
