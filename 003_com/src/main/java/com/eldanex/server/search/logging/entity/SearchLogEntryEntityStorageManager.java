/*
 * Writes one executed search to the database through the caller's Hibernate session. The search
 * log row goes first, then one row per condition, then one row per sort field. The parent row is
 * saved and flushed before the children so that its id can be copied into each child's logId.
 * convertCondition maps each SearchCondition to log entities by its runtime type and stamps them
 * with the log id, the fixed flag and a sequence number. A single shared instance is used, and it
 * keeps no state between calls.
 */
package com.eldanex.server.search.logging.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.search.logging.SearchLogEntryData;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * This class is responsible for logging the executed search.
 *
 *
 */
public class SearchLogEntryEntityStorageManager
{
    static private final Log log = LogFactory.getLog(SearchLogEntryEntityStorageManager.class);

    /** The singleton instance of this class */
    static private final SearchLogEntryEntityStorageManager instance = new SearchLogEntryEntityStorageManager();

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private SearchLogEntryEntityStorageManager()
    {
    }

    static public final SearchLogEntryEntityStorageManager getInstance()
    {
        return instance;
    }

    /**
     * logs the search, its conditions and sort fields.
     *
     * @param search The search to log at the database.
     * @param logEntryData The data to log with the run search entry in the database, i.e. user id, date etc..
     * 
     * @return the logId for the log entry
     *
     * @throws BaseTeamsException
     */
    public TeamsNumberIdentifier logTheSearch(final Search search, final SearchLogEntryData logEntryData,
    		final StorageContext storageContext, final SecuritySession session) throws BaseTeamsException
    {
        SearchLogEntryEntity searchLogEntryEntity = null;
        TeamsNumberIdentifier logId = null;
        List<SearchConditionLogEntryEntity> searchConditionEntityList = new ArrayList<SearchConditionLogEntryEntity>();
        Session hibernateSession;

        try
        {
        	// The session belongs to the storage context. This method flushes it but neither
        	// commits nor closes it, so the caller controls the transaction.
        	hibernateSession = storageContext.getHibernateSession();
        	
            searchLogEntryEntity = new SearchLogEntryEntity(search, logEntryData);
            // The flush writes the parent row first. The id read back from searchLogEntryEntity
            // afterwards becomes the logId of every child row and the returned identifier.
            hibernateSession.save(searchLogEntryEntity);
            hibernateSession.flush();

            // Get a TeamsNumberIdentifier for returning the id of the log record.
            logId = new TeamsNumberIdentifier(searchLogEntryEntity.getId());

            //Logging the search conditions and its tree structure.
            long condSequence = 1;

            // Handle the main web conditions.
            if(search.hasConditions())
            {
                // log the main conditions
                for(SearchCondition condition : search.getConditionList())
                {
                    // The post-increment passes the current number and then advances it, so three
                    // main conditions get sequences 1, 2 and 3. A tabular condition still uses one
                    // number for all of its field rows.
                    searchConditionEntityList.addAll(convertCondition(condition, false, condSequence++, searchLogEntryEntity.getId()));
                }

                //log the free text statement
                condSequence = 1;
                // Fulltext conditions restart at sequence 1 and are only logged when hasConditions
                // is true, so their sequences can repeat those of the main conditions.
                for(SearchFulltextCondition fulltextCondition : search.getFulltextConditionList())
                {
                    searchConditionEntityList.addAll(convertCondition(fulltextCondition, false, condSequence++, searchLogEntryEntity.getId()));
                }
            }

            // Handle fixed conditions.  The fixed conditions list may be null, so we need to
            // check it.
            List<SearchCondition> fixedConditionList = search.getFixedConditionList();
            if(fixedConditionList != null)
            {
                // Fixed conditions also restart at 1 and carry isFixed = true, which separates
                // them from main conditions that have the same sequence.
                condSequence = 1;
                for(SearchCondition condition : fixedConditionList)
                {
                    searchConditionEntityList.addAll(convertCondition(condition, true, condSequence++, searchLogEntryEntity.getId()));
                }
            }

            // now persist each condition entity.
            for(SearchConditionLogEntryEntity conditionEntity : searchConditionEntityList)
            {
                // Each entity already carries its logId, isFixed flag and sequence from
                // convertCondition, so it only needs to be saved here.
                hibernateSession.save(conditionEntity);
            }


            // now log the sort fields
            condSequence = 1;
            // Sort fields are numbered from 1 in list order, so two sort fields are stored with
            // sortSequence 1 and 2. Here condSequence is reused only as a counter.
            for(SearchSortField sortField : search.getSortFieldList())
            {
                // The entity wraps the search's own SearchSortField object, and its id, field and
                // order are read from and written to that object.
                SearchSortFieldLogEntryEntity sortFieldLogEntryEntity = new SearchSortFieldLogEntryEntity(sortField);
                sortFieldLogEntryEntity.setLogId(searchLogEntryEntity.getId());
                sortFieldLogEntryEntity.setSortSequence(condSequence++);
                hibernateSession.save(sortFieldLogEntryEntity);
            }


            // Flush the changes
            hibernateSession.flush();
        }
        catch (HibernateException ex)
        {
            // Only HibernateException is wrapped into a BaseTeamsException; other runtime
            // exceptions pass through unchanged.
            throw new BaseTeamsException("message.error.search.database.operation", "HibernateException logging search", ex);
        }

        // Holds the id of the saved search row, read right after the first flush.
        return logId;
    }

    /**
     * Converts SearchCondition and its hierarchy into a list of SearchConditionLogEntryEntity's
     *
     * @param conditionTransferObject the search condition to convert
     * @return a list of SearchConditionLogEntryEntity's
     * @throws BaseTeamsException
     */
    private List<SearchConditionLogEntryEntity> convertCondition(final SearchCondition conditionTransferObject, final boolean isFixed, final long condSequence, final Long logId) throws BaseTeamsException
    {
        log.trace(">>convertCondition()");
        List<SearchConditionLogEntryEntity> conditionEntityList = new ArrayList<SearchConditionLogEntryEntity>();
        SearchConditionLogEntryEntity conditionEntity = null;

        // Only the first instanceof test that matches is used. A type that matches none of these
        // branches yields an empty list, so nothing is logged for it.
        if (conditionTransferObject instanceof SearchFulltextCondition)
        {
            SearchFulltextConditionLogEntryEntity newMetadataLeafNode = new SearchFulltextConditionLogEntryEntity();
            newMetadataLeafNode.setSearchCondition(conditionTransferObject);
            conditionEntity = newMetadataLeafNode;
        }
        else if (conditionTransferObject instanceof SearchScalarCondition)
        {
            SearchScalarConditionLogEntryEntity newMetadataLeafNode = new SearchScalarConditionLogEntryEntity();
            newMetadataLeafNode.setSearchCondition(conditionTransferObject);
            conditionEntity = newMetadataLeafNode;
        }
        else if (conditionTransferObject instanceof SearchTabularFieldCondition)
        {
            SearchTabularFieldConditionLogEntryEntity newMetadataLeafNode = new SearchTabularFieldConditionLogEntryEntity();
            newMetadataLeafNode.setSearchCondition(conditionTransferObject);
            conditionEntity = newMetadataLeafNode;
        }
        else if (conditionTransferObject instanceof SearchTabularCondition)
        {
            // This type of condition can be multi-leaf, so its conditionEntity is simply a list.
            List<SearchTabularFieldCondition> fieldList = ((SearchTabularCondition)conditionTransferObject).getTabularFieldList();
            // A tabular condition is not logged itself. Each of its field conditions becomes its
            // own tabular-field row, and all of them share the parent's logId, fixed flag and
            // sequence. An empty field list gives an empty result, because conditionEntity stays
            // null.
            Iterator<SearchTabularFieldCondition> iter = fieldList.iterator();
            while(iter.hasNext())
            {
                SearchTabularFieldConditionLogEntryEntity newMetadataLeafNode = new SearchTabularFieldConditionLogEntryEntity();
                newMetadataLeafNode.setSearchCondition(iter.next());
                newMetadataLeafNode.setLogId(logId);
                newMetadataLeafNode.setIsFixed(isFixed);
                newMetadataLeafNode.setConditionSequence(new Long(condSequence));

                conditionEntityList.add(newMetadataLeafNode);
            }
        }
        else if (conditionTransferObject instanceof SearchMetadataCondition)
        {
            SearchMetadataConditionLogEntryEntity newMetadataLeafNode = new SearchMetadataConditionLogEntryEntity();
            newMetadataLeafNode.setSearchCondition(conditionTransferObject);
            conditionEntity = newMetadataLeafNode;
        }
        else if (conditionTransferObject instanceof SearchVocabularyCondition)
        {
        	SearchVocabularyConditionLogEntryEntity newVocabularyLeafNode =
        		new SearchVocabularyConditionLogEntryEntity();
        	newVocabularyLeafNode.setSearchCondition(conditionTransferObject);
        	conditionEntity = newVocabularyLeafNode;
        }

        // The single-entity branches set conditionEntity. The tabular branch leaves it null
        // because its rows were already stamped and added inside the loop.
        if(conditionEntity != null)
        {
            conditionEntity.setLogId(logId);
            conditionEntity.setIsFixed(isFixed);
            conditionEntity.setConditionSequence(new Long(condSequence));
            conditionEntityList.add(conditionEntity);
        }

        log.trace("<<convertCondition()");

        return conditionEntityList;
    }

}
