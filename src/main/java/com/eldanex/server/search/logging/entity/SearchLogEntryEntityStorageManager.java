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
 * Logs a search's conditions and returns the unique identifier for that logged search.
 *
 */
public class SearchLogEntryEntityStorageManager {
	
	private static final Log log = LogFactory.getLog(SearchLogEntryEntityStorageManager.class);

	private static final SearchLogEntryEntityStorageManager instance = 
	    new SearchLogEntryEntityStorageManager();

	/**
	 * Constructs the factory. This is a singleton, do not instantiate it. 
	 */
	private SearchLogEntryEntityStorageManager() {
	}

	/**
	 * Get the search log entry storage manager singleton.
	 * @return the search log entry storage manager singleton.
	 */
	public static final SearchLogEntryEntityStorageManager getInstance() {
		return instance;
	}
	
	/**
	 * Log the search, its conditions and its sort fields to the search logs
	 * tables.
	 * 
	 * @param search Search object to be logged
	 * @param logEntryData Additional data about the search log entry
	 * @param storageContext StorageContext object
	 * @param session SecuritySession object
	 * @return The identifier of the newly logged search
	 */
	public TeamsNumberIdentifier logTheSearch(
			Search search, 
			SearchLogEntryData logEntryData, 
			StorageContext storageContext, 
			SecuritySession session)
	throws BaseTeamsException {

		SearchLogEntryEntity searchLogEntryEntity = null;
		TeamsNumberIdentifier logId = null;
		List<SearchConditionLogEntryEntity> searchConditionEntityList = new ArrayList<SearchConditionLogEntryEntity>();
		Session hibernateSession = null;

		try {
			hibernateSession = storageContext.getHibernateSession();
	
			searchLogEntryEntity = new SearchLogEntryEntity(search, logEntryData);
			hibernateSession.save(searchLogEntryEntity);
			hibernateSession.flush();
			
			logId = new TeamsNumberIdentifier(searchLogEntryEntity.getId());
			
			if ( search.hasConditions() )
			{
				long condSequence = 1;
				for ( SearchCondition condition: search.getConditionList() )
				{
					searchConditionEntityList.addAll(convertCondition(
							condition, false, condSequence++, searchLogEntryEntity.getId()));
				}
				
				condSequence = 1;
				for ( SearchFulltextCondition ftCondition: search.getFulltextConditionList() )
				{
					searchConditionEntityList.addAll(convertCondition(
							ftCondition, false, condSequence++, searchLogEntryEntity.getId()));
				}
			}
			
			/* The search's fixed conditions are logged with the fixed flag set.
			 */
			List<SearchCondition> fixedConditionList = search.getFixedConditionList();
			if (fixedConditionList != null)
			{
				long condSequence = 1;
				for ( SearchCondition fixed: fixedConditionList )
				{
					searchConditionEntityList.addAll(convertCondition(
							fixed, true, condSequence++, searchLogEntryEntity.getId() ));
				}
			}
			
			for ( SearchConditionLogEntryEntity conditionEntity : searchConditionEntityList )
			{
				hibernateSession.save(conditionEntity);
			}
	            
	        long condSequence = 1;
	        for (SearchSortField sortField: search.getSortFieldList())
	        {
	        	sortField.setId(null);
	        	SearchSortFieldLogEntryEntity sortFieldLogEntryEntity =
	        			new SearchSortFieldLogEntryEntity(sortField);
	        	sortFieldLogEntryEntity.setLogId(searchLogEntryEntity.getId());
	        	sortFieldLogEntryEntity.setSortSequence(condSequence++);
	        	hibernateSession.save(sortFieldLogEntryEntity);
	        }

			hibernateSession.flush();
		}
		catch(HibernateException e)
		{
			if (hibernateSession != null)
				hibernateSession.clear();
			throw new BaseTeamsException(
					"message.error.search.database.operation",
					"HibernateException logging search", e);
		}
		return logId;
	}
	
	/* Convert the execution time search condition transfer objects to persistent entities
	 * as part of logging the search to the database.
	 */
	private List<SearchConditionLogEntryEntity> convertCondition(
			SearchCondition conditionTransferObject, boolean isFixed, long condSequence, Long logId)
	throws BaseTeamsException {

		log.trace(">>convertCondition()");
		
		List<SearchConditionLogEntryEntity> conditionEntityList =
				new ArrayList<SearchConditionLogEntryEntity>();
		
		// Initialize a 'generic' entity.  The type will get nailed down by the logic below...
		SearchConditionLogEntryEntity conditionEntity = null;
		
		// Convert the transfer object condition to the corresponding entity bean.
		if ( conditionTransferObject instanceof SearchFulltextCondition )
		{
			SearchFulltextConditionLogEntryEntity fulltextEntity =
				new SearchFulltextConditionLogEntryEntity();
			fulltextEntity.setSearchCondition(conditionTransferObject);
			conditionEntity = fulltextEntity;
		}
		else if ( conditionTransferObject instanceof SearchScalarCondition )
		{
			SearchScalarConditionLogEntryEntity scalarEntity =
				new SearchScalarConditionLogEntryEntity();
			scalarEntity.setSearchCondition(conditionTransferObject);
			conditionEntity = scalarEntity;
		}
		else if ( conditionTransferObject instanceof SearchTabularFieldCondition )
		{
			SearchTabularFieldConditionLogEntryEntity tabularFieldEntity =
				new SearchTabularFieldConditionLogEntryEntity();
			tabularFieldEntity.setSearchCondition(conditionTransferObject);
			conditionEntity = tabularFieldEntity;
		}
		else if ( conditionTransferObject instanceof SearchTabularCondition )
		{
			// Each field of a tabular condition is logged as its own entity.
			List<SearchTabularFieldCondition> fieldList = ((SearchTabularCondition) conditionTransferObject).getTabularFieldList();
			Iterator<SearchTabularFieldCondition> iter = fieldList.iterator(); 
	        while (iter.hasNext())
	        {
				SearchTabularFieldConditionLogEntryEntity tabularFieldEntity =
					new SearchTabularFieldConditionLogEntryEntity();
				tabularFieldEntity.setSearchCondition(iter.next());
				tabularFieldEntity.setLogId(logId);
				tabularFieldEntity.setIsFixed(isFixed);
				tabularFieldEntity.setConditionSequence(new Long(condSequence));
				conditionEntityList.add(tabularFieldEntity);
	        }
		}
		else if ( conditionTransferObject instanceof SearchMetadataCondition )
		{
			SearchMetadataConditionLogEntryEntity metadataEntity =
				new SearchMetadataConditionLogEntryEntity();
			metadataEntity.setSearchCondition(conditionTransferObject);
			conditionEntity = metadataEntity;
		}
		
		if (conditionEntity != null)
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
