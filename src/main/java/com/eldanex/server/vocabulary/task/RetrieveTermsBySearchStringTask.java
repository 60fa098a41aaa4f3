package com.eldanex.server.vocabulary.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This ServerService method retrieves a list of terms a provided 
 * term name search string.
 */
public class RetrieveTermsBySearchStringTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(RetrieveTermsBySearchStringTask.class);
	
	//Inputs
	private TermCriteria _criteria = null;
	private TermDataRequest _request = null;
	/**
	 * Prefix matching is the default. Passing false switches to matching the search string
	 * anywhere in the name.
	 */
	private boolean _loadStartersOnly = true;
	
	/**
	 * Creates a new RetrieveTermsBySearchStringTask
	 * @param criteria
	 * @param request
	 * @param loadStartersOnly
	 */
	public RetrieveTermsBySearchStringTask(TermCriteria criteria, TermDataRequest request, boolean loadStartersOnly)
	{
		_criteria = criteria;
		_request = request;
		_loadStartersOnly = loadStartersOnly;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("Term Criteria", _criteria);
		super.assertParameterNotNull("Term Data Request", _request);
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask.RetrieveTermsBySearchStringTask");
		
		List<Term> listOfTerms = null;
		StorageContext context = request.getStorageContext();
		
		//Get the properties
		String searchString = _criteria.getTermName();
		
		//Remove all the unacceptable charactors from the name
		searchString = TermUtility.removeBadTermNameCharacters(searchString);
		
		// removeBadTermNameCharacters returns null for a null name or for one made only of
		// disallowed characters. In that case no lookup is done and the result object is null.
		if(searchString != null)
		{
			//Look for search string in cache.
			listOfTerms = retrieveSortedTermListFromCache(searchString);
			
			//If search string's not in cache, then load terms from database 
			//and try the mathcing logic again
			if(listOfTerms == null)
			{
				// A null from the cache lookup means either the full term list is not cached or
				// nothing matched. Both cases reload all terms and retry once, so a search with no
				// matches reloads from the database every time.
				retrieveAndCacheAllTermsFromDatabase(context, session);
				listOfTerms = retrieveSortedTermListFromCache(searchString);
			}
		}
		else
		{
			log.error("Retrieve terms name substring criteria incorrectly set.");
		}
		
		//Package Up Result
		TaskResult taskResult = new TaskResult();
		taskResult.setResultObject(listOfTerms);
		
		log.trace("<<<ExecuteTask.RetrieveTermsBySubstringTask");
		return taskResult;
	}
	
	/**
	 * Retrieved the sorted list of terms that contain a given reference string
	 * @param searchString
	 * @return
	 */
	protected List<Term> retrieveSortedTermListFromCache(String searchString)
	{
		//Lookup the vocabulary in cache
		List<Term> listOfAllTerms = (List<Term>) 
		CacheManager.getInstance().getCachedObject("ALL_TERMS_IN_DATABASE", "ALL_TERMS");
			
		//If search string's not in cache, then null is returned.
		if(listOfAllTerms != null)
		{
			//Create new array to be returned
			List<Term> termListTemp = new ArrayList<Term>();
			
			//Put all terms that have search string in them into search array
			Iterator<Term> i = listOfAllTerms.iterator();
			// Matching ignores case because both sides are lowercased. For example, "Ca" matches
			// "cat" and "Scary" in substring mode, but only "cat" in prefix mode.
			String lowerCaseSearchString = searchString.toLowerCase();
			while(i.hasNext())
			{
				Term term = i.next();
				String lowerCaseTermName = term.getName().toLowerCase();
				if(this._loadStartersOnly)
				{
					if(lowerCaseTermName.startsWith(lowerCaseSearchString))
					{
						termListTemp.add(term);
					}
				}
				else
				{
					if(lowerCaseTermName.contains(lowerCaseSearchString))
					{
						termListTemp.add(term);
					}
				}
			}
			
			//Sort the results
			if(termListTemp.size() > 1)
			{
				// Only lists with two or more matches need ordering.
				Collections.sort(termListTemp, 
						new TermUtility.TermSubstringComparator(searchString));
			}
			//If there are no values
			else if(termListTemp.size() == 0)
			{
				// An empty match list becomes null, so the caller treats "no matches" the same as
				// a cache miss.
				termListTemp = null;
			}
			
			//Replace listOfAllTerms to be returned with search string matches
			listOfAllTerms = termListTemp;
		}
		
		return listOfAllTerms;
	}
		
	/**
	 * Retrieves all the terms in the database and adds them to the cache
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected void retrieveAndCacheAllTermsFromDatabase(
			StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		// All terms are fetched with the name "*" and stored under the same cache region and key
		// that retrieveSortedTermListFromCache reads.
		List<Term> listOfAllTerms = null;
		
		//Get all terms in database
		listOfAllTerms = VocabularyFetchStorageManager.getInstance().retrieveTermsByName("*", _request, session, context);
		
		//Add all the terms to the cache
		CacheManager.getInstance().setCachedObject(
				"ALL_TERMS_IN_DATABASE", "ALL_TERMS", listOfAllTerms);
	}
}
