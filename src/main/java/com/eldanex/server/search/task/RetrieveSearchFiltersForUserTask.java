/*
 * Builds the search filter list for the current user. The task reads one user preference, parses
 * its value as XML to collect the chosen filter ids, then keeps each filter in the full catalogue
 * that is mandatory or whose key is among those ids. The preference is fetched by running
 * RetrieveUserPreferencesByIdTask with the same request and session, so the user is the session's
 * user. XML or IO errors during parsing are rethrown as BaseTeamsException with one shared message
 * key.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.util.SearchServiceUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesByIdTask;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class RetrieveSearchFiltersForUserTask extends TeamsTask<List<SearchFilter>> 
{
	
	public RetrieveSearchFiltersForUserTask() {
		// With no argument, the task reads the standard search-filters preference.
		preferenceId = new TeamsIdentifier("ELDANEX.PREFERENCE.SEARCH_FILTERS");
	}
	
	public RetrieveSearchFiltersForUserTask(TeamsIdentifier preferenceId)
	{
		// Lets a caller read filter ids from a different preference that uses the same XML layout.
		this.preferenceId = preferenceId;
	}
	
	/**
	 * Serves as both the single lookup key sent to the preferences task and the key used to read
	 * the returned map.
	 */
	TeamsIdentifier preferenceId ;
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// Guards the preference id, because executeTask puts it in the lookup list and uses it as
		// the map key.
		super.assertParameterNotNull(" Preference Id ",preferenceId);
	}

	@Override
	protected TaskResult<List<SearchFilter>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	 {
	
		// The preferences task takes a list of ids, so the single id is wrapped in a one-element
		// list.
		List<TeamsIdentifier>  preferenceIdList = new ArrayList<TeamsIdentifier>();
		preferenceIdList.add(preferenceId);
		
		/* retrieve the search_filters preferenceid for user */
		RetrieveUserPreferencesByIdTask prefTask = new  RetrieveUserPreferencesByIdTask(session.getUserId(),preferenceIdList);
		// The result object is cast to a map keyed by preference id, which is why the id is read
		// back with map.get below.
		Map<TeamsIdentifier, UserPreferenceValue> map = (Map<TeamsIdentifier, UserPreferenceValue>) prefTask.execute(request, session).getResultObject();
		
		List<String> filterIds = new ArrayList<String>();
		// When the user has no value stored for this preference, map.get returns null and only the
		// mandatory filters are returned.
		UserPreferenceValue prefEntry = map.get(preferenceId);
		// An entry whose value is null is handled like a missing entry, so no XML is parsed and
		// filterIds stays empty.
		String prefValue = prefEntry == null ? null : prefEntry.getValue();
		
		
		// The false argument makes the builder non-validating, and the features set below also
		// turn off external entity and DTD loading.
		SAXBuilder builder = new SAXBuilder(false);
		// do not resolve external entities or DTDs in the stored preference XML
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element rootElement = null;
		try {
			
			if (prefValue != null)
			{
				// The preference text is parsed from memory through a StringReader, and only its
				// root element is kept.
				rootElement = builder.build(new InputSource(new StringReader(prefValue))).getRootElement();
				getFilterIds(rootElement,filterIds);
			}
		} catch (JDOMException e) {
			// Both parse failures map to the same message key, so a caller cannot tell malformed
			// XML from a read error.
			throw new BaseTeamsException("message.error.userpreference.parse.xml",
                    "Error occured while parsing the User Preference XML",e);
			
		} catch (IOException e) {
			throw new BaseTeamsException("message.error.userpreference.parse.xml",
                    "Error occured while parsing the User Preference XML",e);
		}
		
		// The full filter catalogue, keyed by filter id; those keys are compared to the VALUE
		// strings collected from the preference.
		Map<String,SearchFilter> searchIdToFilterMap = SearchServiceUtil.retrieveAllSearchFilters();
		
		List<SearchFilter>   searchFilterList = this.getActiveSearchFilters(filterIds,searchIdToFilterMap);
		
		TaskResult<List<SearchFilter>> result = new TaskResult<List<SearchFilter>>();
		result.setResultObject(searchFilterList);
		return result;
	}
	
	
	/**
	 * Walks the children of the element and appends ids to filterIds. A PREFERENCE_ELEMENT child
	 * whose TYPE is FILTER, matched case-insensitively, is searched again in the same way. A
	 * PREFERENCE_VALUE child adds its VALUE attribute. For example, root > PREFERENCE_ELEMENT
	 * TYPE="filter" > PREFERENCE_VALUE VALUE="A" yields ["A"]. Values under elements of any other
	 * TYPE are skipped. A PREFERENCE_VALUE placed directly under the root is also collected.
	 * Duplicates are kept, which does no harm because the caller only calls contains.
	 */
	private void getFilterIds(Element rootElement,List<String> filterIds)
	{
		
		for ( Object chidElement : rootElement.getChildren())
		{
			// getChildren returns an untyped list here, so each child is checked and cast to
			// Element before its name is read.
			if ( chidElement instanceof Element)
			{
				Element childNode = (Element)chidElement;
				if (childNode.getName().equalsIgnoreCase("PREFERENCE_ELEMENT")  )
				{
					String type = childNode.getAttribute("TYPE").getValue();
					if (type.equalsIgnoreCase("FILTER"))
					{
						getFilterIds(childNode,filterIds);
					}
				}
				if (childNode.getName().equalsIgnoreCase("PREFERENCE_VALUE"))
				{
					String value = childNode.getAttributeValue("VALUE");
					filterIds.add(value);
				}
			}
		}
	}
	
	/**
	 * Output order follows the map's iteration order, not the order of filterIds. Example: with
	 * catalogue {A mandatory, B, C} and ids [C, X], the result holds A and C; X has no catalogue
	 * entry and is ignored. With no ids at all, only mandatory filters are returned.
	 */
	private List<SearchFilter> getActiveSearchFilters( List<String> filterIds,Map<String,SearchFilter> idToFilterMap)
	{
		List<SearchFilter> searchFilterList = new ArrayList<SearchFilter>();
		
		Iterator<Entry<String, SearchFilter>> itr1 = idToFilterMap.entrySet().iterator();
		while (itr1.hasNext())
		{
			Map.Entry<String, SearchFilter> entry = (Map.Entry) itr1.next();
			SearchFilter filter = entry.getValue();
			// A mandatory filter is added whether or not the user selected it.
			if (filter.isMandatory())
			{
				searchFilterList.add(filter);
			}
			else if ( filterIds.contains(entry.getKey()))
			{
				searchFilterList.add(filter);
			}
			
		}
	return searchFilterList;
		
	}

}
