/*
 * Lets clients call the remote business process bean. Each public method looks up
 * BusinessProcessBean through EjbJndiUtil, forwards its arguments unchanged and returns the
 * server's result. A single facade instance is created lazily under a lock and keeps no state. The
 * bean is looked up again on every call, so a lookup failure surfaces as a BaseTeamsException from
 * that call.
 */
package com.eldanex.bpm.services;

import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of the business process service: looks the bean up through JNDI and calls it.
 */
public class BusinessProcessServices
{
	private static BusinessProcessServices instance;

	private BusinessProcessServices()
	{
	}

	/** Returns the facade. */
	public static synchronized BusinessProcessServices getInstance()
	{
		// Because the method is synchronized, this check and the assignment happen as one step, so
		// concurrent first calls still share a single instance.
		if (instance == null)
		{
			instance = new BusinessProcessServices();
		}
		return instance;
	}

	private BusinessProcessService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("BusinessProcessBean", BusinessProcessService.class);
	}

	/** Calls retrieveProcessDefinitionByName on the server. */
	public ProcessDefinition retrieveProcessDefinitionByName(String name, ProcessInstanceContext context, SecuritySession session)
		throws BaseTeamsException
	{
		return getService().retrieveProcessDefinitionByName(name, context, session);
	}

	/** Calls instantiateProcess on the server. */
	public InstantiateProcessResult instantiateProcess(SecuritySession session, ProcessDefinitionId processDefinitionId,
		ProcessInstanceContext context, boolean failOnWarning) throws BaseTeamsException
	{
		return getService().instantiateProcess(session, processDefinitionId, context, failOnWarning);
	}

	/** Calls retrieveProcessInstance on the server. */
	public <Context extends ProcessInstanceContext> ProcessInstance<Context> retrieveProcessInstance(SecuritySession session,
		ProcessInstanceId processInstanceId) throws BaseTeamsException
	{
		// The caller chooses the Context type and it is not checked here. Because of erasure, a
		// mismatched context class fails only where the caller uses the context.
		return getService().retrieveProcessInstance(session, processInstanceId);
	}
}
