/*
 * Builds and publishes workflow events that describe a search being run, or a saved search being
 * added, updated or deleted. A constructor fixes the search and at most one result object. Each
 * send method then trims the search name into an event object name, builds an Event, attaches
 * object data and passes it to EventPublisher with the caller's session. Run, save and
 * condition-bearing update events carry a flat NameValue array from gatherAllEventData. That
 * method sorts each condition into per-type lists and counters on the instance, then joins them in
 * a fixed order with the sort fields and the hit count.
 */
package com.eldanex.server.search.util;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchContainerFilter;
import com.eldanex.search.SearchCustomCondition;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Utility class used to generate search-related events.
 */
public class SearchEventSender 
{
	/**
	 * Shared by every instance. Trace lines mark entry to and exit from each send method, and
	 * warnings record deprecated conditions and truncated names.
	 */
	private static final Log		log = LogFactory.getLog(SearchEventSender.class);

	// other event constants
	private static final String EVENT_NAME_TYPE						= "Search Type";
	/**
	 * These names label entries in the event data. Several names repeat within one event, such as
	 * "Search Type" once per block, so the position of an entry in the array is what ties it to
	 * its block.
	 */
	private static final String EVENT_NAME_NUM_HITS					= "Number of Hits";
	private static final String EVENT_NAME_SORT_COUNT				= "Number of Sort Fields";
	private static final String EVENT_NAME_SORT_ID					= "Sort Id";
	private static final String EVENT_NAME_PLUGIN_ID				= "Plugin Id";
	
	// parameter type values
	private static final String EVENT_VALUE_TYPE_FIXED				= "Fixed";
	/**
	 * Values for the "Search Type" entry that opens each block in gatherAllEventData.
	 */
	private static final String EVENT_VALUE_TYPE_FULLTEXT			= "Full-Text";
	/**
	 * The metadata block is labelled "Boolean", and its count and entry names use the same word.
	 */
	private static final String EVENT_VALUE_TYPE_METADATA			= "Boolean";
	private static final String EVENT_VALUE_TYPE_VOCABULARY			= "Vocabulary";
	private static final String EVENT_VALUE_TYPE_CUSTOM				= "Custom";
	private static final String EVENT_VALUE_TYPE_EXTERNAL			= "External";
	private static final String EVENT_VALUE_TYPE_CONTAINER_FILTER	= "Container-Filter";

	// fulltext
	private static final String EVENT_NAME_FULLTEXT_COUNT			= "Number of Full-Text Conditions";
	/**
	 * One term entry is added per full-text condition, holding that condition's keyword.
	 */
	private static final String EVENT_NAME_FULLTEXT_TERM			= "Full-Text Term";

	// boolean fixed
	private static final String EVENT_NAME_FIXED_COUNT				= "Number of Fixed Conditions";

	// boolean (metadata)
	private static final String EVENT_NAME_METADATA_COUNT			= "Number of Boolean Conditions";
	/**
	 * Each metadata-style condition, fixed or not, adds these three entries in this order:
	 * operator, field id, value.
	 */
	private static final String EVENT_NAME_METADATA_OPERATOR		= "Compare Operator";
	private static final String EVENT_NAME_METADATA_FIELD_ID		= "Boolean Field Id";
	private static final String EVENT_NAME_METADATA_VALUE			= "Boolean Value";

	// vocabulary
	private static final String EVENT_NAME_VOCABULARY_COUNT			= "Number of Vocabulary Nodes";
	/**
	 * One node id entry per vocabulary condition.
	 */
	private static final String EVENT_NAME_VOCABULARY_NODE_ID		= "Vocabulary Node Id";

	// custom
	private static final String EVENT_NAME_CUSTOM_COUNT				= "Number of Custom Conditions";
	/**
	 * Holds the toString form of a custom condition's map.
	 */
	private static final String EVENT_NAME_CUSTOM_CONDITION_MAP		= "Custom Condition Map";

	// container filter
	private static final String EVENT_NAME_CONTAINER_ASSET_ID		= "Container Asset Id";
	/**
	 * Both entries follow the container-filter type entry, and only when the search has a filter.
	 */
	private static final String EVENT_NAME_CONTAINER_RESTRICTION_TYPE= "Container Restriction Type";

	// external, deprecated
	private static final String EVENT_NAME_EXTERNAL_COUNT			= "Number of External Conditions";
	/**
	 * Holds the condition's XML data as a single value.
	 */
	private static final String EVENT_NAME_EXTERNAL_CONDITION		= "External Condition";

	// data - no initial capacity
	private Search					_search						= null;
	/**
	 * No constructor sets both result fields, so at most one is non-null. That one supplies the
	 * hit count and, for run events, the object data.
	 */
	private SearchResultSummary		_searchResultSummary		= null;
	private SearchPagedResult		_searchPagedResult			= null;
	/**
	 * Per-type lists filled by gatherFixedConditionData and gatherConditionData and read by
	 * gatherAllEventData. Nothing resets them, so they keep the entries from every gathering done
	 * on this instance.
	 */
	List<NameValue>					_fixedEventDataList			= new ArrayList<NameValue>();
	List<NameValue>					_fulltextEventDataList		= new ArrayList<NameValue>();
	List<NameValue>					_metadataEventDataList		= new ArrayList<NameValue>();
	List<NameValue>					_vocabularyEventDataList	= new ArrayList<NameValue>();
	List<NameValue>					_customEventDataList		= new ArrayList<NameValue>();
	List<NameValue>					_externalEventDataList		= new ArrayList<NameValue>();
	/**
	 * Counters count conditions, not entries. For example, a tabular row with three fields adds 3
	 * to its counter and 9 entries to its list.
	 */
	int								_conditionCountFixed		= 0;
	int								_conditionCountFulltext		= 0;
	int								_conditionCountMetadata		= 0;
	int								_conditionCountVocabulary	= 0;
	int								_conditionCountCustom		= 0;
	int								_conditionCountExternal		= 0;

	
	/**
	 * Constructor. Enforces NOT NULL values for search + searchResultSummary attributes.
	 */
	public SearchEventSender(Search search, SearchResultSummary searchResultSummary) throws BaseTeamsException
	{		
		// The search is required because every send method reads its name, and most read its id.
		if (search == null)
		{
			throw new BaseTeamsException("message.error.search.event", "search cannot be null");
		}
		if (searchResultSummary == null)
		{
			throw new BaseTeamsException("message.error.search.event", "searchResultSummary cannot be null");
		}
		
		// The paged-result field keeps its null default, which later selects the summary branches.
		this._search = search;
		this._searchResultSummary = searchResultSummary;
	}

	/**
	 * Constructor. Enforces NOT NULL values for search + searchPagedResult attributes.
	 */
	public SearchEventSender(Search search, SearchPagedResult searchPagedResult) throws BaseTeamsException
	{		
		if (search == null)
		{
			throw new BaseTeamsException("message.error.search.event", "search cannot be null");
		}
		if (searchPagedResult == null)
		{
			throw new BaseTeamsException("message.error.search.event", "searchPagedResult cannot be null");
		}
		
		this._search = search;
		// The summary field stays null here, so the hit count and object data come from the paged
		// result.
		this._searchPagedResult = searchPagedResult;
	}
	
	/**
	 * Constructor. Enforces NOT NULL value for search attribute.
	 * 
	 * Neither the searchResultSummary nor the searchPagedResult attribute is set, so no
	 * hit count is included in the event data.
	 */
	public SearchEventSender(Search search) throws BaseTeamsException
	{		
		if (search == null)
		{
			throw new BaseTeamsException("message.error.search.event", "search cannot be null");
		}
		
		this._search = search;
		// Both result fields are null, so the event data has no hit count and run events get no
		// object data.
		this._searchResultSummary = null;
	}
		
	/**
	 * Send an event indicating a search was run.
	 */
	public void sendRunSearchEvent(SecuritySession session) throws BaseTeamsException
	{		
		log.trace(">>sendRunSearchEvent()");

		// Gathering happens before the event is built; an unsupported condition type throws here
		// and nothing is published.
		NameValue[] eventData = this.gatherAllEventData();

		// Names over 80 characters are cut down; a null name passes through as null.
		String eventObjectName = this.makeSafeEventObjectName(this._search.getName());
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
									7,
									WorkflowEvents.LOG_EXECUTE_SEARCH_WF,
									eventData);
		// The summary takes precedence when choosing object data, though only one result field can
		// be set.
		if (this._searchResultSummary != null)
		{
			// The object id is the result summary's id, not the search's id.
			teamsEvent.setObjectData(this._searchResultSummary.getId().asString(),
									eventObjectName,
									"SEARCH");
		}
		else if (this._searchPagedResult != null)
		{
			// A paged result has no id used here, so only the name and type are attached.
			teamsEvent.setObjectData(null,eventObjectName,"SEARCH");
		}
		// When the instance was built with the search alone, the event goes out with no object
		// data set.
		EventPublisher.sendTeamsEvent(teamsEvent,true,session);
		
		log.trace("<<sendRunSearchEvent()");
	 }
	 	 	
	/**
	 * Send an event indicating a saved search was added.
	 */
	public void sendSaveSavedSearchEvent(SecuritySession session) throws BaseTeamsException
	{		
		log.trace(">>sendSaveSavedSearchEvent()");

		// Same gathered data as a run event, including a hit count if a result object was given.
		NameValue[] eventData = this.gatherAllEventData();

		String eventObjectName = this.makeSafeEventObjectName(this._search.getName());
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
									4,
									WorkflowEvents.SAVE_SEARCH_WF,
									eventData);
		// For saved searches the object id is the search's own id.
		teamsEvent.setObjectData(this._search.getId().asString(),eventObjectName,"SEARCH");

		EventPublisher.sendTeamsEvent(teamsEvent,true,session);
		
		log.trace("<<sendSaveSavedSearchEvent()");
	 }
	 
	 /**
	  * Send an event indicating a saved search was deleted.
	  */
	 public void sendDeleteSavedSearchEvent(SecuritySession session) throws BaseTeamsException
		{		
			log.trace(">>sendDeleteSavedSearchEvent()");

			// Delete events are built without any condition data, so no gathering takes place and
			// no condition can make this method throw.
			String eventObjectName = this.makeSafeEventObjectName(this._search.getName());
			Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
										3,
										WorkflowEvents.DELETE_SAVED_SEARCH_WF);
			teamsEvent.setObjectData(this._search.getId().asString(),eventObjectName,"SEARCH");

			EventPublisher.sendTeamsEvent(teamsEvent,true,session);
			
			log.trace("<<sendDeleteSavedSearchEvent()");
		 }
	 	 		 
	 /**
	  * Send an event indicating a saved search was updated.
	  */
	 public void sendUpdateSavedSearchEvent(SecuritySession session) throws BaseTeamsException
	 {		
		 log.trace(">>sendUpdateSavedSearchEvent()");

		 String eventObjectName = this.makeSafeEventObjectName(this._search.getName());

		 Event teamsEvent = null;
		 // Only a search with conditions gets the gathered data. Without conditions the event has
		 // no data at all, not even the plugin id or hit count.
		 if (this._search.hasConditions())
		 {
			 // update with the search conditions
			 NameValue[] eventData = this.gatherAllEventData();
			 teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
								 	8,
		 							WorkflowEvents.UPDATE_SAVED_SEARCH_WF,
		 							eventData);
			 teamsEvent.setObjectData(this._search.getId().asString(), eventObjectName, "SEARCH");
		 }
		 else
		 {
			 // update w/o the search conditions
			 teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
									7,
									WorkflowEvents.UPDATE_SAVED_SEARCH_WF);
			 // Object data is identical in both branches; only the event's data differs.
			 teamsEvent.setObjectData(this._search.getId().asString(), eventObjectName, "SEARCH");
		 }

		 EventPublisher.sendTeamsEvent(teamsEvent,true,session);

		 log.trace("<<sendUpdateSavedSearchEvent()");
	 }

	 /**
	  * Gather all of the data needed for the event
	  */
	 private NameValue[] gatherAllEventData() throws BaseTeamsException
	 {		 		 
		// Entry order is fixed: plugin id, fixed block, full-text, metadata, vocabulary, custom,
		// external, container filter, sort fields, hit count.
		List<NameValue> masterEventDataList = new ArrayList<NameValue>();
				
		// plugin id
		masterEventDataList.add(new NameValue(EVENT_NAME_PLUGIN_ID, this._search.getPluginId().asString()));
		// grab the specific condition info into strongly typed groups for better event data display
		List<SearchCondition> fixedConditions = this._search.getFixedConditionList();
		// Fixed conditions go through their own dispatcher, so they land in the fixed block even
		// when they are metadata conditions.
		for (SearchCondition fixedCondition : fixedConditions)
		{
			this.gatherFixedConditionData(fixedCondition);
		}
		// Regular conditions and the separate full-text list share one dispatcher. Keywords from
		// both lists therefore end up in the single full-text block.
		List<SearchCondition> searchConditions = this._search.getConditionList();
		for (SearchCondition searchCondition : searchConditions)
		{
			this.gatherConditionData(searchCondition);
		}
		List<SearchFulltextCondition> searchFulltextConditions = this._search.getFulltextConditionList();
		for (SearchFulltextCondition searchFulltextCondition : searchFulltextConditions)
		{
			this.gatherConditionData(searchFulltextCondition);
		}		
		
		// fixed conditions
		if (this._fixedEventDataList.size() > 0)
		{
			// Each block is written only when its list has entries. A tabular row with no fields
			// adds none, so it leaves no block behind.
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_FIXED));
			masterEventDataList.add(new NameValue(EVENT_NAME_FIXED_COUNT, this._conditionCountFixed));
			masterEventDataList.addAll(this._fixedEventDataList);
		}
		// fulltext
		if (this._fulltextEventDataList.size() > 0)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_FULLTEXT));
			masterEventDataList.add(new NameValue(EVENT_NAME_FULLTEXT_COUNT, this._conditionCountFulltext));
			masterEventDataList.addAll(this._fulltextEventDataList);
		}
		// metadata
		if (this._metadataEventDataList.size() > 0)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_METADATA));
			masterEventDataList.add(new NameValue(EVENT_NAME_METADATA_COUNT, this._conditionCountMetadata));
			masterEventDataList.addAll(this._metadataEventDataList);
		}
		// vocabulary
		if (this._vocabularyEventDataList.size() > 0)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_VOCABULARY));
			masterEventDataList.add(new NameValue(EVENT_NAME_VOCABULARY_COUNT, this._conditionCountVocabulary));
			masterEventDataList.addAll(this._vocabularyEventDataList);
		}
		// custom
		if (this._customEventDataList.size() > 0)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_CUSTOM));
			masterEventDataList.add(new NameValue(EVENT_NAME_CUSTOM_COUNT, this._conditionCountCustom));
			masterEventDataList.addAll(this._customEventDataList);
		}
		// external
		if (this._externalEventDataList.size() > 0)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_EXTERNAL));
			masterEventDataList.add(new NameValue(EVENT_NAME_EXTERNAL_COUNT, this._conditionCountExternal));
			masterEventDataList.addAll(this._externalEventDataList);
		}
		// container filter
		SearchContainerFilter containerFilter = this._search.getContainerFilter();
		// A filter adds three entries: its type label, the asset id and the restriction type.
		if (containerFilter != null)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_TYPE, EVENT_VALUE_TYPE_CONTAINER_FILTER));

			// add container business rules to the overall NameValue[] array
			masterEventDataList.add(new NameValue(EVENT_NAME_CONTAINER_ASSET_ID, containerFilter.getAssetId().asString()));
			masterEventDataList.add(new NameValue(EVENT_NAME_CONTAINER_RESTRICTION_TYPE, containerFilter.getRestrictionType()));
		}
	
		// sort order(s)  -- Note there can be more than one
		this.gatherSortConditionEventData(masterEventDataList);
		
		// num hits -- taken from whichever result object is set
		if (this._searchResultSummary != null)
		{
			// Example: a summary reporting 12 hits appends "Number of Hits" = 12 as the last
			// entry.
			masterEventDataList.add(new NameValue(EVENT_NAME_NUM_HITS, this._searchResultSummary.getHitCount()));
		}
		else if (this._searchPagedResult != null)
		{
			masterEventDataList.add(new NameValue(EVENT_NAME_NUM_HITS, this._searchPagedResult.getHitCount()));
		}
	
		// return
		NameValue[] nv = masterEventDataList.toArray(new NameValue[masterEventDataList.size()]);
								
		return nv;
	}

	 /**
	  * Adds nothing when there are no sort fields. Otherwise it adds one count entry, then one
	  * metadata field id per sort field in list order.
	  */
	 private void gatherSortConditionEventData(List<NameValue> masterEventDataList)
	 {
		List<SearchSortField> sortFields = this._search.getSortFieldList();
		if (sortFields.size() > 0)
		{
			// sort order(s)
			masterEventDataList.add(new NameValue(EVENT_NAME_SORT_COUNT, sortFields.size()));
			for (SearchSortField searchSortField : sortFields) 
			{
				masterEventDataList.add(new NameValue(EVENT_NAME_SORT_ID, searchSortField.getMetadataFieldId().asString()));
			}
		}
	 }

	/**
	 * Branches are tested in this order, so a condition matching more than one type takes the
	 * first matching branch. Every branch adds to the fixed list and counter.
	 */
	private void gatherFixedConditionData(SearchCondition searchCondition) throws BaseTeamsException
	{
		// shortcut for scalar
		if (searchCondition instanceof SearchScalarCondition)
		{
			// One scalar condition counts once and adds operator, field and value entries.
			this._conditionCountFixed++;
			SearchScalarCondition mdCondition = (SearchScalarCondition)searchCondition;
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));	      	
		}
		// shortcut for tabular field
		else if (searchCondition instanceof SearchTabularFieldCondition)
		{
			this._conditionCountFixed++;
			SearchTabularFieldCondition mdCondition = (SearchTabularFieldCondition)searchCondition;

			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));
		}
		// shortcut for tabular row
		else if (searchCondition instanceof SearchTabularCondition)
		{
			// A tabular row is not counted itself. Each of its field conditions counts once and
			// adds its own three entries.
			SearchTabularCondition tCondition = (SearchTabularCondition)searchCondition;

			List<SearchTabularFieldCondition> tabularConditionList = tCondition.getTabularFieldList();
			for (SearchTabularFieldCondition tabularFieldCondition : tabularConditionList)
			{
				this._conditionCountFixed++;
				SearchTabularFieldCondition mdCondition = tabularFieldCondition;
				this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
				this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
				this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));
			}	
		}
		else if (searchCondition instanceof SearchMetadataCondition)
		{
			this._conditionCountFixed++;
			SearchMetadataCondition mdCondition = (SearchMetadataCondition)searchCondition;

			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
			this._fixedEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));
		}
		else
		{
			// Any other type in the fixed list throws, and the send method that asked for the data
			// publishes nothing.
			throw new BaseTeamsException("message.error.search.event",
										 "This should never happen. Unsupported condition type:"+searchCondition.getClass().getName());
		}	
	}
		
	 /**
	  * Sorts one condition into the full-text, metadata, vocabulary, custom or external list by
	  * its runtime type, testing branches in order. Any type it does not list throws.
	  */
	 private void gatherConditionData(SearchCondition searchCondition) throws BaseTeamsException
	 {
		 if (searchCondition instanceof SearchFulltextCondition)
		 {
			 // Full-text conditions count once each and add only their keyword.
			 this._conditionCountFulltext++;
	
			 SearchFulltextCondition ftCondition = (SearchFulltextCondition)searchCondition;
			 this._fulltextEventDataList.add(new NameValue(EVENT_NAME_FULLTEXT_TERM, ftCondition.getKeyword()));		     	
		 }
		 else if (searchCondition instanceof SearchScalarCondition)
		 {
			 this._conditionCountMetadata++;
			 SearchScalarCondition mdCondition = (SearchScalarCondition)searchCondition;

			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));	      	
		 }
		 else if (searchCondition instanceof SearchTabularFieldCondition)
		 {
			 this._conditionCountMetadata++;
			 SearchTabularFieldCondition mdCondition = (SearchTabularFieldCondition)searchCondition;

			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));
		 }
		 // tabular row
		 else if (searchCondition instanceof SearchTabularCondition)
		 {
			 // Tabular rows are expanded the same way as in the fixed path, but into the metadata
			 // list and counter.
			 SearchTabularCondition tCondition = (SearchTabularCondition)searchCondition;

			 List<SearchTabularFieldCondition> tabularConditionList = tCondition.getTabularFieldList();
			 for (SearchTabularFieldCondition tabularFieldCondition : tabularConditionList)
			 {
				 this._conditionCountMetadata++;
				 SearchTabularFieldCondition mdCondition = tabularFieldCondition;
				 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
				 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
				 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));
			 }	
		 }
		 else if (searchCondition instanceof SearchMetadataCondition)
		 {
			 this._conditionCountMetadata++;
			 SearchMetadataCondition mdCondition = (SearchMetadataCondition)searchCondition;

			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_OPERATOR, mdCondition.getRelationalOperatorId().asString()));
			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_FIELD_ID, mdCondition.getMetadataFieldId().asString()));
			 this._metadataEventDataList.add(new NameValue(EVENT_NAME_METADATA_VALUE, mdCondition.getValue()));
		 }
		 else if (searchCondition instanceof SearchVocabularyCondition)
		 {
			 // A vocabulary condition adds only its node id.
			 this._conditionCountVocabulary++;
			 SearchVocabularyCondition vCondition = (SearchVocabularyCondition)searchCondition;
			 this._vocabularyEventDataList.add(new NameValue(EVENT_NAME_VOCABULARY_NODE_ID, vCondition.getNodeId().asString()));
		 }
		 else if (searchCondition instanceof SearchCustomCondition)
		 {
			 this._conditionCountCustom++;
			 SearchCustomCondition cCondition = (SearchCustomCondition)searchCondition;
			 // The whole custom condition map becomes one string value, so its layout follows the
			 // map's toString.
			 this._customEventDataList.add(new NameValue(EVENT_NAME_CUSTOM_CONDITION_MAP, cCondition.getCustomConditionMap().toString()));
		 }
		 else if (searchCondition instanceof SearchExternalIndexCondition)
		 {
			 // The warning is logged once for each external condition gathered.
			 log.warn("This condition type is deprecated.");
			 this._conditionCountExternal++;
			 SearchExternalIndexCondition eCondition = (SearchExternalIndexCondition)searchCondition;
			 this._externalEventDataList.add(new NameValue(EVENT_NAME_EXTERNAL_CONDITION, eCondition.getXmlData()));
		 }
		 else
		 {
			 // Reached by any condition type not tested above.
			 throw new BaseTeamsException("message.error.search.event",
			 		                      "This should never happen. Unsupported condition type:"+searchCondition.getClass().getName());
		 }	
	 }

	 /**
	  * Example: a 100-character name returns its first 80 characters, with a warning. An
	  * 80-character name or a null name is returned unchanged.
	  */
	 private String makeSafeEventObjectName(String searchName)
	 {
		String eventObjectName = null;
		// names longer than 80 characters are truncated for the event object name
		if (searchName != null && searchName.length() > 80)
		{
			eventObjectName = searchName.substring(0, 80);
			// The guard skips building the concatenated message when warnings are disabled.
			if (log.isWarnEnabled())
			{
				log.warn("search name was too long to use for event object name as-is, so using truncated: "+eventObjectName);
			}
		}
		else
		{
			eventObjectName = searchName;
			log.debug("using search name as-is for event object name");
		}

		return eventObjectName;
	 }
		
}
