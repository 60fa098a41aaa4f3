/*
 * Picks one of four term lookups from a TermCriteria and runs it through the vocabulary fetch
 * storage manager. Each lookup gets the stored data request, the caller's session and the
 * request's storage context. The criteria fields are tested in a fixed order (root flag, id list,
 * name, path list), and only the first one that is set is used. If none is set, an error is logged
 * and the result object stays null.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This ServerService method retrieves a list of terms based on terms criteria
 */
public class RetrieveTermsTask extends TeamsTask<List<Term>>
{
	private static final Log log = LogFactory.getLog(RetrieveTermsTask.class);
	
	//Inputs
	private TermCriteria _criteria = null;
	private TermDataRequest _request = null;
	
	/**
	 * Creates a new RetrieveTermsTask
	 * @param criteria
	 * @param request
	 */
	public RetrieveTermsTask(TermCriteria criteria, TermDataRequest request)
	{
		_criteria = criteria;
		_request = request;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the criteria object and the data request are checked; whether any field inside the
		// criteria is set is decided in executeTask.
		super.assertParameterNotNull("Term Criteria", _criteria);
		super.assertParameterNotNull("Term Data Request", _request);
	}
	
	@Override
	protected TaskResult<List<Term>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask.RetrieveTermsTask");
		
		// Starts as null so that the fall-through branch below leaves a null result.
		List<Term> termList = null;
		StorageContext context = request.getStorageContext();
		
		//Get the properties
		boolean isRootTerms =  _criteria.getRootTerms();
		List<TeamsNumberIdentifier> termIdList =  _criteria.getTermIdList();
		String termName = _criteria.getTermName();
		List<String> pathList = _criteria.getTermPathList();
		
		//Retrieve the terms
		if(isRootTerms)
		{
			// Root terms take precedence: when the flag is true, any id list, name or path list in
			// the same criteria is ignored.
			termList = VocabularyFetchStorageManager.getInstance().retrieveRootTerms(_request, session, context);
		}
		else if(termIdList != null)
		{
			// Used only when the root flag is false; for example, a criteria with both an id list
			// and a name uses the ids and ignores the name.
			termList = VocabularyFetchStorageManager.getInstance().retrieveTermsById(termIdList, _request, session, context);
		}
		else if(termName != null)
		{
			// Used only when the root flag is false and no id list is set; the name is passed on
			// as given.
			termList =  VocabularyFetchStorageManager.getInstance().retrieveTermsByName(termName, _request, session, context);
		}
		else if(pathList != null)
		{
			// The path list is the last choice, used only when the root flag is false and both the
			// id list and the name are null.
			termList =  VocabularyFetchStorageManager.getInstance().retrieveTermsByPath(pathList, _request, session, context);
		}
		else
		{
			// Nothing is thrown here, so termList remains null and the caller receives a result
			// whose object is null.
			log.error("Retrieve terms criteria incorrectly set.");
		}
		
		//Package Up Result
		TaskResult<List<Term>> taskResult = new TaskResult<List<Term>>();
		taskResult.setResultObject(termList);
		
		log.trace("<<<ExecuteTask.RetrieveTermsTask");
		return taskResult;
	}
}
