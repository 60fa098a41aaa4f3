/*
 * Records a server-wide lock flag in JNDI. When run by a system administrator, it rebinds a fixed
 * name to the string "true" or "false", chosen by the constructor flag, and returns a successful
 * Boolean result. Non-administrators get a permission exception, and a naming failure is logged
 * and rethrown as an internal-error exception.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateServerLockTask extends TeamsTask<Boolean>
{

	private static final Log log = LogFactory.getLog(UpdateServerLockTask.class);
	/**
	 * Any code that reads the lock must look up this same name, and it will find a String, not a
	 * Boolean.
	 */
	public static final String LOCK_SERVER_JNDI_NAME = "server/EldanexServerLock";
	public static final String LOCKED = "true";
	public static final String UNLOCKED = "false";
	private boolean _lock;

	/**
	 * Leaves _lock at its default of false, so running this instance unlocks the server.
	 */
	public UpdateServerLockTask() {}

	public UpdateServerLockTask(boolean lock)
	{
		_lock = lock;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		log.debug(">>UpdateServerLockTask");
		
		// The permission check comes before any JNDI access, so a refused caller leaves the
		// binding as it was.
		if (session.isSystemAdministrator())
		{
			try
			{
				InitialContext initContext = new InitialContext();
				if (_lock)
				{
					// rebind replaces any existing binding, so locking an already locked server
					// simply binds the same value again.
					initContext.rebind(LOCK_SERVER_JNDI_NAME, LOCKED);
					log.info("Eldanex Server is successfully locked.");
				}
				else
				{
					initContext.rebind(LOCK_SERVER_JNDI_NAME, UNLOCKED);
					log.info("Eldanex Server is successfully unlocked.");
				}
			}
			catch (NamingException e)
			{
				log.error("Error updating server lock: " + e);
				log.error(LOCK_SERVER_JNDI_NAME + " is not a bound JNDI resource");
				throw new BaseTeamsException("message.error.security.internal.error", e.toString(), e);
			}
		}
		else
		{
			throw new BaseTeamsException("message.error.security.invalid.permission.edit", "User does not have permission to access the server lock: " + session.getLoginName());
		}

		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		// When this line is reached the result is always true; failures show up only as
		// exceptions, never as false.
		taskResult.setResultObject(new Boolean(true));
		taskResult.getResultDetails().setResultCode(0);
		
		log.debug("<<UpdateServerLockTask");
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
	}

}
