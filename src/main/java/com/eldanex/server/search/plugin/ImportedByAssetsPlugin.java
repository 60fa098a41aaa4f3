/*
 * Restricts searches to assets the current user imported within a preferred date range, then hands
 * them to the Solr search of the parent class. Asset search, hit counting and paged search each
 * rewrite the given Search in place through populateSearchObject before delegating, so the parent
 * runs the rewritten conditions. The date range comes from a user preference whose XML value names
 * a range id. That id is matched against the list of configured date ranges to get a day count,
 * which defaults to 30. A negative day count drops the date condition, leaving only the user and
 * asset-type restrictions.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.user.preference.task.GetUserPreferenceDateRangesTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesByIdTask;
import com.eldanex.solr.SolrSdkDateFormatter;
import com.eldanex.user.preference.UserPreferenceDateRange;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

  /**
   * Holds no per-search state: each rewrite is built fresh from the session and the preference
   * store on every call.
   */
  public class ImportedByAssetsPlugin extends SolrV1SearchPlugin implements SearchPluginInterface
  {
    private static Log log = LogFactory.getLog(ImportedByAssetsPlugin.class);
    public static final TeamsIdentifier PLUGIN_ID = new TeamsIdentifier("ELDANEX.PLUGIN.IMPORTED BY ASSETS");
    /**
     * Id of the user preference whose XML value holds the chosen date range id; it is also the key
     * used to read the map returned by the preference task.
     */
    private static TeamsIdentifier PREFERENCE_ID = new TeamsIdentifier("ELDANEX.PREFERENCE.SEARCH.MY_IMPORTED_DATE_RANGE");

    @Override
    public void initialize(Map attributes) throws BaseTeamsException   {
    	super.initialize(attributes);
    }
    
    @Override
    public SearchPluginResult runAssetSearch(
                           Search search, 
                          ServerPluginResources resources, 
                          Integer maxHits,
                          boolean applySecurity)
      throws BaseTeamsException
    {
      // The rewrite must come before delegating, because the parent reads its conditions from this
      // same Search object; the caller's Search stays modified after the call.
      populateSearchObject(search, new TaskRequest(resources.getStorageContext()), resources.getSecuritySession());
      return super.runAssetSearch(search, resources, maxHits, applySecurity);
  }
  
    @Override
    public Integer getAssetSearchExpectedHitCount(
	            Search search, 
	            ServerPluginResources resources,
	            boolean applySecurity)
        throws BaseTeamsException
      {
	    // Applying the same rewrite as runAssetSearch keeps the expected count in line with the
	    // hits that search returns.
	    populateSearchObject(search, new TaskRequest(resources.getStorageContext()), resources.getSecuritySession());
	    return super.getAssetSearchExpectedHitCount(search, resources, applySecurity);
	}

    @Override
    public SearchPluginResult runPagedAssetSearch(
        Search search, 
        ServerPluginResources resources, 
        Long offset, 
        Long pageSize,
        boolean applySecurity) throws BaseTeamsException {
      // Pages are drawn from the same rewritten conditions, so they match the count above.
      populateSearchObject(search, new TaskRequest(resources.getStorageContext()), resources.getSecuritySession());
      return super.runPagedAssetSearch(search, resources, offset, pageSize, applySecurity);
    }
    
	@Override
	public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
			ServerPluginResources resources, Integer maxHits, Integer startPos,
			Integer endPos, boolean applySecurity) throws BaseTeamsException {
		return null;
	}

	/**
	 * SOLR plugin does not support this operation.
	 */
    @Override
    public SearchSuggestionResult retrieveSearchSuggestions(SearchSuggestionRequest suggestionRequest,
                                                                   ServerPluginResources resources,
                                                                   Integer maxSuggestions)
                                                            throws BaseTeamsException
    {
      throw new BaseTeamsException("message.error.search.suggestions.unsupported", "search suggestions not supported by this plugin");
    }

	/**
	 * Replaces both condition lists of the search. The new list starts with the imported-by
	 * condition on the current user's id, then adds the date range when there is one, then the
	 * caller's filter conditions. Any caller condition that is not a filter condition is
	 * discarded.
	 */
	private void populateSearchObject(Search search, TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
        List<SearchCondition> newSearchConditionList = new ArrayList<SearchCondition>();
        SearchScalarCondition importedByCondition = 
			new SearchScalarCondition(
					MetadataFieldConstants.METADATA_FIELD_ID__IMPORTED_BY,
					SearchConstants.OPERATOR_ID__CHAR_CONTAINS,
					securitySession.getUserId().asString());
        newSearchConditionList.add(importedByCondition);
        SearchCondition dateIimportedCondition = getDateRangeCondition(request, securitySession);
        if (dateIimportedCondition != null) {
            // The first condition keeps its own relational operator; each later one is set to
            // "and", so all of them must hold.
            dateIimportedCondition.setRelationalOperator("and");
        	newSearchConditionList.add(dateIimportedCondition);        	
        }
        if (search.getConditionList() != null) {
			for (SearchCondition filterCondition : search.getConditionList()) {
				if (filterCondition.isFilterCondition()) {
					filterCondition.setRelationalOperator("and");
					newSearchConditionList.add(filterCondition);
				}
			}
        }
		search.setConditionList(newSearchConditionList);
        List<SearchCondition> newFixedConditionList = new ArrayList<SearchCondition>();
        SearchScalarCondition assetsOnlyCondition = 
			new SearchScalarCondition(
					MetadataFieldConstants.METADATA_FIELD_ID__UOI_DATA_TYPE,
					SearchConstants.OPERATOR_ID__CHAR_DOES_NOT_CONTAIN,
					"\"CONTAINER\"");
        // The fixed conditions are overwritten rather than appended to, so any fixed condition the
        // caller set is lost. The one left excludes items whose data type contains the quoted
        // value CONTAINER.
        newFixedConditionList.add(assetsOnlyCondition);
        search.setFixedConditionList(newFixedConditionList);
	}
    
    /**
     * Turns the preferred date range into a between-condition on the import date. With no
     * preference, or with a preference id missing from the date range list, the range stays at 30
     * days and a warning is logged.
     */
    private SearchCondition getDateRangeCondition(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TeamsIdentifier dateRangePref = getDateRangePreference(request, session);
        int range = 30; // default
        if (dateRangePref != null) {
        	GetUserPreferenceDateRangesTask task = new GetUserPreferenceDateRangesTask();
        	List<UserPreferenceDateRange> dateRangeList = task.execute(request, session).getResultObject();
	        boolean matchFound = false;
	        if (dateRangeList != null) {
	        	for (UserPreferenceDateRange dateRange: dateRangeList) {
		        	if (dateRangePref.equals(dateRange.getId())) {
		        		range = dateRange.getRange(); 
		    	        matchFound = true;
		        		break;
		        	}
	        	}
	        }
	        if (!matchFound) {
	        	log.warn("No match found for " + dateRangePref.asString() + " preference value, defaulting to last 30 days");
	        }
        }
        else {
        	log.warn("No value found for " + PREFERENCE_ID.asString() + " user preference, defaulting to last 30 days");
        }
        if (range < 0) {
        	// A negative range applies to all dates
        	return null;
        }
         // Calculate date
         Date today = new java.util.Date();
         Calendar cal = Calendar.getInstance();
         cal.setTime(today);
         // Example: a range of 7 run at noon gives a start of noon seven days earlier. A range of
         // 0 gives the same instant for start and end.
         cal.add(Calendar.DAY_OF_MONTH, -1 * range);
         Date adjustedDate = cal.getTime();
         // The value is the start date and the end date, each formatted, joined by " and ".
         StringBuffer dateRangeBuf = new StringBuffer();
         dateRangeBuf.append(SolrSdkDateFormatter.formatDate(adjustedDate));
         dateRangeBuf.append(" and ");
         dateRangeBuf.append(SolrSdkDateFormatter.formatDate(today));
    	return new SearchScalarCondition(
     					MetadataFieldConstants.METADATA_FIELD_ID__DATE_IMPORTED,
     					SearchConstants.OPERATOR_ID__DATE_IS_BETWEEN,
     					dateRangeBuf.toString());
    }
    
    /**
     * Reads the single date range preference for the session user and parses its XML value to find
     * the chosen range id, returning null when the XML names none. Parse and read errors are both
     * rethrown as a BaseTeamsException with the same message key.
     */
    private TeamsIdentifier getDateRangePreference(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
        preferenceIdList.add(PREFERENCE_ID);
    	RetrieveUserPreferencesByIdTask prefTask = new RetrieveUserPreferencesByIdTask(session.getUserId(), preferenceIdList);
    	Map<TeamsIdentifier, UserPreferenceValue> map = (Map<TeamsIdentifier, UserPreferenceValue>)prefTask.execute(request, session).getResultObject();
    	String dateRangeId = null;
    	String prefValue = map.get(PREFERENCE_ID).getValue();
        try {
        	// Passing false turns off validation of the document.
        	SAXBuilder builder = new SAXBuilder(false);
        	// Do not resolve external entities or DTDs in the preference XML
        	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(new InputSource(new StringReader(prefValue)));   
			Element rootElement = doc.getRootElement();
			dateRangeId = getDateRangeId(rootElement);
		} catch (JDOMException e) {
			throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
		} catch (IOException e) {
			throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
		}
	    if (dateRangeId != null) {
	    	return new TeamsIdentifier(dateRangeId);
	    }
    	return null;
    }

    /**
     * Scans the direct children in document order and returns on the first hit. A PREFERENCE_VALUE
     * child yields its VALUE attribute. A PREFERENCE_ELEMENT whose TYPE is DATE RANGE, in any
     * case, is searched the same way one level down, and its result is returned even when null.
     * Children with other names or types are skipped. Example: a root holding a DATE RANGE element
     * that contains a PREFERENCE_VALUE with VALUE X gives X.
     */
    private String getDateRangeId(Element rootElement) {
		for (int i = 0; i < rootElement.getChildren().size(); i++) {
			Object chidElement = rootElement.getChildren().get(i);
			if (chidElement instanceof Element) {
				Element childNode = (Element) chidElement;
				if (childNode.getName().equalsIgnoreCase("PREFERENCE_ELEMENT")) {
					String type = childNode.getAttribute("TYPE").getValue();
					if (type.equalsIgnoreCase("DATE RANGE")) {
						return getDateRangeId(childNode);
					}
				}
				if (childNode.getName().equalsIgnoreCase("PREFERENCE_VALUE")) {
					return childNode.getAttributeValue("VALUE");
				}
			}
		}
		return null;
	}

  }
