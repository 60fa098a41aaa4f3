/*
 * Looks up terms for a collection of ids. The storage manager returns TermEntity records for those
 * ids within the request's storage context. executeTask then copies each entity's Term into a new
 * list, keeping the order of the entity list. A null entity list becomes an empty list, so the
 * result object set here is never null.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.vocabulary.entity.TermEntity;
import com.eldanex.server.vocabulary.entity.TermEntityStorageManager;
import com.eldanex.vocabulary.Term;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of terms based on a provided list of term ids
 */
public class RetrieveTermsByIdTask extends TeamsTask<List<Term>>
{
	private static final Log log = LogFactory.getLog(RetrieveTermsByIdTask.class);
	/**
	 * The caller's collection is stored by reference, so any change made to it before the task
	 * executes changes what is looked up.
	 */
	private Collection<TeamsNumberIdentifier> _termIdCol;
	
	/**
	 * Create new RetrieveTermsByIdTask
	 * @param idCol
	 */
	public RetrieveTermsByIdTask(Collection<TeamsNumberIdentifier> idCol)
	{
		this._termIdCol = idCol;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the collection itself is checked; an empty collection is passed on to storage.
		super.assertParameterNotNull("idCol", this._termIdCol);
	}

	@Override
	protected TaskResult<List<Term>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		//Make Call
		List<TermEntity> entityList = TermEntityStorageManager.getInstance().retrieveTermsById(_termIdCol, request.getStorageContext());
		
		//Extract terms from entities
		List<Term> termList;
		// If storage returns null, callers get an empty list rather than null.
		if(entityList == null)
		{
			termList = new ArrayList<Term>(0);
		}
		else
		{
			// The list is sized to the entity count because exactly one Term is added per entity;
			// for example, 3 entities give a 3-element list in the same order.
			termList = new ArrayList<Term>(entityList.size());
			for(Iterator<TermEntity> entities = entityList.iterator(); entities.hasNext(); )
			{
				TermEntity termEntity = entities.next();
				termList.add(termEntity.getTerm());
			}
		}
		
		//Package Up Response
		TaskResult<List<Term>> result = new TaskResult<List<Term>>();
		result.setResultObject(termList);

		log.trace("<<executeTask()");

		return result;
	}
}
