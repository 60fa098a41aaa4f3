package com.eldanex.server.set.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.set.task.CreateSetTask;
import com.eldanex.server.set.task.DeleteSetsTask;
import com.eldanex.server.set.task.LockSetsTask;
import com.eldanex.server.set.task.RetrieveSetsTask;
import com.eldanex.server.set.task.UnlockSetsTask;
import com.eldanex.server.set.task.UpdateSetsTask;
import com.eldanex.set.Set;
import com.eldanex.set.SetRetrievalRequest;
import com.eldanex.set.interfaces.SetService;
import com.eldanex.set.interfaces.SetServiceLocal;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * SetBean.java
 * This bean handles any create, update, retrieve and delete operations
 * for Sets
 */
@Stateless
@Local(SetServiceLocal.class)
@Remote(SetService.class)
@Resources({
	// Binds the database, the XA JMS connection factory and the event destination into this bean's
	// environment, so the shared task execution in the superclass can look them up by these names.
	@Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
	@Resource(name = "jms/eldanex/XAConnectionFactory",type = ConnectionFactory.class,mappedName="java:/JmsXA"),
	@Resource(name = "jms/eldanex/EventDest",type = Destination.class,mappedName="java:global/jms/TEAMS/events")})
@Clustered
public class SetBean extends TeamsSessionBean
{
	/**
	 * The logger for this class
	 */
	private static final Log log = LogFactory
		.getLog(SetBean.class);
	
	/**
	 * Creates a set and all of its elements (if applicable). The 
	 * identifier of the set will be returned.
	 * @param set the Set to be created 
	 * @param session
	 * @return TeamsNumberIdentifier
	 * @throws BaseTeamsException
	 */
	public TeamsNumberIdentifier createSet(Set set, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>CreateSet");
		// The create task will be used to create the Set
		CreateSetTask task = new CreateSetTask(set);
		// The task runs through the superclass with the caller's security session; any
		// BaseTeamsException it raises propagates unchanged to the client.
		TaskResult result = super.executeTask(task, session);
		log.trace("<<<CreateSet");
		// The create task's result object is cast to TeamsNumberIdentifier, so a task that returns
		// another type fails here with a ClassCastException.
		return (TeamsNumberIdentifier) result.getResultObject();
	}
	
	/**
	 * Retrieves a List of Sets specified by the SetRetrievalRequest
	 * @param retrievalRequest the request indicating what Set or Set's to retrieve
	 * @param session
	 * @return List - contains the requested Set's
	 * @throws BaseTeamsException 
	 */
	public List<Set> retrieveSets(SetRetrievalRequest retrievalRequest, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>RetrieveSetWithElements");
		// Task to handle the retrieval request
		RetrieveSetsTask task = new RetrieveSetsTask(retrievalRequest);
		TaskResult result = super.executeTask(task, session);
		log.trace("<<<RetrieveSetWithElements");
		// Unchecked cast: the list's element type is not verified here, so a non-Set element only
		// fails where the caller reads it.
		return (List<Set>) result.getResultObject();
	}

	/**
	 * Locks the set ids passed in.
	 * @param setIds the set ids
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void lockSets(Collection<TeamsNumberIdentifier> setIds, SecuritySession session) throws BaseTeamsException {
		log.trace(">>lockSets()");
		// The lock task is used to lock the sets.
		LockSetsTask task = new LockSetsTask(setIds);
		// The result object is read and discarded; the call returns normally only if the task
		// raised no exception.
		super.executeTask(task, session).getResultObject();
		log.trace("<<lockSets()");
	}
	
	/**
	 * Unlocks the given PDLs
	 * @param setIds set ids
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void unlockSets(Collection<TeamsNumberIdentifier> setIds, SecuritySession session) throws BaseTeamsException {
		// These trace messages carry the lockSets name, so unlock calls are indistinguishable from
		// lock calls in the trace log.
		log.trace(">>lockSets()");
		// The unlock task is used to unlock the sets.
		UnlockSetsTask task = new UnlockSetsTask(setIds);
		super.executeTask(task, session).getResultObject();
		log.trace("<<lockSets()");
	}

	/**
	 * Updates the given sets and set elements
	 * @param sets Sets to be updated
	 * @param updateSetElements if this flag is true, the set elements will be modified to be only the set elements that were passed;
	 *  if it is false then the set elements will not be modified.
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateSets(Collection<Set> sets, boolean updateSetElements, SecuritySession session) throws BaseTeamsException {
		log.trace(">>updateSets()");
		// With updateSetElements false, the elements passed in the sets are left out of the
		// update.
		UpdateSetsTask task = new UpdateSetsTask(sets, updateSetElements);
		super.executeTask(task, session);
		log.trace("<<updateSets()");
	}

	/**
	 * Delete the given Sets and their set elements
	 * @param setIds set ids
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteSets(Collection<TeamsNumberIdentifier> setIds, SecuritySession session) throws BaseTeamsException {
		log.trace(">>deleteSets()");
		// Delete the sets and associated elements
		DeleteSetsTask task = new DeleteSetsTask(setIds);
		super.executeTask(task, session);
		log.trace("<<deleteSets()");
	}
}
