package com.eldanex.bpm.context;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.security.SecuritySession;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates process contexts by kind name (ContextConstants) or class, with the creating user recorded in the process data.
 */
public class ProcessContextFactory
{

	/** The process data key of the login name of the user who created the context. */
	public static final String INITIATOR_KEY = "initiator";

	private static final ProcessContextFactory instance = new ProcessContextFactory();

	private final Map<String, Class<? extends ProcessInstanceContext>> contextClasses = new HashMap<String, Class<? extends ProcessInstanceContext>>();

	private ProcessContextFactory()
	{
		contextClasses.put(ContextConstants.EXPORT_PROCESS_CONTEXT, ExportJobProcessContext.class);
		contextClasses.put(ContextConstants.IMPORT_PROCESS_CONTEXT, ImportJobProcessContext.class);
		contextClasses.put(ContextConstants.BULKEDIT_PROCESS_CONTEXT, BulkEditJobProcessContext.class);
		contextClasses.put(ContextConstants.TRIGGERFIELD_PROCESS_CONTEXT, TriggerFieldProcessContext.class);
	}

	public static ProcessContextFactory getInstance()
	{
		return instance;
	}

	/**
	 * Creates a context of the kind with this name.
	 * @throws EldanexBpmException when no context kind has this name
	 */
	public ProcessInstanceContext createContext(String contextName, SecuritySession session) throws EldanexBpmException
	{
		Class<? extends ProcessInstanceContext> contextClass = contextClasses.get(contextName);
		if (contextClass == null)
		{
			throw new EldanexBpmException("message.error.bpm.unknown-process-context", "Unknown process context: " + contextName);
		}
		return createContext(contextClass, session);
	}

	/**
	 * Creates a context of this class.
	 * @throws EldanexBpmException when the class cannot be instantiated
	 */
	public ProcessInstanceContext createContext(Class<? extends ProcessInstanceContext> contextClass, SecuritySession session)
		throws EldanexBpmException
	{
		ProcessInstanceContext context;
		try
		{
			context = contextClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new EldanexBpmException("message.error.bpm.unknown-process-context", "Unable to create process context "
				+ contextClass.getName(), e);
		}
		if (session != null)
		{
			context.getProcessData().put(INITIATOR_KEY, session.getLoginName());
		}
		return context;
	}
}
